/*
 * Works out how much of a parent project's budget is still free to split to child projects, in two
 * ways. Approval amounts compare the parent's project approval in bill status C with the sum of
 * its children's approvals in status C, per amount field. Budget-item amounts scan valid
 * pmas_budget records, adding the parent's own item amounts and subtracting what other budgets
 * charge to its items, and return a map keyed by budget item id.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;

/**
 * 项目预算拆分金额帮助类：父项目立项金额拆分到子项目
 */
public class ProBudgetSplitAmtHelper {

    /**
     * 父项目可拆分的项目预算总额：父项目立项金额减去已拆分给子项目的金额
     */
    public static BigDecimal getProjectCanSplitBudgetAmt(DynamicObject parentPro) {
        // Example: a parent approval of 1000 and children of 300 and 200 leave 500; the result
        // goes negative if the children exceed the parent.
        return getApprovalAmt(parentPro, "projcetbugamt").subtract(getProjectSplitedApprovalAmt(parentPro));
    }

    /**
     * 父项目可拆分的项目本年预算金额
     */
    public static BigDecimal getProjectCanSplitYearBudgetAmt(DynamicObject parentPro) {
        return getApprovalAmt(parentPro, "proyearbudgetamt").subtract(getProjectSplitedYearApprovalAmt(parentPro));
    }

    /**
     * 项目已拆分给子项目的立项金额
     */
    public static BigDecimal getProjectSplitedApprovalAmt(DynamicObject project) {
        return sumChildApprovalAmt(project, "projcetbugamt");
    }

    /**
     * 项目已拆分给子项目的本年立项金额
     */
    public static BigDecimal getProjectSplitedYearApprovalAmt(DynamicObject project) {
        return sumChildApprovalAmt(project, "proyearbudgetamt");
    }

    /**
     * Only an approval in status "C" is read; with none the amount is zero.
     */
    private static BigDecimal getApprovalAmt(DynamicObject project, String amtField) {
        QFilter filter = new QFilter("pro", "=", project.getPkValue());
        filter.and(new QFilter("billstatus", "=", "C"));
        DynamicObject approval = QueryServiceHelper.queryOne("pmas_pro_approval", amtField, new QFilter[] {filter});
        return approval == null ? BigDecimal.ZERO : approval.getBigDecimal(amtField);
    }

    /**
     * Sums every status-C approval whose parentpro is this project; no children give zero.
     */
    private static BigDecimal sumChildApprovalAmt(DynamicObject project, String amtField) {
        QFilter filter = new QFilter("parentpro", "=", project.getPkValue());
        filter.and(new QFilter("billstatus", "=", "C"));
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject child : QueryServiceHelper.query("pmas_pro_approval", amtField, new QFilter[] {filter})) {
            sum = sum.add(child.getBigDecimal(amtField));
        }
        return sum;
    }

    /** 上级项目各预算项可分解的总体预算金额：有效总体预算金额减去子项目有效总体预算已分解的金额 */
    public static Map<Long, BigDecimal> getBudgetTotalCanSplitAmt(DynamicObject parentProject) {
        return getCanSplitAmt(parentProject, BudgetSourceTypeEnum.TOTAL.getValue(), null);
    }

    /** 上级项目各预算项该年度可分解的支出预算金额 */
    public static Map<Long, BigDecimal> getBudgetYearCanSplitAmt(DynamicObject parentProject, Date year) {
        return getCanSplitAmt(parentProject, BudgetSourceTypeEnum.OUT.getValue(), year);
    }

    private static Map<Long, BigDecimal> getCanSplitAmt(DynamicObject parentProject, String sourceType, Date year) {
        Map<Long, BigDecimal> amounts = new HashMap<>();
        if (parentProject == null) {
            return amounts;
        }
        // Only valid budgets of the given source type are read, across all projects.
        QFilter filter = new QFilter("sourcetype", "=", sourceType).and("isvalid", "=", true);
        if (year != null) {
            // The year filter compares the calendar year of the given date in the system default
            // zone, so any date within a year selects that whole year's budgets.
            filter.and("YEAR(year)", "=", year.toInstant().atZone(ZoneId.systemDefault()).getYear());
        }
        for (DynamicObject budget : BusinessDataServiceHelper.load("pmas_budget",
            "id,project,treeentryentity,treeentryentity.projectbudgetitem,treeentryentity.parentprobudget,treeentryentity.budgetamount",
            new QFilter[] {filter})) {
            // A budget belongs to the parent when its project pk equals the parent's; budgets with
            // no project are treated as other projects'.
            boolean own = budget.getDynamicObject("project") != null && parentProject.getPkValue().equals(budget.getDynamicObject("project").getPkValue());
            for (DynamicObject row : budget.getDynamicObjectCollection("treeentryentity")) {
                // The parent's rows add under their own budget item, while other budgets' rows
                // subtract under the parent item they point to, and rows without that key are
                // skipped; e.g. parent item 11 at 800 and a child row with parentprobudget 11 at
                // 300 give 11 → 500.
                DynamicObject key = own ? row.getDynamicObject("projectbudgetitem") : row.getDynamicObject("parentprobudget");
                if (key != null) {
                    BigDecimal amount = own ? row.getBigDecimal("budgetamount") : row.getBigDecimal("budgetamount").negate();
                    amounts.merge(key.getLong("id"), amount, BigDecimal::add);
                }
            }
        }
        return amounts;
    }
}
