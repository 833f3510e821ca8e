package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 项目权限帮助类
 */
public class ProjectPermissionHelper {

    /**
     * 当前用户在组织（含下级组织）下有该实体权限项的项目：项目ID - 项目名称
     */
    public static Map<Object, String> getEntityPermProjByOrgList(List<Long> orgIds, boolean includeSubOrg, String entityNum,
        String permItem) {
        List<Long> orgs = new ArrayList<>(orgIds);
        if (includeSubOrg) {
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[] {new QFilter("parent", "in", orgIds)})) {
                orgs.add(org.getLong("id"));
            }
        }
        long userId = RequestContext.get().getCurrUserId();
        orgs.removeIf(orgId -> !PermissionServiceHelper.checkPermission(userId, orgId, entityNum, permItem));
        Map<Object, String> projects = new LinkedHashMap<>();
        for (DynamicObject project : QueryServiceHelper.query("bd_project", "id,name", new QFilter[] {new QFilter("org", "in", orgs)})) {
            projects.put(project.get("id"), project.getString("name"));
        }
        return projects;
    }
}
