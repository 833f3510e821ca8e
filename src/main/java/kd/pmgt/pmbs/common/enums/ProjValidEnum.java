package kd.pmgt.pmbs.common.enums;

/**
 * 有效状态
 */
public enum ProjValidEnum {

    VALID("1"),
    INVALID("0");

    private final String value;

    ProjValidEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
