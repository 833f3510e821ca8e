/* Stand-in for the host platform: a combo field, with the default value its metadata gives. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {

    public ComboProp(String name, String defValue) {
        super(name, "combo", defValue);
    }

    /** The metadata default, or null when it has none. */
    public Object getDefValue() {
        return getDefaultValue();
    }
}
