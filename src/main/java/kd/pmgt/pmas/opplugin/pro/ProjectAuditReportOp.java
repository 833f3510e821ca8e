/*
 * Inside the operation transaction, marks every selected audit bill's report status as reporting
 * and saves the whole batch with one call; no other field is changed.
 */
package kd.pmgt.pmas.opplugin.pro;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.approval.ReportStatusEnum;

/**
 * 项目审计上报操作：单据的上报状态置为已上报（上报至其上报组织）
 */
public class ProjectAuditReportOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject audit : e.getDataEntities()) {
            audit.set("reportstatus", ReportStatusEnum.REPORTING.getValue());
        }
        SaveServiceHelper.save(e.getDataEntities());
    }
}
