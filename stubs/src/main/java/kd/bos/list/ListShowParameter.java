/* Stand-in for the host platform: opens a list of a bill or basedata, or an F7 to pick from it. */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * F7 style, lookup, multi-select, quick-filter and filter-click settings are only stored, without
 * getters, so they change nothing here.
 */
public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private int f7Style;
    private boolean lookUp;
    private boolean multiSelect;
    private boolean showQuickFilter;

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    private boolean f7ClickByFilter;

    public void setF7ClickByFilter(boolean f7ClickByFilter) {
        this.f7ClickByFilter = f7ClickByFilter;
    }
}
