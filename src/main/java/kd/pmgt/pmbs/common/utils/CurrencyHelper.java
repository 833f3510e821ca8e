package kd.pmgt.pmbs.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 币别帮助类
 */
public class CurrencyHelper {

    /**
     * 组织所属的核算组织：组织自身或最近的上级核算组织
     */
    public static Map<String, Object> getAccountOrg(Long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        while (org != null && !org.getBoolean("isaccounting")) {
            org = org.getDynamicObject("parent");
        }
        Map<String, Object> map = new HashMap<>();
        if (org != null) {
            map.put("id", org.getPkValue());
            map.put("name", org.getString("name"));
        }
        return map;
    }

    /**
     * 核算组织的本位币
     */
    public static DynamicObject getCurrency(Long accountOrgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(accountOrgId, "bos_org");
        return org == null ? null : org.getDynamicObject("basecurrency");
    }
}
