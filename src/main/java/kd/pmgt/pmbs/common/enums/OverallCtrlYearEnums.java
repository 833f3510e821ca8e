/*
 * One overall budget yearly control mode, STRICT_CTRL, stored as the code "strict".
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 总体预算年度控制方式
 */
public enum OverallCtrlYearEnums {

    STRICT_CTRL("strict");

    private final String value;

    OverallCtrlYearEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
