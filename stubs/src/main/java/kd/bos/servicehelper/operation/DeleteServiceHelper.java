/* Stand-in for the host platform: deletes records from the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        DynamicObject[] found = BusinessDataServiceHelper.load(entityName, "id", filters);
        for (DynamicObject obj : found) {
            DataStore.delete(entityName, obj.getPkValue());
        }
        return found.length;
    }
}
