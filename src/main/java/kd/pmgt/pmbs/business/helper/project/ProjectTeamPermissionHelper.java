package kd.pmgt.pmbs.business.helper.project;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 项目团队权限帮助类
 */
public class ProjectTeamPermissionHelper {

    /**
     * 用户是否为项目当前团队成员；不是时 noHasPerm 给出提示
     */
    public static Map<String, String> judgeIsHasProOpPerm(long projectId, String formId, String operateKey, long userId) {
        Map<String, String> result = new HashMap<>();
        boolean isMember = QueryServiceHelper.exists("pmas_nowteam",
            new QFilter[] {new QFilter("project", "=", projectId), new QFilter("member", "=", userId)});
        if (!isMember) {
            result.put("noHasPerm", ResManager.loadKDString("您不是该项目的团队成员，无权执行该操作。",
                "ProjectTeamPermissionHelper_0", "pmgt-pmbs-business"));
        }
        return result;
    }
}
