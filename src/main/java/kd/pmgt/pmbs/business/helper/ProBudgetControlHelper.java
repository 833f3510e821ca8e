package kd.pmgt.pmbs.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 项目预算控制帮助类
 */
public class ProBudgetControlHelper {

    /** 预算控制是否启用了预算项维度 */
    public static boolean hasBudgetItemDimension() {
        DynamicObject param = QueryServiceHelper.queryOne("bos_sysparam", "value",
            new QFilter[] {new QFilter("key", "=", "budgetitemdimension")});
        return param != null && "true".equals(param.getString("value"));
    }

    /** 项目是否已按新预算控制升级：已有预算总控记录 */
    public static boolean checkIsNewProBudgetCtrl(Long projectId) {
        return QueryServiceHelper.exists("pmas_totalbudgetctrl",
            new QFilter[] {new QFilter("tproject", "=", projectId)});
    }
}
