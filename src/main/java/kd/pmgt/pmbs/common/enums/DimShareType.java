/*
 * Two dimension share types with string indexes "1" and "2", exposed through getIndex rather than
 * getValue.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 维度共享类型
 */
public enum DimShareType {

    /** 基础资料 */
    BASEDATA("1"),
    /** 预算维度 */
    BUDGETDIM("2");

    private final String index;

    DimShareType(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
