package kd.pmgt.pmbs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 项目状态（预置状态的主键、编码和名称）
 */
public enum ProjectStatusEnum {

    /** 业务关闭 */
    BUSSINESS_CLOSE("20801", "BUSINESSCLOSURE_S", "业务关闭"),
    /** 财务关闭 */
    FINANCIAL_CLOSE("20802", "FINANCIALCLOSURE_S", "财务关闭");

    private final String id;
    private final String value;
    private final String name;

    ProjectStatusEnum(String id, String value, String name) {
        this.id = id;
        this.value = value;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, "ProjectStatusEnum_" + ordinal(), "pmgt-pmbs-common");
    }

    public static ProjectStatusEnum getEnumById(Object id) {
        for (ProjectStatusEnum status : values()) {
            if (status.id.equals(String.valueOf(id))) {
                return status;
            }
        }
        return null;
    }
}
