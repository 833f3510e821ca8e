/*
 * Lists five preset project statuses, each with its primary key, its number, a default Chinese
 * name and a resource id. getName resolves the display name through ResManager, passing the stored
 * name, the resource id and the pmgt-pmbs-common group. getEnumById finds a constant by its key.
 */
package kd.pmgt.pmbs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 项目状态（bd_projectstatus 的预置数据：主键与编码）
 */
public enum ProjectStatusEnum {
    APPROVAL_IN("30011", "APPROVALING_S", "立项中", "ProjectStatusEnum_3"),
    APPROVAL_SUCC("80702", "APPROVALSUCC_S", "立项成功", "ProjectStatusEnum_0"),
    APPROVAL_FAIL("30013", "APPROVALFAIL_S", "立项失败", "ProjectStatusEnum_4"),
    BUSSINESS_CLOSE("20801", "BUSINESSCLOSURE_S", "业务关闭", "ProjectStatusEnum_2"),
    FINANCIAL_CLOSE("80703", "FINANCIALCLOSURE_S", "财务关闭", "ProjectStatusEnum_1");

    private final String id;
    private final String value;
    private final String name;
    private final String resourceId;

    ProjectStatusEnum(String id, String value, String name, String resourceId) {
        this.id = id;
        this.value = value;
        this.name = name;
        this.resourceId = resourceId;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, resourceId, "pmgt-pmbs-common");
    }

    /**
     * Compares with String.valueOf(id), so a Long 80702 and a String "80702" both match
     * APPROVAL_SUCC. A null id becomes "null" and, like any unknown key, returns null.
     */
    public static ProjectStatusEnum getEnumById(Object id) {
        for (ProjectStatusEnum status : values()) {
            if (status.id.equals(String.valueOf(id))) {
                return status;
            }
        }
        return null;
    }
}
