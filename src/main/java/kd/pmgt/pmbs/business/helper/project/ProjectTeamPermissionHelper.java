/*
 * Team-based permission checks and filter choices for project documents. Permission means
 * membership in the project's current team, and project filter choices are limited to projects
 * that are not closed.
 */
package kd.pmgt.pmbs.business.helper.project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;

/**
 * 项目团队权限帮助类
 */
public class ProjectTeamPermissionHelper {

    /**
     * 用户对项目单据操作的团队权限：用户不在项目当前团队时，键 noHasPerm 给出无权提示
     */
    public static Map<String, String> judgeIsHasProOpPerm(long projectId, String entityNumber, String operateKey, long userId) {
        // An empty map means the user may operate; only non-members get a noHasPerm message.
        Map<String, String> result = new HashMap<>();
        boolean isMember = QueryServiceHelper.exists("pmas_nowteam",
            new QFilter[] {new QFilter("project", "=", projectId), new QFilter("member", "=", userId)});
        if (!isMember) {
            result.put("noHasPerm", ResManager.loadKDString("您不是该项目团队的成员，没有操作权限。",
                "ProjectTeamPermissionHelper_0", "pmgt-pmbs-business"));
        }
        return result;
    }

    /**
     * 项目过滤下拉项：这些组织下未关闭的项目
     */
    public static void setProjectNotCloseComboItems(AbstractListPlugin plugin, List<Long> orgIds) {
        // Without a project common-filter column on the view there is nothing to fill.
        CommonFilterColumn projectColumn = ProjectPermFilterHelper.getOrgFilter((IListView) plugin.getView(), "project");
        if (projectColumn == null) {
            return;
        }
        QFilter orgFilter = null;
        // The conditions are OR-ed, so a project qualifies when any of its department,
        // pmascreateorg, org, createorg or useorg values is in the list.
        for (String orgField : new String[] {"department", "pmascreateorg", "org", "createorg", "useorg"}) {
            orgFilter = orgFilter == null ? new QFilter(orgField, "in", orgIds) : orgFilter.or(orgField, "in", orgIds);
        }
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject project : QueryServiceHelper.query("bd_project", "id,name,number",
            new QFilter[] {getProjectNotCloseFilter(), orgIds == null ? null : orgFilter}, "number")) {
            items.add(new ComboItem(new LocaleString(project.getString("name")), project.getString("id")));
        }
        projectColumn.setComboItems(items);
    }

    /**
     * 未关闭（业务关闭、财务关闭以外）的项目
     */
    public static QFilter getProjectNotCloseFilter() {
        // Any status number other than the two close states, business close and financial close,
        // passes.
        return new QFilter("prostatus.number", "not in",
            Arrays.asList(ProjectStatusEnum.BUSSINESS_CLOSE.getValue(), ProjectStatusEnum.FINANCIAL_CLOSE.getValue()));
    }
}
