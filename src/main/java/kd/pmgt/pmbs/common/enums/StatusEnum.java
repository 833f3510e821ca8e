/*
 * Three bill states with single-letter codes A, B and C, each with a default Chinese name and a
 * resource id. getName resolves the localized name through ResManager in the pmgt-pmbs-common
 * group.
 */
package kd.pmgt.pmbs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 单据状态
 */
public enum StatusEnum {
    TEMPSAVE("A", "暂存", "StatusEnum_0"),
    UNCHECKED("B", "已提交", "StatusEnum_1"),
    CHECKED("C", "已审核", "StatusEnum_2");

    private final String value;
    private final String name;
    private final String resourceId;

    StatusEnum(String value, String name, String resourceId) {
        this.value = value;
        this.name = name;
        this.resourceId = resourceId;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, resourceId, "pmgt-pmbs-common");
    }

    /**
     * Exact, case-sensitive match on the code. Null or unknown input returns null without
     * throwing, because equals is called on the constant's value.
     */
    public static StatusEnum getEnumByValue(String value) {
        for (StatusEnum status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }
}
