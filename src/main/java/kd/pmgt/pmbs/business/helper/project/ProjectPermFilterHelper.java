/*
 * Support for permission-driven project lists: boolean switches from the pmbs app parameters, the
 * organizations where the current user may view the list's bill, the projects whose current team
 * includes the user, and lookups of common-filter columns and their selections. The org set and
 * the project set come from independent queries.
 */
package kd.pmgt.pmbs.business.helper.project;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

/**
 * 项目列表权限过滤帮助类
 */
public class ProjectPermFilterHelper {

    /**
     * 系统参数：是否启用多币种
     */
    public static boolean getMultiCurrencySysParam() {
        // Each switch is turned into a string before parsing, so an absent value reads "null" and
        // any text other than "true" in any letter case gives false.
        return Boolean.parseBoolean(String.valueOf(SystemParamServiceHelper.getAppParameter("pmbs", "multicurrency")));
    }

    /**
     * 系统参数：是否启用项目团队权限
     */
    public static boolean getEnableProTeamPermSysParam() {
        return Boolean.parseBoolean(String.valueOf(SystemParamServiceHelper.getAppParameter("pmbs", "enableproteamperm")));
    }

    /**
     * 系统参数：是否仅按项目团队控制权限
     */
    public static boolean getTeamPermSysParam() {
        return Boolean.parseBoolean(String.valueOf(SystemParamServiceHelper.getAppParameter("pmbs", "teamperm")));
    }

    /**
     * 当前用户有列表单据查看权的组织，键 permOrgList
     */
    public static Map<String, Set<Long>> getHasPermOrgMap(IListView listView, String orgKey, String orgFilterKey) {
        Map<String, Set<Long>> permOrgMap = new HashMap<>();
        // The permission item is the list bill's "view" item; an empty result skips the org
        // lookup.
        Map<String, Object> permObj = ProjectPermissionHelper.getPermObj(listView.getBillFormId(), "view");
        Set<Long> permOrgs = new HashSet<>();
        if (!permObj.isEmpty()) {
            permOrgs.addAll(ProjectPermissionHelper.getAllPermOrgsByPermItem("15", RequestContext.get().getUserId(),
                listView.getFormShowParameter().getAppId(), listView.getBillFormId(), String.valueOf(permObj.get("id"))));
        }
        // The map always has the permOrgList key, holding an empty set when no permission item was
        // found.
        permOrgMap.put("permOrgList", permOrgs);
        return permOrgMap;
    }

    /**
     * 当前用户所在项目团队的项目
     */
    public static Collection<Long> getHasPermProjectList(IListView listView, Map<String, Set<Long>> permOrgMap, String orgKey,
        String projectKey) {
        Set<Long> projectIds = new HashSet<>();
        // Only current team records (pmas_nowteam) count, and the set drops duplicate projects.
        for (DynamicObject team : QueryServiceHelper.query("pmas_nowteam", "project",
            new QFilter[] {new QFilter("member", "=", RequestContext.get().getCurrUserId())})) {
            projectIds.add(team.getLong("project"));
        }
        return projectIds;
    }

    /**
     * 常用过滤中该字段是否未选值（不限）
     */
    public static boolean isFilterFieldSelectedNoLimit(IListView listView, String filterKey) {
        // Casts to ListView; returns true when nothing is chosen or the first value is blank.
        List<Object> values = ((ListView) listView).getCommonFilterValues(filterKey);
        return values.isEmpty() || String.valueOf(values.get(0)).isBlank();
    }

    /**
     * 列表中按该字段过滤的常用过滤列，无则返回空
     */
    public static CommonFilterColumn getOrgFilter(IListView listView, String fieldKey) {
        for (FilterColumn column : ((ListView) listView).getFilterColumns()) {
            // Matches the field exactly or as a dotted sub-field, e.g. key "project" finds
            // "project" and "project.name" but not "projectkind"; only CommonFilterColumn
            // instances count and the first match wins.
            if (column instanceof CommonFilterColumn && (column.getFieldName().equals(fieldKey) || column.getFieldName().startsWith(fieldKey + "."))) {
                return (CommonFilterColumn) column;
            }
        }
        return null;
    }
}
