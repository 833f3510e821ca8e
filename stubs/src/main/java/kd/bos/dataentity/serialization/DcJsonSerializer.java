/* Stand-in for the host platform: writes a data entity as JSON (basedata as ids, entries as row lists). */
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class DcJsonSerializer {

    private final DynamicObjectSerializationBinder binder;
    private boolean isLocaleValueFull;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public void setIsLocaleValueFull(boolean isLocaleValueFull) {
        this.isLocaleValueFull = isLocaleValueFull;
    }

    public String serializeToString(Object dataEntity, Object option) {
        return DataStore.toJson((DynamicObject) dataEntity).toJSONString();
    }
}
