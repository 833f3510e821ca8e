/*
 * Resolves the org to which a given org reports for one entity number and project kind, by reading
 * the matching pmbs_reportorgsetting rows.
 */
package kd.pmgt.pmbs.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 上报组织层级设置工具类
 */
public class ReportConfigUtils {

    /**
     * 组织在该项目分类、该单据下的上报组织；未设置分类的设置行对所有分类有效；无设置时为 null
     */
    public static DynamicObject gainReportorg(String projectKindId, String orgId, String entityNumber) {
        // A null org returns null before any query runs; otherwise orgId must be a numeric string
        // for the parse below.
        if (orgId == null) {
            return null;
        }
        QFilter filter = new QFilter("org", "=", Long.parseLong(orgId));
        filter.and("entitynumber", "=", entityNumber);
        DynamicObject[] settings = BusinessDataServiceHelper.load("pmbs_reportorgsetting", "id,projectkind,reportorg",
            new QFilter[] {filter});
        DynamicObject found = null;
        for (DynamicObject setting : settings) {
            DynamicObject kind = setting.getDynamicObject("projectkind");
            if (kind != null && String.valueOf(kind.getPkValue()).equals(projectKindId)) {
                return setting.getDynamicObject("reportorg");
            }
            // A row with no project kind acts as a fallback, and only the first such row is kept;
            // an exact kind match on a later row still wins. For example, rows [blank→X, kind 5→Y]
            // with projectKindId "5" return Y.
            if (kind == null && found == null) {
                found = setting.getDynamicObject("reportorg");
            }
        }
        return found;
    }
}
