/*
 * Keeps a project approval bill's form fields consistent as the user edits them, with nearly all
 * logic in propertyChanged. That method switches on the changed field's name and either
 * recalculates derived values or validates the edit. Derived values include fund source
 * percentages, budget totals with their grid footers, team member details and index standards.
 * Edits it rejects, such as duplicate index names, unapproved parent projects or an incompatible
 * split type, are undone by writing the old value back. All state lives in the form's data model,
 * the view and the page cache, which holds the previous approval application id while a replace
 * confirmation is pending.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmas.business.helper.ApproveUnitHelper;
import kd.pmgt.pmas.business.helper.ProjectTeamHelper;
import kd.pmgt.pmas.common.utils.ImportProjTeamUtils;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectPermFilterHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.utils.BudgetEntryOperateHelper;
import kd.pmgt.pmbs.common.utils.CurrencyFormatUtil;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;

/**
 * A bill form plugin that extends AbstractPmasBillPlugin and also takes the click, F7 selection,
 * upload, tab selection and hyperlink listener roles, so it can be registered on controls of those
 * kinds.
 */
public class ProjectApprovalPlugin extends AbstractPmasBillPlugin implements ClickListener, BeforeF7SelectListener,
        UploadListener, TabSelectListener, HyperLinkClickListener {

    /**
     * Sets each fund source row's scale to its share of the summed sumamount as a percentage, e.g.
     * rows of 300 and 100 give a sum of 400 and scales of 75 and 25; when the sum is zero or
     * negative every scale becomes zero.
     */
    protected void setFundSourceEntryScale() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("fundsourceentry");
        if (entryEntity.size() > 0) {
            // The orElse default is never reached here, because the size check above already
            // excludes an empty entry.
            BigDecimal sum = entryEntity.stream()
                    .map(obj -> obj.getBigDecimal("sumamount"))
                    .reduce(BigDecimal::add)
                    .orElse(BigDecimal.ZERO);
            for (DynamicObject entry : entryEntity) {
                BigDecimal totalAmount = entry.getBigDecimal("sumamount");
                // Guards the division: dividing by a zero sum would throw ArithmeticException.
                if (sum.compareTo(BigDecimal.ZERO) > 0) {
                    // Divides to 10 decimals with HALF_UP before multiplying, so the percentage
                    // keeps 8 decimals, e.g. 100/300 gives 0.3333333333, then 33.3333333300.
                    entry.set("scale", totalAmount.divide(sum, 10, RoundingMode.HALF_UP).multiply(new BigDecimal(100)));
                } else {
                    entry.set("scale", BigDecimal.ZERO);
                }
            }
        }
        // Values written with entry.set bypass the model's setValue, so the entry cache and grid
        // are refreshed explicitly; this also runs when the entry is empty.
        this.getModel().updateEntryCache(entryEntity);
        this.getView().updateView("fundsourceentry");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first ChangeData of the set is read, so when one event carries several rows
        // only the first row is handled.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int rowIndex = changeData.getRowIndex();
        // Fields whose names start with dynamickey_ are left entirely to the base plugin.
        if (name.startsWith("dynamickey_")) {
            return;
        }
        switch (name) {
            // Any change to a year or project budget total, income or expense, recalculates the
            // summary and re-evaluates whether budget stage input is required.
            case "proinbudgetsumamt":
            case "inamount":
            case "prooutbudgetsumamt":
                this.calSummarySum();
                this.setMustInputBudgetStage();
                break;
            case "outamount":
                this.calSummarySum();
                this.setMustInputBudgetStage();
                break;
            // Editing an amount taken on in the control info entry recomputes that row's ratio.
            case "undertakeamt":
                this.calUnderTakeRatio(rowIndex);
                break;
            case "splittype":
                // Budget-amount splitting needs at least one expense budget row; otherwise the old
                // split type is written back, which raises this event again with the old value.
                if (SplitTypeEnum.BUDGETAMTSPLIT.getValue().equals(newValue)) {
                    DynamicObjectCollection budgetOut = this.getModel().getEntryEntity("budgetout");
                    if (budgetOut.isEmpty()) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("此控制方式下要求必须编制“支出预算”，请先编制“支出预算”。",
                                        "ProjectApprovalPlugin_20", "pmgt-pmas-formplugin"));
                        this.getModel().setValue("splittype", oldValue);
                    }
                }
                // Runs whether or not the split type was reverted, so the control info entry's
                // visibility always follows the current value.
                setControlInfoEntryVisible();
                break;
            case "teamuser":
                // The role is cleared on every member change, so a role chosen for the previous
                // member never carries over.
                getModel().setValue("teamrole", null, rowIndex);
                if (newValue == null) {
                    getModel().setValue("teamtelno", null, rowIndex);
                    getModel().setValue("teamorg", null, rowIndex);
                    getModel().setValue("teamcompany", null, rowIndex);
                } else {
                    DynamicObject member = (DynamicObject) newValue;
                    // 根据成员带出电话、管理组织、公司
                    getModel().setValue("teamtelno", member.getString("phone"), rowIndex);
                    // The member's admin org fills the org column and that org's superior company
                    // fills the company column; if no admin org is found, both keep their previous
                    // values.
                    DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) member.getPkValue());
                    if (mainOrg != null) {
                        getModel().setValue("teamorg", mainOrg, rowIndex);
                        getModel().setValue("teamcompany", OrgTreeUtils.getSuperCompanyOrg((Long) mainOrg.getPkValue()), rowIndex);
                    }
                }
                break;
            case "teamrole":
                // The map tells the helper which member, role and entry fields to compare when
                // checking that the user and role pair is unique.
                Map<String, String> paraMap = new HashMap<>();
                paraMap.put("member", "teamuser");
                paraMap.put("role", "teamrole");
                paraMap.put("entry", "proappteamentity");
                // A duplicate pair is rejected by restoring the row's previous role.
                boolean isUnique = ImportProjTeamUtils.isUserRoleUnique(this, rowIndex, paraMap);
                if (!isUnique) {
                    getModel().setValue("teamrole", changeData.getOldValue(), rowIndex);
                }
                break;
            case "ischarge":
                // Marking a member as the person in charge presets a fixed role value, but only
                // when no role is set yet; unmarking changes nothing.
                Boolean isCharge = (Boolean) newValue;
                if (isCharge) {
                    // 如果是负责人且角色为空，则设置默认角色
                    if (getModel().getValue("teamrole") == null)
                        getModel().setValue("teamrole", "05KG88CICWSH", rowIndex);
                }
                break;
            case "pro":
                // The project, currency and amount edits each delegate to helpers; sumamount also
                // recomputes the fund source percentages because every row's share depends on it.
                handleProChangeEvent(newValue);
                break;
            case "currency":
                setSourceValueAndPermission();
                break;
            case "sumamount":
                setSourceValueAndPermission();
                setFundSourceEntryScale();
                break;
            case "amount":
                setSourceValueAndPermission();
                break;
            // Each budget amount column follows the same three steps: the helper sums the column,
            // the sum goes into the matching header total, and the grid footer is redrawn from the
            // header totals.
            case "bdinamount":
                // 计算预算总金额
                BigDecimal totalInAmount = BudgetEntryOperateHelper.setAmountColumnValue(this.getView(), "budgetin", "bdinamount");
                BudgetEntryOperateHelper.setTotalAmount(totalInAmount, this.getView(), "inamount");
                // 浮动数据给到合计列
                setFloatButTomData("budgetin");
                break;
            case "inbudsumamount":
                // 计算预算总金额
                totalInAmount = BudgetEntryOperateHelper.setAmountColumnValue(this.getView(), "budgetin", "inbudsumamount");
                BudgetEntryOperateHelper.setTotalAmount(totalInAmount, this.getView(), "proinbudgetsumamt");
                // 浮动数据给到合计列
                setFloatButTomData("budgetin");
                break;
            case "bdoutamount":
                // 计算预算总金额
                BigDecimal totalOutAmount = BudgetEntryOperateHelper.setAmountColumnValue(this.getView(), "budgetout", "bdoutamount");
                BudgetEntryOperateHelper.setTotalAmount(totalOutAmount, this.getView(), "outamount");
                // 浮动数据给到合计列
                setFloatButTomData("budgetout");
                break;
            case "outbudsumamount":
                // 计算预算总金额
                totalOutAmount = BudgetEntryOperateHelper.setAmountColumnValue(this.getView(), "budgetout", "outbudsumamount");
                BudgetEntryOperateHelper.setTotalAmount(totalOutAmount, this.getView(), "prooutbudgetsumamt");
                // 浮动数据给到合计列
                setFloatButTomData("budgetout");
                break;

            // Name and number are filled from the selected item only while the name is still
            // blank, so a name the user already typed is kept.
            case "outitem":
                // 选择支出预算费用项目后，名称为空时填充对应名称和编码
                DynamicObject budgetItemOut = (DynamicObject) this.getModel().getValue("outitem", rowIndex);
                String budgetOutItemName = (String) this.getModel().getValue("outitemname", rowIndex);
                if (StringUtils.isEmpty(budgetOutItemName) && budgetItemOut != null) {
                    this.getModel().setValue("outitemname", budgetItemOut.getString("name"), rowIndex);
                    this.getModel().setValue("outitemnumber", budgetItemOut.getString("number"), rowIndex);
                }
                break;
            case "initem":
                // 选择收入预算费用项目后，名称为空时填充对应名称和编码
                DynamicObject budgetItemIn = (DynamicObject) this.getModel().getValue("initem", rowIndex);
                String budgetItemInName = (String) this.getModel().getValue("initemname", rowIndex);
                if (StringUtils.isEmpty(budgetItemInName) && budgetItemIn != null) {
                    this.getModel().setValue("initemname", budgetItemIn.getString("name"), rowIndex);
                    this.getModel().setValue("initemnumber", budgetItemIn.getString("number"), rowIndex);
                }
                break;
            // Name and number edits on both budget entries go to shared handlers, told by
            // BudgetSourceTypeEnum whether the row is expense or income.
            case "outitemname":
                // 处理支出预算费用项目名称变更
                handleBudgetItemNameChangeEvent(e, BudgetSourceTypeEnum.OUT);
                break;
            case "initemname":
                // 处理收入预算费用项目名称变更
                handleBudgetItemNameChangeEvent(e, BudgetSourceTypeEnum.IN);
                break;
            case "outitemnumber":
                // 处理支出预算费用项目编码变更
                handleBudgetItemNumberChangeEvent(e, BudgetSourceTypeEnum.OUT);
                break;
            case "initemnumber":
                // 处理收入预算费用项目编码变更
                handleBudgetItemNumberChangeEvent(e, BudgetSourceTypeEnum.IN);
                break;
            // When the multi-currency system parameter is off, the currency follows the accounting
            // org's currency and is cleared when the org is cleared; when it is on, the currency
            // field is not touched.
            case "accountorg":
                DynamicObject accountOrg = (DynamicObject) newValue;
                DynamicObject currency = null;
                boolean multiCurrency = ProjectPermFilterHelper.getMultiCurrencySysParam();
                if (!multiCurrency) {
                    if (accountOrg != null) {
                        currency = CurrencyHelper.getCurrency(Long.valueOf(accountOrg.getPkValue().toString()));
                    }
                    this.getModel().setValue("currencyfield", currency);
                }
                break;
            case "isreport":
            // Both flags share one handler, which receives the field name to tell them apart.
            case "needapproval":
                isReportPropertyChange(newValue, name);
                break;
            case "proleader":
                // 项目领导联动变更
                changeProLeader((DynamicObject) newValue);
                break;
            case "keypropconfig":
                // Clearing the key property config also clears its id and JSON on the same work
                // row; these are set directly on the data entity, so the grid is refreshed
                // explicitly.
                if (!StringUtils.isNotBlank(newValue)) {
                    DynamicObjectCollection supervisionEntry = this.getModel().getDataEntity(true)
                            .getDynamicObjectCollection("workentity");
                    DynamicObject supObject = supervisionEntry.get(rowIndex);
                    supObject.set("keypropertyid", null);
                    supObject.set("keypropconfigjson", null);
                    this.getView().updateView("workentity");
                }
                break;
            case "sysbill":
                // A row whose project stage is empty inherits the stage of the row above it when
                // its bill changes.
                DynamicObject projectStage = (DynamicObject) this.getModel().getValue("projectstage", rowIndex);
                if (projectStage == null) {
                    projectStage = (DynamicObject) this.getModel().getValue("projectstage", rowIndex - 1);
                    this.getModel().setValue("projectstage", projectStage, rowIndex);
                }
                // The key property settings depend on the chosen bill, so all three are reset
                // whenever the bill changes.
                this.getModel().setValue("keypropconfig", null, rowIndex);
                this.getModel().setValue("keypropertyid", null, rowIndex);
                this.getModel().setValue("keypropconfigjson", null, rowIndex);
                break;
            case "workitem":
                // The check receives the whole work entry, not just the edited row, so it can
                // compare items across rows.
                DynamicObjectCollection spvEntryEntities = this.getModel().getEntryEntity("workentity");
                checkWorkItem(spvEntryEntities);
                break;
            case "proproposal":
                Object applyDate = this.getModel().getValue("projectapplydate");
                // A proposal can only be chosen after the apply date is set; the old value is
                // restored directly on the data entity rather than with setValue, so no second
                // change event fires.
                if (applyDate == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“项目申请日期”。",
                            "ProjectApprovalPlugin_21", "pmgt-pmas-formplugin"));
                    DynamicObject dataEntity = this.getModel().getDataEntity(true);
                    dataEntity.set("proproposal", oldValue);
                    this.getView().updateView("proproposal");
                    return;
                }
                changeProProposal((DynamicObject) newValue);
                DynamicObjectCollection fundSourceEntry = this.getModel().getEntryEntity("fundsourceentry");
                // After the proposal is applied, the budget amount fields stay editable only while
                // the fund source entry has no rows.
                boolean isEnableAmount = fundSourceEntry.size() <= 0;
                this.getView().setEnable(isEnableAmount, new String[]{"proyearbudgetamt", "sourcesumamount", "sourceamount"});
                this.getView().updateView("sourcesumamount");
                this.getView().updateView("sourceamount");
                this.getView().updateView("projcetbugamt");
                this.getView().updateView("proyearbudgetamt");
                break;
            case "attachtype":
                // 附件类型变更后处理附件模板及附件字段
                DynamicObjectCollection attachTypeEntry = this.getModel().getEntryEntity("attachtypeentry");
                // rowIndex of -1 marks a change outside an entry row; a null type clears the row's
                // template and attachment field, otherwise the helper fills them from the chosen
                // type's id.
                if (attachTypeEntry != null && attachTypeEntry.size() > 0 && rowIndex != -1) {
                    DynamicObject attachTypeRow = attachTypeEntry.get(rowIndex);
                    if (newValue == null) {
                        // 清除附件模板及附件字段
                        attachTypeRow.set("attachtem", null);
                        attachTypeRow.set("attachmentfield", null);
                    } else {
                        DynamicObject attachType = attachTypeRow.getDynamicObject("attachtype");
                        // 处理附件字段
                        ApproveUnitHelper.handleAttachment(attachType.getPkValue().toString(), attachTypeRow);
                    }
                    this.getView().updateView("attachtypeentry", rowIndex);
                }
                break;
            case "indexname":
                indexNameChange(newValue, oldValue, rowIndex);
                break;
            case "approvalapply":
                approvalApplyChange(newValue, oldValue);
                break;
            case "projcetbugamt":
            // A change to either budget amount re-evaluates the approval flag and recomputes the
            // amount taken on for every control info row, since each row's amount derives from
            // these totals.
            case "proyearbudgetamt":
                setNeedApprovalValue();
                int rowCount = this.getModel().getEntryEntity("controlinfoentry").getRowCount();
                if (rowCount > 0) {
                    for (int i = 0; i < rowCount; i++) {
                        calUnderTakeAmt(i);
                    }
                }
                break;
            case "outteampartner":
                // Choosing an external partner fills its business partner on the same row;
                // clearing the partner leaves the business partner as it was.
                DynamicObject partner = (DynamicObject) newValue;
                if (partner != null)
                    getModel().setValue("outbizpartner", ProjectTeamHelper.getBizPartner(partner.getPkValue()), rowIndex);
                break;
            case "undertakeratio":
                calUnderTakeAmt(rowIndex);
                break;
            case "isneedpurchaseplan":
                // Turning the purchase plan on brings its tab forward; turning it off deletes
                // every purchase plan row.
                boolean isOpen = (Boolean) newValue;
                if (isOpen) {
                    Tab tab = this.getControl("tabap");
                    tab.activeTab("purchasetabpageap");
                } else {
                    this.getModel().deleteEntryData("purchaseplanentry");
                }
                break;
            case "parentpro":
                // A parent project is accepted only if a checked pmas_pro_approval exists for it
                // and it uses the newer budget control; otherwise the field is cleared, which runs
                // this case again with null.
                boolean approvalExists = false;
                if (newValue != null) {
                    DynamicObject parentPro = (DynamicObject) newValue;
                    QFilter approvalProFilter = new QFilter("pro", "=", parentPro.getPkValue());
                    QFilter approvalStatusFilter = new QFilter("billstatus", "=", StatusEnum.Checked.toString());
                    approvalExists = QueryServiceHelper.exists("pmas_pro_approval", new QFilter[]{approvalProFilter, approvalStatusFilter});
                    // The budget control check runs even when no approval exists, though its
                    // result is then ignored.
                    boolean ctrlExists = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.valueOf(parentPro.getPkValue().toString()));
                    if (!approvalExists) {
                        this.getModel().setValue("parentpro", null);
                        this.getView().showTipNotification(ResManager.loadKDString("上级项目未立项，请先将上级项目立项。", "ProjectApprovalPlugin_64", "pmgt-pmas-formplugin"));
                    } else if (!ctrlExists) {
                        this.getModel().setValue("parentpro", null);
                        this.getView().showTipNotification(ResManager.loadKDString("请前往“基础资料>数据升级工具”对上级项目进行预算升级。", "ProjectApprovalPlugin_65", "pmgt-pmas-formplugin"));
                    } else {
                        // An accepted parent switches the expense budget to picking from the
                        // parent: the manual add, template and import buttons are hidden, split
                        // amounts are filled from the parent and existing expense rows are
                        // deleted.
                        this.getView().setVisible(Boolean.TRUE, "select_parent_budget_out");
                        this.getView().setVisible(Boolean.FALSE, "fromtpl_budget_out", "addrow_budget_out", "addbudget_budget_out", "importexcel_budget_out");
                        ApproveUnitHelper.fullSplitAmountByParent((DynamicObject) newValue, this.getModel());
                        this.getModel().deleteEntryData("budgetout");
                    }
                } else {
                    // Without a parent, the manual expense budget buttons come back and both split
                    // amounts reset to zero.
                    this.getView().setVisible(Boolean.TRUE, "fromtpl_budget_out", "addrow_budget_out", "addbudget_budget_out", "importexcel_budget_out");
                    this.getView().setVisible(Boolean.FALSE, "select_parent_budget_out");
                    this.getModel().setValue("splitamount", BigDecimal.ZERO);
                    this.getModel().setValue("splityearamount", BigDecimal.ZERO);
                }
                // approvalExists stays false when the parent is null or unapproved, and is passed
                // on for the control setting update.
                updateProjectKindControlSetting((DynamicObject) newValue, approvalExists);
                break;
            case "incontract":
                if (newValue != null) {
                    DynamicObject inContract = (DynamicObject) newValue;
                    // The project budget amount follows the income contract's tax-inclusive total,
                    // or zero when the contract is cleared; this setValue in turn raises the
                    // projcetbugamt case.
                    this.getModel().setValue("projcetbugamt", inContract.getBigDecimal("totaloftaxamount"));
                } else {
                    this.getModel().setValue("projcetbugamt", BigDecimal.ZERO);
                }
                break;
        }
    }

    /**
     * Handles a change of the linked approval application in three cases: replacing one, choosing
     * the first one, and clearing it.
     */
    private void approvalApplyChange(Object newValue, Object oldValue) {
        if (newValue != null) {
            if (oldValue != null) {
                // When an application is replaced, the old id is kept in the page cache before the
                // yes/no prompt appears; the answer arrives later through the changeApply
                // callback, not in this method.
                this.getPageCache().put("oldApprovalApplyCache", ((DynamicObject) oldValue).getPkValue().toString());
                this.getView().showConfirm(ResManager.loadKDString("更换立项申请单，将清除所有带入信息。是否确认变更立项申请单？", "ProjectApprovalPlugin_22", "pmgt-pmas-formplugin"),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("changeApply", this));
            } else {
                // 同步立项申请单信息
                ApproveUnitHelper.syncApplyToApproval(this.getView());
                ApproveUnitHelper.showSyncApplyAttachmentTips(this.getView(), this.getModel(), this);
            }
        } else {
            // Clearing the application also clears the proposal and re-enables the budget amount
            // and proposal fields.
            this.getModel().setValue("proproposal", null);
            this.getView().setEnable(true, "projcetbugamt", "proyearbudgetamt", "proproposal");
            this.getView().updateView("projcetbugamt");
            this.getView().updateView("proyearbudgetamt");
        }
    }

    /**
     * Writes the header totals into the budget grid's footer, formatted in the form currency, e.g.
     * for budgetout the bdoutamount column shows outamount and the outbudsumamount column shows
     * prooutbudgetsumamt; any other entry id is treated as budgetin.
     */
    private void setFloatButTomData(String entryId) {
        EntryGrid grid = this.getView().getControl(entryId);
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currencyfield");
        Map<String, String> floatButTomData = new HashMap<>(16);
        String amountId = "budgetout".equals(entryId) ? "bdoutamount" : "bdinamount";
        String sumAmountId = "budgetout".equals(entryId) ? "outbudsumamount" : "inbudsumamount";
        String yearSumAmtId = "budgetout".equals(entryId) ? "outamount" : "inamount";
        String proSumAmtId = "budgetout".equals(entryId) ? "prooutbudgetsumamt" : "proinbudgetsumamt";
        floatButTomData.put(amountId, CurrencyFormatUtil.getAfterFormatString(currency, this.getModel().getValue(yearSumAmtId)));
        floatButTomData.put(sumAmountId, CurrencyFormatUtil.getAfterFormatString(currency, this.getModel().getValue(proSumAmtId)));
        grid.setFloatButtomData(floatButTomData);
    }

    /**
     * Rejects an index name already used on another row, then fills that row's standard and
     * excellent values from the cached project kind control setting.
     */
    private void indexNameChange(Object newValue, Object oldValue, int rowIndex) {
        if (null != newValue) {
            // 查找是否重复
            Object newPK = ((DynamicObject) newValue).getPkValue();
            DynamicObjectCollection indexEntries = this.getModel().getEntryEntity("indexentry");
            for (int index = 0; index < indexEntries.size(); ++index) {
                DynamicObject curIndex = (DynamicObject) indexEntries.get(index);
                DynamicObject indexName = (DynamicObject) curIndex.getDynamicObject("indexname");
                // The edited row itself is skipped, so setting a row to its own current index name
                // is not a duplicate.
                if (index != rowIndex && (indexName != null) && (indexName.getPkValue().equals(newPK))) {
                    // 有重复则报错并恢复原考量指标
                    this.getView().showTipNotification(ResManager.loadKDString("已存在同名的考量指标，请重新输入。", "ProjectApprovalPlugin_24", "pmgt-pmas-formplugin"));
                    // Restoring the old value with setValue raises this change again, with the old
                    // name.
                    this.getModel().setValue("indexname", oldValue, rowIndex);
                    return;
                }
            }

            // Every setting row whose index matches copies its standard and excellent values and
            // clears the declared value; if no setting row matches, the three fields keep their
            // current values.
            DynamicObject projectKindControlSetting = getProjectKindControlSettingCache();
            if (projectKindControlSetting != null) {
                for (DynamicObject settingIndexEntry : projectKindControlSetting.getDynamicObjectCollection("indexentry")) {
                    if (settingIndexEntry.getDynamicObject("indexname").getPkValue().equals(((DynamicObject) newValue).getPkValue())) {
                        this.getModel().setValue("standardindex", settingIndexEntry.get("standardindex"), rowIndex);
                        this.getModel().setValue("excellentindex", settingIndexEntry.get("excellentindex"), rowIndex);
                        this.getModel().setValue("declarevalue", null, rowIndex);
                    }
                }
            } else {
                // Without a cached setting there is no standard to copy, so all three fields are
                // cleared.
                this.getModel().setValue("standardindex", null, rowIndex);
                this.getModel().setValue("excellentindex", null, rowIndex);
                this.getModel().setValue("declarevalue", null, rowIndex);
            }
        } else {
            // 清空考量指标三个字段
            this.getModel().setValue("standardindex", null, rowIndex);
            this.getModel().setValue("excellentindex", null, rowIndex);
            this.getModel().setValue("declarevalue", null, rowIndex);
        }
    }

}
