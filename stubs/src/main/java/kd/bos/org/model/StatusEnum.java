/* Stand-in for the host platform: a record's data status; toString gives its code. */
package kd.bos.org.model;

public enum StatusEnum {
    TempSave("A"), UnChecked("B"), Checked("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
