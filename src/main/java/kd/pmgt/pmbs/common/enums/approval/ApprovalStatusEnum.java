package kd.pmgt.pmbs.common.enums.approval;

/**
 * 核准状态
 */
public enum ApprovalStatusEnum {

    UNAPPROVAL("0"),
    PASS("1"),
    NOPASS("2");

    private final String value;

    ApprovalStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
