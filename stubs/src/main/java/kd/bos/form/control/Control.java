/* Stand-in for the host platform: a control of a form, keeping the listeners plug-ins add. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {

    private String key;
    private IFormView view;
    protected final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** The host's part: a user clicks the control; a business error stops it and the host shows its message. */
    public void click() {
        try {
            for (ClickListener listener : new ArrayList<>(clickListeners)) {
                listener.click(new EventObject(this));
            }
        } catch (KDBizException e) {
            view.showMessage(e.getMessage());
        }
    }
}
