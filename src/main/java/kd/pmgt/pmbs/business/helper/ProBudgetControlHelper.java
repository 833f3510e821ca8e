/*
 * Read-only lookups used to decide how a project's budget is controlled. Each is a single query
 * against system parameters or budget, execution or approval records, and none of them writes
 * data.
 */
package kd.pmgt.pmbs.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;

/**
 * 项目预算控制帮助类
 */
public class ProBudgetControlHelper {

    /** 预算控制是否启用了预算项维度 */
    public static boolean hasBudgetItemDimension() {
        // The parameter is turned into a string before parsing, so a missing value ("null") or any
        // text other than "true" in any letter case reads as false.
        return Boolean.parseBoolean(String.valueOf(SystemParamServiceHelper.getAppParameter("pmbs", "budgetitemdimension")));
    }

    /** 项目是否已按新预算控制升级：已有预算总控记录 */
    public static boolean checkIsNewProBudgetCtrl(Long projectId) {
        return QueryServiceHelper.exists("pmas_totalbudgetctrl",
            new QFilter[] {new QFilter("tproject", "=", projectId)});
    }

    /** 项目的有效总体预算，没有为空 */
    public static DynamicObject checkExistValidTotalBudget(long projectId) {
        QFilter filter = new QFilter("project", "=", projectId);
        filter.and("sourcetype", "=", BudgetSourceTypeEnum.TOTAL.getValue());
        filter.and("isvalid", "=", true);
        return BusinessDataServiceHelper.loadSingle("pmas_totalbudget", new QFilter[] {filter});
    }

    /** 项目预算项是否已被使用：有生效的预算执行记录 */
    public static boolean checkBudgetItemIsUsage(DynamicObject projectBudgetItem) {
        // A null item returns false without querying; only execution records flagged effective
        // count as use.
        return projectBudgetItem != null && QueryServiceHelper.exists("pmas_budgetexerecord", new QFilter[] {
            new QFilter("probudget", "=", projectBudgetItem.getPkValue()), new QFilter("iseffect", "=", true)});
    }

    /** 项目的预算控制方式：取项目立项的设置，未设置按总年度预算控制 */
    public static ProBudgetCtrlEnums getProjectBudgetControlType(DynamicObject project) {
        DynamicObject approval = QueryServiceHelper.queryOne("pmas_pro_approval", "probudgetctrl",
            new QFilter[] {new QFilter("pro", "=", project.getPkValue())});
        // A missing approval or an empty setting leaves value null, which matches no enum entry,
        // so the loop falls through to the sum-of-annual-budget default; an unknown stored value
        // does the same.
        String value = approval == null ? null : approval.getString("probudgetctrl");
        for (ProBudgetCtrlEnums type : ProBudgetCtrlEnums.values()) {
            if (StringUtils.equals(type.getValue(), value)) {
                return type;
            }
        }
        return ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET;
    }
}
