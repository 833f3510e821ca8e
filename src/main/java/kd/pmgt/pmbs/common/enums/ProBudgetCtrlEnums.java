/*
 * Three project budget control modes, each mapped to a lowercase string code that getValue
 * returns.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 项目预算控制方式
 */
public enum ProBudgetCtrlEnums {

    CTRL_YEARBUDGET("yearbudget"),
    CTRL_SUMYEARBUDGET("sumyearbudget"),
    CTRL_OVERALLBUDGET("overallbudget");

    private final String value;

    ProBudgetCtrlEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
