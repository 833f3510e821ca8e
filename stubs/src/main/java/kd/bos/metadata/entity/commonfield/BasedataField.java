/* Stand-in for the host platform: the metadata of a field that references a record of another entity. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;

public class BasedataField extends Field {

    private String baseEntityNumber;

    public BasedataField() {
        super("basedata");
    }

    public void setBaseEntityNumber(String baseEntityNumber) {
        this.baseEntityNumber = baseEntityNumber;
    }

    @Override
    public DynamicProperty createDynamicProperty() {
        return new BasedataProp(getKey(), baseEntityNumber);
    }

    @Override
    public Control createEdit() {
        return new BasedataEdit();
    }
}
