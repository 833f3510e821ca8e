/*
 * Nine team adjustment types whose codes equal their constant names; getValue and toString both
 * return that code.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 团队调整类型；字段中保存其值，常量本身也按值写入字段
 */
public enum TeamAdjustTypeEnum {

    /** 调入 */
    IN("IN"),
    /** 调出 */
    OUT("OUT"),
    /** 角色调整 */
    ROLECHANGE("ROLECHANGE"),
    /** 设为项目管理员 */
    SETCHARGER("SETCHARGER"),
    /** 取消项目管理员 */
    REMOVECHARGER("REMOVECHARGER"),
    /** 调入并设为项目管理员 */
    IN_SETCHARGER("IN_SETCHARGER"),
    /** 角色调整并设为项目管理员 */
    RC_SETCHARGER("RC_SETCHARGER"),
    /** 角色调整并取消项目管理员 */
    RC_REMOVECHARGER("RC_REMOVECHARGER"),
    /** 申请加入 */
    APPLY_IN("APPLY_IN");

    private final String value;

    TeamAdjustTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Because toString returns the stored value, string concatenation and String.valueOf yield the
     * code rather than depending on the constant name.
     */
    @Override
    public String toString() {
        return value;
    }
}
