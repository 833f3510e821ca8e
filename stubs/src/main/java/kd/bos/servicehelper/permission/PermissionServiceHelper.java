/* Stand-in for the host platform: users' permission facts, read from the demo database (bos_user, perm_userperm). */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    /** Whether the user holds the permission item on the entity in the org. */
    public static boolean checkPermission(long userId, long orgId, String entityNum, String permItemId) {
        return QueryServiceHelper.exists("perm_userperm", new QFilter[] {new QFilter("user", "=", userId),
            new QFilter("org", "=", orgId), new QFilter("entitynum", "=", entityNum), new QFilter("permitem", "=", permItemId)});
    }

    public static boolean isSuperUser(long userId) {
        DynamicObject user = DataStore.load("bos_user", userId);
        return user != null && user.getBoolean("superuser");
    }

    public static boolean isAdminUser(long userId) {
        DynamicObject user = DataStore.load("bos_user", userId);
        return user != null && user.getBoolean("adminuser");
    }

    /** The orgs where the user holds the permission item on the entity. */
    public static List<Long> getUserPermOrgs(long userId, String entityNum, String permItemId) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userperm", "org", new QFilter[] {new QFilter("user", "=", userId),
            new QFilter("entitynum", "=", entityNum), new QFilter("permitem", "=", permItemId)})) {
            orgIds.add(row.getLong("org"));
        }
        return orgIds;
    }

    /** The ids of the roles given to the user. */
    public static Set<String> getRolesByUser(Long userId) {
        Set<String> roles = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userrole", "role", new QFilter[] {new QFilter("user", "=", userId)})) {
            roles.add(row.getString("role"));
        }
        return roles;
    }
}
