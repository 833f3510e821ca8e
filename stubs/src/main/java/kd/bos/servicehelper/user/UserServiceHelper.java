/* Stand-in for the host platform: users' facts, read from the demo database (bos_user). */
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {

    /** The departments the user belongs to (its rows' dpt). */
    public static List<Long> getUserDepartment(long userId, boolean includeSub) {
        List<Long> departments = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "entryentity.dpt dpt", new QFilter[] {new QFilter("id", "=", userId)})) {
            if (row.getLong("dpt") != 0L && !departments.contains(row.getLong("dpt"))) {
                departments.add(row.getLong("dpt"));
            }
        }
        return departments;
    }
}
