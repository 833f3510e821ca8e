package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;

/**
 * 项目预算拆分金额帮助类：父项目预算拆分到子项目
 */
public class ProBudgetSplitAmtHelper {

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
        QFilter filter = new QFilter("sourcetype", "=", sourceType).and("isvalid", "=", true);
        if (year != null) {
            filter.and("YEAR(year)", "=", year.toInstant().atZone(ZoneId.systemDefault()).getYear());
        }
        for (DynamicObject budget : BusinessDataServiceHelper.load("pmas_budget", "id", new QFilter[] {filter})) {
            boolean own = budget.getDynamicObject("project") != null && parentProject.getPkValue().equals(budget.getDynamicObject("project").getPkValue());
            for (DynamicObject row : budget.getDynamicObjectCollection("treeentryentity")) {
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
