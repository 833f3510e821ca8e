package kd.pmgt.pmas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 立项金额调整操作帮助类
 */
public class ApprovalAmtModifyOpHelper {

    /** 立项金额调整是否同步管控信息 */
    public static boolean getApprovalAmtModifySyncParam() {
        DynamicObject param = QueryServiceHelper.queryOne("bos_sysparam", "value",
            new QFilter[] {new QFilter("key", "=", "approvalamtmodifysync")});
        return param != null && "true".equals(param.getString("value"));
    }
}
