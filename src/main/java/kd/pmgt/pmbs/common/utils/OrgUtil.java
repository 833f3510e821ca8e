/*
 * Answers questions about orgs within a control view: which views govern project kinds, which
 * control unit an org falls under, and which control units lie below one. Whether an org belongs
 * to a view, and whether it is a control unit there, both come from its structure node, fetched by
 * viewNode. The hierarchy is followed upward through each org's parent and downward by querying
 * orgs whose parent is the current one.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织控制视图工具类
 */
public class OrgUtil {

    /**
     * 项目分类的基础数据控制策略（字段 ctrlview 为控制视图）
     */
    public static DynamicObject[] getProCtrlView() {
        return BusinessDataServiceHelper.load("bos_datacontrolview", "id,ctrlview",
            new QFilter[] {new QFilter("entity", "=", "bd_projectkind")});
    }

    /**
     * 组织在控制视图中所属的管控单元：组织自身或最近的上级管控单元，不在视图中时为空
     */
    public static Long getOrgCUByCtrlViewIdAndOrgId(long ctrlViewId, Long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        while (org != null) {
            DynamicObject node = viewNode(ctrlViewId, org.getLong("id"));
            // Stepping outside the view while climbing ends the search at once, even if a higher
            // org is a control unit.
            if (node == null) {
                return null;
            }
            if (node.getBoolean("isctrlunit")) {
                return org.getLong("id");
            }
            org = org.getDynamicObject("parent");
        }
        return null;
    }

    /**
     * 管控单元及其下级的管控单元
     */
    public static List<Long> getAllOrgCU(long ctrlViewId, Long cuId) {
        List<Long> result = new ArrayList<>();
        addOrgCU(ctrlViewId, cuId, result);
        return result;
    }

    private static void addOrgCU(long ctrlViewId, long orgId, List<Long> result) {
        DynamicObject node = viewNode(ctrlViewId, orgId);
        // An org outside the view ends its branch, so its children are not visited; an org already
        // listed is not walked again.
        if (node == null || result.contains(orgId)) {
            return;
        }
        // Orgs that are not control units are still descended through, so control units beneath
        // them are found.
        if (node.getBoolean("isctrlunit")) {
            result.add(orgId);
        }
        for (DynamicObject child : BusinessDataServiceHelper.load("bos_org", "id",
            new QFilter[] {new QFilter("parent", "=", orgId)})) {
            addOrgCU(ctrlViewId, child.getLong("id"), result);
        }
    }

    private static DynamicObject viewNode(long ctrlViewId, long orgId) {
        return BusinessDataServiceHelper.loadSingle("bos_org_structure",
            new QFilter[] {new QFilter("view", "=", ctrlViewId), new QFilter("org", "=", orgId)});
    }
}
