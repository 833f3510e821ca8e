/*
 * Intercepts each operation on the project approval bill before the platform runs it, and chooses
 * what to do by the operation key. Each branch does one of three things: it prepares data and lets
 * the operation go on; it cancels the operation through the event arguments after a failed check;
 * or it does the work itself, such as opening dialogs, exporting templates or editing entry rows.
 * The budget branches share one pattern. They change the budget entry through an inherited helper,
 * then call the matching refresh method on the same entry key, and for changes to the tree shape
 * they also call setFloatButTomData. A branch that returns without calling setCancel leaves the
 * platform operation running.
 */
package kd.pmgt.pmas.formplugin.pro;

import com.alibaba.fastjson.JSONArray;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.business.helper.ApproveUnitHelper;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;
import kd.pmgt.pmas.common.utils.ImportProjTeamUtils;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.helper.SupervisionEntryHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.ConclusionEnum;
import kd.pmgt.pmbs.common.enums.approval.ReportStatusEnum;
import kd.pmgt.pmbs.common.utils.poi.POIHelper;

/**
 * Declares several listener interfaces, but the shown code only handles operations. The budget,
 * work-item and fund-source helpers it calls come from the abstract base plugin.
 */
public class ProjectApprovalPlugin extends AbstractPmasBillPlugin implements ClickListener, BeforeF7SelectListener, UploadListener, TabSelectListener,HyperLinkClickListener {


    /**
     * Column keys for the blank member template export, passed together with getTeamHeader() and
     * the must-fill columns from ImportProjTeamUtils. The six keys are positional, so any header
     * change must keep the same order and count.
     */
    private static final String[] COLUMNKEY = new String[]{"member", "role", "telno", "empnum", "stafftype", "note"};

    /**
     * Runs the base checks and checkProPerm for every operation before branching, so a permission
     * failure there applies to all keys. Keys that match no case get no further handling here.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        checkProPerm(args);
        // The event source is always cast to FormOperate, because the branch choice depends on its
        // operation key.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        IDataModel model = this.getModel();
        switch (operateKey) {
            case "importentry":
                Map<String, Object> params = new HashMap<>();

                // fileName and sheetName both come from the same resource key, so the import
                // dialog gets one label for both.
                params.put("fileName", ResManager.loadKDString("项目成员模板",
                        "ProjectApprovalPlugin_31",
                        "pmgt-pmas-formplugin", new Object[0]));
                params.put("sheetName", ResManager.loadKDString("项目成员模板",
                        "ProjectApprovalPlugin_31",
                        "pmgt-pmas-formplugin", new Object[0]));
                // "importPageClosed" is the callback id for the import page, and the close handler
                // has to match this exact string to pick up the imported rows.
                ImportProjTeamUtils.openImportExcelPage(this,
                        "pmbs_projteamimportexcel", params, "importPageClosed");
                break;
            case "templateexport":
                String fileName = ResManager.loadKDString("申请项目成员模板", "ProjectApprovalPlugin_32", "pmgt-pmas-formplugin", new Object[0]);
                String sheetName = ResManager.loadKDString("申请项目成员模板", "ProjectApprovalPlugin_32", "pmgt-pmas-formplugin", new Object[0]);
                JSONArray data = new JSONArray();
                // Builds the template from the team header, the column keys and the must-fill
                // list, with an empty JSONArray as data, so no member rows are supplied. The
                // returned URL is downloaded before the success tip is shown.
                String url = POIHelper.exportExcel(fileName, sheetName, this.getTeamHeader(), COLUMNKEY, ImportProjTeamUtils.getMustFillColumn(), data);
                this.getView().download(url);
                this.getView().showSuccessNotification(ResManager.loadKDString("模板导出成功。", "ProjectApprovalPlugin_33", "pmgt-pmas-formplugin", new Object[0]), 3000);
                break;
            case "save":
                // On save, beforeDoSave runs first and validateAttachment second. Neither cancels
                // the event here, so any stop must come from inside those calls.
                beforeDoSave(args);
                validateAttachment();
                break;
            case "submit":
                DynamicObject obj = this.getModel().getDataEntity();
                // When the bill is marked for reporting but has no report org, the branch returns
                // early without cancelling. The submit still proceeds, but every preparation step
                // below is skipped.
                if (((obj.getDynamicObject("reportorg")) == null) && obj.getBoolean("isreport")) {
                    return;
                }
                // These calls fill fields on the model before the submit goes on: the report org,
                // the attachment check, the default budget stage from the current project kind,
                // the manager field and the key-property config id. Because they run before the
                // work-item check, a cancelled submit may still have changed these values in the
                // form.
                replenishReportOrg();
                validateAttachment();
                DynamicObject projectKind = (DynamicObject) this.getModel().getValue("kind");
                this.setDefaultBudgetStage(projectKind);
                setProManagerField();
                setKeyPropConfigId();
                //单据尚未保存时，为工作项分录生成监督id
                DynamicObject projectA = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "id", new QFilter[]{new QFilter("id", "=", obj.getPkValue())});
                if (projectA == null) {
                    DynamicObject dataEntity = this.getModel().getDataEntity(true);
                    DynamicObjectCollection workEntry = dataEntity.getDynamicObjectCollection("workentity");
                    ArrayList<DynamicObject> works = new ArrayList<>();
                    if (workEntry != null && workEntry.size() > 0) {
                        MainEntityType DT = EntityMetadataCache.getDataEntityType("pmbs_workexecution");
                        ORM orm = ORM.create();
                        // Asks the ORM for one long id per work row from the pmbs_workexecution
                        // entity type. Ids are handed out in row order: with three rows, row 0
                        // gets ids[0], row 1 gets ids[1] and row 2 gets ids[2].
                        long[] ids = orm.genLongIds(DT, workEntry.size());
                        int i = 0;
                        for (DynamicObject work : workEntry) {
                            work.set("supervisionid", ids[i]);
                            i++;
                            works.add(work);
                        }
                        // The entry is cleared and refilled with the same row objects after they
                        // were changed, and then the grid is refreshed. This makes the new
                        // supervisionid values show in the view.
                        workEntry.clear();
                        workEntry.addAll(works);
                        this.getView().updateView("workentity");
                    }
                }

                // 工作项校验
                DynamicObjectCollection workEntry = this.getModel().getEntryEntity("workentity");
                // The work-item check runs on every submit, whether or not ids were just
                // generated. A false result cancels the submit.
                if (!checkWorkItem(workEntry)) {
                    args.setCancel(true);
                    return;
                }
                break;
            case "newsourcetypeentry":
                this.getModel().createNewEntryRow("fundsourceentry");
                // After a fund-source row is added, the source values and permissions are
                // recomputed so the new row is included.
                setSourceValueAndPermission();
                break;
            case "deletesourcetypeentry":
                EntryGrid entryGrid = this.getControl("fundsourceentry");
                int[] selectRows = entryGrid.getSelectRows();
                // With no fund-source row selected, the user gets a tip and the branch returns
                // without cancelling. Nothing is deleted and the follow-up recalculations are
                // skipped.
                if (selectRows.length <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择资金来源数据。", "ProjectApprovalPlugin_34", "pmgt-pmas-formplugin", new Object[0]));
                    return;
                }
                this.getModel().deleteEntryRows("fundsourceentry", selectRows);
                setSourceValueAndPermission();
                // Runs after the rows are removed, so the scale is worked out only from the
                // remaining fund-source rows.
                setFundSourceEntryScale();
                break;
            case "newbudgetoutentry":
                // Adding a top-level row and adding a subordinate row both use the same helper,
                // told apart only by the key passed in. Both are followed by the same two refresh
                // calls on budgetout.
                this.addBudgetRow(BudgetSourceTypeEnum.OUT, "newbudgetoutentry");
                setBudGetOutValueAndPermission();
                setFloatButTomData("budgetout");
                break;
            case "outaddsubordinate":
                this.addBudgetRow(BudgetSourceTypeEnum.OUT, "outaddsubordinate");
                setBudGetOutValueAndPermission();
                setFloatButTomData("budgetout");
                break;
            case "newbudgetinentry":
                this.addBudgetRow(BudgetSourceTypeEnum.IN, "newbudgetinentry");
                setBudGetInValueAndPermission();
                setFloatButTomData("budgetin");
                break;
            case "inaddsubordinate":
                this.addBudgetRow(BudgetSourceTypeEnum.IN, "inaddsubordinate");
                setBudGetInValueAndPermission();
                setFloatButTomData("budgetin");
                break;
            case "deletebudgetoutentry":
                this.deleteBudgetRow(BudgetSourceTypeEnum.OUT);
                setBudGetOutValueAndPermission();
                setFloatButTomData("budgetout");
                // Only the outgoing budget delete also calls resetBudgetSplitItem. The incoming
                // delete below does not.
                resetBudgetSplitItem();
                break;
            case "deletebudgetinentry":
                this.deleteBudgetRow(BudgetSourceTypeEnum.IN);
                setBudGetInValueAndPermission();
                setFloatButTomData("budgetin");
                break;
            case "addbudget_budget_out":
                this.addBudget(BudgetSourceTypeEnum.OUT);
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObjectCollection budgetOut = dataEntity.getDynamicObjectCollection("budgetout");
                // The entry is read again after addBudget, and the refresh runs only if the entry
                // has rows. An empty budget entry is left untouched.
                if (budgetOut.size() > 0) {
                    setBudGetOutValueAndPermission();
                    setFloatButTomData("budgetout");
                }
                break;
            case "addbudget_budget_in":
                this.addBudget(BudgetSourceTypeEnum.IN);
                DynamicObject dataEntity_in = this.getModel().getDataEntity(true);
                DynamicObjectCollection budgetIn = dataEntity_in.getDynamicObjectCollection("budgetin");
                if (budgetIn.size() > 0) {
                    setBudGetInValueAndPermission();
                    setFloatButTomData("budgetin");
                }
                break;
            case "moveentryup_budget_out":
                // Moving a row up or down only calls the value-and-permission refresh.
                // setFloatButTomData is not called for moves.
                this.moveUp(args, BudgetSourceTypeEnum.OUT);
                setBudGetOutValueAndPermission();
                break;
            case "moveentryup_budget_in":
                this.moveUp(args, BudgetSourceTypeEnum.IN);
                setBudGetInValueAndPermission();
                break;
            case "moveentrydown_budget_out":
                this.moveDown(args, BudgetSourceTypeEnum.OUT);
                setBudGetOutValueAndPermission();
                break;
            case "moveentrydown_budget_in":
                this.moveDown(args, BudgetSourceTypeEnum.IN);
                setBudGetInValueAndPermission();
                break;
            case "importexcel_budget_out":
                this.importBudgetExcel(BudgetSourceTypeEnum.OUT);
                // As with addBudget, the import is followed by a refresh only when the entry holds
                // at least one row. Imports do not call setFloatButTomData.
                DynamicObject dataEntityout = this.getModel().getDataEntity(true);
                DynamicObjectCollection budgetout = dataEntityout.getDynamicObjectCollection("budgetout");
                if (budgetout.size() > 0) {
                    setBudGetOutValueAndPermission();
                }
                break;
            case "importexcel_budget_in":
                this.importBudgetExcel(BudgetSourceTypeEnum.IN);
                DynamicObject dataEntityin = this.getModel().getDataEntity(true);
                DynamicObjectCollection budgetin = dataEntityin.getDynamicObjectCollection("budgetin");
                if (budgetin.size() > 0) {
                    setBudGetInValueAndPermission();
                }
                break;
            case "exportexcel_budget_out":
                // Both exports pass Boolean.FALSE as the first argument of the inherited
                // exportExcel and change no form data.
                this.exportExcel(Boolean.FALSE, BudgetSourceTypeEnum.OUT);
                break;
            case "exportexcel_budget_in":
                this.exportExcel(Boolean.FALSE, BudgetSourceTypeEnum.IN);
                break;
            case "upgrade_budget_out":
                EntryGrid entryGridOut = this.getControl("budgetout");
                int[] selectRowsOut = entryGridOut.getSelectRows();
                // The checks apply only to the first selected row. With no selection they are
                // skipped and upGrate is still called.
                if (selectRowsOut.length > 0) {
                    int index = selectRowsOut[0];
                    DynamicObjectCollection entryData = this.getModel().getEntryEntity("budgetout");
                    // A row that points at an existing parent budget item cannot be upgraded. The
                    // tip names the row by its outitemnumber and the branch returns without
                    // cancelling.
                    if (entryData.get(index).getDynamicObject("parentbudgetitem") != null) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：只有新增的预算项才能升级。", "ProjectApprovalPlugin_66", "pmgt-pmas-formplugin", new Object[0]),
                                entryData.get(index).getString("outitemnumber")));
                        return;
                    }
                    //上级行引用了已有预算项时，不能升级为根节点
                    long pid = entryData.get(index).getLong("pid");
                    // Looks through every row for the one whose id equals this row's pid, which is
                    // its parent. If that parent references an existing budget item, the upgrade
                    // is refused.
                    for (DynamicObject row : entryData) {
                        if (row.getLong("id") == pid) {
                            if (row.getDynamicObject("parentbudgetitem") != null) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：不能升级为根节点。", "ProjectApprovalPlugin_67", "pmgt-pmas-formplugin", new Object[0]),
                                        entryData.get(index).getString("outitemnumber")));
                                return;
                            }
                        }
                    }
                }
                // 升级
                this.upGrate(BudgetSourceTypeEnum.OUT);
                setBudGetOutValueAndPermission();
                setFloatButTomData("budgetout");
                break;
            case "upgrade_budget_in":
                // The incoming upgrade has no parent-item checks, unlike the outgoing one, and
                // goes straight to upGrate.
                this.upGrate(BudgetSourceTypeEnum.IN);
                setBudGetInValueAndPermission();
                setFloatButTomData("budgetin");
                break;
            case "downgrade_budget_out":
                // 降级
                this.downgrade(BudgetSourceTypeEnum.OUT);
                setBudGetOutValueAndPermission();
                setFloatButTomData("budgetout");
                break;
            case "downgrade_budget_in":
                this.downgrade(BudgetSourceTypeEnum.IN);
                setBudGetInValueAndPermission();
                setFloatButTomData("budgetin");
                break;
            case "fromtpl_budget_out":
                this.importFromTpl(BudgetSourceTypeEnum.OUT);
                DynamicObject dataEntityFromTplOut = this.getModel().getDataEntity(true);
                DynamicObjectCollection budgetoutFromTpl = dataEntityFromTplOut.getDynamicObjectCollection("budgetout");
                // The refresh after a template import uses the same non-empty rule as the Excel
                // import.
                if (budgetoutFromTpl.size() > 0) {
                    setBudGetOutValueAndPermission();
                }
                break;
            case "fromtpl_budget_in":
                this.importFromTpl(BudgetSourceTypeEnum.IN);
                DynamicObject dataEntityFromTplIn = this.getModel().getDataEntity(true);
                DynamicObjectCollection budgetinFromTpl = dataEntityFromTplIn.getDynamicObjectCollection("budgetin");
                if (budgetinFromTpl.size() > 0) {
                    setBudGetInValueAndPermission();
                }
                break;
            case "prokanban":
                // 立项单 看板
                viewProjectKanBan(args);
                break;
            case "newsupentry":
                this.getModel().getDataEntity(true);
                // The stage picker works only when the project-kind control settings are cached.
                // Without them the branch returns and no dialog opens.
                DynamicObject projectKindSet = getProjectKindControlSettingCache();
                if (projectKindSet == null) {
                    return;
                }
                DynamicObjectCollection projectStageEntry = projectKindSet.getDynamicObjectCollection("projectstageentry");
                List<Object> objects = new ArrayList<Object>(10);
                if (projectStageEntry != null && projectStageEntry.size() > 0) {
                    for (DynamicObject dy : projectStageEntry) {
                        DynamicObject projectStage = dy.getDynamicObject("projectstage");
                        // Gathers the primary keys of the stages that the project kind allows,
                        // which become the "in" filter for the picker list.
                        objects.add(projectStage.getPkValue());
                    }
                }
                QFilter filter = new QFilter("id", "in", objects.toArray());
                // Opens a multi-select pmbs_projectstage list in the bos_listf7 form, limited to
                // the allowed stage ids. The close callback key "projectstageback" must match the
                // handler that adds the chosen stages.
                ListShowParameter projectStageShowParameter = ShowFormHelper.createShowListForm("pmbs_projectstage", false);
                projectStageShowParameter.setFormId("bos_listf7");
                projectStageShowParameter.setMultiSelect(true);
                projectStageShowParameter.setCloseCallBack(new CloseCallBack(this, "projectstageback"));
                projectStageShowParameter.getListFilterParameter().setFilter(filter);
                this.getView().showForm(projectStageShowParameter);
                break;
            case "domoveentryup":

                if (!validateEntrySelect(true, "workentity")) {
                    return;
                }
                EntryGrid workGrid = this.getControl("workentity");
                int[] selectEntryRows = workGrid.getSelectRows();
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex("workentity");
                DynamicObjectCollection spvEntryEntities = this.getModel().getEntryEntity("workentity");
                // All selected work rows must belong to one project stage. Rows from mixed stages
                // are refused before the move check runs.
                boolean isSameProjectStage = SupervisionEntryHelper.isSameProjectStage(selectEntryRows, spvEntryEntities, "projectstage");
                if (!isSameProjectStage) {
                    this.getView().showTipNotification(ResManager.loadKDString("无法同时上移不同阶段的工作项。","ProjectApprovalPlugin_35", "pmgt-pmas-formplugin", new Object[0]), 3000);
                    return;
                }
                // allowEntriesMove decides whether the selection can still move up within its
                // stage. The refusal message names the stage of the current row.
                boolean allowMove = SupervisionEntryHelper.allowEntriesMove(selectEntryRows, spvEntryEntities, "projectstage", SupervisionEntryHelper.MoveType.UP);
                DynamicObject projectStage = spvEntryEntities.get(currentRowIndex).getDynamicObject("projectstage");
                if (!allowMove) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("该行已是“%s”的首行，无法上移。", "ProjectApprovalPlugin_36", "pmgt-pmas-formplugin", new Object[0]), projectStage.getString("name")), 3000);
                    return;
                }
                ((IEntryOperate) model).moveEntryRowsUp("workentity", new int[]{currentRowIndex});

                break;

            case "domoveentrydown":

                if (!validateEntrySelect(true, "workentity")) {
                    return;
                }
                EntryGrid workGridDown = this.getControl("workentity");
                int[] selectEntryRowsDown = workGridDown.getSelectRows();
                int currentRowIndexDown = this.getModel().getEntryCurrentRowIndex("workentity");
                DynamicObjectCollection spvEntryEntitiesDown = this.getModel().getEntryEntity("workentity");
                // This mirrors the move-up branch: rows must share a stage, and the last row of a
                // stage cannot move further down.
                boolean isSameProjectStageDown = SupervisionEntryHelper.isSameProjectStage(selectEntryRowsDown, spvEntryEntitiesDown, "projectstage");
                if (!isSameProjectStageDown) {
                    this.getView().showTipNotification(ResManager.loadKDString("无法同时下移不同阶段的工作项。","ProjectApprovalPlugin_37", "pmgt-pmas-formplugin", new Object[0]), 3000);
                    return;
                }
                boolean allowMoveDown = SupervisionEntryHelper.allowEntriesMove(selectEntryRowsDown, spvEntryEntitiesDown, "projectstage", SupervisionEntryHelper.MoveType.DOWN);
                DynamicObject projectStageDown = spvEntryEntitiesDown.get(currentRowIndexDown).getDynamicObject("projectstage");
                if (!allowMoveDown) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("该行已是“%s”的最后一行，无法下移。", "ProjectApprovalPlugin_38", "pmgt-pmas-formplugin", new Object[0]), projectStageDown.getString("name")), 3000);
                    return;
                }
                ((IEntryOperate) model).moveEntryRowsDown("workentity", new int[]{currentRowIndexDown});
                break;

            case "doinsertspventry":
                if (!validateEntrySelect(false, "workentity")) {
                    return;
                }
                int currentRowIndex_Insert = this.getModel().getEntryCurrentRowIndex("workentity");
                // The new row goes directly below the current one. For example, with current row
                // 2, it is inserted at index 3.
                int newRowIndex = this.getModel().insertEntryRow("workentity", currentRowIndex_Insert + 1);
                DynamicObject currentRowObject = this.getModel().getEntryRowEntity("workentity", currentRowIndex_Insert);
                // Copies the current row's project stage into the new row so the inserted work
                // item stays in the same stage group.
                this.getModel().setValue("projectstage", currentRowObject.getDynamicObject("projectstage"), newRowIndex);
                break;
            case "approvalsubmit":
                //项目可研审批结论为未通过时，不能核准
                DynamicObject pro = (DynamicObject) this.getModel().getValue("pro");
                QFilter projectIdFilter = new QFilter("project", "=", pro.getPkValue());
                // Loads only approvalresult from the feasibility report bill whose project equals
                // this bill's pro. If no such bill exists, approval is allowed.
                DynamicObject reportBill = BusinessDataServiceHelper.loadSingle("pmfs_reportbillbase", "approvalresult", projectIdFilter.toArray());
                if (reportBill != null) {
                    String approvalResult = reportBill.getString("approvalresult");
                    // Approval is cancelled only when the result equals the FAILED_S conclusion
                    // value. Any other value, or a null value, lets it proceed.
                    if (StringUtils.equals(approvalResult, ConclusionEnum.FAILED_S.getValue())) {
                        this.getView().showTipNotification(ResManager.loadKDString("“项目可研”为“未通过”，无法核准。", "ProjectApprovalPlugin_39", "pmgt-pmas-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                }
                break;
            case "report":
                String repaudStatus = (String) this.getModel().getValue("repaudstatus");
                // When the report status is REJECT, the reject-modify flag is set and the detail
                // tab is shown. setDataChanged(false) then marks the model unchanged, so these
                // flag changes do not count as unsaved user edits.
                if (StringUtils.equals(repaudStatus, ReportStatusEnum.REJECT.getValue())) {
                    this.getModel().setValue("isrejectmodifystatus", true);
                    setProjectDetailTabApVisible(true);
                    getModel().setDataChanged(false);
                }
                break;
            case "reportsubmit":
                // Submitting the report clears the reject-modify flag and hides the detail tab
                // again, which undoes the report branch.
                this.getModel().setValue("isrejectmodifystatus", false);
                setProjectDetailTabApVisible(false);
                break;

            case "select_parent_budget_out":
                // The parent-item picker gets both the view and this plugin, so its result can
                // come back to this plugin.
                ApproveUnitHelper.selectParentBudgetItem(this.getView(), this);
                break;
            case "delete":
                DynamicObject appPro = (DynamicObject) getModel().getDataEntity();
                DynamicObject project = (DynamicObject) getModel().getValue("pro");
                // With no project on the bill the branch returns without cancelling, so the delete
                // goes on without touching project data.
                if (project == null) {
                    return;
                }
                ProjectApprovalHelper projectApprovalHelper = new ProjectApprovalHelper();
                // If no business data references the project, the related project records are
                // deleted first and the bill delete continues. If it is referenced, the delete is
                // cancelled and a confirmation is shown in its place.
                boolean isQuote = projectApprovalHelper.CheckProIsQuoteByBiz(project);
                if (!isQuote) {
                    // 未被业务引用，直接删除项目相关信息
                    projectApprovalHelper.deleteBDPro(appPro, project);
                    return;
                }
                args.setCancel(true);
                showQuoteTipCustomConfirm();
                break;
        }

    }

}
