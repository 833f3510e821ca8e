/*
 * Drives the project objective bill form through adjustment and cancellation. When the form is
 * opened as a copy of an existing objective, beforeBindData turns the new record into the next
 * version, links it to its parent and copies over the parent's attachments. afterBindData then
 * locks the project and organisation fields on any version above 1. Reactivation is refused unless
 * this is the newest version of its chain. A successful invalidbar on an audited, valid objective
 * opens the cancellation form, whose close callback stores the operator, opinion and date, saves
 * the bill and runs the invalid operation.
 */
package kd.pmgt.pmas.formplugin.projobje;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmas.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.helper.FileAttachmentHelper;
import kd.pmgt.pmbs.common.enums.ProjValidEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 项目目标详情编辑页插件
 */
public class ProjectObjectiveEditPlugin extends AbstractPmasBillPlugin {

    // 作废按钮
    private static final String OPERATE_INVALID = "invalidbar";

    /**
     * Operation key checked in beforeDoOperation; reactivation is refused for an objective that
     * already has a later version linked to it.
     */
    private static final String OPERATE_VALIDBAR = "validbar";

    /**
     * Form id of the modal cancellation dialog, reused as its close callback action id so
     * closedCallBack can recognise that dialog's result.
     */
    private static final String CANCAL_FORM = "pmas_cancelinformation";

    /**
     * Names of custom show parameters; the list plugin sets invokeOper to copy and parentBillId to
     * the source objective's key when it opens a bill for copying.
     */
    private static final String INVOKEOPER = "invokeOper";
    private static final String PARENTID = "parentBillId";

    /**
     * Attachment panel key used on both the source and the destination bill when attachments are
     * copied.
     */
    private static final String ATTACHMENTPANEL = "attachmentpanel";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String key = this.getView().getFormShowParameter().getCustomParam(INVOKEOPER);
        Object parentBill = this.getView().getFormShowParameter().getCustomParam(PARENTID);
        // Only a copy opened with a parent id becomes a new version; plain opens and new bills
        // keep the values that were bound.
        if (key != null && StringUtils.equals(key, "copy") && parentBill != null) {
            BigDecimal version = (BigDecimal) this.getModel().getValue("version");

            // The bound version is raised by one and appended to the parent's name without a
            // separator, so copying from a parent named Goal with version 1 gives version 2 and
            // the name Goal2.
            BigDecimal newVersion = version.add(BigDecimal.ONE);

            DynamicObject adjust = BusinessDataServiceHelper.loadSingle(parentBill,
                "pmas_projectobjective");
            String adjustName = adjust.getString("billname") + newVersion;
            // relationobj links the new version to the first objective of its chain; the edit and
            // list checks query this field to find out whether a record has been superseded.
            this.getModel().setValue("relationobj", adjust);
            this.getModel().setValue("version", newVersion);
            this.getModel().setValue("billname", adjustName);
            // A fresh primary key is assigned before the attachment copy, so the destination id
            // read below belongs to the new record rather than to the parent.
            this.getModel().setValue("id", ORM.create().genLongId(this.getModel().getDataEntityType()));

            // The parent's type name and primary key identify where the attachments are taken
            // from.
            String sourceBillFormId = adjust.getDynamicObjectType().toString();
            Object sourceBillId = adjust.getPkValue();
            String destinationFormId = this.getView().getFormShowParameter().getFormId();
            Object destinationBillId = this.getModel().getDataEntity().getPkValue();

            FileAttachmentHelper.copyFileFromAToB(sourceBillFormId, sourceBillId, ATTACHMENTPANEL, destinationFormId,
                destinationBillId, ATTACHMENTPANEL);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BigDecimal version = (BigDecimal) this.getModel().getValue("version");
        // Versions above 1 are adjustments: project and organisations stay fixed to the parent's
        // values and the parent link is shown. Version 1 hides that link and allows editing
        // project and org.
        if (version.compareTo(BigDecimal.ONE) > 0) {
            this.getView().setEnable(Boolean.FALSE, new String[] { "project" });
            this.getView().setVisible(Boolean.TRUE, new String[] { "relationobj" });
            this.getView().setEnable(Boolean.FALSE, new String[] { "org" });
            this.getView().setEnable(Boolean.FALSE, new String[] { "createorg" });
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] { "relationobj" });
            this.getView().setEnable(Boolean.TRUE, new String[] { "project" });
            this.getView().setEnable(Boolean.TRUE, new String[] { "org" });
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (OPERATE_VALIDBAR.equals(operateKey)) {
            // 数据是否被调整，是否为最新版本数据
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            // Every version links to the root. The root passes only if no objective links to it,
            // a later version only if it is the newest of those sharing its root.
            DynamicObject relaObject = (DynamicObject) this.getModel().getValue("relationobj");
            QFilter filter = new QFilter("relationobj", "=",
                relaObject == null ? pkValue : relaObject.getPkValue());
            DynamicObject[] adjustObjs = QueryDataServiceUtils.loadDyn("pmas_projectobjective",
                "id",
                new QFilter[] { filter }, "version desc");
            if (adjustObjs.length > 0 && (relaObject == null || !pkValue.equals(adjustObjs[0].getPkValue()))) {
                this.getView().showTipNotification(ResManager.loadKDString("项目目标已调整，请勿反作废。如有需要，请操作最新版本。",
                    "ProjectObjectiveEditPlugin_0",
                    "pmgt-pmas-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        // The cancellation form opens only after invalidbar reports success, and only for an
        // audited objective whose status is still valid.
        if (StringUtils.equals(OPERATE_INVALID, key) && args.getOperationResult() != null
            && args.getOperationResult().isSuccess()) {
            String billstatus = (String) this.getModel().getValue("billstatus");
            String objstatus = (String) this.getModel().getValue("objstatus");
            if (StringUtils.equals(billstatus, StatusEnum.CHECKED.getValue())
                && StringUtils.equals(objstatus, ProjValidEnum.VALID.getValue())) {
                FormShowParameter param = new FormShowParameter();
                param.setFormId(CANCAL_FORM);
                param.getOpenStyle().setShowType(ShowType.Modal);
                // The callback key equals the form id so closedCallBack below can pick out this
                // dialog's result.
                param.setCloseCallBack(new CloseCallBack(this, CANCAL_FORM));

                this.getView().showForm(param);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        // When the dialog returns no data, nothing is written and no invalidation runs.
        if (StringUtils.equals(CANCAL_FORM, key) && returnData != null) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            dataEntity.set("operator", returnData.get("operator"));
            dataEntity.set("opinion", returnData.get("opinion"));
            dataEntity.set("operationdate", returnData.get("operationdate"));
            // The cancellation details are saved first, then the invalid operation runs on the
            // saved bill. The operator field is refreshed so the form shows the stored value.
            SaveServiceHelper.save(new DynamicObject[] { dataEntity });
            this.getView().invokeOperation("invalid");
            this.getView().updateView("operator");
        }
    }

}
