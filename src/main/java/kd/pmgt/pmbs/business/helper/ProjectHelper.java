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
     * 项目详情页面的打开参数
     */
    public static FormShowParameter getProjectDetailShowParameter(Object projectPk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("bd_project");
        parameter.setPkId(projectPk);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }
}
