/* Stand-in for the host platform: a control that holds other controls. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    /** Removes the controls from the form: they are no longer shown. */
    public void deleteControls(String... keys) {
        getView().setVisible(Boolean.FALSE, keys);
    }
}
