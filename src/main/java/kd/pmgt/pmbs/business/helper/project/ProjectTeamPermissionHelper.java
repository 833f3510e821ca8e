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
     * 用户对项目单据操作的团队权限：用户不在项目当前团队时，键 noHasPerm 给出无权提示
     */
    public static Map<String, String> judgeIsHasProOpPerm(long projectId, String entityNumber, String operateKey, long userId) {
        Map<String, String> result = new HashMap<>();
        boolean isMember = QueryServiceHelper.exists("pmas_nowteam",
            new QFilter[] {new QFilter("project", "=", projectId), new QFilter("member", "=", userId)});
        if (!isMember) {
            result.put("noHasPerm", ResManager.loadKDString("您不是该项目团队的成员，没有操作权限。",
                "ProjectTeamPermissionHelper_0", "pmgt-pmbs-business"));
        }
        return result;
    }
}
