/*
 * Three budget split modes, each mapped to a lowercase string code read through getValue.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 预算分摊方式
 */
public enum SplitTypeEnum {

    TOTALAMTSPLIT("totalamtsplit"),
    BUDGETAMTSPLIT("budgetamtsplit"),
    SUMSPLIT("sumsplit");

    private final String value;

    SplitTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
