/* Stand-in for the host platform: a search in the filter panel, with the common and fast filter values. */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Map<String, List<Object>> currentCommonFilter;
    private final Map<String, List<Object>> fastFilterValues = new HashMap<>();

    public FilterContainerSearchClickArgs(Object source, Map<String, List<Object>> currentCommonFilter) {
        super(source);
        this.currentCommonFilter = currentCommonFilter;
    }

    /** "FieldName" and "Value" lists of the common filter the user set. */
    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    public Map<String, List<Object>> getFastFilterValues() {
        return fastFilterValues;
    }
}
