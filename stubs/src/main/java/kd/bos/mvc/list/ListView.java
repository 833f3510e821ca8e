/*
 * Stand-in for the host platform: the list of a bill or basedata. Its rows are the entity's records
 * that pass the filters its plug-ins set (asked again at each read, as the host queries again); a
 * caller selects rows, clicks rows and hyperlinks, and runs list operations on the selection.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Control;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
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
    private final List<FilterColumn> filterColumns = new ArrayList<>();

    public ListView(ListShowParameter parameter, FormView parentView) {
        super(parameter, parentView, true);
    }

    /** Sets up the filter panel: a common filter column for each field the metadata's "filters" name; the main org's starts at the current org. */
    @Override
    protected void loadData() {
        JSONArray fields = metadata.getJson().getJSONArray("filters");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            CommonFilterColumn column = new CommonFilterColumn(fields.getString(i));
            if (column.getFieldName().startsWith("org.")) {
                column.setDefaultValue(String.valueOf(RequestContext.get().getOrgId()));
            }
            filterColumns.add(column);
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(this, filterColumns));
        eachList(p -> p.filterContainerInit(args));
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    /** The host's part: the user searches with these common filter fields and values. */
    public void search(List<Object> fieldNames, List<Object> values) {
        Map<String, List<Object>> commonFilter = new HashMap<>();
        commonFilter.put("FieldName", fieldNames);
        commonFilter.put("Value", values);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this, commonFilter);
        eachList(p -> p.filterContainerSearchClick(args));
    }

    /** The host's part: the user opens the F7 of a filter field; gives the event with the filters the plug-ins added. */
    public BeforeFilterF7SelectEvent openFilterF7(String fieldName) {
        IDataEntityProperty property = model.getProperty(fieldName.split("\\.")[0]);
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, fieldName,
            property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId() : null);
        eachList(p -> p.filterContainerBeforeF7Select(event));
        ((FilterContainer) getControl("filtercontainerap")).fireBeforeF7Select(event);
        return event;
    }

    @Override
    protected Control createControl(String key) {
        if ("filtercontainerap".equals(key)) {
            return new FilterContainer();
        }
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
            rows.add(row(record));
        }
        return rows;
    }

    private static ListSelectedRow row(DynamicObject record) {
        return new ListSelectedRow(record.getPkValue(), record.containsProperty("billno") ? record.getString("billno") : null,
            record.containsProperty("org") ? record.getLong("org") : 0L);
    }

    /** The host's part: the user ticks these records' rows; the first gets the focus. */
    public void select(Object... pks) {
        selectedRows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            DynamicObject record = DataStore.load(getBillFormId(), pk);
            selectedRows.add(row(record));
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
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(getBillFormId());
        bill.setPkId(pkId);
        bill.setStatus(status);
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
