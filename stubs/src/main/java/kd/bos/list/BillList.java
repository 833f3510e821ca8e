/* Stand-in for the host platform: the grid of a list ("billlistap"), reading through its list view. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {

    private ListView listView() {
        return (ListView) getView();
    }

    public String getBillFormId() {
        return listView().getBillFormId();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return listView().getCurrentSelectedRowInfo();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return listView().getSelectedRows();
    }

    /** Every row the list shows on its page. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return listView().getListRows();
    }

    public void refresh() {
        listView().refresh();
    }

    private QFilter filter;

    /** A filter the list's rows are read with besides the others. */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getFilter() {
        return filter;
    }
}
