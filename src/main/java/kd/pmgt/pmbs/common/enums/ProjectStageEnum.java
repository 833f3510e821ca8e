package kd.pmgt.pmbs.common.enums;

/**
 * 项目阶段
 */
public enum ProjectStageEnum {

    PROPOSALSTAGE_S("30001", "01");

    private final String id;

    private final String value;

    ProjectStageEnum(String id, String value) {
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
