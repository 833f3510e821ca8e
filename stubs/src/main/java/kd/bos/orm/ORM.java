/* Stand-in for the host platform: hands out new ids from the store's sequence. */
package kd.bos.orm;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.DataStore;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(DynamicObjectType type) {
        return DataStore.newId();
    }

    public long[] genLongIds(DynamicObjectType type, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.newId();
        }
        return ids;
    }
}
