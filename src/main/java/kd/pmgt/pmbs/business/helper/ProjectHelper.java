/*
 * Builds, without showing it, a modal read-only show parameter for the bd_project record with the
 * given primary key; the caller opens the form with it.
 */
package kd.pmgt.pmbs.business.helper;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * 项目帮助类
 */
public class ProjectHelper {

    /**
     * 查看项目详情的表单参数
     */
    public static FormShowParameter getProjectDetailShowParameter(Object pkId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("bd_project");
        parameter.setPkId(pkId);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
