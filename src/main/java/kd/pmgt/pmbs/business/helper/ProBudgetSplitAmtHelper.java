package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 项目预算拆分金额帮助类：父项目立项金额拆分到子项目
 */
public class ProBudgetSplitAmtHelper {

    /**
     * 父项目可拆分的项目预算总额：父项目立项金额减去已拆分给子项目的金额
     */
    public static BigDecimal getProjectCanSplitBudgetAmt(DynamicObject parentPro) {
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

    private static BigDecimal getApprovalAmt(DynamicObject project, String amtField) {
        QFilter filter = new QFilter("pro", "=", project.getPkValue());
        filter.and(new QFilter("billstatus", "=", "C"));
        DynamicObject approval = QueryServiceHelper.queryOne("pmas_pro_approval", amtField, new QFilter[] {filter});
        return approval == null ? BigDecimal.ZERO : approval.getBigDecimal(amtField);
    }

    private static BigDecimal sumChildApprovalAmt(DynamicObject project, String amtField) {
        QFilter filter = new QFilter("parentpro", "=", project.getPkValue());
        filter.and(new QFilter("billstatus", "=", "C"));
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject child : QueryServiceHelper.query("pmas_pro_approval", amtField, new QFilter[] {filter})) {
            sum = sum.add(child.getBigDecimal(amtField));
        }
        return sum;
    }
}
