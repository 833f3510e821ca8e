/* Stand-in for the host platform: a field that references a record of another entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;

    private final String defaultId;

    public BasedataProp(String name, String baseEntityId) {
        this(name, baseEntityId, null);
    }

    /** The default of a new bill: a record id, "@org" (the current org) or "@user" (the current user). */
    public BasedataProp(String name, String baseEntityId, String defaultId) {
        super(name, "basedata", null);
        this.baseEntityId = baseEntityId;
        this.defaultId = defaultId;
    }

    public Object getDefaultId() {
        if ("@org".equals(defaultId)) {
            return kd.bos.context.RequestContext.get().getOrgId();
        }
        if ("@user".equals(defaultId)) {
            return kd.bos.context.RequestContext.get().getCurrUserId();
        }
        return defaultId;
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
