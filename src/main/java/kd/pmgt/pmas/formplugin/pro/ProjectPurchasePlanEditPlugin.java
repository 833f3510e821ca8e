/*
 * Checks the chosen project on a purchase requirement plan bill and copies budget data from the
 * project's approval. Clearing the project deletes all plan entry rows. A project without an
 * approval record, or one already used by another plan bill, is cleared again with a tip.
 * Otherwise the currency and the amounts are copied from the approval.
 */
package kd.pmgt.pmas.formplugin.pro;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;

/**
 * 项目采购需求计划编辑插件
 */
public class ProjectPurchasePlanEditPlugin extends AbstractPmasBillPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        switch (key) {
        case "project":
            projectChanged(newValue);
            break;
        default:
            break;
        }
    }

    protected void projectChanged(Object newValue) {
        if (newValue == null) {
            // Deletes every row of purchaseplanentry.
            this.getModel().deleteEntryData("purchaseplanentry");
            return;
        }
        DynamicObject project = (DynamicObject) newValue;
        // 判断项目是否有项目立项的数据
        QFilter proQFilter = new QFilter("pro", "=", project.getPkValue());
        boolean exists = QueryServiceHelper.exists("pmas_pro_approval", new QFilter[] {proQFilter});
        if (!exists) {
            // Clearing project fires propertyChanged again with null, so the entry rows are
            // deleted as well.
            getModel().setValue("project", null);
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择项目立项的项目。", "ProjectPurchasePlanEditPlugin_0", "pmgt-pmas-formplugin", new Object[0]));
            return;
        }
        // 判断项目是否有存在采购需求计划
        QFilter projectQFilter = new QFilter("project", "=", project.getPkValue());
        DynamicObject sameProBill =
            QueryServiceHelper.queryOne("pmas_purchaseplan", "id", new QFilter[] {projectQFilter});
        // The current bill is excluded by primary key. If the found plan has id 5 and this bill is
        // 5, editing continues; if it has id 7, the project is rejected.
        if (sameProBill != null && !getModel().getDataEntity().getPkValue().equals(sameProBill.get("id"))) {
            getModel().setValue("project", null);
            this.getView().showTipNotification(ResManager.loadKDString("该项目已存在项目采购需求计划，请前往处理。",
                "ProjectPurchasePlanEditPlugin_1", "pmgt-pmas-formplugin", new Object[0]));
            return;
        }
        // 设置关联项目立项单币别，立项全周期下达金额，本年度下达金额
        DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[] {proQFilter});
        getModel().setValue("currency", approval.get("currencyfield"));
        // The source field is read under the name projcetbugamt as it stands.
        getModel().setValue("projectbugamt", approval.get("projcetbugamt"));
        getModel().setValue("proyearbudgetamt", approval.get("proyearbudgetamt"));
    }

}
