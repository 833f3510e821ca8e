/*
 * Runs on the project programme list and enforces single-row, latest-version rules for voiding,
 * adjusting and reversing a void. Voiding invokes invalidbar and, if that succeeds, opens the
 * reason dialog. closedCallBack then writes the reason to the first selected bill, saves it and
 * invokes invalid. Adjusting validates the row and then invokes copy. beforeShowBill marks the
 * copied form with invokeOper and parentBillId, which the edit plugin's beforeBindData reads to
 * build the next version. Hyperlinks on the project name and status columns open the project
 * detail or a read-only view of the stored void record.
 */
package kd.pmgt.pmas.formplugin.projprog;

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
 * pmas_projectprogramme 列表插件
 */
public class ProjectProgrammeListPlugin extends AbstractPmasListPlugin {

  /**
   * invalidlist is the list's void button and only triggers the checks below. invalidbar and
   * invalid, which do the real work, are invoked by name.
   */
  private static final String OPERATE_INVALID = "invalidlist";
  private static final String OPERATE_ADJUST = "adjustprog";
  private static final String OPERATE_VALIDBAR = "validbar";

  private static final String INVOKEOPER = "invokeOper";
  private static final String PARENTID = "parentBillId";
  private static final String ADJUSTID = "adjustId";
  private static final String CANCAL_FORM = "pmas_cancelinformation";
  /**
   * Handled only in closedCallBack, where it refreshes the list. No form in this class is opened
   * with this callback key.
   */
  private static final String CALLBACKKEY_ADDNEW = "project_addnew";

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    FormOperate formOperate = (FormOperate) args.getSource();
    String key = formOperate.getOperateKey();
    switch (key) {
      case OPERATE_INVALID:
        // Only one bill can be voided at a time because closedCallBack later writes the reason to
        // the first selected row only.
        if (((ListView) getView()).getSelectedRows().getBillListSelectedRowCollection().size() > 1) {
          getView().showMessage(
              ResManager.loadKDStringExt("每次只能作废一条方案，请重新选择。", "ProjectProgrammeListPlugin_0",
                  "pmgt-pmas-formplugin", new Object[0]));
          args.setCancel(true);
          return;
        }
        // invalidbar is invoked directly, and its result decides whether the reason dialog opens.
        // The bill is voided only after the dialog returns data.
        OperationResult invalidResult = this.getView().invokeOperation("invalidbar");
        // 判断作废校验是否通过
        if (invalidResult.isSuccess()) {
          // 弹出弹窗页面 获取作废原因
          FormShowParameter parameter = new FormShowParameter();
          // 弹层打开方式
          parameter.getOpenStyle().setShowType(ShowType.Modal);
          // 被打开的弹层FormMetadata唯一标识
          parameter.setFormId(CANCAL_FORM);
          // 弹层被关闭回传参数
          parameter.setCloseCallBack(new CloseCallBack(this, CANCAL_FORM));
          // 打开弹层
          this.getView().showForm(parameter);
        }
        break;
      case OPERATE_ADJUST:
        ListSelectedRowCollection selectedRowList = ((ListView) getView()).getSelectedRows()
            .getBillListSelectedRowCollection();
        // Adjusting has three requirements: exactly one row, an audited bill whose progstatus is
        // valid, and the newest version of its chain. Each failure shows a tip and cancels the
        // operation.
        if (selectedRowList.size() > 1) {
          this.getView().showTipNotification(ResManager
              .loadKDString("只能调整一条数据。", "ProjectProgrammeListPlugin_1",
                  "pmgt-pmas-formplugin", new Object[0]));
          args.setCancel(true);
          return;
        }
        ListSelectedRow selectedRow = selectedRowList.get(0);
        DynamicObject projProgramme = BusinessDataServiceHelper
            .loadSingle(selectedRow.getPrimaryKeyValue(), "pmas_projectprogramme");
        // Only an audited bill is adjusted. A bill not yet audited can still be edited in place,
        // so there is nothing to adjust.
        if (!StringUtils.equals(projProgramme.getString("billstatus"), StatusEnum.CHECKED.getValue())) {
          this.getView().showTipNotification(ResManager
              .loadKDString("当前单据未审核，可直接修改。", "ProjectProgrammeListPlugin_2",
                  "pmgt-pmas-formplugin", new Object[0]));
          args.setCancel(true);
          return;
        }
        if (!StringUtils.equals(projProgramme.getString("progstatus"), ProjValidEnum.VALID.getValue())) {
          this.getView().showTipNotification(ResManager
              .loadKDString("请选择状态为“有效”的数据进行调整。", "ProjectProgrammeListPlugin_3",
                  "pmgt-pmas-formplugin", new Object[0]));
          args.setCancel(true);
          return;
        }
        // This uses the same latest-version rule as validbar. A root with any adjustment is
        // rejected. An adjustment is rejected unless it has the top version under its root, so
        // with versions 2 and 3, only 3 can be adjusted again.
        DynamicObject rootObject = projProgramme.getDynamicObject("relationprog");
        if (rootObject == null) {
          QFilter filter = new QFilter("relationprog", "=", projProgramme.getPkValue());
          DynamicObject[] adjustObjs = QueryDataServiceUtils
              .loadDyn("pmas_projectprogramme", "id", new QFilter[]{filter});
          if (adjustObjs.length > 0) {
            this.getView().showTipNotification(ResManager
                .loadKDString("请选择最新的记录进行调整。", "ProjectProgrammeListPlugin_4",
                    "pmgt-pmas-formplugin", new Object[0]));
            args.setCancel(true);
            return;
          }
        } else {
          QFilter filter = new QFilter("relationprog", "=", rootObject.getPkValue());
          DynamicObject[] adjustObjs = QueryDataServiceUtils
              .loadDyn("pmas_projectprogramme", "id", new QFilter[]{filter}, "version desc");
          if (adjustObjs.length > 0 && !projProgramme.getPkValue()
              .equals(adjustObjs[0].getPkValue())) {
            this.getView().showTipNotification(ResManager
                .loadKDString("请选择最新的记录进行调整。", "ProjectProgrammeListPlugin_4",
                    "pmgt-pmas-formplugin", new Object[0]));
            args.setCancel(true);
            return;
          }
        }
        break;
      case OPERATE_VALIDBAR:
        // Unlike the void branch, every selected row is checked. The first row that is not the
        // newest in its chain cancels the whole operation.
        ListSelectedRowCollection listSelectedData = formOperate.getListSelectedData();
        for (ListSelectedRow row : listSelectedData) {
          DynamicObject programmeObj = BusinessDataServiceHelper
              .loadSingle(row.getPrimaryKeyValue(), "pmas_projectprogramme");
          DynamicObject relaObject = programmeObj.getDynamicObject("relationprog");
          if (relaObject == null) {
            QFilter filter = new QFilter("relationprog", "=", programmeObj.getPkValue());
            DynamicObject[] adjustObjs = QueryDataServiceUtils
                .loadDyn("pmas_projectprogramme", "id", new QFilter[]{filter});
            if (adjustObjs.length > 0) {
              this.getView().showTipNotification(ResManager
                  .loadKDString("项目方案已调整，请勿反作废。如有需要，请操作最新版本。",
                      "ProjectProgrammeListPlugin_5", "pmgt-pmas-formplugin", new Object[0]));
              args.setCancel(true);
              return;
            }
          } else {
            QFilter filter = new QFilter("relationprog", "=", relaObject.getPkValue());
            DynamicObject[] adjustObjs = QueryDataServiceUtils
                .loadDyn("pmas_projectprogramme", "id", new QFilter[]{filter}, "version desc");
            if (adjustObjs.length > 0 && !programmeObj.getPkValue().equals(adjustObjs[0].getPkValue())) {
              this.getView().showTipNotification(ResManager
                  .loadKDString("项目方案已调整，请勿反作废。如有需要，请操作最新版本。",
                      "ProjectProgrammeListPlugin_5", "pmgt-pmas-formplugin", new Object[0]));
              args.setCancel(true);
              return;
            }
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
    String operateKey = operate.getOperateKey();
    switch (operateKey) {
      case OPERATE_ADJUST:
        // This runs only after the checks in beforeDoOperation passed, because a cancelled
        // adjustprog does not reach this point. The copy then opens the bill form, which
        // beforeShowBill prepares as the next version.
        this.getView().invokeOperation("copy");
        break;
      default:
        break;
    }
  }

  @Override
  public void billListHyperLinkClick(HyperLinkClickArgs args) {
    String fieldName = args.getFieldName();
    // 获取列表控件
    BillList list = (BillList) args.getHyperLinkClickEvent().getSource();

    // The clicked row is the list's focused row on any page, the last one too.
    ListSelectedRow curRow = list.getCurrentSelectedRowInfo();
    // 单据id
    Object pkValue = curRow.getPrimaryKeyValue();
    // 单据meta
    String billFormId = list.getBillFormId();
    // For project_name, the bill is loaded from the currently selected row with the list's bill
    // form id, and its project's detail form is opened. setCancel stops the default link action.
    if (StringUtils.equals("project_name", fieldName)) {
      // 获取详情页面参数
      args.setCancel(true);
      DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkValue, billFormId);
      getView().showForm(ProjectHelper.getProjectDetailShowParameter(bill.getDynamicObject("project").getPkValue()));

    } else if (StringUtils.equals("progstatus", fieldName)) {
      args.setCancel(true);
      // 根据单据id获取单据对象
      DynamicObject object = BusinessDataServiceHelper
          .loadSingle(pkValue, "pmas_projectprogramme");

      String progstatus = object.getString("progstatus");
      // Only an invalid bill has a stored void record. Its date, operator pk and opinion are
      // passed under form-prefixed keys, with sign set to "view", into the cancel-information
      // form, which opens read-only. The operator is dereferenced directly, so it must be set on
      // any invalid bill.
      if (StringUtils.equals(progstatus, ProjValidEnum.INVALID.getValue())) {
        Map<String, Object> customMap = new HashMap<>();
        customMap.put("formoperationdate", object.get("operationdate"));
        customMap.put("formoperator", object.getDynamicObject("operator").getPkValue());
        customMap.put("formopinion", object.get("opinion"));
        customMap.put("sign", "view");
        customMap.put("formId", CANCAL_FORM);
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(customMap);
        // 将单据操作状态设置为查看
        parameter.setStatus(OperationStatus.VIEW);
        // 弹层打开方式
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 打开弹层
        this.getView().showForm(parameter);
      } else {
        this.getView().showTipNotification(ResManager
            .loadKDString("当前单据无作废记录，无法查看作废信息。", "ProjectProgrammeListPlugin_6",
                "pmgt-pmas-formplugin", new Object[0]));
      }
    }
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    super.closedCallBack(closedCallBackEvent);
    String key = closedCallBackEvent.getActionId();
    Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
    // Null return data means the dialog was closed without values, and nothing changes. Otherwise
    // the reason goes onto a freshly loaded copy of the first selected bill, which is saved before
    // invalid runs on the list selection.
    if (StringUtils.equals(CANCAL_FORM, key)) {
      // 获取数据 更新数据库中的数据
      if (returnData != null) {
        ListView listView = (ListView) this.getView();
        ListSelectedRow listSelectedRow = listView.getSelectedRows().getBillListSelectedRowCollection().get(0);

        // 单据id
        Object billId = listSelectedRow.getPrimaryKeyValue();
        // 单据对象
        DynamicObject dataEntity = BusinessDataServiceHelper
            .loadSingle(billId, "pmas_projectprogramme");

        dataEntity.set("operator", returnData.get("operator"));
        dataEntity.set("opinion", returnData.get("opinion"));
        dataEntity.set("operationdate", returnData.get("operationdate"));
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
        this.getView().invokeOperation("invalid");

      }
    } else if (StringUtils.equals(CALLBACKKEY_ADDNEW, key)) {
      // Reloads the list so newly added bills appear.
      this.getView().invokeOperation("refresh");
    }
  }

  @Override
  public void beforeShowBill(BeforeShowBillFormEvent e) {
    super.beforeShowBill(e);
    ListSelectedRow row = ((IListView) this.getView()).getCurrentSelectedRowInfo();
    Boolean isCopy = e.getParameter().getCustomParam("iscopy");
    Object parentBillId = null;
    Object adjustId = null;
    // parentBillId is always the chain's root. A version above 1 uses its relationprog, and a
    // first version uses itself, so a copy of version 3 still links to version 1. adjustId is
    // always the selected bill's own pk.
    if (row != null) {
      DynamicObject object = BusinessDataServiceHelper
          .loadSingle(row.getPrimaryKeyValue(), "pmas_projectprogramme");
      adjustId = object.getPkValue();
      if (object.getBigDecimal("version").compareTo(BigDecimal.ONE) > 0) {
        parentBillId = object.getDynamicObject("relationprog").getPkValue();
      } else {
        parentBillId = row.getPrimaryKeyValue();
      }
    }
    // The params are set only when the shown form is flagged iscopy. Plain opens of a bill leave
    // the edit plugin's copy branch idle.
    if (isCopy != null && isCopy) {
      e.getParameter().setCustomParam(INVOKEOPER, "copy");
      e.getParameter().setCustomParam(ADJUSTID, adjustId);
      e.getParameter().setCustomParam(PARENTID, parentBillId);
    }
  }

}
