package kd.pmgt.pmbs.common.enums;

/**
 * 项目状态
 */
public enum ProjectStatusEnum {

    APPROVAL_IN("30011", "01"),
    APPROVAL_SUCC("30012", "02"),
    APPROVAL_FAIL("30013", "03");

    private final String id;

    private final String value;

    ProjectStatusEnum(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
