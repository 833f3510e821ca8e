/*
 * Form plugin for a project approval bill that fills its budget, team, supervision and control
 * entries from related records. The first time the expense or income budget tab opens on a new
 * draft, the tab's tree entry is seeded once from the budget template of the bill's project kind;
 * page cache flags keep it from happening again. The protected setLatest methods take a chosen
 * project and copy its current budget totals, fund source, objective, team members and latest
 * checked supervision record into the bill. Control settings come from the parent project's
 * approval or from the kind's control setting cache, and the close handler asks for confirmation
 * before unsaved approval-state changes are discarded.
 */
package kd.pmgt.pmas.formplugin.pro;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmas.business.helper.ApproveUnitHelper;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;
import kd.pmgt.pmas.business.helper.ProjectTeamHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.utils.ReportConfigUtils;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.OverallCtrlYearEnums;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.enums.ProjValidEnum;
import kd.pmgt.pmbs.common.enums.ProjectCtrlBudgetEnums;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.utils.BudgetEntryOperateHelper;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;

/**
 * Registered as click, F7, upload, tab, hyperlink and import listener. All bill data is read and
 * written through getModel() and getView(); the only state kept between events is in the page
 * cache.
 */
public class ProjectApprovalPlugin extends AbstractPmasBillPlugin implements ClickListener, BeforeF7SelectListener, UploadListener, TabSelectListener, HyperLinkClickListener {

    /**
     * Seeds a budget tree entry from its template the first time its tab is shown. This happens
     * only for a bill that is not loaded from the database and is still in status "A".
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // True when the bill was loaded from storage, so a bill that has been saved is never
        // re-seeded from a template, even if its budget entry is empty.
        boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if (StringUtils.equals(tabKey, "tabpageap_3")) {
            // 【支出预算】页签
            String billStatus = (String) this.getModel().getValue("billstatus");
            String isInitOutBudgetEntry = this.getPageCache().get("isInitOutBudgetEntry");
            Object parentPro = this.getModel().getValue("parentpro");
            // The expense tab is also skipped when a parent project is set; the income tab below
            // has no such check.
            if (!fromDatabase && StringUtils.equals(billStatus, "A") && !StringUtils.equals(isInitOutBudgetEntry, "true") && parentPro == null) {
                // 从配置根据项目类型的模板初始化项目支出预算
                this.getPageCache().put("isInitOutBudgetEntry", "true");
                DynamicObject projectKind = (DynamicObject) this.getModel().getValue("kind");
                if (projectKind != null) {
                    Object projectKindId = projectKind.getPkValue();
                    DynamicObject outTpl = BudgetEntryOperateHelper.getBudgetTemplateByKindId(BudgetSourceTypeEnum.OUT.getValue(), projectKindId);
                    if (outTpl != null) {
                        BudgetEntryOperateHelper.fillTreeEntryByTemplate(outTpl, "budgetout", getView(),
                                "outitemname", "outitemnumber", "outdescription", "outitem");
                        // After the template rows are filled, both amount columns are made
                        // editable. The header total starts at zero and can then be edited from
                        // the entry.
                        BudgetEntryOperateHelper.setAmountColumnEnable("budgetout", "bdoutamount", getView());
                        BudgetEntryOperateHelper.setAmountColumnEnable("budgetout", "outbudsumamount", getView());
                        BudgetEntryOperateHelper.setTotalAmount(BigDecimal.ZERO, getView(), "outamount");
                        BudgetEntryOperateHelper.setTotalAmountEnable(getView(), "budgetout", "outamount");
                    }
                }
            }
        } else if (StringUtils.equals(tabKey, "tabpageap_4")) {
            // 【收入预算】页签
            String billStatus = (String) this.getModel().getValue("billstatus");
            String isInitInBudgetEntry = this.getPageCache().get("isInitInBudgetEntry");
            if (!fromDatabase && StringUtils.equals(billStatus, "A") && !StringUtils.equals(isInitInBudgetEntry, "true")) {
                // 从配置根据项目类型的模板初始化项目收入预算
                this.getPageCache().put("isInitInBudgetEntry", "true");
                DynamicObject projectKind = (DynamicObject) this.getModel().getValue("kind");
                if (projectKind != null) {
                    Object projectKindId = projectKind.getPkValue();
                    DynamicObject inTpl = BudgetEntryOperateHelper.getBudgetTemplateByKindId(BudgetSourceTypeEnum.IN.getValue(), projectKindId);
                    if (inTpl != null) {
                        BudgetEntryOperateHelper.fillTreeEntryByTemplate(inTpl, "budgetin", getView(),
                                "initemname", "initemnumber", "indescription", "initem");
                        BudgetEntryOperateHelper.setAmountColumnEnable("budgetin", "bdinamount", getView());
                        BudgetEntryOperateHelper.setAmountColumnEnable("budgetin", "inbudsumamount", getView());
                        BudgetEntryOperateHelper.setTotalAmount(BigDecimal.ZERO, getView(), "inamount");
                        BudgetEntryOperateHelper.setTotalAmountEnable(getView(), "budgetin", "inamount");
                    }
                }
            }
        }
    }

    /**
     * 支出收入预算导入预算项
     *
     * @param callBackId 回调id
     * @param kind       项目类型
     */
    private void importBudgetItemByKind(String callBackId, DynamicObject kind) {
        // Opens the budget item list for multiple selection, limited to the items configured for
        // the project kind. The caller's callBackId picks the expense or income tree of the
        // control setting cache; any id other than the expense one uses the income tree. Nothing
        // opens when the cache is null.
        DynamicObject projectKindControlSettingCache = getProjectKindControlSettingCache();
        if (projectKindControlSettingCache != null) {
            List<Object> entryIds;
            if (StringUtils.equals(callBackId, "close_callback_importbudgetitem_out")) {
                DynamicObjectCollection treeEntryEntity = projectKindControlSettingCache.getDynamicObjectCollection("outtreeentryentity");
                // Collects the primary keys of the budget items on the kind's expense tree rows;
                // these become the "id in" filter below.
                entryIds = treeEntryEntity.stream().map(o -> o.getDynamicObject("outbudgetitem").getPkValue()).collect(Collectors.toList());
            } else {
                DynamicObjectCollection treeEntryEntity = projectKindControlSettingCache.getDynamicObjectCollection("intreeentryentity");
                entryIds = treeEntryEntity.stream().map(o -> o.getDynamicObject("inbudgetitem").getPkValue()).collect(Collectors.toList());
            }

            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pmbs_budgetitem", true, 3, true);
            // The close callback carries the same id back to this plugin, so the selection can be
            // routed to the expense or income entry.
            CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
            listShowParameter.setCloseCallBack(closeCallBack);
            // With no configured items, no id filter is added, so every enabled budget item is
            // offered.
            if (entryIds.size() > 0) {
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", entryIds));
            }
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", DefaultEnum.YES.getValue()));
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * Blocks the close when the bill is in approval status with unsaved changes and shows an
     * OK/Cancel prompt keyed "close_callback_bill_exit". Otherwise it clears the changed flag so
     * the close goes ahead.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        boolean dataChanged = this.getModel().getDataChanged();
        boolean isApprovalStatus = (boolean) this.getModel().getValue("isapprovalstatus");
        // Both conditions are needed; a changed bill that is not in approval status closes without
        // a prompt. The parent page cache entry after this branch is cleared even when the close
        // is cancelled here.
        if (isApprovalStatus && dataChanged) {
            getView().showConfirm(ResManager.loadKDString("退出时不保存任何信息，确认退出？", "ProjectApprovalPlugin_62", "pmgt-pmas-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("close_callback_bill_exit", this));
            e.setCancel(true);
        } else {
            this.getModel().setDataChanged(false);
        }
        // 关闭卡片后，清空父页面缓存
        this.getView().getParentView().getPageCache().put("first_build_lift_tree", null);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Routes hyperlink clicks: "keypropconfig" opens the supervision configuration form with
        // false, and "attachtem" shows the attachment through ApproveUnitHelper.
        String fieldName = event.getFieldName();
        if (StringUtils.equals("keypropconfig", fieldName)) {
            showSpvConfigForm(false);
        } else if (StringUtils.equals("attachtem", fieldName)) {
            ApproveUnitHelper.showAttachment(this.getView(), getModel());
        }
    }

    /**
     * Runs for each imported bill. The supervision entry is filled from the project kind only when
     * the import row carries no "workentity" data, so imported rows are never overwritten.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        Object projectKind = e.getSourceData().get("kind");
        Object workEntry = e.getSourceData().get("workentity");
        // 已有导入页签分录数据，直接退出
        if (workEntry != null){
            return;
        }
        // 根据导入源数据的项目类型带出监理分录
        if (projectKind != null) {
            // In the import source data the kind arrives as a JSON object; its "number" is used to
            // find the project kind record by number.
            String projectKindNumber = ((JSONObject) projectKind).getString("number");
            DynamicObject[] projectKinds = QueryDataServiceUtils.loadDyn("bd_projectkind", "id",
                    new QFilter[]{new QFilter("number", "=", projectKindNumber)});
            // Only the first matching kind is used. If no kind has that number, the supervision
            // entry is left as imported.
            if (projectKinds != null && projectKinds.length > 0) {
                ApproveUnitHelper.setSuperviseEntry(projectKinds[0], getModel(), getView().getPageCache());
            }
        }
    }

    /**
     * 初始化项目团队成员所在组织
     */
    protected void initTeamOrg() {
        // 项目团队信息
        DynamicObjectCollection teamEntries = this.getView().getModel().getEntryEntity("proappteamentity");
        // For each team row with a member, sets the member's admin org and the company above that
        // org. Rows with no member, or whose member has no admin org, keep their existing org and
        // company.
        for (DynamicObject teamEntry : teamEntries) {
            DynamicObject member = teamEntry.getDynamicObject("teamuser");
            if (member != null) {
                DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) member.getPkValue());
                if (mainOrg != null) {
                    teamEntry.set("teamorg", mainOrg);
                    teamEntry.set("teamcompany", OrgTreeUtils.getSuperCompanyOrg((Long) mainOrg.getPkValue()));
                }
            }
        }
        // The rows were changed directly on the entry objects rather than through setValue, so the
        // entry cache and the grid must be refreshed for the view to show the new orgs.
        this.getModel().updateEntryCache(teamEntries);
        this.getView().updateView("proappteamentity");
    }

    /**
     * 自动填充申报单位
     */
    protected void replenishReportOrg() {
        // Fills the report org only when the bill needs approval. A missing org or kind is passed
        // as a null id. When no report org is configured, the current value stays.
        boolean needApproval = (boolean) this.getModel().getValue("needapproval");
        if (needApproval) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject kind = (DynamicObject) this.getModel().getValue("kind");
            String orgId = org != null ? org.getPkValue().toString() : null;
            String kindId = kind != null ? kind.getPkValue().toString() : null;
            DynamicObject reportOrg = ReportConfigUtils.gainReportorg(kindId, orgId, "pmas_pro_approval");
            if (reportOrg != null) {
                this.getModel().setValue("reportorg", reportOrg);
            }
        }
    }

    private void setDateMask(String mask) {
        // Sets the "mask" editor property of the "undertakeperiod" column in the control info grid
        // through a client-side control method, then refreshes the grid so it takes effect.
        IClientViewProxy view = (IClientViewProxy) getView().getService(IClientViewProxy.class);
        view.invokeControlMethod("controlinfoentry", "setColEditorProp",
                new Object[]{"undertakeperiod", "mask", mask});
        this.getView().updateView("controlinfoentry");
    }

    /**
     * 清空管控预算信息中已不在支出预算分录内的支出预算项
     */
    private void resetBudgetSplitItem() {
        // Applies only to the budget-amount split and sum split types. For other types, only the
        // cache and grid are refreshed.
        DynamicObject dataEntity = getModel().getDataEntity();
        String splitType = dataEntity.getString("splittype");
        if (SplitTypeEnum.BUDGETAMTSPLIT.getValue().equals(splitType) || SplitTypeEnum.SUMSPLIT.getValue().equals(splitType)) {
            // 预算阶段支出预算项分录
            DynamicObjectCollection outBudgetEntry = getModel().getEntryEntity("budgetout");
            // 管控预算信息
            DynamicObjectCollection controlInfoEntry = getModel().getEntryEntity("controlinfoentry");
            for (DynamicObject ctl : controlInfoEntry) {
                String outItemName = ctl.getString("ctrloutitemname");
                // Matching is by item name, not by id. Example: if a control row names "Design"
                // and the expense entry holds only "Build", no match is found and both the name
                // and item of that control row are cleared.
                Optional<DynamicObject> optional = outBudgetEntry.stream().filter(dyn -> dyn.getString("outitemname").equals(outItemName)).findFirst();
                if (!optional.isPresent()) {
                    // The two direct field writes are bracketed by beginInit and endInit on the
                    // model.
                    this.getModel().beginInit();
                    ctl.set("ctrloutitemname", null);
                    ctl.set("ctrloutitem", null);
                    this.getModel().endInit();
                }
            }
        }
        // Runs for every split type, so the control info grid is always redrawn.
        getModel().updateCache();
        getView().updateView("controlinfoentry");
    }

    /**
     * 更新项目类型中管控设置到单据上
     */
    private void updateProjectKindControlSetting(DynamicObject parentPro, boolean parentApprovalExist) {
        // A parent project with an approval takes priority over the project kind. Without a
        // parent, or with parentApprovalExist false, settings come from the kind's control setting
        // cache.
        if (parentPro != null && parentApprovalExist) {
            // 存在父项目 并且 父项目有立项申请，取父项目的管控设置
            QFilter approvalProFilter = new QFilter("pro", "=", parentPro.getPkValue());
            DynamicObject parentApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{approvalProFilter});
            // When the flag says an approval exists but none is found for the parent, nothing on
            // the bill changes.
            if (parentApproval != null) {
                // Under a parent, budget control mode is always set to not-control while the other
                // three settings are copied. Both control info and real budget entries are
                // emptied, and no control rows are created.
                getModel().setValue("budgetcontrolmode", BudgetCtlModeEnum.NOTCONTROL.getValue());
                getModel().setValue("projectcostcontrol", parentApproval.get("projectcostcontrol"));
                getModel().setValue("probudgetctrl", parentApproval.get("probudgetctrl"));
                getModel().setValue("overallctrlyear", parentApproval.get("overallctrlyear"));
                getModel().setValue("projectctrlbudget", parentApproval.get("projectctrlbudget"));
                getModel().deleteEntryData("controlinfoentry");
                getModel().deleteEntryData("realbudgetentry");
            }
        } else {
            DynamicObject controlSettingCache = getProjectKindControlSettingCache();
            if (controlSettingCache != null) {
                // 预算控制模式
                String budgetControlMode = controlSettingCache.getString("budgetcontrolmode");
                //项目是否包含成本管控
                Boolean proCostControl = controlSettingCache.getBoolean("projectcostcontrol");
                getModel().setValue("budgetcontrolmode", budgetControlMode);
                getModel().setValue("projectcostcontrol", proCostControl);
                String proBudgetCtrl = controlSettingCache.getString("probudgetctrl");
                String overallCtrlYear = controlSettingCache.getString("overallctrlyear");
                String projectCtrlBudget = controlSettingCache.getString("projectctrlbudget");
                // Blank values in the kind setting fall back to: control on the summed yearly
                // budget, strict overall-year control and strict project budget control.
                proBudgetCtrl = StringUtils.isBlank(proBudgetCtrl) ? ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET.getValue() : proBudgetCtrl;
                overallCtrlYear = StringUtils.isBlank(overallCtrlYear) ? OverallCtrlYearEnums.STRICT_CTRL.getValue() : overallCtrlYear;
                projectCtrlBudget = StringUtils.isBlank(projectCtrlBudget) ? ProjectCtrlBudgetEnums.STRICT_CTRL.getValue() : projectCtrlBudget;
                getModel().setValue("probudgetctrl", proBudgetCtrl);
                getModel().setValue("overallctrlyear", overallCtrlYear);
                getModel().setValue("projectctrlbudget", projectCtrlBudget);

                // Builds the control info rows for the chosen control mode after the header
                // settings are in place.
                createControlInfoEntryRow(budgetControlMode);
            }
        }
    }

    /**
     * 从最新已审核的立项调整单带出计划开竣工时间、项目地址、项目概况、行政区划
     *
     * @param project 项目
     */
    private void setBaseInfo(DynamicObject project) {
        // Only checked adjustment bills (status "C") of this project are read, sorted by version
        // descending, so element 0 is the highest checked version.
        QFilter filterPro = new QFilter("pro", "=", project.getPkValue());
        QFilter filterSta = new QFilter("billstatus", "=", "C");
        DynamicObject[] proAdjust = QueryDataServiceUtils.loadDyn("pmas_pro_approvaladjust",
                "id,planbegindate,planenddate,proaddress,proadmindivision,procondition",
                new QFilter[]{filterPro, filterSta},"version desc" );
        // With no checked adjustment, the plan dates, address, condition and admin division keep
        // their current values.
        if (proAdjust.length > 0) {
            this.getModel().setValue("planbegindate", proAdjust[0].get("planbegindate"));
            this.getModel().setValue("planenddate", proAdjust[0].get("planenddate"));
            this.getModel().setValue("proaddress", proAdjust[0].get("proaddress"));
            this.getModel().setValue("procondition", proAdjust[0].get("procondition"));
            this.getModel().setValue("proadmindivision", proAdjust[0].get("proadmindivision"));
        }
    }

    /**
     * 引入各类预算金额值
     */
    protected void setLatestBudgetAmount() {
        // Reads three budgets of the bill's project: the total expense control, the valid income
        // budget and the expense control for the apply year. Each pair of amount fields is set
        // only when its record is found. "pro" must be set, since its key is read with no null
        // check.
        DynamicObject project = (DynamicObject) this.getModel().getValue("pro");
        QFilter qFilter = new QFilter("tproject", "=", Long.parseLong(project.getPkValue().toString()));
        qFilter.and("tbudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
        DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{qFilter});
        if (totalBudgetCtrl != null) {
            this.getModel().setValue("prooutbudgetsumamt", totalBudgetCtrl.get("tbudgetamt"));
            this.getModel().setValue("oriprooutbudgetsumamt", totalBudgetCtrl.get("tbudgetoriamt"));
        }

        qFilter = new QFilter("project", "=",  Long.parseLong(project.getPkValue().toString()));
        qFilter.and("sourcetype", "=", BudgetSourceTypeEnum.IN.getValue());
        qFilter.and("isvalid", "=", true);
        DynamicObject inBudget = BusinessDataServiceHelper.loadSingle("pmas_inbudget", new QFilter[]{qFilter});
        if (inBudget != null) {
            this.getModel().setValue("inamount", inBudget.get("totalamount"));
            this.getModel().setValue("oriinamount", inBudget.get("oritotalamount"));
        }

        qFilter = new QFilter("yproject", "=", Long.parseLong(project.getPkValue().toString()));
        qFilter.and("ybudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
        Date projectApplyDate = (Date) this.getModel().getValue("projectapplydate");
        // The year comes from the apply date, formatted as a four-digit year and parsed to int. A
        // missing apply date falls back to the current time, so a bill without one uses the
        // current year's control record.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        if (projectApplyDate == null) {
            projectApplyDate = new Date();
        }
        int year = Integer.parseInt(sdf.format(projectApplyDate));
        qFilter.and("YEAR(yyear)", "=", year);
        DynamicObject yearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{qFilter});
        if (yearBudgetCtrl != null) {
            this.getModel().setValue("outamount", yearBudgetCtrl.get("ybudgetamt"));
            this.getModel().setValue("orioutamount", yearBudgetCtrl.get("ybudgetoriamt"));
        }
    }

    /**
     * 引入最后版本来源信息分录数据
     *
     * @param project 项目
     */
    protected void setLatestSourceEntry(DynamicObject project) {
        // Loads the project's valid fund source record and passes it to ApproveUnitHelper to
        // rebuild the fund source entry.
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        projectFilter.and(new QFilter("isvalid", "=", true));
        Date applyDate = (Date) this.getModel().getValue("projectapplydate");
        // The year filter is added only when an apply date exists. Without one, a valid record of
        // any year can match.
        if (applyDate != null) {
            LocalDate localDate = applyDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            int curYearInt = localDate.getYear();
            projectFilter.and("YEAR(year)", "=", curYearInt);
        }
        DynamicObject fundSource = BusinessDataServiceHelper.loadSingle("pmas_projfundsource", new QFilter[]{projectFilter});
        if (fundSource != null) {
            ApproveUnitHelper.updateFundSourceEntry(fundSource, this.getView());
        }
    }

    /**
     * 引入有效项目目标数据
     *
     * @param project 项目
     */
    protected void setLatestPurpose(DynamicObject project) {
        // Copies the objective of the project's valid objective record into "purpose"; "purpose"
        // is left unchanged when there is none.
        QFilter proIdFilter = new QFilter("project", "=", project.getPkValue());
        QFilter statusFilter = new QFilter("objstatus", "=", ProjValidEnum.VALID.getValue());
        DynamicObject relationObj = BusinessDataServiceHelper.loadSingle("pmas_projectobjective", new QFilter[]{proIdFilter, statusFilter});
        if (relationObj != null) {
            this.getModel().setValue("purpose", relationObj.get("objective"));
        }
    }

    /**
     * 引入最新的项目团队信息数据
     *
     * @param project 项目
     */
    protected void setLatestProjectTeam(DynamicObject project) {
        // 清空团队信息分录
        getModel().deleteEntryData("proappteamentity");
        // Both team entries are emptied first, so after this call they hold only the project's
        // current internal and external members.
        getModel().deleteEntryData("teamouterstaffentity");
        DynamicObject nowTeamObj = ProjectApprovalHelper.getNowTeamObj(project.getPkValue());
        // Leader and contact number are set only when a current team record exists; otherwise they
        // keep their old values.
        if (nowTeamObj != null) {
            // 设置项目负责人及其联系方式
            this.getModel().setValue("proleader", nowTeamObj.getDynamicObject("member"));
            this.getModel().setValue("leaderconttype", nowTeamObj.getString("telno"));
        }
        // 查找项目团队信息(内部团队组成员)
        QFilter filter = new QFilter("project", "=", project.getPkValue());
        // Internal members are read in seqno order, so new rows follow the team's sequence.
        DynamicObject[] members = QueryDataServiceUtils.loadDyn("pmas_nowteam", "id,project,seqno,member,ischarge,role,telno,description", new QFilter[]{filter}, "seqno");
        for (DynamicObject member : members) {
            int rowIndex = this.getModel().createNewEntryRow("proappteamentity");
            this.getModel().setValue("teamuser", member.get("member"), rowIndex);
            this.getModel().setValue("teamrole", member.get("role"), rowIndex);
            this.getModel().setValue("teamtelno", member.get("telno"), rowIndex);
            this.getModel().setValue("ischarge", member.get("ischarge"), rowIndex);
            this.getModel().setValue("teamdescription", member.get("description"), rowIndex);

            DynamicObject person = member.getDynamicObject("member");
            if (person != null) {
                // Org and company are derived the same way as in initTeamOrg. They stay empty for
                // members without an admin org.
                DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) person.getPkValue());
                if (mainOrg != null) {
                    this.getModel().setValue("teamorg", mainOrg, rowIndex);
                    this.getModel().setValue("teamcompany", OrgTreeUtils.getSuperCompanyOrg(((Long) mainOrg.getPkValue()).longValue()), rowIndex);
                }
            }
        }

        // 查找外部项目团队信息
        DynamicObjectCollection outMembers = QueryServiceHelper.query("pmas_outnowteam", "project, seqno, member, role, telno, description,outpartner,roleobj,outbizparter", new QFilter[]{filter}, "seqno");
        // External members come from a plain query in seqno order. Partner, business partner and
        // role object are copied along with name, role, phone and description.
        for (DynamicObject member : outMembers) {
            int rowIndex = this.getModel().createNewEntryRow("teamouterstaffentity");
            this.getModel().setValue("outerteamuser", member.get("member"), rowIndex);
            this.getModel().setValue("outteamrole", member.get("role"), rowIndex);
            this.getModel().setValue("outerteamtelno", member.get("telno"), rowIndex);
            this.getModel().setValue("outerteamdescription", member.get("description"), rowIndex);
            this.getModel().setValue("outroleobj", member.get("roleobj"), rowIndex);
            this.getModel().setValue("outteampartner", member.get("outpartner"), rowIndex);
            this.getModel().setValue("outbizpartner", member.get("outbizparter"), rowIndex);
        }

    }

    /**
     * 引入最新的项目监理信息数据
     *
     * @param project 项目
     */
    protected void setLatestProjectSupervision(DynamicObject project) {
        // 清空 workentity 分录
        getModel().deleteEntryData("workentity");

        // 查找已审核、最新版本的项目监理记录
        QFilter statusFilter = new QFilter("billstatus", "=", kd.pmgt.pmbs.common.enums.StatusEnum.CHECKED.getValue());
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());
        QFilter isLatest = new QFilter("latestversion", "=", true);
        DynamicObject spvPerformObj = BusinessDataServiceHelper.loadSingle("pmas_projectsupervision",
                new QFilter[]{proFilter, statusFilter, isLatest});
        // 无已审核的最新版本记录，直接返回
        if (spvPerformObj == null) {
            return;
        }
        // The found record is handed to ApproveUnitHelper together with the view to refill the
        // supervision data.
        ApproveUnitHelper.setSupervision(spvPerformObj,getView());

    }

}
