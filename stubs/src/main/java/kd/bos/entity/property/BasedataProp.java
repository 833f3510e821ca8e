/* Stand-in for the host platform: a field that references a record of another entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, "basedata", null);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public Class<?> getPropertyType() {
        return kd.bos.dataentity.entity.DynamicObject.class;
    }

    @Override
    public Object newValue() {
        return null;
    }
}
