package kd.pmgt.pmbs.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 币别帮助类
 */
public class CurrencyHelper {

    /**
     * 核算组织的本位币
     */
    public static DynamicObject getCurrency(Long accountOrgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(accountOrgId, "bos_org");
        return org == null ? null : org.getDynamicObject("basecurrency");
    }
}
