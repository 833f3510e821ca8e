/* Stand-in for the host platform: the org structure, read from the demo database (bos_org and its parents). */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class OrgUnitServiceHelper {

    /** The org's company: the org itself or its nearest superior whose pattern type is "1" or "2"; empty when none. */
    public static Map<String, Object> getCompanyByOrg(long orgId, boolean includeSelfIsCompany, boolean checkPermission) {
        Map<String, Object> company = new HashMap<>();
        for (DynamicObject org = DataStore.load("bos_org", orgId); org != null; org = org.getDynamicObject("parent")) {
            org = DataStore.load("bos_org", org.getPkValue());
            DynamicObject pattern = org.getDynamicObject("orgpattern");
            String type = pattern == null ? null : pattern.getString("patterntype");
            if ("1".equals(type) || "2".equals(type)) {
                company.put("id", org.getPkValue());
                company.put("name", org.getString("name"));
                company.put("number", org.getString("number"));
                break;
            }
        }
        return company;
    }

    /** The superiors of the org in the view, nearest first. */
    public static List<Long> getSuperiorOrgs(String viewNumber, long orgId) {
        List<Long> superiors = new ArrayList<>();
        DynamicObject org = DataStore.load("bos_org", orgId);
        while (org != null && org.getDynamicObject("parent") != null) {
            org = DataStore.load("bos_org", org.getDynamicObject("parent").getPkValue());
            if (org == null || superiors.contains((Long) org.getPkValue())) {
                break;
            }
            superiors.add((Long) org.getPkValue());
        }
        return superiors;
    }

    /** The org without a parent. */
    public static long getRootOrgId() {
        for (DynamicObject org : DataStore.loadAll("bos_org")) {
            if (org.getDynamicObject("parent") == null) {
                return org.getLong("id");
            }
        }
        return 0L;
    }
}
