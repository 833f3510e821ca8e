/*
 * Three budget control modes mapped to lowercase string codes; getValue returns the code, not the
 * constant name.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 预算控制方式
 */
public enum BudgetCtlModeEnum {

    NOTCONTROL("notcontrol"),
    CONTROLANDADJUST("controlandadjust"),
    CONTROLANDOCCUPY("controlandoccupy");

    private final String value;

    BudgetCtlModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
