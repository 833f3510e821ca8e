/* Stand-in for the host platform: permission queries on the demo database (perm_userrole: user, role). */
package kd.bos.servicehelper.permission;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    /** The ids of the roles given to the user. */
    public static Set<String> getRolesByUser(Long userId) {
        Set<String> roles = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userrole", "role", new QFilter[] {new QFilter("user", "=", userId)})) {
            roles.add(row.getString("role"));
        }
        return roles;
    }
}
