package kd.pmgt.pmbs.common.enums;

/**
 * 单据状态
 */
public enum StatusEnum {

    TEMPSAVE("A"),
    UNCHECKED("B"),
    CHECKED("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
