/* Stand-in for the host platform: the metadata of a field, from which its property and its editor are built. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

public class Field {

    private final String kind;
    private String key;

    protected Field(String kind) {
        this.kind = kind;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public DynamicProperty createDynamicProperty() {
        return new DynamicProperty(key, kind, null);
    }

    public Control createEdit() {
        return new FieldEdit();
    }
}
