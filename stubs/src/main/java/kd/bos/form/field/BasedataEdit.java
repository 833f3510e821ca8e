/* Stand-in for the host platform: the editor of a basedata field, with its F7 list. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.EntryType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;
import kd.bos.host.QueryEngine;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private QFilter qFilter;

    /** A filter the F7 list always applies. */
    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    private final List<BeforeF7ViewDetailListener> viewDetailListeners = new ArrayList<>();

    public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener listener) {
        viewDetailListeners.add(listener);
    }

    /** The host's part: a user opens the record the field holds; unless a plug-in cancels, its bill opens. */
    public BeforeF7ViewDetailEvent viewDetail() {
        Object value = getView().getModel().getValue(getKey());
        Object pkId = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        BeforeF7ViewDetailEvent event = new BeforeF7ViewDetailEvent(this, pkId);
        for (BeforeF7ViewDetailListener listener : new ArrayList<>(viewDetailListeners)) {
            listener.beforeF7ViewDetail(event);
        }
        if (!event.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(((BasedataProp) getView().getModel().getProperty(getKey())).getBaseEntityId());
            bill.setPkId(pkId);
            getView().showForm(bill);
        }
        return event;
    }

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
        if (qFilter != null) {
            parameter.getListFilterParameter().getQFilters().add(qFilter);
        }
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, property, parameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(f7Listeners)) {
            listener.beforeF7Select(event);
        }
        return event;
    }

    /**
     * The host's part: a user picks these records in the F7 list of the row; with a close callback
     * the plug-in gets the picked rows, else the field takes the first. A record the F7's filters
     * leave out can't be picked.
     */
    public void pick(int row, Object... pks) {
        BeforeF7SelectEvent event = openF7(row);
        if (event.isCancel()) {
            return;
        }
        for (Object pk : pks) {
            QueryEngine.checkOffered((ListShowParameter) event.getFormShowParameter(), pk);
        }
        CloseCallBack callBack = event.getFormShowParameter().getCloseCallBack();
        if (callBack == null) {
            getView().getModel().setValue(getKey(), pks.length == 0 ? null : pks[0], row);
            return;
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk, null));
        }
        ((FormView) getView()).fireClosedCallBack(event.getFormShowParameter(), callBack, rows);
    }
}
