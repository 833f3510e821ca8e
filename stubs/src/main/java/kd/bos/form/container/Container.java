/* Stand-in for the host platform: a panel that holds other controls. */
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {

    /** Removes the controls from the form: they are no longer shown. */
    public void deleteControls(String... keys) {
        getView().setVisible(Boolean.FALSE, keys);
    }
}
