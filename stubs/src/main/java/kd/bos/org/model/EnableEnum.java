/* Stand-in for the host platform: a record's enable status; toString gives its code. */
package kd.bos.org.model;

public enum EnableEnum {
    Disable("0"), Enable("1");

    private final String value;

    EnableEnum(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
