/* Stand-in for the host platform: the org tree of bos_org records. */
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class OrgUnitServiceHelper {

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
