package kd.pmgt.pmbs.business.helper.project;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 项目权限过滤帮助类：项目管理系统参数
 */
public class ProjectPermFilterHelper {

    /** 是否启用多币别 */
    public static boolean getMultiCurrencySysParam() {
        return getBooleanSysParam("multicurrency");
    }

    private static boolean getBooleanSysParam(String key) {
        DynamicObject param = QueryServiceHelper.queryOne("bos_sysparam", "value",
            new QFilter[] {new QFilter("key", "=", key)});
        return param != null && "true".equals(param.getString("value"));
    }
}
