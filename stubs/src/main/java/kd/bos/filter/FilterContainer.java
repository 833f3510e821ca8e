/* Stand-in for the host platform: the filter panel of a list ("filtercontainerap"). */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterContainer extends Control {

    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public void fireBeforeF7Select(BeforeFilterF7SelectEvent event) {
        for (BeforeFilterF7SelectListener listener : new ArrayList<>(f7Listeners)) {
            listener.beforeF7Select(event);
        }
    }
}
