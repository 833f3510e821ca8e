/* Stand-in for the host platform: writes records into the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            pks[i] = DataStore.save(dataEntities[i]);
        }
        return pks;
    }

    public static void update(DynamicObject dataEntity) {
        DataStore.save(dataEntity);
    }
}
