/*
 * Names one preset project stage and keeps its primary key and number as strings, returned by
 * getId and getValue.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 项目阶段（pmbs_projectstage 的预置数据：主键与编码）
 */
public enum ProjectStageEnum {
    PROPOSALSTAGE_S("80801", "PROPOSALSTAGE_S");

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
