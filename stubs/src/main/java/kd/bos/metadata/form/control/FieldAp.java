/* Stand-in for the host platform: the metadata of a field's editor on a form. */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {

    private Field field;

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("type", field.getClass().getSimpleName());
        return control;
    }

    @Override
    protected Control createRuntimeControl() {
        return field.createEdit();
    }
}
