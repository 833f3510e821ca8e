/*
 * Runs the edit form of a project audit bill. Once data is bound, it embeds the project approval
 * form for the bill's project into the "pendingdetails" container and makes reportingorg mandatory
 * to match canreport. Ticking canreport looks up a reporting org from the project kind and org and
 * fills reportingorg with it. If no reporting org is configured, it shows a tip and unticks the
 * box again. After a successful "report" operation, only the reportstatus field is refreshed.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.utils.ReportConfigUtils;

public class ProjectAuditEditPlugin extends AbstractPmasBillPlugin {
    /**
     * Operation key that afterDoOperation reacts to.
     */
    protected final static String REPORT="report";

    @Override public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String projectId = (String) this.getModel().getValue("project");

        Map<String,Object> map = new HashMap<>();
        map.put("pkId", projectId);
        map.put("formId", "pmas_pro_approval");
        // The map carries the primary key and form number of the approval bill to open; the
        // openSource custom param tells that form it is shown from an audit bill.
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
        parameter.setCustomParam("openSource", "proAudit");
        // InContainer with target key pendingdetails places the approval form inside this page
        // rather than in a separate window.
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("pendingdetails");
        getView().showForm(parameter);
        BasedataEdit control = getControl("reportingorg");
        // On load the mandatory flag follows the stored canreport value, so a reopened bill keeps
        // the rule that propertyChanged applies during editing.
        control.setMustInput((Boolean) this.getModel().getValue("canreport"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        String name = e.getProperty().getName();
        switch (name) {
        case "canreport":
            if((Boolean)newValue){
                DynamicObject org=(DynamicObject)getModel().getValue("org");
                DynamicObject projectKind=(DynamicObject)getModel().getValue("kind");
                if(projectKind!=null&&org!=null){
                    // The lookup key is the kind and org primary keys as strings plus the entity
                    // number pmas_proj_audit. If kind or org is empty, no lookup happens and
                    // reportingorg keeps its current value, though it is still made mandatory
                    // below.
                    DynamicObject reportOrg=ReportConfigUtils.gainReportorg(String.valueOf(projectKind.getPkValue()),String.valueOf(org.getPkValue()),"pmas_proj_audit");
                    if(reportOrg==null){
                        getView().showTipNotification(ResManager.loadKDString("“上报组织设置”为空，请先在“项目云>基础资料>上报组织层级设置”中维护上报组织。","ProjectAuditEditPlugin_0", "pmgt-pmas-formplugin", new Object[0]));
                        // Setting canreport back to false inside beginInit/endInit keeps the
                        // revert from re-entering this handler. updateView then redraws the
                        // checkbox, because a value set in init mode is not pushed to the client.
                        getModel().beginInit();
                        getModel().setValue("canreport",false);
                        getModel().endInit();
                        getView().updateView(name);
                        // The bill no longer reports, so reportingorg stays optional.
                        return;
                    }else{
                        getModel().setValue("reportingorg",reportOrg);
                    }
                }
                BasedataEdit control = getControl("reportingorg");
                control.setMustInput(true);
            }else{
                // Unticking clears reportingorg. That change fires its own property event, which
                // this switch does not handle.
                getModel().setValue("reportingorg",null);
                BasedataEdit control = getControl("reportingorg");
                control.setMustInput(false);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult=afterDoOperationEventArgs.getOperationResult();
        switch (operateKey) {

        case REPORT:
            // A null result counts as failure, so nothing is redrawn.
            if (operationResult!=null&&operationResult.isSuccess()){
                getView().updateView("reportstatus");
            }
        }
    }
}
