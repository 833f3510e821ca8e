/*
 * Gathers permission data for project lists: the projects the current user may act on within given
 * orgs, the permission item behind an operation, the orgs where a user holds a permission, and
 * whether a list's common filter columns changed. Sub-org expansion recurses over each org's
 * children and feeds the project query together with a per-org permission check. Only
 * validateFilterModeChange keeps state, which it stores in the page cache.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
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
        // Both branches produce a new list, so the removeIf below never changes the caller's list.
        List<Long> orgs = includeSubOrg ? getAllSubOrgUnitsByPattern(null, orgIds, null) : new ArrayList<>(orgIds);
        long userId = RequestContext.get().getCurrUserId();
        // The current request's user is checked on each org in turn; orgs that fail are dropped
        // before the project query.
        orgs.removeIf(orgId -> !PermissionServiceHelper.checkPermission(userId, orgId, entityNum, permItem));
        // LinkedHashMap keeps the row order the query returns.
        Map<Object, String> projects = new LinkedHashMap<>();
        for (DynamicObject project : QueryServiceHelper.query("bd_project", "id,name", new QFilter[] {new QFilter("org", "in", orgs)})) {
            projects.put(project.get("id"), project.getString("name"));
        }
        return projects;
    }

    /**
     * 操作对应的权限项：id 与权限项名称 permName；操作无权限项时为空
     */
    public static Map<String, Object> getPermObj(String entityNumber, String operateKey) {
        Map<String, Object> permObj = new HashMap<>();
        DynamicObject permItem = QueryServiceHelper.queryOne("bos_permitem", "id,name",
            new QFilter[] {new QFilter("number", "=", operateKey)});
        if (permItem != null) {
            // The id is stored as a string, not a number.
            permObj.put("id", permItem.getString("id"));
            permObj.put("permName", permItem.getString("name"));
        }
        return permObj;
    }

    /**
     * 用户在该单据上拥有该权限项的组织
     */
    public static List<Long> getAllPermOrgsByPermItem(String orgViewType, String userId, String appId, String entityNumber,
        String permItemId) {
        // The user id arrives as text and is parsed here; non-numeric text throws
        // NumberFormatException.
        return PermissionServiceHelper.getUserPermOrgs(Long.parseLong(userId), entityNumber, permItemId);
    }

    /**
     * 列表筛选方案（常用过滤字段）与上次相比是否变化，结果写入页面缓存
     */
    public static void validateFilterModeChange(AbstractListPlugin plugin) {
        IPageCache pageCache = plugin.getView().getPageCache();
        // The mode is the filter columns' field names joined with commas, so reordering the
        // columns also counts as a change.
        String mode = ((ListView) plugin.getView()).getFilterColumns().stream().map(c -> c.getFieldName()).collect(Collectors.joining(","));
        String oldMode = pageCache.get("ProjectSysParamPermListPlugin_mode");
        pageCache.put("ProjectSysParamPermListPlugin_mode", mode);
        // The first call finds no earlier mode and records false; each later call compares against
        // the value stored by the call before it.
        pageCache.put("ProjectSysParamPermListPlugin_mode_isChange", String.valueOf(oldMode != null && !oldMode.equals(mode)));
    }

    /**
     * 组织所在的组织体系模式：按参数取组织视图（如 orgseparate 为行政组织分离模式）
     */
    public static String getPatternIdByParam(Long orgId, String paramKey) {
        Object value = SystemParamServiceHelper.getAppParameter("pmbs", paramKey);
        // Reads the pmbs app parameter named by paramKey; an absent parameter yields an empty
        // string.
        return value == null ? "" : value.toString();
    }

    /**
     * 组织及其所有下级中属于该组织类型的组织，组织类型为空时取全部
     */
    public static List<Long> getAllSubOrgUnitsByPattern(String patternId, List<Long> orgIds, String orgType) {
        List<Long> result = new ArrayList<>();
        for (Long orgId : orgIds) {
            addSubOrgs(orgId, orgType, result);
        }
        return result;
    }

    private static void addSubOrgs(long orgId, String orgType, List<Long> result) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        // A missing org ends its branch, and an org already in the result is not walked again,
        // which saves repeat work when the input orgs overlap.
        if (org == null || result.contains(orgId)) {
            return;
        }
        // An org of another type is left out, but its children are still searched.
        if (orgType == null || orgType.equals(org.getString("orgtype"))) {
            result.add(orgId);
        }
        for (DynamicObject child : BusinessDataServiceHelper.load("bos_org", "id",
            new QFilter[] {new QFilter("parent", "=", orgId)})) {
            addSubOrgs(child.getLong("id"), orgType, result);
        }
    }
}
