/*
 * Stand-in for the host platform: the list of a bill or basedata. Its rows are the entity's records
 * that pass the filters its plug-ins set (asked again at each read, as the host queries again); a
 * caller selects rows, clicks rows and hyperlinks, and runs list operations on the selection.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.host.DataStore;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListView extends FormView implements IListView {

    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow focusRow;
    private int refreshCount;

    public ListView(ListShowParameter parameter, FormView parentView) {
        super(parameter, parentView, true);
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected Control createControl(String key) {
        return "billlistap".equals(key) ? new BillList() : super.createControl(key);
    }

    private void eachList(java.util.function.Consumer<AbstractListPlugin> event) {
        each(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    /** The records the list shows, read with the filters the plug-ins set now. */
    public DynamicObject[] getListData() {
        SetFilterEvent event = new SetFilterEvent(this);
        event.getQFilters().addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        eachList(p -> p.setFilter(event));
        List<QFilter> filters = new ArrayList<>(event.getQFilters());
        filters.addAll(event.getCustomQFilters());
        return BusinessDataServiceHelper.load(getBillFormId(), "id", filters.toArray(new QFilter[0]),
            event.getOrderBy() == null ? "id" : event.getOrderBy());
    }

    /** The rows the list shows. */
    public ListSelectedRowCollection getListRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (DynamicObject record : getListData()) {
            rows.add(new ListSelectedRow(record.getPkValue(), record.containsProperty("billno") ? record.getString("billno") : null));
        }
        return rows;
    }

    /** The host's part: the user ticks these records' rows; the first gets the focus. */
    public void select(Object... pks) {
        selectedRows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            DynamicObject record = DataStore.load(getBillFormId(), pk);
            selectedRows.add(new ListSelectedRow(record.getPkValue(), record.containsProperty("billno") ? record.getString("billno") : null));
        }
        focusRow = selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    /** The host's part: the user clicks a row. */
    public void clickRow(int rowIndex) {
        focusRow = getListRows().get(rowIndex);
        eachList(p -> p.listRowClick(new ListRowClickEvent(this, rowIndex, focusRow)));
    }

    /** The host's part: the user clicks a hyperlink cell; unless a plug-in cancels, its bill opens. */
    public void clickHyperLink(String fieldName, int rowIndex) {
        focusRow = getListRows().get(rowIndex);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getControl("billlistap"), fieldName, rowIndex));
        eachList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            showBill(focusRow.getPrimaryKeyValue(), OperationStatus.VIEW);
        }
    }

    private void showBill(Object pkId, OperationStatus status) {
        showBill(pkId, status, false);
    }

    /** Opens a bill of the list; a copy opens new from the record pkId, marked "iscopy". */
    private void showBill(Object pkId, OperationStatus status, boolean copy) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(getBillFormId());
        bill.setPkId(pkId);
        bill.setStatus(status);
        if (copy) {
            bill.setCustomParam("iscopy", Boolean.TRUE);
        }
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, bill);
        eachList(p -> p.beforeShowBill(event));
        if (!event.isCancel()) {
            showForm(bill);
        }
    }

    @Override
    protected FormOperate createOperate(String operateKey, String type) {
        FormOperate operate = super.createOperate(operateKey, type);
        operate.setListSelectedData(selectedRows);
        return operate;
    }

    @Override
    protected void runOperation(FormOperate operate, OperationResult result) {
        switch (operate.getType()) {
            case "new":
                showBill(null, OperationStatus.ADDNEW);
                return;
            case "modify":
                showBill(getFocusRowPkId(), OperationStatus.EDIT);
                return;
            case "view":
                showBill(getFocusRowPkId(), OperationStatus.VIEW);
                return;
            case "copy":
                showBill(getFocusRowPkId(), OperationStatus.ADDNEW, true);
                return;
            case "refresh":
                refresh();
                return;
            default:
                super.runOperation(operate, result);
        }
    }

    @Override
    protected DynamicObject[] operationData() {
        return BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), model.getDataEntityType());
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focusRow;
    }

    @Override
    public Object getFocusRowPkId() {
        return focusRow == null ? null : focusRow.getPrimaryKeyValue();
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    @Override
    public void refresh() {
        refreshCount++;
    }

    /** How often the list was refreshed. */
    public int getRefreshCount() {
        return refreshCount;
    }
}
