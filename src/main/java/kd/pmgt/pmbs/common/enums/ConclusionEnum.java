/*
 * Holds one feasibility conclusion, FAILED_S, whose string code is the same text.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 可研结论
 */
public enum ConclusionEnum {

    FAILED_S("FAILED_S");

    private final String value;

    ConclusionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
