/*
 * Finds a project's approval record, matching on the project's primary key and accepting only
 * records whose billstatus is C; a null project returns null before any query.
 */
package kd.pmgt.pmbs.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 预算控制帮助类
 */
public class BudgetCtrlHelper {

    /**
     * 项目的立项单，项目为空或未立项时为空
     */
    public static DynamicObject getProjectApproval(DynamicObject project) {
        if (project == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
            new QFilter[] {new QFilter("pro", "=", project.getPkValue()), new QFilter("billstatus", "=", "C")});
    }
}
