package kd.pmgt.pmbs.common.enums;

/**
 * 单据类型（新建/调整）
 */
public enum BillTypeEnum {

    /** 新建 */
    NEW("NEW"),
    /** 调整 */
    ADJUST("ADJUST");

    private final String value;

    BillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
