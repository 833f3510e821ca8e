/* Stand-in for the host platform: a user's permissions, from the demo database's bos_user records. */
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class PermissionServiceHelper {

    public static boolean isSuperUser(long userId) {
        DynamicObject user = DataStore.load("bos_user", userId);
        return user != null && user.containsProperty("issuperuser") && user.getBoolean("issuperuser");
    }

    public static boolean isAdminUser(long userId) {
        DynamicObject user = DataStore.load("bos_user", userId);
        return user != null && user.containsProperty("isadmin") && user.getBoolean("isadmin");
    }
}
