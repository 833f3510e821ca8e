/*
 * Budget source types IN, OUT and TOTAL, each holding its own name as its string code.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 预算来源类型
 */
public enum BudgetSourceTypeEnum {

    IN("IN"),
    OUT("OUT"),
    TOTAL("TOTAL");

    private final String value;

    BudgetSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
