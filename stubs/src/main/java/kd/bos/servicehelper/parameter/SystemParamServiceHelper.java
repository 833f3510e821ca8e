/* Stand-in for the host platform: the apps' system parameters, read from the demo database (bos_sysparam). */
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    /** The value of an app's parameter, or null when it is not set. */
    public static Object getAppParameter(String appNumber, String key) {
        DynamicObject param = QueryServiceHelper.queryOne("bos_sysparam", "value",
            new QFilter[] {new QFilter("app", "=", appNumber), new QFilter("number", "=", key)});
        return param == null ? null : param.get("value");
    }
}
