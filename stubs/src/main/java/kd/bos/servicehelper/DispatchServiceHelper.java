/*
 * Stand-in for the host platform: calls a service of another app. The stand-in answers the services
 * the files call from that app's settings in the demo database.
 */
package kd.bos.servicehelper;

import kd.bos.orm.query.QFilter;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String service = appId + "." + serviceName + "." + methodName;
        switch (service) {
            case "eb.BgControlService.isControl":
                // 预算系统对该实体在该组织是否启用了预算控制
                return QueryServiceHelper.exists("eb_bgcontrolsetting", new QFilter[] {new QFilter("entity", "=", params[0]),
                    new QFilter("org", "=", params[1]), new QFilter("enable", "=", true)});
            default:
                throw new UnsupportedOperationException("No service " + cloudId + "." + service + " in the stand-in");
        }
    }
}
