/*
 * One approval status, PASS, stored as the lowercase code "pass".
 */
package kd.pmgt.pmbs.common.enums.approval;

/**
 * 立项核准状态
 */
public enum ApprovalStatusEnum {
    PASS("pass");

    private final String value;

    ApprovalStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
