package kd.pmgt.pmbs.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织树工具类
 */
public class OrgTreeUtils {

    /**
     * 组织所属的法人公司：自身或最近的上级公司，无则返回空
     */
    public static DynamicObject getSuperCompanyOrg(Long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        while (org != null && !org.getBoolean("iscompany")) {
            org = org.getDynamicObject("parent");
        }
        return org;
    }
}
