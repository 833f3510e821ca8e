package kd.pmgt.pmas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 项目立项帮助类
 */
public class ProjectApprovalHelper {

    /** 项目负责人角色 */
    public static final String PROJ_LEADER_ROLE_ID = "05KG88CICWSH";

    public ProjectApprovalHelper() {
    }

    /**
     * 获取项目当前团队中的项目负责人记录
     */
    public static DynamicObject getNowTeamObj(Object projectId) {
        QFilter filter = new QFilter("project", "=", projectId);
        filter.and(new QFilter("role", "=", PROJ_LEADER_ROLE_ID));
        return BusinessDataServiceHelper.loadSingle("pmas_nowteam", "id,project,member,role,telno", new QFilter[] {filter});
    }
}
