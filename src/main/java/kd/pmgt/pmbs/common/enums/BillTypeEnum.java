/*
 * Two bill types, NEW and ADJUST, each carrying an identical string code read through getValue.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 单据类型枚举
 */
public enum BillTypeEnum {

    NEW("NEW"), ADJUST("ADJUST");

    private final String value;

    BillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
