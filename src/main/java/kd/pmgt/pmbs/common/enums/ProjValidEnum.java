/*
 * Valid and invalid states coded "A" and "B"; getValue gives the code.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 有效状态枚举
 */
public enum ProjValidEnum {

    VALID("A"), INVALID("B");

    private final String value;

    ProjValidEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
