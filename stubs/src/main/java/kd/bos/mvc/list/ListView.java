/*
 * Stand-in for the host platform: the list of a bill or basedata. Its rows are the entity's records
 * that pass the filters its plug-ins set (asked again at each read, as the host queries again); a
 * caller selects rows, clicks rows and hyperlinks, and runs list operations on the selection.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.host.DataStore;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.TreeListModel;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListView extends FormView implements IListView {

    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow focusRow;
    private int refreshCount;
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final TreeListModel treeModel = new TreeListModel();
    private ArrayList<Long> mainOrgIds;
    private final Map<String, List<Object>> commonFilterValues = new HashMap<>();

    public ListView(ListShowParameter parameter, FormView parentView) {
        super(parameter, parentView, true);
    }

    /** Sets up the filter panel: a common filter column for each field the metadata's "filters" name; the main org's starts at the current org. */
    @Override
    protected void loadData() {
        EventObject e = new EventObject(this);
        eachList(p -> {
            if (p instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) p).initializeTree(e);
                ((AbstractTreeListPlugin) p).initTreeToolbar(e);
            }
        });
        JSONArray fields = metadata.getJson().getJSONArray("filters");
        String mainOrg = model.getDataEntityType().getMainOrg();
        for (int i = 0; fields != null && i < fields.size(); i++) {
            CommonFilterColumn column = new CommonFilterColumn(fields.getString(i));
            if (mainOrg != null && column.getFieldName().equals(mainOrg + ".name")) {
                column.setComboItems(orgComboItems());
            }
            if (mainOrg != null && column.getFieldName().startsWith(mainOrg + ".")) {
                column.setDefaultValue(String.valueOf(RequestContext.get().getOrgId()));
            }
            filterColumns.add(column);
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(this, filterColumns));
        eachList(p -> p.filterContainerInit(args));
    }

    /** The main org filter offers the current org and its subordinates. */
    private static List<ComboItem> orgComboItems() {
        List<ComboItem> items = new ArrayList<>();
        for (Long orgId : subordinates(RequestContext.get().getOrgId(), new ArrayList<>())) {
            items.add(new ComboItem(new LocaleString(DataStore.load("bos_org", orgId).getString("name")), String.valueOf(orgId)));
        }
        return items;
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    /** The host's part: the user searches with these values of a common filter field; the list shows the records that hold one of them. */
    public void search(String fieldName, List<Object> values) {
        Map<String, List<Object>> commonFilter = new HashMap<>();
        commonFilter.put("FieldName", new ArrayList<>(List.of(fieldName)));
        commonFilter.put("Value", values);
        commonFilterValues.put(fieldName, values);
        String mainOrg = model.getDataEntityType().getMainOrg();
        if (mainOrg != null && fieldName.startsWith(mainOrg + ".")) {
            mainOrgIds = new ArrayList<>();
            for (Object value : values) {
                if (!String.valueOf(value).isBlank()) {
                    mainOrgIds.add(Long.parseLong(String.valueOf(value)));
                }
            }
            mainOrgIds = mainOrgIds.isEmpty() ? null : mainOrgIds;
        }
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this, commonFilter);
        eachList(p -> p.filterContainerSearchClick(args));
    }

    /** The values last searched with for the common filter field; empty when none were chosen. */
    public List<Object> getCommonFilterValues(String fieldName) {
        return commonFilterValues.getOrDefault(fieldName, new ArrayList<>());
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
        if ("treeview".equals(key)) {
            return new TreeView();
        }
        if ("searchap".equals(key)) {
            return new Search();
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

    /**
     * The records the list shows, read with the filters the plug-ins set now, through the data
     * provider a plug-in hands in. The main org filter holds the orgs searched for, else the
     * current org and its subordinates.
     */
    public DynamicObject[] getListData() {
        SetFilterEvent event = new SetFilterEvent(this);
        event.getQFilters().addAll(((ListShowParameter) parameter).getListFilterParameter().getAllFilters());
        String mainOrg = model.getDataEntityType().getMainOrg();
        if (mainOrg != null) {
            ArrayList<Long> orgIds = mainOrgIds != null ? mainOrgIds : subordinates(RequestContext.get().getOrgId(), new ArrayList<>());
            event.setMainOrgQFilter(new QFilter(mainOrg, "in", orgIds));
        }
        eachList(p -> p.setFilter(event));
        List<QFilter> filters = new ArrayList<>(event.getQFilters());
        if (event.getMainOrgQFilter() != null) {
            filters.add(event.getMainOrgQFilter());
        }
        // the values searched with for the other common filter fields
        commonFilterValues.forEach((field, values) -> {
            List<Object> chosen = values.stream().filter(v -> !String.valueOf(v).isBlank()).toList();
            if (!chosen.isEmpty() && (mainOrg == null || !field.startsWith(mainOrg + "."))) {
                filters.add(new QFilter(field, "in", chosen));
            }
        });
        if (((BillList) getControl("billlistap")).getFilter() != null) {
            filters.add(((BillList) getControl("billlistap")).getFilter());
        }
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        eachList(p -> p.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        provider.setQuery(getBillFormId(), filters.toArray(new QFilter[0]), event.getOrderBy() == null ? "id" : event.getOrderBy());
        return provider.getData(0, -1).toArray(new DynamicObject[0]);
    }

    private static ArrayList<Long> subordinates(long orgId, ArrayList<Long> orgIds) {
        orgIds.add(orgId);
        for (DynamicObject child : QueryServiceHelper.query("bos_org", "id", new QFilter[] {new QFilter("parent", "=", orgId)})) {
            subordinates(child.getLong("id"), orgIds);
        }
        return orgIds;
    }

    /** The host's part: the user exports the list; gives the records as the plug-ins left them. */
    public DynamicObject[] export() {
        DynamicObject[] records = getListData();
        AfterQueryOfExportEvent event = new AfterQueryOfExportEvent(this, records);
        eachList(p -> p.afterQueryOfExport(event));
        return records;
    }

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    /** The rows the list shows. */
    public ListSelectedRowCollection getListRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (DynamicObject record : getListData()) {
            rows.add(row(record, rows.size()));
        }
        return rows;
    }

    /** The host's part: the user ticks these records' rows; the first gets the focus. */
    public void select(Object... pks) {
        selectedRows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            selectedRows.add(row(DataStore.load(getBillFormId(), pk), selectedRows.size()));
        }
        focusRow = selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    private ListSelectedRow row(DynamicObject record, int rowKey) {
        String mainOrg = model.getDataEntityType().getMainOrg();
        ListSelectedRow row = new ListSelectedRow(record.getPkValue(), record.containsProperty("billno") ? record.getString("billno") : null,
            mainOrg != null ? record.getLong(mainOrg) : 0L);
        row.setBillStatus(record.containsProperty("billstatus") ? record.getString("billstatus") : null);
        row.setRowKey(rowKey);
        return row;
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

    /** Opens a bill of the list; a copy opens new from the record pkId, marked "iscopy"; a new one under a tree node gets it as "groupId". */
    private void showBill(Object pkId, OperationStatus status, boolean copy) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(getBillFormId());
        bill.setPkId(pkId);
        bill.setStatus(status);
        if (copy) {
            bill.setCustomParam("iscopy", Boolean.TRUE);
        }
        Object node = treeModel.getCurrentNodeId();
        if (pkId == null && !copy && node != null && !node.equals(treeModel.getRoot().getId())) {
            // a new bill under a tree node starts in that node's group
            bill.setCustomParam("groupId", node);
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
