/*
 * Drives the edit form of a bill that changes a project's approved budget amounts. Choosing a
 * project loads its project approval record and copies approval fields, split amounts, yearly and
 * out-of-budget amounts, fund source rows and control rows onto the form. Changing the year
 * reloads the year-dependent parts. Edits to fund source and control rows recompute totals, scales
 * and ratios. Operations are blocked or redirected by entry state. Whether the two adjusted amount
 * fields can be edited depends on whether any fund source rows exist, and setAmountEnable is
 * called from many paths to keep that in step.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneId;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmas.business.helper.ApprovalAmtModifyHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.helper.ProBudgetSplitAmtHelper;
import kd.pmgt.pmbs.business.helper.ProjectHelper;
import kd.pmgt.pmbs.business.helper.ProjectInitiationHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.DateUtil;
import kd.pmgt.pmbs.common.utils.TextHelper;

/**
 * project approval amount change
 */
public class ApprovalAmtModifyEditPlugin extends AbstractPmasBillPlugin {
    /**
     * Operation key handled in afterDoOperation, where it opens the budget balance form for the
     * current bill.
     */
    private static final String OPERATE_VIEW_BUDGET_BALANCE = "viewbudgetbalance";

    /**
     * Turns off the unsaved-changes prompt on close whenever billstatus is anything other than
     * "A". In status "A" the platform's usual check still runs.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String status = (String) getModel().getValue("billstatus");
        if (!StatusEnum.TEMPSAVE.getValue().equals(status)) {
            e.setCheckDataChange(false);
        }
    }

    /**
     * Refreshes the splittable total and yearly amounts from the approval's parent project every
     * time data binds, so reopened bills show current figures. If there is no project, no
     * approval, or no parent project, the fields keep whatever value they already had.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //可拆分的项目预算金额
        DynamicObject project = (DynamicObject) getModel().getValue("project");
        if (project != null) {
            QFilter proQFilter = new QFilter("pro", "=", project.getPkValue());
            DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{proQFilter});
            if (approval != null) {
                DynamicObject parentPro = approval.getDynamicObject("parentpro");
                if (parentPro != null) {
                    getModel().setValue("splitamount", ProBudgetSplitAmtHelper.getProjectCanSplitBudgetAmt(parentPro));
                    getModel().setValue("splityearamount", ProBudgetSplitAmtHelper.getProjectCanSplitYearBudgetAmt(parentPro));
                }
            }
        }
    }

    /**
     * Replaces the default detail view of the project F7 field with the project detail form built
     * by ProjectHelper.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit project = this.getView().getControl("project");
        project.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            // Cancelling the default view first keeps two detail windows from opening for one
            // click.
            beforeF7ViewDetailEvent.setCancel(true);
            getView().showForm(ProjectHelper.getProjectDetailShowParameter(beforeF7ViewDetailEvent.getPkId()));
        });
    }

    /**
     * Defaults the year to today when empty. It limits the year picker to bounds derived from the
     * start of the current year, offset with the arguments (false, 1) and (true, 3). It also
     * pre-fills org and project when the form was opened with projectId/orgId custom parameters.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object year = getModel().getValue("year");
        if (year == null) {
            // With no project yet the year handler would clear the default again and warn, so
            // the default is then set in init mode, which skips the handler.
            boolean noProject = getModel().getValue("project") == null;
            if (noProject) {
                getModel().beginInit();
            }
            getModel().setValue("year", new Date());
            if (noProject) {
                getModel().endInit();
                getView().updateView("year");
            }
        }
        DateEdit yearEdit = this.getView().getControl("year");
        Date initDate = DateUtil.getYearStartTime(new Date());
        yearEdit.setMinDate(DateUtil.getBeforeOrNextYearDate(initDate, false, 1));
        yearEdit.setMaxDate(DateUtil.getBeforeOrNextYearDate(initDate, true, 3));

        //打开界面时传入项目和组织参数的情况
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String projectId = formShowParameter.getCustomParam("projectId");
        String orgId = formShowParameter.getCustomParam("orgId");
        // The project parameter is used only if that id exists in bd_project, so a missing or
        // stale id is ignored. Setting project afterwards goes through propertyChanged and
        // projectChanged, which loads all dependent data.
        if (StringUtils.isNotEmpty(projectId) && QueryServiceHelper.exists("bd_project", projectId)) {
            if (StringUtils.isNotEmpty(orgId)) {
                // Org is written inside beginInit/endInit, so it is stored without running the
                // normal change handling for that field.
                getModel().beginInit();
                getModel().setValue("org", Long.parseLong(orgId));
                getModel().endInit();
            }
            DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, "bd_project");
            getModel().setValue("project", project);
        }
        // Runs last so that field locks reflect the entries that the project load above may have
        // filled.
        setViewEvents();
    }

    /**
     * Applies view state that is derived from the data. The adjusted amounts are locked when fund
     * source rows exist. ApprovalAmtModifyHelper sets required fields and the date mask for the
     * split type. Key columns of control rows that were not added by hand are disabled.
     */
    protected void setViewEvents() {
        int rowSize = getModel().getEntryRowCount("fundsourceentry");
        if (rowSize > 0) {
            setAmountEnable(false);
        }
        String splitType = (String) getModel().getValue("splittype");
        ApprovalAmtModifyHelper.setFieldMustInputAndDateMask(splitType, this.getView());
        //如果不是手工新增的行，反控字段置灰
        int rowIndex = 0;
        DynamicObjectCollection controlEntries = getModel().getEntryEntity("controlinfoentry");
        for (DynamicObject controlInfo : controlEntries) {
            if (!controlInfo.getBoolean("isentryadd")) {
                this.getView().setEnable(false, rowIndex, new String[]{"ctrloutitem", "ctrloutitemname", "undertakeorg",
                        "undertakeperiod", "entryproname"});
            }
            rowIndex++;
        }
    }

    /**
     * Vetoes or redirects some operations before they run. Cancelling args stops the platform from
     * carrying out the operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "addcontrolinfoentry":
                String controlMode = (String) getModel().getValue("splittype");
                // The comparison ignores case, so any casing of the budget-amount split value
                // blocks adding control rows.
                if (SplitTypeEnum.BUDGETAMTSPLIT.getValue().equalsIgnoreCase(controlMode)) {
                    this.getView().showTipNotification(ResManager.loadKDString("控制方式为按预算项金额分摊时，不能新增预算项。", "ApprovalAmtModifyEditPlugin_0", "pmgt-pmas-formplugin"));
                    args.setCancel(true);
                }
                break;
            //金额调整单仅能删除手工新增的行，非手工新增的行不能删除
            case "deletecontrolinfoentry":
                // Index -1 means no row is selected; then nothing is checked and the delete goes
                // ahead.
                int rowIndex = getModel().getEntryCurrentRowIndex("controlinfoentry");
                if (rowIndex != -1) {
                    DynamicObject row = getModel().getEntryRowEntity("controlinfoentry", rowIndex);
                    // Only rows whose isentryadd flag is set may be deleted. Older rows must
                    // instead have their adjusted amount changed.
                    if (row != null && !row.getBoolean("isentryadd")) {
                        this.getView().showTipNotification(ResManager.loadKDString("只能删除手工增加的行，不能删除老数据，建议将“变更后承担金额”设置为0。", "ApprovalAmtModifyEditPlugin_1", "pmgt-pmas-formplugin"));
                        args.setCancel(true);
                    }
                }
                break;
            case "viewkanban":
                //根据项目去查立项的pro，根据pro打开其看板
                DynamicObject project = (DynamicObject) getModel().getValue("project");
                if (project == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择项目。", "ApprovalAmtModifyEditPlugin_2", "pmgt-pmas-formplugin"));
                    args.setCancel(true);
                    // Returning here skips the break, with the same effect; the operation is
                    // already cancelled.
                    return;
                }
                QFilter qFilter = new QFilter("pro", "=", project.getPkValue());
                DynamicObject projectApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{qFilter});
                // When the project has no approval, nothing opens and the operation is not
                // cancelled.
                if (projectApproval != null) {
                    Map<Object, Object> custormMap = new HashMap<>(10);
                    custormMap.put("proAppId", projectApproval.getPkValue());

                    Map<String, Object> map = new HashMap<>();
                    map.put("formId", "pmba_projectkanban");
                    map.put("customParams", custormMap);

                    FormShowParameter showParameter = BillShowParameter.createFormShowParameter(map);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showParameter);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Reacts after operations finish. Row add or delete changes the fund source row count, which
     * controls whether the adjusted amounts are editable.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "deleteentry":
                int rowSize = getModel().getEntryRowCount("fundsourceentry");
                // The adjusted amounts are unlocked only once the last fund source row is gone.
                if (rowSize == 0) {
                    setAmountEnable(true);
                }
                // After a delete, scales and the adjusted total are recomputed from the remaining
                // rows. The adjusted yearly amount is re-summed too.
                setFundSourceEntryScale();
                sumToProYearAmount();
                break;
            case "newentry":
                rowSize = getModel().getEntryRowCount("fundsourceentry");
                if (rowSize > 0) {
                    setAmountEnable(false);
                }
                break;
            case OPERATE_VIEW_BUDGET_BALANCE:
                // 打开预算余额表
                Object pkValue = getModel().getDataEntity().getPkValue();
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("formId", "eb_bgavailbalance");
                // 业务对象id
                paramMap.put("pkId", pkValue.toString());

                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    /**
     * Validates a new approval code before it is posted to the model. A null value is let through
     * with no checks.
     */
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        String property = e.getKey();
        Object newValue = e.getValue();
        switch (property) {
            case "modifybillno":
                if (newValue == null) {
                    break;
                }
                String budgetControlMode = (String) getModel().getValue("budgetcontrolmode");
                // Codes containing Chinese characters are rejected unless budgetcontrolmode is the
                // not-controlled value. Execution then continues into the duplicate check below.
                if (!StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.NOTCONTROL.getValue()) &&
                        TextHelper.containChinese((String) newValue)) {
                    this.getView().showTipNotification(ResManager.loadKDString("项目受企业预算控制方式为受控时，立项编码变更不能包含中文。",
                            "ApprovalAmtModifyEditPlugin_3", "pmgt-pmas-formplugin"));
                    e.setCancel(true);
                    this.getView().updateView(property);
                }

                //判断项目立项单或项目是否存在同一个编码
                String newBillNo = (String) newValue;

                boolean isExists = QueryServiceHelper.exists("pmas_pro_approval",
                        new QFilter[]{new QFilter("billno", "=", newBillNo)});
                // Cancels when the code exists as a pmas_pro_approval billno or as a bd_project
                // number. updateView then restores the field's displayed value.
                if (isExists || QueryServiceHelper.exists("bd_project", new QFilter[]{new QFilter("number", "=", newBillNo)})) {
                    this.getView().showTipNotification(ResManager.loadKDString("项目立项单或项目已存在该编码，请重新修改。",
                            "ApprovalAmtModifyEditPlugin_4", "pmgt-pmas-formplugin"));
                    e.setCancel(true);
                    this.getView().updateView(property);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches field changes. Only the first change set is read, so rowIndex is the row of that
     * first change.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        String name = e.getProperty().getName();
        Object newValue = changeData.getNewValue();
        switch (name) {
            case "project":
                projectChanged(newValue);
                break;
            case "fundsumamount":
                setFundSourceEntryScale();
                break;
            case "fundamount":
                sumToProYearAmount();
                break;
            case "afterundertakeamt":
                // A cleared amount counts as zero. The difference is new minus the row's original
                // undertakeamt; for example, 500 new against 300 original gives 200.
                BigDecimal afterUnderTakeAmt = newValue != null ? (BigDecimal) newValue : BigDecimal.ZERO;
                BigDecimal underTakeAmt = (BigDecimal) getModel().getValue("undertakeamt", rowIndex);
                getModel().setValue("differundertakeamt", afterUnderTakeAmt.subtract(underTakeAmt), rowIndex);
                //重算比例
                DynamicObjectCollection controlEntries = getModel().getEntryEntity("controlinfoentry");
                // Ratios are recomputed for every row as its share of the total adjusted amount.
                // With rows of 300 and 100 the sum is 400, so 300/400 = 0.7500 becomes 75.00 and
                // 0.2500 becomes 25.00. A sum of zero or less leaves the ratios unchanged.
                BigDecimal sumAmount = controlEntries.stream().map(obj -> obj.getBigDecimal("afterundertakeamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                if (sumAmount.compareTo(BigDecimal.ZERO) > 0) {
                    for (DynamicObject entry : controlEntries) {
                        BigDecimal afterUnderTakeAmount = entry.getBigDecimal("afterundertakeamt");
                        entry.set("undertakeratio", (afterUnderTakeAmount.divide(sumAmount, 4, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100L))));
                    }
                    // Rows were changed directly on the entity objects, so the entry cache and
                    // view must be refreshed for the new ratios to show.
                    getModel().updateEntryCache(controlEntries);
                    this.getView().updateView("controlinfoentry");
                }
                break;
            case "splittype":
                String splitType = (String) getModel().getValue("splittype");
                // The undertake period column shows years only for total-amount split, and
                // year-month for budget-amount and sum split. Any other value leaves the mask as
                // it was.
                if (SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType)) {
                    setDateMask("YYYY");
                } else if (SplitTypeEnum.BUDGETAMTSPLIT.getValue().equals(splitType) || SplitTypeEnum.SUMSPLIT.getValue().equals(splitType)) {
                    setDateMask("YYYY-MM");
                }
                break;
            case "year":
                changeYear(newValue);
                break;
            default:
                break;
        }
    }

    /**
     * Sums fundamount over all fund source rows into the adjusted yearly amount. With no rows the
     * result is zero.
     */
    protected void sumToProYearAmount() {
        DynamicObjectCollection fundSourceEntry = getModel().getEntryEntity("fundsourceentry");
        BigDecimal sumAmount = fundSourceEntry.stream().map(obj -> obj.getBigDecimal("fundamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        getModel().setValue("afterproyearamt", sumAmount);
    }

    /**
     * Loads everything that depends on the project. A null project clears the three entries and
     * unlocks the adjusted amounts.
     */
    protected void projectChanged(Object newValue) {
        if (newValue == null) {
            getModel().deleteEntryData("fundsourceentry");
            getModel().deleteEntryData("controlinfoentry");
            getModel().deleteEntryData("realbudgetentry");
            setAmountEnable(true);
            return;
        }

        // 查询是否已存在此项目且未审核的立项金额调整单
        DynamicObject project = (DynamicObject) newValue;
        QFilter projectQFilter = new QFilter("project", "=", project.getPkValue());
        QFilter billStatusQFilter = new QFilter("billstatus", "!=", StatusEnum.CHECKED.getValue());
        DynamicObject sameProBill = QueryServiceHelper.queryOne("pmas_approval_amtmodify", "id", new QFilter[]{projectQFilter, billStatusQFilter});
        // Another unchecked amount-change bill for the same project blocks the choice. The current
        // bill is excluded by primary key, so re-selecting on one's own bill is allowed.
        if (sameProBill != null && !getModel().getDataEntity().getPkValue().equals(sameProBill.get("id"))) {
            // Clearing the project re-enters propertyChanged with null, which also empties the
            // entries.
            getModel().setValue("project", null);
            this.getView().showTipNotification(ResManager.loadKDString("存在相同项目且未审核的立项金额调整单，请前往处理。",
                    "ApprovalAmtModifyEditPlugin_5", "pmgt-pmas-formplugin"));
            return;
        }

        QFilter proQFilter = new QFilter("pro", "=", project.getPkValue());
        // Only projects that have a project approval record can be chosen.
        if (!QueryServiceHelper.exists("pmas_pro_approval", new QFilter[]{proQFilter})) {
            getModel().setValue("project", null);
            this.getView().showTipNotification(ResManager.loadKDString("请选择项目立项的项目。",
                    "ApprovalAmtModifyEditPlugin_6", "pmgt-pmas-formplugin"));
            return;
        }
        DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{proQFilter});

        getModel().setValue("kind", approval.get("kind"));
        getModel().setValue("modifybillno", approval.get("billno"));
        getModel().setValue("modifyname", approval.get("billname"));
        getModel().setValue("currency", approval.get("currencyfield"));
        // The before and after total budget both start as the approval amount.
        getModel().setValue("projectbugamt", approval.get("projcetbugamt"));
        getModel().setValue("afterproamt", approval.get("projcetbugamt"));

        getModel().setValue("budgetcontrolmode", approval.get("budgetcontrolmode"));
        getModel().setValue("splittype", approval.get("splittype"));
        getModel().setValue("projectapplydate", approval.get("projectapplydate"));
        getModel().setValue("incontract", approval.get("incontract"));
        //已拆分金额及可拆分的项目预算金额
        getModel().setValue("splitedamount", ProBudgetSplitAmtHelper.getProjectSplitedApprovalAmt(project));
        getModel().setValue("splitedyearamount", ProBudgetSplitAmtHelper.getProjectSplitedYearApprovalAmt(project));
        DynamicObject parentPro = approval.getDynamicObject("parentpro");
        if (parentPro != null) {
            getModel().setValue("splitamount", ProBudgetSplitAmtHelper.getProjectCanSplitBudgetAmt(parentPro));
            getModel().setValue("splityearamount", ProBudgetSplitAmtHelper.getProjectCanSplitYearBudgetAmt(parentPro));
        }

        // 调整前项目本年预算金额
        setProYearAmtByYear(project);
        // 调整前项目预算总额、调整前项目预算外预算金额
        setOutBudgetAmount(project);
        setSourceEntry(project);
        ApprovalAmtModifyHelper.setControlInfoEntry(approval, getModel(), getView());
    }

    /**
     * Reloads the year-dependent data. A cleared year empties the entries, zeroes both yearly
     * amounts and unlocks the adjusted amounts.
     */
    private void changeYear(Object newValue) {
        if (newValue == null) {
            getModel().deleteEntryData("fundsourceentry");
            getModel().deleteEntryData("controlinfoentry");
            getModel().deleteEntryData("realbudgetentry");
            getModel().setValue("proyearbudgetamt", BigDecimal.ZERO);
            getModel().setValue("afterproyearamt", BigDecimal.ZERO);
            setAmountEnable(true);
            return;
        }

        Object projectObj = getModel().getValue("project");
        if (projectObj == null) {
            // The year is cleared when there is no project, which re-enters changeYear with null
            // and runs the clearing branch.
            getModel().setValue("year", null);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择项目。",
                    "ApprovalAmtModifyEditPlugin_2", "pmgt-pmas-formplugin"));
            return;
        }

        DynamicObject project = (DynamicObject) projectObj;
        // 调整前项目本年预算金额
        setProYearAmtByYear(project);
        // 调整前项目预算总额、调整前项目预算外预算金额
        setOutBudgetAmount(project);
        // 调整前项目本年预算金额 & 对应的项目资金来源信息
        setSourceEntry(project);

        QFilter proQFilter = new QFilter("pro", "=", project.getPkValue());
        DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
                new QFilter[]{proQFilter});
        if (approval != null) {
            ApprovalAmtModifyHelper.setControlInfoEntry(approval, getModel(), getView());
        }
    }

    /**
     * Both the before and after yearly amounts take the last approval amount for the chosen year.
     * They are zero when no year is set.
     */
    protected void setProYearAmtByYear(DynamicObject project) {
        BigDecimal proYearAmt = BigDecimal.ZERO;
        Object year = getModel().getValue("year");
        if (year != null) {
            proYearAmt = new ProjectInitiationHelper().obtainLastApprovalAmt((Date) year, project);
        }
        getModel().setValue("proyearbudgetamt", proYearAmt);
        //调整后项目本年可使用预算金额默认等于调整前项目本年可使用预算金额
        getModel().setValue("afterproyearamt", proYearAmt);
    }

    /**
     * 调整前项目预算总额、调整前项目预算外预算金额
     *
     * @param project：所选项目
     */
    protected void setOutBudgetAmount(DynamicObject project) {
        //调整前项目预算总额（项目预算内预算总额）
        QFilter proFilter = new QFilter("tproject", "=", project.getPkValue());
        DynamicObject totalBudget = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl",
                "tbudgetamt", new QFilter[]{proFilter});
        if (totalBudget != null) {
            getModel().setValue("prooutbudgetsumamt", totalBudget.get("tbudgetamt"));
        } else {
            getModel().setValue("prooutbudgetsumamt", BigDecimal.ZERO);
        }

        //调整前项目预算外预算金额
        QFilter typeFilter = new QFilter("ybudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
        proFilter = new QFilter("yproject", "=", project.getPkValue());
        Object year = getModel().getValue("year");
        if (year != null) {
            Date curYear = (Date) year;
            // The calendar year is taken in the system default time zone; for example, a date in
            // 2025 filters on YEAR(yyear) = 2025. With no year, records of any year can match.
            int curYearInt = curYear.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
            typeFilter.and("YEAR(yyear)", "=", curYearInt);
        }
        DynamicObject outBudget = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl",
                "ybudgetamt", new QFilter[]{proFilter, typeFilter});
        if (outBudget != null) {
            getModel().setValue("outamount", outBudget.get("ybudgetamt"));
        } else {
            getModel().setValue("outamount", BigDecimal.ZERO);
        }
    }

    /**
     * Copies the project's valid fund source rows for the chosen year into the form and sets the
     * before and after totals from them. When no valid record or no rows are found, existing rows
     * keep their data but their yearly amount is set to zero.
     */
    protected void setSourceEntry(DynamicObject project) {
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        projectFilter.and(new QFilter("isvalid", "=", true));
        Object year = getModel().getValue("year");
        if (year != null) {
            Date curYear = (Date) year;
            int curYearInt = curYear.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
            projectFilter.and("YEAR(year)", "=", curYearInt);
        }

        boolean setSourceYAmtToZero = false;
        //调整前项目本年预算金额 & 对应的项目资金来源信息
        DynamicObject fundSource = BusinessDataServiceHelper.loadSingle("pmas_projfundsource",
                new QFilter[]{projectFilter});
        if (fundSource != null) {
            DynamicObjectCollection fundEntry = fundSource.getDynamicObjectCollection("fundentry");
            if (fundEntry != null && fundEntry.size() > 0) {
                // Existing rows are removed and exactly fundEntry.size() rows are created, so
                // index i in the loop matches row i of the form.
                getModel().deleteEntryData("fundsourceentry");
                getModel().batchCreateNewEntryRow("fundsourceentry", fundEntry.size());
                BigDecimal sumAmount = BigDecimal.ZERO;
                BigDecimal amount = BigDecimal.ZERO;
                // Rows are filled inside beginInit/endInit, so the per-field change handlers for
                // fundsumamount and fundamount do not fire for each cell. The totals are instead
                // set once after the loop.
                getModel().beginInit();
                for (int i = 0; i < fundEntry.size(); i++) {
                    DynamicObject fundObject = fundEntry.get(i);
                    getModel().setValue("fundsourcetype", fundObject.get("sourcetype"), i);
                    getModel().setValue("fundformofinvest", fundObject.get("formofinvest"), i);
                    getModel().setValue("fundsumamount", fundObject.get("amount"), i);
                    getModel().setValue("fundamount", fundObject.get("currententryamt"), i);
                    getModel().setValue("fundoldamount", fundObject.get("currententryamt"), i);
                    getModel().setValue("entrycurrency", fundObject.get("investcurrency"), i);
                    getModel().setValue("fundscale", fundObject.get("scale"), i);
                    getModel().setValue("funddescription", fundObject.get("note"), i);
                    // For example, rows with amount 600 and 400 and current amounts 100 and 50
                    // give totals of 1000 and yearly amounts of 150.
                    sumAmount = sumAmount.add(fundObject.getBigDecimal("amount"));
                    amount = amount.add(fundObject.getBigDecimal("currententryamt"));
                }
                getModel().endInit();
                this.getView().updateView("fundsourceentry");
                getModel().setValue("projectbugamt", sumAmount);
                getModel().setValue("proyearbudgetamt", amount);
                getModel().setValue("afterproamt", sumAmount);
                getModel().setValue("afterproyearamt", amount);
                setAmountEnable(false);
            } else {
                // 无上一版本的金额，可编辑
                setAmountEnable(true);
                //如果没有资金来源信息，调整金额批量置为0
                setSourceYAmtToZero = true;
            }
        } else {
            setSourceYAmtToZero = true;
        }
        //如果没有资金来源信息，将已有分录的本年金额置为0
        DynamicObjectCollection fundEntry = getModel().getEntryEntity("fundsourceentry");
        // These writes are outside beginInit. Each one fires the fundamount handler, which re-sums
        // the adjusted yearly amount down to zero.
        if (fundEntry.size() > 0 && setSourceYAmtToZero) {
            for (int i = 0; i < fundEntry.size(); i++) {
                getModel().setValue("fundamount", BigDecimal.ZERO, i);
            }
        }
        // The final lock depends only on the row count and overrides the earlier calls. The
        // adjusted amounts are editable only when no fund source rows exist.
        setAmountEnable(fundEntry.size() <= 0);
    }

    /**
     * Enables or disables both adjusted amount fields together and refreshes them so the client
     * shows the new state.
     */
    protected void setAmountEnable(boolean enable) {
        this.getView().setEnable(enable, new String[]{"afterproamt", "afterproyearamt"});
        this.getView().updateView("afterproamt");
        this.getView().updateView("afterproyearamt");
    }

    /**
     * 修改资金来源金额时，重新计算百分比
     */
    protected void setFundSourceEntryScale() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("fundsourceentry");
        if (entryEntity.size() > 0) {
            BigDecimal sum = entryEntity.stream().map(obj -> obj.getBigDecimal("fundsumamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            for (DynamicObject entry : entryEntity) {
                BigDecimal totalAmount = entry.getBigDecimal("fundsumamount");
                if (sum.compareTo(BigDecimal.ZERO) > 0) {
                    entry.set("fundscale", (totalAmount.divide(sum, 10, RoundingMode.HALF_UP).multiply(new BigDecimal(100))));
                } else {
                    entry.set("fundscale", BigDecimal.ZERO);
                }
            }
            //修改“调整后项目预算总额”金额
            getModel().setValue("afterproamt", sum);
        } else {
            getModel().setValue("afterproamt", BigDecimal.ZERO);
        }
        getModel().updateEntryCache(entryEntity);
        this.getView().updateView("fundsourceentry");
    }

    /**
     * Sets the client-side mask of the undertakeperiod column in the control entry grid, then
     * refreshes the grid so the mask applies.
     */
    private void setDateMask(String mask) {
        IClientViewProxy view = this.getView().getService(IClientViewProxy.class);
        view.invokeControlMethod("controlinfoentry", "setColEditorProp", new Object[]{"undertakeperiod", "mask", mask});
        this.getView().updateView("controlinfoentry");
    }
}
