/* Stand-in for the host platform: reads an app's system parameters, kept in the demo database's bos_sysparam. */
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    /** The parameter's value for the app and org, or null when it is not set. */
    public static Object loadAppParameterFromCache(AppParam appParam, String paramName) {
        QFilter filter = new QFilter("appid", "=", appParam.getAppId()).and(new QFilter("param", "=", paramName));
        if (appParam.getOrgId() != null) {
            filter.and(new QFilter("org", "=", appParam.getOrgId()));
        }
        DynamicObject row = QueryServiceHelper.queryOne("bos_sysparam", "value", new QFilter[] {filter});
        return row == null ? null : row.get("value");
    }
}
