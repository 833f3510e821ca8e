/*
 * Finds a project's approved amount for one year, preferring the newest status-C amount adjustment
 * for that year and otherwise falling back to the status-C project approval.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 项目立项帮助类
 */
public class ProjectInitiationHelper {

    /**
     * 项目该年度最后审核的立项金额：该年度最新审核的立项金额调整单的调整后金额，无调整单时取项目立项的本年预算金额
     */
    public BigDecimal obtainLastApprovalAmt(Date year, DynamicObject project) {
        // The date is reduced to its calendar year in the system default zone; a null date throws
        // NullPointerException.
        int curYear = year.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
        QFilter modifyFilter = new QFilter("project", "=", project.getPkValue());
        modifyFilter.and(new QFilter("billstatus", "=", "C"));
        modifyFilter.and(new QFilter("YEAR(year)", "=", curYear));
        // "Newest" here means the highest id, not the latest audit time, and only one row is
        // fetched.
        DynamicObjectCollection modifies = QueryServiceHelper.query("pmas_approval_amtmodify", "afterproyearamt",
            new QFilter[] {modifyFilter}, "id desc", 1);
        if (!modifies.isEmpty()) {
            return modifies.get(0).getBigDecimal("afterproyearamt");
        }
        QFilter approvalFilter = new QFilter("pro", "=", project.getPkValue());
        approvalFilter.and(new QFilter("billstatus", "=", "C"));
        DynamicObject approval = QueryServiceHelper.queryOne("pmas_pro_approval", "proyearbudgetamt",
            new QFilter[] {approvalFilter});
        // With neither an adjustment nor an approval the amount is zero.
        return approval == null ? BigDecimal.ZERO : approval.getBigDecimal("proyearbudgetamt");
    }
}
