/* Stand-in for the host platform: a row of a list, by its record's primary key. */
package kd.bos.entity.datamodel;

public class ListSelectedRow {

    private final Object primaryKeyValue;
    private final String billNo;
    private long mainOrgId;

    public ListSelectedRow(Object primaryKeyValue, String billNo) {
        this.primaryKeyValue = primaryKeyValue;
        this.billNo = billNo;
    }

    public ListSelectedRow(Object primaryKeyValue, String billNo, long mainOrgId) {
        this(primaryKeyValue, billNo);
        this.mainOrgId = mainOrgId;
    }

    /** The record's main org ("org"), or 0. */
    public long getMainOrgId() {
        return mainOrgId;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getBillNo() {
        return billNo;
    }
}
