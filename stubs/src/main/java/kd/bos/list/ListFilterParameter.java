/* Stand-in for the host platform: the filters a list opens with. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private final List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** The stand-in's: every filter the list applies, its QFilters and the one set with setFilter. */
    public List<QFilter> getAllFilters() {
        List<QFilter> filters = new ArrayList<>(qFilters);
        if (filter != null) {
            filters.add(filter);
        }
        return filters;
    }
}
