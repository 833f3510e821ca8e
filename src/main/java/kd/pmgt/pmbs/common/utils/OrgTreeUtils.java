/*
 * Walks organization parent chains upward, either to find the nearest company-type org or to
 * collect every ancestor that has a given org type.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织树工具类
 */
public class OrgTreeUtils {

    /** 公司类组织 */
    private static final String COMPANY_ORG_TYPE = "10";

    /**
     * 组织自身或最近的上级公司
     */
    public static DynamicObject getSuperCompanyOrg(long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        // Returns null when no org on the way up to the top has the company type.
        while (org != null && !COMPANY_ORG_TYPE.equals(org.getString("orgtype"))) {
            org = org.getDynamicObject("parent");
        }
        return org;
    }

    /**
     * 组织及其所有上级中属于该组织类型的组织
     */
    public static List<Long> getParentByOrgIds(List<Long> orgIds, String orgType) {
        List<Long> result = new ArrayList<>();
        for (Long orgId : orgIds) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
            while (org != null) {
                long id = org.getLong("id");
                // Orgs that share ancestors would add the same id twice, so repeats are skipped;
                // the list keeps first-seen order, each input org before its ancestors.
                if (orgType.equals(org.getString("orgtype")) && !result.contains(id)) {
                    result.add(id);
                }
                org = org.getDynamicObject("parent");
            }
        }
        return result;
    }
}
