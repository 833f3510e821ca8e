/* Stand-in for the host platform: a user's permission items, granted per org in the demo database (bos_userpermission). */
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    /** Whether the user holds the permission item on the entity in the org. */
    public static boolean checkPermission(long userId, long orgId, String entityNum, String permItemId) {
        return QueryServiceHelper.exists("bos_userpermission", new QFilter[] {new QFilter("user", "=", userId),
            new QFilter("org", "=", orgId), new QFilter("entity", "=", entityNum), new QFilter("permitem", "=", permItemId)});
    }
}
