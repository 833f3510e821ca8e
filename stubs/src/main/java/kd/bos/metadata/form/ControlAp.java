/* Stand-in for the host platform: the design-time metadata of a control, from which the client metadata and the runtime control are built. */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.Control;

public abstract class ControlAp {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The client metadata of the control. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", key);
        control.put("key", key);
        return control;
    }

    /** The control the form runs with. */
    public Control buildRuntimeControl() {
        Control control = createRuntimeControl();
        control.setKey(key);
        return control;
    }

    protected abstract Control createRuntimeControl();
}
