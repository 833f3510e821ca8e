/*
 * Handles the client side of a project approval bill. It gates operations on audited bills by
 * organisation and project-team permissions, and prepares the bill before saving by filling the
 * project manager field from team rows and storing key-property configs for work rows. It also
 * opens the project kanban and drives the income and expense budget tree entries. Every budget
 * method picks between the "budgetout" and "budgetin" field sets through isBudgetOutOperate and
 * hands the work to BudgetEntryOperateHelper. Imports are two-step: a dialog or confirm is opened
 * with a callback key, and the closed-callback result, a file URL, is processed later by
 * uploadBudget.
 */
package kd.pmgt.pmas.formplugin.pro;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.helper.SupervisionPropDBHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectPermFilterHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectTeamPermissionHelper;
import kd.pmgt.pmbs.business.model.pmbs.SupervisePropModel;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.approval.ApprovalStatusEnum;
import kd.pmgt.pmbs.common.tree.Tree;
import kd.pmgt.pmbs.common.utils.BudgetEntryOperateHelper;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

/**
 * Bill plugin registered as click, F7-select, upload, tab-select and hyperlink listener; its
 * private helpers act on the current view and model, and the ones taking
 * BeforeDoOperationEventArgs stop an operation with setCancel(true).
 */
public class ProjectApprovalPlugin extends AbstractPmasBillPlugin implements ClickListener, BeforeF7SelectListener,
        UploadListener, TabSelectListener, HyperLinkClickListener {

   
    /**
     * Shows an OK/Cancel confirm saying the bill has downstream documents and cannot be deleted,
     * with the button captions replaced through btnNameMaps keyed by MessageBoxResult values. The
     * user's answer comes back to this plugin under the callback id "viewProIsQuote".
     */
    private void showQuoteTipCustomConfirm() {
        String errorMsg = ResManager.loadKDString("存在下游单据，不能删除。", "ProjectApprovalPlugin_70", "pmgt-pmas-formplugin");
        List<MessageBoxLink> msglinks = new ArrayList<>();
        ConfirmTypes confirmTypes = ConfirmTypes.Default;
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        ConfirmCallBackListener callBack = new ConfirmCallBackListener("viewProIsQuote", this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("我知道了", "ProjectApprovalPlugin_71", "pmgt-pmas-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("查看详情", "ProjectApprovalPlugin_72", "pmgt-pmas-formplugin"));
        getView().showConfirm(errorMsg, msglinks, options, confirmTypes, callBack, btnNameMaps);
    }

    /**
     * Stops an operation by throwing KDBizException when the current user lacks rights; it never
     * returns a value. Many cases pass without any check: the close, refresh and new operations,
     * bills not in status "C", bills with no project or whose project no longer exists in
     * bd_project, and superusers or admin users. The project-team permission system parameter must
     * be on for any check to run.
     */
    public void checkProPerm(BeforeDoOperationEventArgs args) {

        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("close".equals(operateKey) || "refresh".equals(operateKey) || "new".equals(operateKey)) {
            return;
        }

        // Only audited bills (status "C") are checked, so drafts and submitted bills can run any
        // operation here.
        if (!"C".equals(this.getModel().getValue("billstatus"))) {
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject project = (DynamicObject) this.getModel().getValue("pro");
        if (project == null) {
            return;
        }
        // A project reference whose bd_project record is gone is treated as having nothing to
        // check.
        if (!QueryServiceHelper.exists("bd_project", project.getPkValue())) {
            return;
        }
        // superuser(超管)和adminuser(系统管理员)
        boolean superUser = PermissionServiceHelper.isSuperUser(userId);
        // 超级管理员拥有系统的所有权限
        if (superUser) {
            return;
        }

        // 当前人是系统管理员
        boolean adminUser = PermissionServiceHelper.isAdminUser(userId);
        // 系统管理员拥有应用的所有权限
        if (adminUser) {
            return;
        }

        // 当前表单的id
        String billFormId = this.getView().getEntityId();
        // 当前组织
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // 得到当前系统参数的设置
        boolean enableProTeamPermSysParam = ProjectPermFilterHelper.getEnableProTeamPermSysParam();
        boolean ctrlTeamPerm = ProjectPermFilterHelper.getTeamPermSysParam();

        // orgFlag becomes true when no permission item is defined for this form and operation, or
        // when the user's permitted orgs for that item contain the bill's org. proFlag becomes
        // true when the team helper's result has no "noHasPerm" message.
        if (enableProTeamPermSysParam) {
            // 一 项目信息维护的组织授权
            // 是否有组织维度的权限
            Boolean orgFlag = Boolean.FALSE;
            // 得到当前单据下的操作权限
            Map<String, Object> permObj = ProjectPermissionHelper.getPermObj(billFormId, operateKey);
            if (permObj.isEmpty()) {
                orgFlag = Boolean.TRUE;
            } else {
                // 当前组织是否有相关权限
                List<Long> permOrgList = ProjectPermissionHelper.getAllPermOrgsByPermItem("15", String.valueOf(userId),
                        this.getView().getFormShowParameter().getAppId(), billFormId, String.valueOf(permObj.get("id")));
                // The org primary key is converted through its string form to a Long so that
                // contains compares Long values, which matches the element type of permOrgList.
                if (permOrgList.contains(Long.parseLong(org.getPkValue().toString()))) {
                    orgFlag = Boolean.TRUE;
                }
            }
            // 二 成员角色授权
            Boolean proFlag = Boolean.FALSE;
            Map<String, String> permMap = ProjectTeamPermissionHelper.judgeIsHasProOpPerm(Long.parseLong(project.getPkValue().toString()),
                    billFormId, operateKey, userId);
            if (permMap.get("noHasPerm") == null) {
                proFlag = Boolean.TRUE;
            }

            // Without team-permission control, either dimension is enough; with it, the team check
            // alone decides. Example: orgFlag true and proFlag false passes when ctrlTeamPerm is
            // false but throws the team message when ctrlTeamPerm is true.
            if (!ctrlTeamPerm) {
                if (!proFlag && !orgFlag) {
                    // proFlag is false here, so permMap holds a non-null "noHasPerm" text to start
                    // the message, and the org hint naming the form and permission is appended
                    // after it.
                    StringBuilder errorTip = new StringBuilder(permMap.get("noHasPerm"));
                    // 组织维度
                    String orgPermErrorTip = String.format(
                            ResManager.loadKDString("请联系管理员添加“%1$s”单据的“%2$s”权限。", "ProjectApprovalPlugin_68", "pmgt-pmas-formplugin"),
                            this.getView().getFormShowParameter().getFormName(), permObj.get("permName"));
                    throw new KDBizException(errorTip.append(orgPermErrorTip).toString());
                }
            } else {
                if (!proFlag && permMap.get("noHasPerm") != null) {
                    throw new KDBizException(permMap.get("noHasPerm"));
                }
            }

        }

    }


    // 校验EntryGrid中的所选行
    private boolean validateEntrySelect(boolean isMutiSelected, String entryName) {
        // Returns true only when at least one row is selected and, if multi-select is not allowed,
        // exactly one. Otherwise it shows a tip and returns false. Example: three rows selected
        // with isMutiSelected false gives the "operation does not support multi-select" tip and
        // false.
        EntryGrid grid = this.getControl(entryName);
        int[] selectRows = grid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择要执行的分录行。", "ProjectApprovalPlugin_40", "pmgt-pmas-formplugin"));
            return false;
        } else {
            if (selectRows.length > 1 && !isMutiSelected) {
                this.getView().showTipNotification(ResManager.loadKDString("操作不支持多选。", "ProjectApprovalPlugin_41",
                        "pmgt-pmas-formplugin"));
                return false;
            } else {
                return true;
            }
        }
    }



    /**
     * The manager field and key-property ids are filled first so that the checked and saved entity
     * carries them. A failed work-item check cancels the standard save.
     */
    private void beforeDoSave(BeforeDoOperationEventArgs e) {
        setProManagerField();
        setKeyPropConfigId();
        DynamicObjectCollection spvEntryEntities = this.getModel().getEntryEntity("workentity");
        boolean canSave = this.checkWorkItem(spvEntryEntities);
        if (!canSave) {
            e.setCancel(true);
        }
        // For a bill in reject-modify status, the data entity is written straight to the database
        // with SaveServiceHelper.update and a success tip is shown. The normal save operation is
        // then cancelled, so the save operation itself does not run.
        Boolean isRejectModifyStatus = (Boolean) this.getModel().getValue("isrejectmodifystatus");
        if (isRejectModifyStatus) {
            DynamicObject dto = (DynamicObject) this.getModel().getDataEntity(true);
            SaveServiceHelper.update(dto);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ProjectApprovalPlugin_42", "pmgt-pmas-formplugin"));
            e.setCancel(true);
        }
    }

    /**
     * For each work row with a non-blank keypropconfigjson, parses the JSON into a
     * SupervisePropModel, saves it through SupervisionPropDBHelper and writes the returned id into
     * keypropertyid. Rows with blank JSON keep their current keypropertyid.
     */
    private void setKeyPropConfigId() {
        DynamicObjectCollection spvEntryEntities = this.getModel().getEntryEntity("workentity");
        spvEntryEntities.forEach(spvEntry -> {
            String propConfigJson = spvEntry.getString("keypropconfigjson");
            if (StringUtils.isNotBlank(propConfigJson)) {
                SupervisePropModel spvPropModel = JSON.parseObject(propConfigJson, SupervisePropModel.class);
                Long propConfigId = SupervisionPropDBHelper.save(spvPropModel);
                spvEntry.set("keypropertyid", propConfigId);
            }

        });
    }

    /**
     * Collects the teamuser primary key of every team row marked ischarge and writes them as an
     * array into promanager. No charge rows give an empty array, which clears the field. A user
     * marked on two charge rows is added twice.
     */
    private void setProManagerField() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("proappteamentity");
        List<Object> managerList = new ArrayList<>(entryEntity.size());
        for (DynamicObject teamObj : entryEntity) {
            boolean isCharge = teamObj.getBoolean("ischarge");
            if (isCharge) {
                DynamicObject teamUser = teamObj.getDynamicObject("teamuser");
                managerList.add(teamUser.getPkValue());
            }
        }
        this.getModel().setValue("promanager", managerList.toArray());
    }


    /**
     * Checks in order that the bill is audited, that approval has passed when needapproval is set,
     * that prostatus exists, and that the status is not APPROVAL_FAIL. Only then does it open
     * pmba_projectkanban in a new main tab, passing the bill's primary key as the custom parameter
     * proAppId.
     */
    private void viewProjectKanBan(BeforeDoOperationEventArgs args) {
        if (!"C".equals(this.getModel().getValue("billstatus"))) {
            getView().showMessage(ResManager.loadKDStringExt("单据未审核，无法查看项目看板。", "ProjectApprovalPlugin_43", "pmgt-pmas-formplugin"));
            args.setCancel(true);
            return;
        }
        boolean needApproval = (boolean) this.getModel().getValue("needapproval");
        String approvalStatus = (String) this.getModel().getValue("approvalstatus");
        if (needApproval && !StringUtils.equals(approvalStatus, ApprovalStatusEnum.PASS.getValue())) {
            this.getView().showTipNotification(ResManager.loadKDString("项目核准通过后，才可查看项目看板。", "ProjectApprovalPlugin_44", "pmgt-pmas-formplugin"));
            return;
        }
        DynamicObject proStatus = (DynamicObject) this.getModel().getValue("prostatus");
        if (proStatus == null) {
            this.getView().showTipNotification(ResManager.loadKDString("项目暂未立项，无项目看板。", "ProjectApprovalPlugin_45", "pmgt-pmas-formplugin"));
            args.setCancel(true);
            return;
        }
        // The status is compared by its base-data number against the enum value, not by primary
        // key.
        if (ProjectStatusEnum.APPROVAL_FAIL.getValue().equals(proStatus.getString("number"))) {
            getView().showMessage(ResManager.loadKDStringExt("项目立项审核未通过，无项目看板。", "ProjectApprovalPlugin_46", "pmgt-pmas-formplugin"));
            args.setCancel(true);
            return;
        }
        Map<Object, Object> customMap = new HashMap<>();
        customMap.put("proAppId", this.getModel().getDataEntity().getPkValue());

        Map<String, Object> map = new HashMap<>();
        map.put("formId", "pmba_projectkanban");
        map.put("customParams", customMap);
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);

    }

    /**
     * If the target budget entry already has rows, asks the user before overwriting, and the
     * answer returns under callback_importfromtpl_out or callback_importfromtpl_in. An empty entry
     * goes straight to template import with close callback key close_callback_from_tpl_out or
     * close_callback_from_tpl_in.
     */
    private void importFromTpl(BudgetSourceTypeEnum sourceTypeEnum) {
        String budgetEntryEntry = isBudgetOutOperate(sourceTypeEnum) ? "budgetout" : "budgetin";
        int rowCount = this.getModel().getEntryRowCount(budgetEntryEntry);
        if (rowCount > 0) {
            this.getView().showConfirm(
                    ResManager.loadKDString("导入模板将覆盖当前预算明细内容，是否继续？", "ProjectApprovalPlugin_47", "pmgt-pmas-formplugin"),
                    MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(
                            isBudgetOutOperate(sourceTypeEnum) ? "callback_importfromtpl_out" : "callback_importfromtpl_in", this));
        } else {
            BudgetEntryOperateHelper.importTemplate(this, sourceTypeEnum.getValue(),
                    isBudgetOutOperate(sourceTypeEnum) ? "close_callback_from_tpl_out" : "close_callback_from_tpl_in");
        }
    }

    /**
     * Maps the budget direction to the seven field keys the helper needs. Example: an expense
     * operation gives entry budgetout, item outitem, amount bdoutamount and total outamount; any
     * other direction gives the in* keys. The tree entry update itself is done by
     * BudgetEntryOperateHelper.downgrade.
     */
    private void downgrade(BudgetSourceTypeEnum sourceTypeEnum) {
        String budgetEntryEntry = isBudgetOutOperate(sourceTypeEnum) ? "budgetout" : "budgetin";
        String budgetNameId = isBudgetOutOperate(sourceTypeEnum) ? "outitemname" : "initemname";
        String amountId = isBudgetOutOperate(sourceTypeEnum) ? "bdoutamount" : "bdinamount";
        String budgetItemId = isBudgetOutOperate(sourceTypeEnum) ? "outitem" : "initem";
        String totalAmountId = isBudgetOutOperate(sourceTypeEnum) ? "outamount" : "inamount";
        String budgetNumberId = isBudgetOutOperate(sourceTypeEnum) ? "outitemnumber" : "initemnumber";
        String descriptionId = isBudgetOutOperate(sourceTypeEnum) ? "outdescription" : "indescription";

        BudgetEntryOperateHelper.downgrade(getView(), budgetEntryEntry, budgetItemId, budgetNameId, amountId,
                totalAmountId, budgetNumberId, descriptionId, true);
    }

    /**
     * Uses the same field-key mapping as downgrade, but calls BudgetEntryOperateHelper.upgrade on
     * the selected budget tree entry.
     */
    private void upGrate(BudgetSourceTypeEnum sourceTypeEnum) {
        String budgetEntryEntry = isBudgetOutOperate(sourceTypeEnum) ? "budgetout" : "budgetin";
        String budgetNameId = isBudgetOutOperate(sourceTypeEnum) ? "outitemname" : "initemname";
        String amountId = isBudgetOutOperate(sourceTypeEnum) ? "bdoutamount" : "bdinamount";
        String budgetItemId = isBudgetOutOperate(sourceTypeEnum) ? "outitem" : "initem";
        String totalAmountId = isBudgetOutOperate(sourceTypeEnum) ? "outamount" : "inamount";
        String budgetNumberId = isBudgetOutOperate(sourceTypeEnum) ? "outitemnumber" : "initemnumber";
        String descriptionId = isBudgetOutOperate(sourceTypeEnum) ? "outdescription" : "indescription";

        BudgetEntryOperateHelper.upgrade(getView(), budgetEntryEntry, budgetItemId, budgetNameId, amountId, totalAmountId,
                budgetNumberId, descriptionId, true);
    }

    /**
     * The sheet is named for the income or expense budget, but a template export always uses the
     * "budget template" name. The header comes from getHeader, the same header uploadBudget later
     * checks imported files against.
     */
    private void exportExcel(boolean isTemplate, BudgetSourceTypeEnum sourceTypeEnum) {
        String budgetEntryEntry = isBudgetOutOperate(sourceTypeEnum) ? "budgetout" : "budgetin";
        String budgetNameId = isBudgetOutOperate(sourceTypeEnum) ? "outitemname" : "initemname";
        String budgetNumId = isBudgetOutOperate(sourceTypeEnum) ? "outitemnumber" : "initemnumber";
        String amountId = isBudgetOutOperate(sourceTypeEnum) ? "bdoutamount" : "bdinamount";
        String budgetItemId = isBudgetOutOperate(sourceTypeEnum) ? "outitem" : "initem";
        String descriptionId = isBudgetOutOperate(sourceTypeEnum) ? "outdescription" : "indescription";
        String sheetName = isBudgetOutOperate(sourceTypeEnum)
                ? ResManager.loadKDString("项目立项预算支出", "ProjectApprovalPlugin_48", "pmgt-pmas-formplugin")
                : ResManager.loadKDString("项目立项预算收入", "ProjectApprovalPlugin_49", "pmgt-pmas-formplugin");
        if (isTemplate) {
            sheetName = ResManager.loadKDString("预算模板", "ProjectApprovalPlugin_50", "pmgt-pmas-formplugin");
        }

        BudgetEntryOperateHelper.exportExcel(getView(), budgetEntryEntry, sheetName, budgetNameId, amountId, budgetItemId,
                budgetNumId, descriptionId, getHeader(), isTemplate, true);
    }

    /**
     * Receives the uploaded file URL from the closed dialog; a null or blank URL means nothing was
     * uploaded and nothing changes. The file's first-row titles must match getHeader, otherwise a
     * format tip is shown.
     */
    private void uploadBudget(ClosedCallBackEvent e, BudgetSourceTypeEnum sourceTypeEnum) {
        String budgetEntryEntry = isBudgetOutOperate(sourceTypeEnum) ? "budgetout" : "budgetin";
        String budgetNameId = isBudgetOutOperate(sourceTypeEnum) ? "outitemname" : "initemname";
        String amountId = isBudgetOutOperate(sourceTypeEnum) ? "bdoutamount" : "bdinamount";
        String sumAmountId = isBudgetOutOperate(sourceTypeEnum) ? "outbudsumamount" : "inbudsumamount";
        String totalAmountId = isBudgetOutOperate(sourceTypeEnum) ? "outamount" : "inamount";
        String proTotalAmountId = isBudgetOutOperate(sourceTypeEnum) ? "prooutbudgetsumamt" : "proinbudgetsumamt";

        String url = (String) e.getReturnData();
        if (url == null || "".equals(url.trim())) {
            return;
        }
        List<String> title = BudgetEntryOperateHelper.getHeadByExcel(url);
        boolean flag = BudgetEntryOperateHelper.checkTitle(title, getHeader());
        if (flag) {
            // A null tree from the Excel file leaves the entry untouched. Otherwise the rows are
            // filled first, because the amount totals that follow are summed from the filled
            // column values.
            Tree tree = BudgetEntryOperateHelper.buildTreeFromExcel(url, getView(), budgetEntryEntry);
            if (tree != null) {
                BudgetEntryOperateHelper.fillEntryData(getView(), budgetEntryEntry, budgetNameId, tree, budgetEntryEntry);
                BudgetEntryOperateHelper.setAmountColumnEnable(budgetEntryEntry, amountId, getView());
                BudgetEntryOperateHelper.setAmountColumnEnable(budgetEntryEntry, sumAmountId, getView());
                // Two totals are derived: the amount column sums into outamount or inamount, and
                // the sum-amount column sums into prooutbudgetsumamt or proinbudgetsumamt, each
                // followed by its enable-state update.
                BigDecimal totalAmount = BudgetEntryOperateHelper.setAmountColumnValue(getView(), budgetEntryEntry, amountId);
                BudgetEntryOperateHelper.setTotalAmount(totalAmount, getView(), totalAmountId);
                BudgetEntryOperateHelper.setTotalAmountEnable(getView(), budgetEntryEntry, totalAmountId);
                BigDecimal proTotalAmount = BudgetEntryOperateHelper.setAmountColumnValue(getView(), budgetEntryEntry, sumAmountId);
                BudgetEntryOperateHelper.setTotalAmount(proTotalAmount, getView(), proTotalAmountId);
                BudgetEntryOperateHelper.setTotalAmountEnable(getView(), budgetEntryEntry, proTotalAmountId);

            }
        } else {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请检查导入的Excel文件，确保其格式与模板一致。", "ProjectApprovalPlugin_51", "pmgt-pmas-formplugin"));
        }
    }

    /**
     * Starts the Excel import with the shared header. The close key uploadbudgetout or
     * uploadbudgetin tells which budget entry the returned file is meant for.
     */
    private void importBudgetExcel(BudgetSourceTypeEnum sourceTypeEnum) {
        BudgetEntryOperateHelper.importExcel(this, null, getHeader(),
                isBudgetOutOperate(sourceTypeEnum) ? "uploadbudgetout" : "uploadbudgetin");
    }

    /**
     * Move-down needs exactly one selected row of the chosen budget tree. Selecting more than one
     * row, or a row the helper reports as last, cancels the operation with a tip.
     */
    private void moveDown(BeforeDoOperationEventArgs args, BudgetSourceTypeEnum sourceTypeEnum) {
        String entryId = isBudgetOutOperate(sourceTypeEnum) ? "budgetout" : "budgetin";

        TreeEntryGrid treeEntryGrid = this.getControl(entryId);
        int[] selectRows = treeEntryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要移动的数据。", "ProjectApprovalPlugin_52", "pmgt-pmas-formplugin"));
            return;
        }

        if (selectRows.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("下移操作仅支持单选。", "ProjectApprovalPlugin_53", "pmgt-pmas-formplugin"));
            args.setCancel(true);
            return;
        }

        boolean allowMoveDown = BudgetEntryOperateHelper.isAllowMoveDown(this.getModel(), selectRows, entryId);
        if (!allowMoveDown) {
            this.getView().showTipNotification(ResManager.loadKDString("末行数据不可下移。", "ProjectApprovalPlugin_54", "pmgt-pmas-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * Move-up only rejects a multi-row selection by cancelling with a tip; any other selection
     * lets the operation continue.
     */
    private void moveUp(BeforeDoOperationEventArgs args, BudgetSourceTypeEnum sourceTypeEnum) {
        String entryId = isBudgetOutOperate(sourceTypeEnum) ? "budgetout" : "budgetin";

        TreeEntryGrid treeEntryGrid = this.getControl(entryId);
        int[] selectRows = treeEntryGrid.getSelectRows();
        if (selectRows.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("上移操作仅支持单选。", "ProjectApprovalPlugin_55", "pmgt-pmas-formplugin"));
            args.setCancel(true);
            return; 
        }

    }
}
