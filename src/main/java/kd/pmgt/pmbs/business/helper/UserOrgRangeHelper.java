/*
 * Expands a user's departments into those organizations plus all their descendants, and turns that
 * list into a person filter on department.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户组织范围帮助类
 */
public class UserOrgRangeHelper {

    /**
     * 用户所属部门及其下级组织
     */
    public static List<Long> getUserOrgRanges(long userId) {
        List<Long> orgIds = new ArrayList<>();
        // Returns one row per department entry of the user, so a user in several departments has
        // each of them expanded.
        DynamicObjectCollection depts = QueryServiceHelper.query("bos_user", "entryentity.dpt dpt",
            new QFilter[] {new QFilter("id", "=", userId)});
        for (DynamicObject dept : depts) {
            addOrgAndChildren(dept.getLong("dpt"), orgIds);
        }
        return orgIds;
    }

    /**
     * 人员选择范围：当前用户组织范围内任职的人员，范围为空时不限制
     */
    public static QFilter loadUserOrgRangesByPermOrg(String userId, String appId, String entityId) {
        List<Long> orgIds = getUserOrgRanges(Long.parseLong(userId));
        // A non-numeric userId throws NumberFormatException; an empty range gives null, meaning no
        // restriction.
        return orgIds.isEmpty() ? null : new QFilter("entryentity.dpt", "in", orgIds);
    }

    private static void addOrgAndChildren(long orgId, List<Long> orgIds) {
        // Id 0 marks an empty department and is skipped; already-listed ids stop the recursion, so
        // each org is queried once, e.g. 10 with children 11 and 12, and 13 under 11, gives [10,
        // 11, 13, 12].
        if (orgId == 0L || orgIds.contains(orgId)) {
            return;
        }
        orgIds.add(orgId);
        for (DynamicObject child : QueryServiceHelper.query("bos_org", "id", new QFilter[] {new QFilter("parent", "=", orgId)})) {
            addOrgAndChildren(child.getLong("id"), orgIds);
        }
    }
}
