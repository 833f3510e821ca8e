/*
 * Sets the project status reference on every entity according to the operation key and saves them
 * together inside the operation transaction.
 */
package kd.pmgt.pmas.opplugin.pro;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;

/**
 * 项目立项审核、反审核、审核驳回操作：项目状态置为立项成功、立项中、立项失败
 */
public class ProjectApprovalStatusOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // "audit" maps to approval succeeded, "unaudit" to approval in progress, and any other key
        // to approval failed.
        ProjectStatusEnum status = "audit".equals(e.getOperationKey()) ? ProjectStatusEnum.APPROVAL_SUCC
            : "unaudit".equals(e.getOperationKey()) ? ProjectStatusEnum.APPROVAL_IN : ProjectStatusEnum.APPROVAL_FAIL;
        // The status record is loaded once from bd_projectstatus, and the same object is assigned
        // to every entity.
        DynamicObject proStatus = BusinessDataServiceHelper.loadSingle(Long.valueOf(status.getId()), "bd_projectstatus");
        for (DynamicObject dataEntity : e.getDataEntities()) {
            dataEntity.set("prostatus", proStatus);
        }
        SaveServiceHelper.save(e.getDataEntities());
    }
}
