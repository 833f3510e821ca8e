/* Stand-in for the host platform: deletes records from the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {

    /** Deletes the entity's records that pass the filters; gives how many. */
    public static int delete(String entityName, QFilter[] filters) {
        DynamicObject[] records = BusinessDataServiceHelper.load(entityName, "id", filters);
        for (DynamicObject record : records) {
            DataStore.delete(entityName, record.getPkValue());
        }
        return records.length;
    }
}
