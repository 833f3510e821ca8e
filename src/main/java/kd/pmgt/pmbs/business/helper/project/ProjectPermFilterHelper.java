package kd.pmgt.pmbs.business.helper.project;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 项目权限及系统参数帮助类
 */
public class ProjectPermFilterHelper {

    /**
     * 系统参数：是否启用多币种
     */
    public static boolean getMultiCurrencySysParam() {
        DynamicObject param = QueryServiceHelper.queryOne("bos_sysparam", "value",
            new QFilter[] {new QFilter("app", "=", "pmbs"), new QFilter("number", "=", "multicurrency")});
        return param != null && param.getBoolean("value");
    }
}
