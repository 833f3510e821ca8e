/*
 * Inside the operation transaction, sets each entity's validity status from the operation key and
 * saves all entities in one batch.
 */
package kd.pmgt.pmas.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.ProjValidEnum;

/**
 * 项目目标、项目方案作废、反作废操作：作废后状态为无效，反作废后恢复有效
 */
public class ProjectValidOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Only the key "invalid" gives the invalid status; any other key, such as the reverse
        // operation, restores valid.
        String status = "invalid".equals(e.getOperationKey()) ? ProjValidEnum.INVALID.getValue()
            : ProjValidEnum.VALID.getValue();
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // Entities of pmas_projectobjective keep their status in objstatus; all others use
            // progstatus.
            boolean objective = "pmas_projectobjective".equals(dataEntity.getDynamicObjectType().getName());
            dataEntity.set(objective ? "objstatus" : "progstatus", status);
        }
        SaveServiceHelper.save(e.getDataEntities());
    }
}
