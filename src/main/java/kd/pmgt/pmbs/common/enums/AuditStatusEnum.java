/*
 * Defines one audit status, AUDITED, whose stored string code is returned by getValue.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 审批状态
 */
public enum AuditStatusEnum {

    /** 已审批 */
    AUDITED("AUDITED");

    private final String value;

    AuditStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
