/*
 * For each leader-change bill, finds the project's current team record through
 * ProjectApprovalHelper, writes the bill's new leader and phone number into it, and saves that
 * record before moving to the next bill.
 */
package kd.pmgt.pmas.opplugin.pro;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;

/**
 * 变更项目负责人操作：新负责人及其联系方式成为项目当前团队的负责人
 */
public class ChangeProjLeaderOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject changeObj : e.getDataEntities()) {
            DynamicObject project = changeObj.getDynamicObject("project");
            DynamicObject nowTeamObj = ProjectApprovalHelper.getNowTeamObj(project.getPkValue());
            // When the project has no current team record, a new one is created with the project,
            // the project-leader role and the in-charge flag; an existing record keeps its own
            // role and flag.
            if (nowTeamObj == null) {
                nowTeamObj = BusinessDataServiceHelper.newDynamicObject("pmas_nowteam");
                nowTeamObj.set("project", project);
                nowTeamObj.set("role", ProjectApprovalHelper.getProjLeaderRoleObj());
                nowTeamObj.set("ischarge", Boolean.TRUE);
            }
            nowTeamObj.set("member", changeObj.getDynamicObject("nowleader"));
            nowTeamObj.set("telno", changeObj.getString("nowleadertelno"));
            SaveServiceHelper.save(new DynamicObject[] {nowTeamObj});
        }
    }
}
