/*
 * Five dynamic field types, each tied to a two-digit string code that getValue returns.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 动态字段类型
 */
public enum FieldTypeEnum {
    DECIMALTYPE("02"),
    TEXTTYPE("03"),
    DATETYPE("04"),
    LONGTEXTTYPE("05"),
    ASSISTDATATYPE("06");

    private final String value;

    FieldTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
