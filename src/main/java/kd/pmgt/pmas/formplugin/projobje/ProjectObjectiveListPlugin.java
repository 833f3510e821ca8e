/*
 * Guards the project objective list's cancel, adjust and reactivate actions and opens the related
 * forms. Cancelling and adjusting work on exactly one selected row. Adjusting also needs an
 * audited record that is the newest version in its chain; it then triggers copy, whose bill form
 * beforeShowBill tags with the copy marker and source id that the edit plugin reads to build the
 * next version. Cancelling runs invalidbar and opens the cancellation form, whose close callback
 * writes the details to the selected record, saves it and runs invalid. Hyperlinks open the
 * project detail or a read-only view of a recorded cancellation.
 */
package kd.pmgt.pmas.formplugin.projobje;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmas.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmas.formplugin.base.AbstractPmasListPlugin;
import kd.pmgt.pmbs.business.helper.ProjectHelper;
import kd.pmgt.pmbs.common.enums.ProjValidEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 项目目标列表插件
 */
public class ProjectObjectiveListPlugin extends AbstractPmasListPlugin {

    // 作废按钮
    private static final String OPERATE_INVALID = "invalidlist";
    // 调整按钮
    private static final String OPERATE_ADJUST = "adjustobj";

    // 生效按钮
    private static final String OPERATE_VALIDBAR = "validbar";

    // 参数-子操作
    private static final String INVOKEOPER = "invokeOper";

    // 参数-源单据ID
    private static final String PARENTID = "parentBillId";

    // 作废登记
    private static final String CANCAL_FORM = "pmas_cancelinformation";

    // 回调标识addnew
    private static final String CALLBACKKEY_ADDNEW = "project_addnew";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Each case may stop the running operation by cancelling args; every other operation key
        // passes through unchanged.
        switch (operateKey) {
            case OPERATE_INVALID:
                // 只能作废一条数据
                if (((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection().size() > 1) {
                    this.getView().showMessage(ResManager.loadKDStringExt("不支持批量操作，一次只能作废一条目标。",
                        "ProjectObjectiveListPlugin_0",
                        "pmgt-pmas-formplugin", new Object[0]));
                    args.setCancel(true);
                    break;
                } else {
                    // With a single row, invalidbar is invoked directly on the list. The
                    // cancellation dialog opens only if that operation reports success, and its
                    // callback key lets closedCallBack apply the entered details.
                    OperationResult invalidResult = this.getView().invokeOperation("invalidbar");
                    if (invalidResult.isSuccess()) {
                        FormShowParameter parameter = new FormShowParameter();
                        parameter.getOpenStyle().setShowType(ShowType.Modal);
                        parameter.setFormId(CANCAL_FORM);
                        parameter.setCloseCallBack(new CloseCallBack(this, CANCAL_FORM));
                        this.getView().showForm(parameter);
                    }
                }

                break;
            case OPERATE_ADJUST:
                // 目标调整
                ListSelectedRowCollection selectedRows =
                    ((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection();
                // More than one selected row is rejected; otherwise the first row is taken as the
                // one to adjust.
                if (selectedRows.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("只能调整一条数据。",
                        "ProjectObjectiveListPlugin_1", "pmgt-pmas-formplugin", new Object[0]));
                    args.setCancel(true);
                    break;
                }
                ListSelectedRow selectedRow = selectedRows.get(0);
                DynamicObject projObjective = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(),
                    "pmas_projectobjective");
                // An unaudited objective can be edited in place, so adjusting it is refused.
                if (!StringUtils.equals(projObjective.getString("billstatus"), StatusEnum.CHECKED.getValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前单据未审核，可直接修改。",
                        "ProjectObjectiveListPlugin_2", "pmgt-pmas-formplugin", new Object[0]));
                    args.setCancel(true);
                    break;
                }
                // The record's objstatus must be valid, otherwise the adjustment is cancelled
                // with a tip.
                if (!StringUtils.equals(projObjective.getString("objstatus"), ProjValidEnum.VALID.getValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                        "请选择状态为“有效”的数据进行调整。", "ProjectObjectiveListPlugin_3", "pmgt-pmas-formplugin",
                        new Object[0]));
                    args.setCancel(true);
                    break;
                }
                // 数据是否被调整，是否为最新版本数据
                DynamicObject rootObject = projObjective.getDynamicObject("relationobj");
                // Without relationobj the record is an original, and it counts as newest only if
                // no other objective points at it.
                if (null == rootObject) {
                    QFilter filter = new QFilter("relationobj", "=", projObjective.getPkValue());
                    DynamicObject[] adjustObjs = QueryDataServiceUtils.loadDyn("pmas_projectobjective",
                        "id",
                        new QFilter[] { filter });
                    if (adjustObjs.length > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选取最新的记录进行调整。",
                            "ProjectObjectiveListPlugin_4",
                            "pmgt-pmas-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                } else {
                    // For an adjusted record, every objective linked to the same parent is loaded
                    // newest version first, and the selected one must head that list. For example,
                    // if B (version 2) and D (version 3) both point at A, the list is D then B, so
                    // selecting B is refused while D passes.
                    QFilter filter = new QFilter("relationobj", "=", rootObject.getPkValue());
                    DynamicObject[] adjustObjs = QueryDataServiceUtils.loadDyn("pmas_projectobjective", "id",
                        new QFilter[] { filter }, "version desc");
                    if (adjustObjs.length > 0 && !projObjective.getPkValue().equals(adjustObjs[0].getPkValue())) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选取最新的记录进行调整。",
                            "ProjectObjectiveListPlugin_4",
                            "pmgt-pmas-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                }

                break;
            case OPERATE_VALIDBAR:
                // 列表项目目标生效
                ListSelectedRowCollection listSelectedData = formOperate.getListSelectedData();
                // Each selected row is loaded and checked by the same rule as adjusting. The first
                // one that is not the newest of its chain cancels the whole reactivation, and the
                // break leaves the loop so later rows are not loaded.
                for (ListSelectedRow row : listSelectedData) {
                    // 数据是否被调整，是否为最新版本数据
                    DynamicObject objectiveObj = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),
                        "pmas_projectobjective");
                    DynamicObject relaObject = objectiveObj.getDynamicObject("relationobj");
                    QFilter filter = new QFilter("relationobj", "=",
                        relaObject == null ? objectiveObj.getPkValue() : relaObject.getPkValue());
                    DynamicObject[] adjustObjs = QueryDataServiceUtils.loadDyn("pmas_projectobjective",
                        "id",
                        new QFilter[] { filter }, "version desc");
                    if (adjustObjs.length > 0
                        && (relaObject == null || !objectiveObj.getPkValue().equals(adjustObjs[0].getPkValue()))) {
                        this.getView().showTipNotification(ResManager.loadKDString(
                            "项目目标已调整，请勿反作废。如有需要，请操作最后续版本。",
                            "ProjectObjectiveListPlugin_5", "pmgt-pmas-formplugin", new Object[0]));
                        args.setCancel(true);
                        break;
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        String key = operate.getOperateKey();
        switch (key) {
            case OPERATE_ADJUST:
                // After adjust, copy is invoked on the list; the bill form it opens passes through
                // beforeShowBill, which hands the copy marker and source id to the edit form.
                this.getView().invokeOperation("copy");
                break;
            default:
                break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        // 获取列表选中行记录的PK
        Object pkValue = list.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        // 当前列表标识
        String billFormId = list.getBillFormId();
        // A click on the project name opens the detail form of the clicked row's project instead
        // of the default bill.
        if (StringUtils.equals("project_name", fieldName)) {
            args.setCancel(true);
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkValue, billFormId);
            this.getView()
                .showForm(
                    ProjectHelper.getProjectDetailShowParameter(bill.getDynamicObject("project").getPkValue()));
        } else if (StringUtils.equals("objstatus", fieldName)) {
            args.setCancel(true);

            DynamicObject object = BusinessDataServiceHelper.loadSingle(pkValue,
                "pmas_projectobjective");
            String objstatus = object.getString("objstatus");
            // Only an invalid objective has a cancellation record to show. Its stored date,
            // opinion and operator id are passed as custom parameters, and the cancellation form
            // opens modally in view mode with sign set to view.
            if (StringUtils.equals(objstatus, ProjValidEnum.INVALID.getValue())) {
                Map<String, Object> customMap = new HashMap<>();
                customMap.put("formoperationdate", object.get("operationdate"));
                customMap.put("formopinion", object.get("opinion"));
                customMap.put("formoperator", object.getDynamicObject("operator").getPkValue());
                customMap.put("formId", CANCAL_FORM);
                customMap.put("sign", "view");
                FormShowParameter parameter = FormShowParameter.createFormShowParameter(customMap);
                parameter.setStatus(OperationStatus.VIEW);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(parameter);

            } else {
                this.getView().showTipNotification(ResManager.loadKDString("当前单据无作废记录，无法查看作废信息。",
                    "ProjectObjectiveListPlugin_6", "pmgt-pmas-formplugin", new Object[0]));
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        // Cancellation results are applied to the first selected row, which the invalidlist check
        // limited to one; a null return leaves the record untouched.
        if (StringUtils.equals(CANCAL_FORM, key)) {
            if (returnData != null) {
                Object billId = ((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection().get(0)
                    .getPrimaryKeyValue();
                DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(billId,
                    "pmas_projectobjective");
                dataEntity.set("operator", returnData.get("operator"));
                dataEntity.set("operationdate", returnData.get("operationdate"));
                dataEntity.set("opinion", returnData.get("opinion"));
                // The details are saved before invalid runs, so the invalidated record already
                // carries them.
                SaveServiceHelper.save(new DynamicObject[] { dataEntity });
                this.getView().invokeOperation("invalid");
            }
        } else if (StringUtils.equals(CALLBACKKEY_ADDNEW, key)) {
            // The addnew callback only reloads the list.
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // 获取列表选择行
        ListSelectedRow row = ((IListView) this.getView()).getCurrentSelectedRowInfo();
        // iscopy is read from the bill form's show parameter; unless it is true, no copy
        // parameters are added.
        Boolean isCopy = e.getParameter().getCustomParam("iscopy");
        Object parentBillId = null;
        // With no current row parentBillId stays null, and a copy then gets a null parent id, which
        // makes the edit plugin skip the version step. Otherwise the parent id is the chain's
        // first objective: the loaded record's relationobj for versions above 1 and the row
        // itself otherwise.
        if (row != null) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),
                "pmas_projectobjective");
            if (object.getBigDecimal("version").compareTo(BigDecimal.ONE) > 0) {
                parentBillId = object.getDynamicObject("relationobj").getPkValue();
            } else {
                parentBillId = row.getPrimaryKeyValue();
            }
        }
        // These two parameters are the copy marker and parent id that the edit plugin's
        // beforeBindData checks before it creates the next version.
        if (isCopy != null && isCopy) {
            e.getParameter().setCustomParam(INVOKEOPER, "copy");
            e.getParameter().setCustomParam(PARENTID, parentBillId);
        }
    }

}
