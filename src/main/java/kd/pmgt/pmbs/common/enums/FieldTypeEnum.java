package kd.pmgt.pmbs.common.enums;

/**
 * 动态字段类型
 */
public enum FieldTypeEnum {

    TEXTTYPE("text"),
    ASSISTDATATYPE("assistdata");

    private final String value;

    FieldTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
