package kd.pmgt.pmas.opplugin.pro;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 项目审计上报操作：单据的上报状态置为已上报（上报至其上报组织）
 */
public class ProjectAuditReportOp extends AbstractOperationServicePlugIn {

    /** 上报状态：已上报 */
    private static final String REPORTED = "1";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject audit : e.getDataEntities()) {
            audit.set("reportstatus", REPORTED);
        }
        SaveServiceHelper.save(e.getDataEntities());
    }
}
