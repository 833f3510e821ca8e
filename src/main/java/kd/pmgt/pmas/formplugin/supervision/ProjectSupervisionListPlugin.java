/*
 * Keeps a supervision list's project context and uses it whenever a supervision bill is opened.
 * When the list binds, the project and projectkind show parameters are copied into the page cache.
 * beforeShowBill reads them back from the cache and passes them to the bill form as projectId and
 * projectkind. The newentity operation works out which supervision form to open for one project.
 * It takes the project from the show parameters or from the first selected row, checks the
 * project's status on its pmas_pro_approval record, and then either warns, opens an existing bill
 * or opens a new one.
 */
package kd.pmgt.pmas.formplugin.supervision;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.formplugin.base.AbstractPmgtTreeListPlugin;

/**
 * List plugin for pmas_projectsupervision bills; the only state it shares across events is the
 * page cache.
 */
public class ProjectSupervisionListPlugin extends AbstractPmgtTreeListPlugin {

    /**
     * 新建
     */
    private final static String OPERATE_NEW = "newentity";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // Either parameter may be absent when the list is opened without a project context.
        String project = formShowParameter.getCustomParam("project");
        String projectKind = formShowParameter.getCustomParam("projectkind");
        Map<String, String> map = new HashMap<>(16);
        if(StringUtils.isNotBlank(project)){
            map.put("project", project);
        }
        if(StringUtils.isNotBlank(projectKind)){
            map.put("projectkind", projectKind);
        }
        // Blank values are never written, so the isNotBlank checks in beforeShowBill skip them and
        // no custom parameter is set.
        this.getView().getPageCache().put(map);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Only the newentity key is handled; every other operation passes through untouched.
        switch (formOperate.getOperateKey()) {
            case OPERATE_NEW:
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                String project = formShowParameter.getCustomParam("project");
                // Without a project parameter, the project is read from the bill in the first
                // selected row. With no row selected, the method returns without a tip and the
                // rest of the checks are skipped.
                if(StringUtils.isBlank(project)){
                    ListSelectedRowCollection selectedRows = ((ListView)this.getView()).getSelectedRows().
                            getBillListSelectedRowCollection();
                    if(selectedRows.size() == 0){
                        return;
                    }
                    ListSelectedRow row = selectedRows.get(0);
                    Object supervisionId =  row.getPrimaryKeyValue();
                    DynamicObject supervision = BusinessDataServiceHelper.loadSingle(supervisionId,"pmas_projectsupervision");
                    if(supervision!= null ){
                        DynamicObject pro = supervision.getDynamicObject("project");
                        if(pro != null){
                            project = pro.getPkValue().toString();
                        }
                    }
                }
                String projectkind = formShowParameter.getCustomParam("projectkind");
                //查询项目是否存在审批中的调整项目轨迹
                QFilter billStatusFilter =  new QFilter("billstatus","=",StatusEnum.UNCHECKED.getValue());
                // proFilter is shared by all three supervision queries below and requires project
                // to parse as a long.
                QFilter proFilter = new QFilter("project.id","=",Long.valueOf(project));
                // Loads the single approval record for the project with only its prostatus field.
                // A missing record and a missing status both lead to the tip in the outer else
                // branch.
                DynamicObject proApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval","prostatus",
                        new QFilter[]{new QFilter("pro.id","=",Long.valueOf(project))});
                DynamicObject proStatus = null;
                if(null != proApproval){
                    proStatus = proApproval.getDynamicObject("prostatus");
                }
                // These three status numbers block the operation, and the tip quotes the status
                // name.
                if(null != proStatus){
                    if(proStatus.getString("number").equals(ProjectStatusEnum.BUSSINESS_CLOSE.getValue()) ||
                            proStatus.getString("number").equals(ProjectStatusEnum.FINANCIAL_CLOSE.getValue()) ||
                            proStatus.getString("number").equals("FAILED_S") ){
                        this.getView().showTipNotification(String.format(ResManager.loadKDString(
                                "项目“%s”无法调整“工作督导”。","ProjectSupervisionListPlugin_1",
                                "pmgt-pmas-formplugin"),proStatus.getString("name")));
                }else{
                        // The checks run in a fixed order: status B stops with a tip, status A
                        // opens that bill, and status C with the latest version opens that bill.
                        // Only when all three find nothing is a new form opened. Example: a
                        // project with one A bill and one latest C bill opens the A bill, because
                        // that check returns first.
                        DynamicObject[] supervisions = QueryDataServiceUtils.loadDyn("pmas_projectsupervision","id",
                                new QFilter[]{billStatusFilter,proFilter});

                        if(null != supervisions && supervisions.length > 0){
                            this.getView().showTipNotification(ResManager.loadKDString(
                                    "当前项目存在未审批的调整记录，请勿重复调整。",
                                    "ProjectSupervisionListPlugin_2","pmgt-pmas-formplugin"));
                            return;
                        }
                        // Reassigning billStatusFilter keeps proFilter and changes only the status
                        // that is matched.
                        billStatusFilter = new QFilter("billstatus","=",StatusEnum.TEMPSAVE.getValue());
                        supervisions = QueryDataServiceUtils.loadDyn("pmas_projectsupervision", "id",
                                new QFilter[]{billStatusFilter, proFilter});
                        if(null != supervisions && supervisions.length > 0){
                            //直接打开当前项目监督
                            DynamicObject supervision = supervisions[0];
                            BillShowParameter billShowParameter = new BillShowParameter();
                            billShowParameter.setPkId(supervision.getPkValue());
                            billShowParameter.setFormId("pmas_projectsupervision");
                            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                            this.getView().showForm(billShowParameter);
                            return;
                        }
                        billStatusFilter = new QFilter("billstatus","=",StatusEnum.CHECKED.getValue());
                        QFilter latestFilter = new QFilter("latestversion","=",true);
                        supervisions = QueryDataServiceUtils.loadDyn("pmas_projectsupervision", "auditdate",
                                new QFilter[]{billStatusFilter,proFilter,latestFilter});
                        HashMap<String, Object> map = new HashMap<>(16);
                        // The first returned record is opened by its primary key through a generic
                        // form show parameter in a new main tab.
                        if(supervisions.length > 0){
                            DynamicObject supervision = supervisions[0];
                            map.put("formId","pmas_projectsupervision");
                            map.put("pkId",supervision.getPkValue());
                            FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
                            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                            this.getView().showForm(parameter);
                            return;
                        }
                        // The map is still empty here, because the branch above returns whenever
                        // it fills the map. projectId is passed as a string, while projectkind is
                        // parsed to Long and, as in beforeShowBill, left out when the list has none.
                        map.put("formId","pmas_projectsupervision");
                        map.put("projectId",project);
                        if(StringUtils.isNotBlank(projectkind)){
                            map.put("projectkind",Long.valueOf(projectkind));
                        }
                        FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
                        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        this.getView().showForm(parameter);
                    }
                }else{
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "项目未立项通过，无法进行“工作督导调整”。","ProjectSupervisionListPlugin_0",
                            "pmgt-pmas-formplugin"));
                }
            // The case has no break, so it falls into default, which only exits the switch.
            default:
                break;
        }

    }

    /**
     * 列表新建时，携带默认参数
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The cached strings come from beforeBindData and are parsed to Long here. For example, a
        // cached "1001" becomes projectId 1001 on the new bill.
        super.beforeShowBill(e);
        String projectKindID = this.getView().getPageCache().get("projectkind");
        String projectID = this.getView().getPageCache().get("project");

        if(StringUtils.isNotBlank(projectID)){
            e.getParameter().setCustomParam("projectId",Long.valueOf(projectID));
        }
        if(StringUtils.isNotBlank(projectKindID)){
            e.getParameter().setCustomParam("projectkind",Long.valueOf(projectKindID));
        }

    }
}
