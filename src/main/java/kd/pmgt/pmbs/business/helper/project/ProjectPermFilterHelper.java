package kd.pmgt.pmbs.business.helper.project;

import kd.bos.context.RequestContext;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 项目权限过滤帮助类
 */
public class ProjectPermFilterHelper {

    private static final String APP_ID = "pmbs";

    /**
     * 是否启用多币种（系统参数）
     */
    public static boolean getMultiCurrencySysParam() {
        return getBooleanSysParam("multicurrency");
    }

    private static boolean getBooleanSysParam(String paramName) {
        AppParam appParam = new AppParam();
        appParam.setAppId(APP_ID);
        appParam.setOrgId(RequestContext.get().getOrgId());
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(appParam, paramName);
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
