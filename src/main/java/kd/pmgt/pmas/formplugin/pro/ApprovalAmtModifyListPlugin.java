/*
 * Customizes the change-bill list: a click on the project name opens a project kanban tab instead
 * of the bill, and filter pickers for project kind show only the kinds the current org is
 * authorized for. The hyperlink handler loads the clicked bill, finds an approval of its project
 * whose status is not "A", and passes that approval's id to the kanban form.
 * filterContainerBeforeF7Select sends every filter field whose name starts with "kind" through
 * beforeProjectKindSelect.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmas.formplugin.base.AbstractPmasListPlugin;
import kd.pmgt.pmbs.business.projectkind.ProjectKindService;
import kd.pmgt.pmbs.common.enums.StatusEnum;

// 变更单列表插件
public class ApprovalAmtModifyListPlugin extends AbstractPmasListPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        Object billId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        String billFormId = billList.getBillFormId();
        String fieldName = args.getFieldName();
        // Only the project name link is handled here. The default link action is cancelled even
        // when no approval is found, and then nothing opens.
        if ("project_name".equals(fieldName)) {
            args.setCancel(true);
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, billFormId);
            QFilter qFilter = new QFilter("pro", "=", bill.getDynamicObject("project").getPkValue());
            // Approvals in status "A" are excluded. When several approvals match, the first one
            // returned is used.
            qFilter.and(new QFilter("billstatus", "!=", StatusEnum.TEMPSAVE.getValue()));
            DynamicObject[] projectApprovals = QueryDataServiceUtils.loadDyn("pmas_pro_approval", "id", new QFilter[]{qFilter});
            if (projectApprovals != null && projectApprovals.length > 0) {
                Map<Object, Object> custormMap = new HashMap<>(10);
                custormMap.put("proAppId", projectApprovals[0].getPkValue());
                Map<String, Object> map = new HashMap<>(10);
                map.put("formId", "pmba_projectkanban");
                map.put("customParams", custormMap);
                // The kanban form gets the approval id through the "proAppId" custom parameter and
                // opens as a new main tab.
                FormShowParameter showParameter = BillShowParameter.createFormShowParameter(map);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent event) {
        super.filterContainerBeforeF7Select(event);
        String fieldName = event.getFieldName();
        // 处理项目类型的F7过滤
        if (fieldName.startsWith("kind")) {
            ProjectKindService projectKindService = new ProjectKindService();
            beforeProjectKindSelect(event, projectKindService);
        }
    }

    /**
     * Points the F7 at "bd_projectkind", matched by id, and limits the choices to the ids that
     * ProjectKindService returns for the org of the current request context.
     */
    public void beforeProjectKindSelect(BeforeFilterF7SelectEvent event, ProjectKindService projectKindService) {
        event.setRefEntityId("bd_projectkind");
        event.setRefPropKey("id");

        // 获取当前组织有权限的项目类型
        DynamicObject[] proKinds = projectKindService.getAuthorizedProjectKindList(null, Long.valueOf(RequestContext.get().getOrgId()));
        Set<Object> ids = Arrays.stream(proKinds).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        event.getQfilters().add(new QFilter("id", "in", ids));
    }

}
