/*
 * Reads the pmas parameter approvalamtmodifysync as a boolean.
 */
package kd.pmgt.pmas.business.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 立项金额调整操作帮助类
 */
public class ApprovalAmtModifyOpHelper {

    /** 立项金额调整是否同步管控信息 */
    public static boolean getApprovalAmtModifySyncParam() {
        // String.valueOf turns a missing value into "null", which parseBoolean reads as false;
        // only "true" in any letter case gives true.
        return Boolean.parseBoolean(String.valueOf(SystemParamServiceHelper.getAppParameter("pmas", "approvalamtmodifysync")));
    }
}
