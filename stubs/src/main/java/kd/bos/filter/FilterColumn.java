/* Stand-in for the host platform: a field a list can be filtered by. */
package kd.bos.filter;

public class FilterColumn {

    private String fieldName;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
