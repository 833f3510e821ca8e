/* Stand-in for the host platform: the editor of a basedata field, with its F7 list. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    private final List<BeforeF7ViewDetailListener> viewDetailListeners = new ArrayList<>();

    public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener listener) {
        viewDetailListeners.add(listener);
    }

    /** The host's part: a user opens the detail of the field's value; gives the event the plug-ins saw. */
    public BeforeF7ViewDetailEvent viewDetail() {
        Object value = getView().getModel().getValue(getKey());
        BeforeF7ViewDetailEvent event = new BeforeF7ViewDetailEvent(this,
            value instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) value).getPkValue() : value);
        for (BeforeF7ViewDetailListener listener : new ArrayList<>(viewDetailListeners)) {
            listener.beforeF7ViewDetail(event);
        }
        return event;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** The host's part: a user opens the F7 list on the row; gives the event the plug-ins saw. */
    public BeforeF7SelectEvent openF7(int row) {
        BasedataProp property = (BasedataProp) getView().getModel().getProperty(getKey());
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(property.getBaseEntityId());
        parameter.setLookUp(true);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, property, row, parameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(f7Listeners)) {
            listener.beforeF7Select(event);
        }
        return event;
    }
}
