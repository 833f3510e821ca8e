/*
 * One project budget control mode, STRICT_CTRL, whose string code is "strict".
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 项目控制预算方式
 */
public enum ProjectCtrlBudgetEnums {

    STRICT_CTRL("strict");

    private final String value;

    ProjectCtrlBudgetEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
