/* Stand-in for the host platform: a field that references a record of another entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;

    private final String defaultId;

    public BasedataProp(String name, String baseEntityId) {
        this(name, baseEntityId, null);
    }

    /** A field whose new value is the record of the default id the metadata gives. */
    public BasedataProp(String name, String baseEntityId, String defaultId) {
        super(name, "basedata", null);
        this.baseEntityId = baseEntityId;
        this.defaultId = defaultId;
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
        return defaultId;
    }
}
