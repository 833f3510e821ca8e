/* Stand-in for the host platform: reads a page of a list's records with the list's filters. */
package kd.bos.mvc.list;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListDataProvider {

    private String entityName;
    private QFilter[] filters;
    private String orderBy;

    /** The host's part: what the list reads. */
    public void setQuery(String entityName, QFilter[] filters, String orderBy) {
        this.entityName = entityName;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    /** The records from start on, at most limit of them (all when limit is negative). */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObject[] records = BusinessDataServiceHelper.load(entityName, "id", filters, orderBy);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        int end = limit < 0 ? records.length : Math.min(records.length, start + limit);
        rows.addAll(Arrays.asList(records).subList(Math.min(start, end), end));
        return rows;
    }
}
