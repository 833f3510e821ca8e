/*
 * Two report review states coded "1" and "3", read through getValue.
 */
package kd.pmgt.pmbs.common.enums.approval;

/**
 * 上报审核状态
 */
public enum ReportStatusEnum {

    REPORTING("1"),
    REJECT("3");

    private final String value;

    ReportStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
