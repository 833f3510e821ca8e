package kd.pmgt.pmbs.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 上报组织设置工具类
 */
public class ReportConfigUtils {

    /**
     * 按项目分类、组织和单据取上报组织：先找该组织的设置，再逐级找上级组织的设置；没有时为空
     */
    public static DynamicObject gainReportorg(String kindId, String orgId, String entity) {
        if (kindId == null || orgId == null) {
            return null;
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingle(Long.parseLong(orgId), "bos_org");
        while (org != null) {
            DynamicObject config = BusinessDataServiceHelper.loadSingle("pmbs_reportconfig", new QFilter[] {
                new QFilter("projectkind", "=", Long.parseLong(kindId)), new QFilter("org", "=", org.getPkValue()),
                new QFilter("billentity", "=", entity)});
            if (config != null) {
                return config.getDynamicObject("reportorg");
            }
            org = org.getDynamicObject("parent");
        }
        return null;
    }
}
