/* Stand-in for the host platform: the editor of a basedata field, with its F7 list. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** The host's part: a user opens the F7 list on the row; gives the event the plug-ins saw. */
    public BeforeF7SelectEvent openF7(int row) {
        BasedataProp property = (BasedataProp) getView().getModel().getProperty(getKey());
        if (property.getParent() instanceof EntryType) {
            getView().getModel().setEntryCurrentRowIndex(property.getParent().getName(), row);
        }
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

    /** The host's part: a user picks these records in the F7 on the row: its close callback gets them, else the field. */
    public void selectF7(int row, Object... pks) {
        BeforeF7SelectEvent event = openF7(row);
        if (event.isCancel()) {
            return;
        }
        if (event.getFormShowParameter().getCloseCallBack() == null) {
            getView().getModel().setValue(getKey(), pks[0], row);
            return;
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk, null));
        }
        ((FormView) getView()).closedShownForm(event.getFormShowParameter(), rows);
    }
}
