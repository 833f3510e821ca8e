package kd.pmgt.pmbs.common.enums.approval;

/**
 * 上报审核状态
 */
public enum ReportStatusEnum {

    UNREPORT("0"),
    REPORTING("1"),
    PASS("2"),
    REJECT("3");

    private final String value;

    ReportStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
