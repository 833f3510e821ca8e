/*
 * Keeps the change bill's multi-currency flag and exchange rate current. Before binding, it sets
 * "multicurrency" from the system parameter and recalculates the rate only for bills not loaded
 * from the database. After that, a change to the project or to any currency or rate field triggers
 * a recalculation through ApprovalAmtModifyCurrencyHelper.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.pmgt.pmas.business.helper.ApprovalAmtModifyCurrencyHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.helper.project.ProjectPermFilterHelper;

//变更单多币别表单插件
public class ApprovalAmtModifyMultiCurrencyEditPlugin extends AbstractPmasBillPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 设置多币别开启
        boolean multiCurrency = ProjectPermFilterHelper.getMultiCurrencySysParam();
        this.getModel().setValue("multicurrency", multiCurrency);
        // Bills read from the database keep their stored rate when opened; only new bills get a
        // freshly computed one.
        boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if (!fromDatabase) {
            ApprovalAmtModifyCurrencyHelper.updateExChangeRate(this.getModel());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //跳过实体检查
        e.setSkipNoField(true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "project":
                ApprovalAmtModifyCurrencyHelper.projectChange(this.getModel());
                break;
            // All of these currency and rate inputs share one recalculation, so a change to any of
            // them refreshes the rate.
            case "currency":
            case "oricurrency":
            case "exratetable":
            case "exchangedate":
            case "convertmode":
                ApprovalAmtModifyCurrencyHelper.updateExChangeRate(this.getModel());
                break;
            default:
                break;
        }
    }

}
