/*
 * Drives a project approval bill form: it reacts to field edits and to F7 lookups opening on the
 * bill. Edits to the control-info entry keep each row's undertake amount and undertake ratio
 * consistent with the project year budget, so the ratios add up to exactly 100. Picking a project
 * fills the bill's dates, parent and address, and the report flags resolve or clear the report
 * organisation. Budget entry edits are checked for repeated item names and numbers. Each lookup's
 * list is narrowed by the user's org ranges, permissions, project kind settings or existing
 * approvals. Derived writes are wrapped in getModel().beginInit()/endInit(), and the entry or
 * field is then refreshed with updateView.
 */
package kd.pmgt.pmas.formplugin.pro;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.pmgt.pmas.business.helper.ProjectTeamHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmbs.business.utils.ReportConfigUtils;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.utils.BudgetEntryOperateHelper;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;

/**
 * Form plugin for the project approval bill; the private helpers read and write only through
 * getModel(), getView() and the page cache, so they act on whichever bill the form has open.
 */
public class ProjectApprovalPlugin extends AbstractPmasBillPlugin
                                   implements ClickListener, BeforeF7SelectListener, UploadListener, TabSelectListener, HyperLinkClickListener {

  /**
   * Recomputes undertake ratios as percentages at 10 decimal places; the last row then takes up
   * any rounding left over. Example for total-amount split with a year budget of 300 and three
   * rows of 100: each ratio is 33.3333333333, so they sum to 99.9999999999. Because the amounts
   * total the budget, 0.0000000001 is added to the last row, which makes it 33.3333333334. In any
   * other split mode, rowIndex is ignored and every row is recomputed against the sum of all
   * amounts.
   */
  private void calUnderTakeRatio(int rowIndex) {
    String splitType = (String) getModel().getValue("splittype");
    DynamicObjectCollection controlInfoEntry = getModel().getEntryEntity("controlinfoentry");
    // Sum of all rows' amounts, taken before any ratio is written; both branches use it to decide
    // whether the ratios must be forced to total 100.
    BigDecimal sum = controlInfoEntry.stream().map(dyn -> dyn.getBigDecimal("undertakeamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
    if (SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType)) {
      BigDecimal yearBudgetAmt = (BigDecimal) getModel().getValue("proyearbudgetamt");
      // With no year budget, or one of zero, there is nothing to divide by, so the ratios are left
      // as they are.
      if (yearBudgetAmt==null||yearBudgetAmt.compareTo(BigDecimal.ZERO)==0){
        return;
      }
      getModel().beginInit();
      BigDecimal underTakeAmt=(BigDecimal) getModel().getValue("undertakeamt",rowIndex);
      getModel().setValue("undertakeratio", underTakeAmt.divide(yearBudgetAmt, 10, RoundingMode.HALF_UP).multiply(new BigDecimal(100)),rowIndex);
      BigDecimal ratioSum = controlInfoEntry.stream().map(dyn -> dyn.getBigDecimal("undertakeratio")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
      BigDecimal oneHundred= new BigDecimal("100");
      // The residue is applied only when the amounts add up exactly to the year budget; a partial
      // split keeps its honest sub-100 total.
      if (ratioSum.compareTo(oneHundred)!=0&&sum.compareTo(yearBudgetAmt)==0) {
          BigDecimal balance = oneHundred.subtract(ratioSum);
          // The last row absorbs the residue, not the edited row, so it can move even when the
          // user typed into another row.
          BigDecimal underTakeRatio=(BigDecimal) getModel().getValue("undertakeratio",controlInfoEntry.size()-1);
          underTakeRatio=underTakeRatio.add(balance);
          getModel().setValue("undertakeratio",underTakeRatio, controlInfoEntry.size()-1);
      }
      getModel().endInit();
      this.getView().updateView("controlinfoentry");
    } else {
      getModel().beginInit();
      for (int i = 0; i < controlInfoEntry.size(); i++) {
        BigDecimal  underTakeAmt=(BigDecimal) getModel().getValue("undertakeamt",i);
        // If every amount is zero, all ratios become zero, which avoids dividing by zero; the
        // later balancing is then skipped because sum is zero.
        if (sum.compareTo(BigDecimal.ZERO)==0){
          getModel().setValue("undertakeratio",BigDecimal.ZERO,i);
        }else {
          getModel().setValue("undertakeratio", underTakeAmt.divide(sum, 10, RoundingMode.HALF_UP).multiply(new BigDecimal(100)),i);
        }

      }
      BigDecimal ratioSum = controlInfoEntry.stream().map(dyn -> dyn.getBigDecimal("undertakeratio")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
      BigDecimal oneHundred= new BigDecimal("100");
      if (ratioSum.compareTo(oneHundred)!=0&&sum.compareTo(BigDecimal.ZERO)!=0) {
         BigDecimal balance = oneHundred.subtract(ratioSum);
         BigDecimal underTakeRatio=(BigDecimal) getModel().getValue("undertakeratio",controlInfoEntry.size()-1);
         underTakeRatio=underTakeRatio.add(balance);
         getModel().setValue("undertakeratio",underTakeRatio, controlInfoEntry.size()-1);

      }
      getModel().endInit();
      this.getView().updateView("controlinfoentry");
    }

  }

 /**
  * Reverse of calUnderTakeRatio for the edited row: amount = year budget × ratio / 100, rounded
  * half-up to 2 decimals. For example, 1000 × 33.3333 / 100 = 333.333, which becomes 333.33.
  * Outside total-amount split, the entry is only refreshed.
  */
 private void calUnderTakeAmt(int rowIndex) {
    String splitType = (String) getModel().getValue("splittype");
    if (SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType)) {
      BigDecimal yearBudgetAmt = (BigDecimal) getModel().getValue("proyearbudgetamt");
      BigDecimal underTakeRatio = (BigDecimal) getModel().getValue("undertakeratio", rowIndex);
      getModel().beginInit();
      getModel().setValue("undertakeamt",
          yearBudgetAmt.multiply(underTakeRatio).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP), rowIndex);
      getModel().endInit();
    }
    this.getView().updateView("controlinfoentry");
  }

  /**
   * Reloads the chosen user by primary key as a bos_user object, then hands it with the bill's
   * data entity to setProLeaderContact; a cleared leader (null) changes nothing.
   */
  private void changeProLeader(DynamicObject user) {
    if (user != null) {
      user = BusinessDataServiceHelper.loadSingle(user.getPkValue(), "bos_user");
      setProLeaderContact(user, this.getModel().getDataEntity());
    }
  }

  /**
   * newValue is the new boolean of the flag named by name. Checking it resolves the report org.
   * Unchecking it clears reportorg only when neither isreport nor needapproval is still checked,
   * so unchecking one while the other stays on keeps the org.
   */
  private void isReportPropertyChange(Object newValue, String name) {
    boolean isReport = (boolean) newValue;
    if (isReport) {
      setReportOrg(name);
    } else {
      boolean needReport = (boolean) getModel().getValue("isreport");
      boolean needApproval = (boolean) getModel().getValue("needapproval");
      if (!(needReport || needApproval)) {
        getModel().setValue("reportorg", null);
      }
    }
  }

  /**
   * Asks ReportConfigUtils for the report org configured for this bill's kind and org; either id
   * is passed as null when that field is empty.
   */
  private void setReportOrg(String name) {
    DynamicObject org = (DynamicObject) getModel().getValue("org");
    DynamicObject kind = (DynamicObject) getModel().getValue("kind");
    String orgId = org != null ? org.getPkValue().toString() : null;
    String kindId = kind != null ? kind.getPkValue().toString() : null;
    DynamicObject reportOrg = ReportConfigUtils.gainReportorg(kindId, orgId, "pmas_pro_approval");
    // No configured org: the user is told to maintain the report org settings, the report org is
    // cleared and, when the trigger was needapproval, it may be unchecked.
    if (reportOrg == null) {
      this.getView().showTipNotification(
          ResManager.loadKDString("“上报组织设置”为空，请先在“项目云>基础资料>上报组织层级设置”中维护上报组织。",
              "ProjectApprovalPlugin_25", "pmgt-pmas-formplugin", new Object[0]));
      if (StringUtils.equals(name, "needapproval") && getNeedApprovalEnable()) {
        // The flag is unchecked inside an init block so that resetting needapproval does not come
        // back into this handler.
        getModel().beginInit();
        getModel().setValue(name, false);
        getModel().endInit();
        this.getView().updateView(name);
      }
      getModel().setValue("reportorg", null);
    } else {
      // Once an org is found it becomes mandatory; nothing in this method turns that requirement
      // off again.
      getModel().setValue("reportorg", reportOrg);
      ((BasedataEdit) this.getControl("reportorg")).setMustInput(true);
    }
  }

  /**
   * Walks the settings rows and returns the report org of the first row that matches both kind and
   * org, or null when none does. A row matches on kind when both kinds are null, or when both are
   * set with equal primary key strings. It matches on org when any of its declarateorg entries
   * points at org by primary key.
   */
  private DynamicObject getReportOrg(DynamicObject org, DynamicObject kind, DynamicObjectCollection entryEntity) {
    for (DynamicObject entryRow : entryEntity) {
      DynamicObject projectKind = entryRow.getDynamicObject("projectkind");
      if (kind != null
          ? projectKind != null && StringUtils.equals(projectKind.getPkValue().toString(), kind.getPkValue().toString())
          : projectKind == null) {
        DynamicObjectCollection declareOrgList = entryRow.getDynamicObjectCollection("declarateorg");
        for (DynamicObject declareOrg : declareOrgList) {
          if (declareOrg.getDynamicObject("fbasedataid").getPkValue().equals(org.getPkValue())) {
            DynamicObject reportOrg = entryRow.getDynamicObject("reportorg");
            return reportOrg;
          }
        }
      }
    }
    return null;
  }

  /**
   * Only the two modes that control and then adjust or occupy budget make the out item mandatory;
   * other modes leave its current must-input state unchanged.
   */
  private void setRelatedMustInput(String budgetControlMode) {
    if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())
        || StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
      BasedataEdit outItem = (BasedataEdit) this.getControl("outitem");
      outItem.setMustInput(true);
    }
  }

  /**
   * Budget stage is required whenever either the in amount or the out amount is set and non-zero.
   * For example, in = 0 and out = 5 makes it mandatory, while both empty or both zero make it
   * optional.
   */
  private void setMustInputBudgetStage() {
    BigDecimal inAmount = (BigDecimal) getModel().getValue("inamount");
    BigDecimal outAmount = (BigDecimal) getModel().getValue("outamount");
    BasedataEdit budGetStage = (BasedataEdit) this.getControl("budgetstage");
    if ((inAmount != null && BigDecimal.ZERO.compareTo(inAmount) != 0)
        || (outAmount != null && BigDecimal.ZERO.compareTo(outAmount) != 0)) {
      budGetStage.setMustInput(true);
    } else {
      budGetStage.setMustInput(false);
    }
  }

  private void handleBudgetItemNameChangeEvent(PropertyChangedArgs e, BudgetSourceTypeEnum sourceTypeEnum) {
    // The direction picks both the entry and the name field, so one handler serves budget-in and
    // budget-out rows.
    String budgetEntryEntry = isBudgetOutOperate(sourceTypeEnum) ? "budgetout" : "budgetin";
    String budgetItemNameId = isBudgetOutOperate(sourceTypeEnum) ? "outitemname" : "initemname";
    ChangeData[] changeSet = e.getChangeSet();
    ChangeData changeData = changeSet[0];
    int rowIndex = changeData.getRowIndex();
    boolean isRepeat = BudgetEntryOperateHelper.checkNameIsRepeat(rowIndex, budgetEntryEntry, budgetItemNameId, getView());
    // A repeated name puts the row's previous value back, using the first change in the set.
    if (isRepeat) {
      getModel().setValue(budgetItemNameId, changeData.getOldValue(), rowIndex);
    }
  }

  /**
   * Rejects an item number that another row in the same budget entry already uses, restoring the
   * old value and showing a tip; a cleared number (null) is not checked.
   */
  private void handleBudgetItemNumberChangeEvent(PropertyChangedArgs e, BudgetSourceTypeEnum sourceTypeEnum) {
    ChangeData[] changeSet = e.getChangeSet();
    ChangeData changeData = changeSet[0];
    int rowIndex = changeData.getRowIndex();
    if (changeData.getNewValue() == null) {
      return;
    }
    String budgetEntryId = isBudgetOutOperate(sourceTypeEnum) ? "budgetout" : "budgetin";
    String budgetItemNumber = isBudgetOutOperate(sourceTypeEnum) ? "outitemnumber" : "initemnumber";
    DynamicObjectCollection entryEntity = getModel().getEntryEntity(budgetEntryId);
    List<String> numberList = entryEntity.stream().map(dyn -> dyn.getString(budgetItemNumber))
        .collect(Collectors.toList());
    // The edited row already holds the new number, so a count above 1 means a second row has it.
    // For example, rows numbered A and B, with the second changed to A, give a count of 2, and the
    // change is reverted.
    if (numberList.stream().filter(s -> s.equals(changeData.getNewValue().toString())).count() > 1) {
      getModel().setValue(budgetItemNumber, changeData.getOldValue(), rowIndex);
      this.getView().showTipNotification(
          ResManager.loadKDString("预算项编码不能重复。", "ProjectApprovalPlugin_26", "pmgt-pmas-formplugin", new Object[0]));
    }
  }

  /**
   * Copies details from the selected project onto the bill. Name and number are filled only when
   * blank, keeping anything the user typed; dates, parent project and address are always
   * overwritten. The parent project is locked while a project is chosen. Clearing the project
   * blanks all of these fields and unlocks the parent.
   */
  private void handleProChangeEvent(Object newValue) {
    if (newValue != null) {
      if (getModel().getValue("billname") == null
          || StringUtils.isEmpty(getModel().getValue("billname").toString())) {
        getModel().setValue("billname", ((DynamicObject) newValue).get("name"));
      }
      if (getModel().getValue("billno") == null
          || StringUtils.isEmpty(getModel().getValue("billno").toString())) {
        getModel().setValue("billno", ((DynamicObject) newValue).get("number"));
      }
      getModel().setValue("planbegindate", ((DynamicObject) newValue).get("planbegindate"));
      getModel().setValue("parentpro", ((DynamicObject) newValue).get("parent"));
      getModel().setValue("planenddate", ((DynamicObject) newValue).get("planenddate"));
      getModel().setValue("proaddress", ((DynamicObject) newValue).get("proaddress"));
      this.getView().setEnable(Boolean.FALSE, "parentpro");
    } else {
      getModel().setValue("billname", null);
      getModel().setValue("billno", null);
      getModel().setValue("parentpro", null);
      getModel().setValue("planbegindate", null);
      getModel().setValue("planenddate", null);
      getModel().setValue("proaddress", null);
      this.getView().setEnable(Boolean.TRUE, "parentpro");
    }
  }

  /**
   * Stores the field info list as a JSON string in the page cache under cache_dynamic_field_info;
   * a null or empty list leaves any earlier cached value in place.
   */
  private void putAllFieldToCache(List<HashMap<String, Object>> info) {
    if (this.getPageCache() != null && info != null && !info.isEmpty()) {
      String fieldInfo = JSONObject.toJSONString(info);
      this.getPageCache().put("cache_dynamic_field_info", fieldInfo);
    }
  }

  /**
   * Narrows or cancels each F7 lookup according to the field being picked; fields not listed open
   * unfiltered.
   */
  @Override
  public void beforeF7Select(BeforeF7SelectEvent e) {
    String key = e.getProperty().getName();
    ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
    DynamicObject obj = this.getModel().getDataEntity();
    // Current row of the project team entry, used by the team user and team role cases.
    int curRowIndex = getModel().getEntryCurrentRowIndex("proappteamentity");
    long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
    switch (key) {
      case "teamuser":
        param.setF7Style(3);
        List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
        final long currUserId = RequestContext.get().getCurrUserId();
        List<Long> userOrgRanges = UserOrgRangeHelper.getUserOrgRanges(currUserId);
        // Users are limited to departments in the current user's org ranges only when such ranges
        // exist; otherwise the list stays unfiltered.
        if (userOrgRanges.size() > 0) {
          qFilterList.add(new QFilter("entryentity.dpt.id", "in", userOrgRanges));
        }
        // 传入当前行
        this.getPageCache().put("rowindex", String.valueOf(curRowIndex));
        // The close callback "back_userf7" reads the row index cached above to know which team row
        // the chosen users belong to.
        e.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "back_userf7"));
        break;
      case "teamrole":
        Object value = getModel().getValue("teamuser", curRowIndex);
        // A role can only be picked once the same team row has a user.
        if (value == null) {
          this.getView().showTipNotification(
              ResManager.loadKDString("请先选择人员。", "ProjectApprovalPlugin_27", "pmgt-pmas-formplugin", new Object[0]));
          e.setCancel(true);
        }
        break;
      case "pro":
        addProF7QueryFilter(param);
        break;
      case "parentpro":
        addParentProF7QueryFilter(param);
        break;
      case "syscreateorg":
        addSysCreateOrgQueryFilter(e);
        break;
      case "budgetstage":
        DynamicObject proKind = (DynamicObject) getModel().getValue("kind");
        if (proKind != null) {
          DynamicObjectCollection entries = getModel().getEntryEntity("budgetentry");
          // Offers only the budget stages already listed in the budget entry's rows; it needs a
          // project kind first, otherwise the lookup is cancelled with a tip.
          Set<Object> ids = entries.stream().map((o) -> o.getDynamicObject("budgetstages").getPkValue())
              .collect(Collectors.toSet());
          param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
        } else {
          this.getView().showTipNotification(
              ResManager.loadKDString("项目分类为空。无法选择预算阶段。", "ProjectApprovalPlugin_28", "pmgt-pmas-formplugin", new Object[0]));
          e.setCancel(true);
        }
        break;
      case "proproposal":
        addProposalF7QueryFilterAndCallBack(param, obj);
        break;
      case "bugproname":
        addBugProNameF7QueryFilter(param);
        break;
      case "proleader":
        addProLeaderF7CallBack(param);
        break;
      case "outitem":
        addBudgetFilter(param, "out");
        break;
      case "initem":
        addBudgetFilter(param, "in");
        break;
      case "attachtype":
        addAttachTypeFilter(param);
        break;
      case "projectstage":
        addProjectStageFilter(param);
        break;
      case "department":
        List<QFilter> qFilterList2 = param.getListFilterParameter().getQFilters();
        List<Long> userOrgRange = UserOrgRangeHelper.getUserOrgRanges(RequestContext.get().getCurrUserId());
        List<Long> departments = new ArrayList(16);
        // Department lookup: a user whose ranges include the root org gets no restriction.
        // Otherwise the ranges are expanded to sub-org units of type "01" under the cached
        // patternId, and their parents are then added through OrgTreeUtils.
        if (userOrgRange.size() > 0 && !userOrgRange.contains(rootOrgId)) {
          departments = ProjectPermissionHelper.getAllSubOrgUnitsByPattern(this.getPageCache().get("patternId"),
              userOrgRange, "01");
        }

        // No org range at all adds an id = 0 filter, used here to leave the list empty.
        if (userOrgRange.size() == 0) {
          qFilterList2.add(new QFilter("id", "=", 0L));
        }
        if (departments.size() > 0 && !departments.contains(rootOrgId)) {
          departments = OrgTreeUtils.getParentByOrgIds(departments, "01");
          qFilterList2.add(new QFilter("id", "in", departments));
        }
        param.setF7ClickByFilter(true);
        break;
      case "accountorg":
        List<QFilter> qFilterList3 = param.getListFilterParameter().getQFilters();
        List<Long> hashPermOrgUnits = ProjectPermissionHelper.getAllPermOrgsByPermItem("15",
            RequestContext.get().getUserId(), getView().getFormShowParameter().getAppId(),
            "pmas_pro_approval", "47150e89000000ac");
        // Accounting org lookup follows the same pattern as department, but uses permitted orgs
        // and type "10". An empty permission set or an empty expanded set adds the id = 0 filter
        // and stops. Including the root org leaves the list open.
        if (hashPermOrgUnits.size() == 0) {
          qFilterList3.add(new QFilter("id", "=", 0L));
          break;
        }
        if (!hashPermOrgUnits.contains(rootOrgId)) {
          List<Long> accountOrgs = ProjectPermissionHelper.getAllSubOrgUnitsByPattern(this.getPageCache().get("patternId"), hashPermOrgUnits, "10");
          if (accountOrgs.size() == 0) {
            qFilterList3.add(new QFilter("id", "=", 0L));
            break;
          }
          if (!accountOrgs.contains(rootOrgId)) {
            List<Long> allOrgIds = OrgTreeUtils.getParentByOrgIds(accountOrgs, "10");
           if (allOrgIds.size()>0){
             qFilterList3.add(new QFilter("id","in", allOrgIds));
           }
          }
        }
        param.setF7ClickByFilter(true);
        break;
        case "approvalapply":
        beforeApprovalApplyF7Select(param);
        break;
      case "outteampartner":
        ProjectTeamHelper.beforeF7OutPartner(e.getFormShowParameter());
        break;
      case "incontract":
        // Collects every contract already referenced by some approval bill (incontract not 0) and
        // hides those ids, so each contract is offered only while unused.
        QFilter inContractFilter = new QFilter("incontract", "!=", 0L);
        DynamicObject[] hasContractApprovalList = QueryDataServiceUtils.loadDyn("pmas_pro_approval",
            "incontract", new QFilter[] {inContractFilter});
        Set<Long> contractIdSet = Arrays.stream(hasContractApprovalList)
                .map(dyn -> dyn.getDynamicObject("incontract").getLong("id"))
                .collect(Collectors.toSet());

        List<QFilter> qFilterList4 = param.getListFilterParameter().getQFilters();
        qFilterList4.add(new QFilter("id", "not in", contractIdSet));
        break;
      // Any other field returns without touching the lookup.
      default:
        return;
    }
  }

  /**
   * Offers only applications not yet approved and, when a project kind is chosen, only those in
   * that kind's group, using the bos_listf7 list form.
   */
  private void beforeApprovalApplyF7Select(ListShowParameter param) {
    List<QFilter> filterList = new ArrayList<>(2);
    final QFilter approvalFilter = new QFilter("isapproval", "=", false);
    filterList.add(approvalFilter);
    DynamicObject kind = (DynamicObject) this.getModel().getValue("kind");
    if (kind != null) {
      final QFilter kindFilter = new QFilter("group", "=", kind.getPkValue());
      filterList.add(kindFilter);
    }
    param.getListFilterParameter().getQFilters().addAll(filterList);
    param.setFormId("bos_listf7");
  }

  /**
   * Restricts project stages to those listed in the cached kind control setting; without a
   * setting, no filter is added.
   */
  public void addProjectStageFilter(ListShowParameter param) {
    DynamicObject kind = getProjectKindControlSettingCache();
    if (kind == null) {
      return;
    }
    DynamicObjectCollection projectStageEntry = kind.getDynamicObjectCollection("projectstageentry");
    List<Object> objects = new ArrayList<>(10);
    if (projectStageEntry != null && projectStageEntry.size() > 0) {
      for (DynamicObject dy : projectStageEntry) {
        DynamicObject projectStage = dy.getDynamicObject("projectstage");
        objects.add(projectStage.getPkValue());
      }
    }
    QFilter filter = new QFilter("id", "in", objects.toArray());
    param.getListFilterParameter().getQFilters().add(filter);
  }

  /**
   * 过滤附件类型,按照附件分类控制
   */
  private void addAttachTypeFilter(final ListShowParameter param) {
    // Without a project kind there is no attachment setting to apply, so the lookup stays open.
    DynamicObject kind = (DynamicObject) this.getModel().getValue("kind");
    if (kind == null) {
      return;
    }
    DynamicObject projectKindControlSettingCache = getProjectKindControlSettingCache();
    if (projectKindControlSettingCache != null) {
      List<Object> attachTypePKs = new ArrayList<>();
      DynamicObjectCollection attachSettings = projectKindControlSettingCache.getDynamicObjectCollection("attachtypeentry");
      for (DynamicObject attachSetting : attachSettings) {
        Object attachTypePK = attachSetting.getDynamicObject("attachtype").getPkValue();
        attachTypePKs.add(attachTypePK);
      }
      // An empty attachment-type list adds no filter, so every type stays selectable.
      if(!attachTypePKs.isEmpty()){
        param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", attachTypePKs));
      }
      // The "attachtype" close callback is registered only when a kind control setting exists.
      param.setCloseCallBack(new CloseCallBack(this, "attachtype"));
    }
  }
}
