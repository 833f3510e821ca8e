/*
 * Drives a list of project approval applications grouped by a project-kind tree, limiting the tree
 * and the filter choices to project kinds and organisations the current user may see. Creating a
 * bill is a two-step handshake: beforeDoOperation checks the chosen tree node and its project-kind
 * control setting and leaves the setting id in the page cache under "projectKindSetting", then
 * beforeShowBill consumes that id to choose the new bill's type. The common-filter search stores
 * the chosen organisations under "CLICK_ORG", and getCustomQFilter reads them back to rebuild the
 * tree's project kinds. The organisation filters use the user's departments, or the current
 * organisation when the user has none.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pmgt.pmas.formplugin.base.AbstractGroupTreeListPlugin;
import kd.pmgt.pmbs.business.projectkind.ProjectKindService;
import kd.pmgt.pmbs.common.utils.BuildCommonFilterList;

import org.apache.commons.collections4.CollectionUtils;

public class ProApprovalApplyListPlugin extends AbstractGroupTreeListPlugin implements TreeNodeClickListener {
    public static final String KEY_TREESEARCHAP = "searchap";
    private static final String CLICK_ORG = "CLICK_ORG";
    private static final String SEARCH_USER_ORG_ID = "org";
    private static final String CACHE_CONFIRM = "confirm";
    private static final String CACHE_NO_CONFIRM = "no_confirm";
    private static final String ISFIRSTINIT = "isfirstInit";
    private ProjectKindService projectKindService = new ProjectKindService();

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter parameter = e.getParameter();
        Object currentNodeId = this.getTreeModel().getCurrentNodeId();
        // A node id other than the fixed id compared here is passed to the bill as its "group"
        // only when a bd_projectkind record with that id exists, so a node that is not a project
        // kind sets no group.
        if (currentNodeId != null && !currentNodeId.equals("8609760E-EF83-4775-A9FF-CCDEC7C0B689")) {
            boolean isExist = QueryServiceHelper.exists("bd_projectkind", currentNodeId);
            if (isExist) {
                parameter.setCustomParam("group", currentNodeId);
            }
        }

        String projectKindSettingId = this.getView().getPageCache().get("projectKindSetting");
        // The cached id is removed before use, so it applies only to the bill opened right after
        // the "new" check and a later open cannot pick up a stale setting.
        this.getView().getPageCache().remove("projectKindSetting");
        if (StringUtils.isNotEmpty(projectKindSettingId)) {
            DynamicObject projectKindSetting = BusinessDataServiceHelper.loadSingle(Long.parseLong(projectKindSettingId), EntityMetadataCache.getDataEntityType("pmbs_prokindctrlsetting"));
            DynamicObject billType = (DynamicObject)projectKindSetting.get("proapplybilltype");
            // A setting without a bill type leaves the parameter's default bill type unchanged.
            if (billType != null) {
                parameter.setBillTypeId(billType.getPkValue().toString());
            }
        }

    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // Hides the tree toolbar's new, edit and delete buttons, so the project-kind groups cannot
        // be changed from this list.
        this.getView().setVisible(false, new String[]{"btnnew", "btnedit", "btndel"});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "new":
                Object currentNodeId = this.getTreeModel().getCurrentNodeId();
                // Only numeric node ids are project-kind records; the fixed id compared here is
                // refused as well.
                if (!StringUtils.isNumeric((String) currentNodeId) || currentNodeId.equals("8609760E-EF83-4775-A9FF-CCDEC7C0B689")) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择项目分类明细节点。", "ProApprovalApplyListPlugin_0", "pmgt-pmas-formplugin", new Object[0]));
                    args.setCancel(true);
                    break;
                }


                // Looks the node up from the root, down to depth 20; a node with children is not a
                // detail node.
                TreeNode node =this.getTreeModel().getRoot().getTreeNode(currentNodeId.toString(), 20);
                if (node !=null && node.getChildren() !=null && !node.getChildren().isEmpty())
                {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择项目分类明细节点。", "ProApprovalApplyListPlugin_0", "pmgt-pmas-formplugin", new Object[0]));
                    args.setCancel(true);
                    break;
                }

                // 校验项目分类管控设置
                QFilter proKindFilter = new QFilter("projectkind", "=", Long.parseLong(String.valueOf(currentNodeId)));
                String selectProperties = String.join(",", "enable", "proapplybilltype");
                DynamicObject projectKindControlSetting = BusinessDataServiceHelper.loadSingle("pmbs_prokindctrlsetting", selectProperties, new QFilter[]{proKindFilter});
                // With no control setting for the kind, creating is cancelled and the message
                // names the node's text.
                if (projectKindControlSetting == null && node != null) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("请对%s进行项目分类管控设置，再进行操作。", "ProApprovalApplyListPlugin_1", "pmgt-pmas-formplugin", new Object[0]), node.getText()));
                    args.setCancel(true);
                    return;
                }

                if (projectKindControlSetting != null && node != null && !projectKindControlSetting.getBoolean("enable")) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("请启用“%s”的项目分类管控设置，再进行操作。", "ProApprovalApplyListPlugin_2", "pmgt-pmas-formplugin", new Object[0]), node.getText()));
                    args.setCancel(true);
                    return;
                }

                if (projectKindControlSetting != null) {
                    // The setting of a new that goes ahead is cached; beforeShowBill reads and
                    // removes it.
                    this.getPageCache().put("projectKindSetting", projectKindControlSetting.getPkValue().toString());
                }
                break;
        }

    }

    @Override
    public String getGroupName() {
        return "bd_projectkind";
    }

    /**
     * Rebuilds the tree's filter from the organisations cached by the last common-filter search.
     * For example, with nothing cached and current org 100, the authorized kinds for [100] with
     * ids 1 and 2 give the filter id in {1, 2}.
     */
    public QFilter getCustomQFilter() {
        List<Long> clickOrg = getClickOrg(this.getPageCache());
        List<Long> orgIds = clickOrg.isEmpty() ? Collections.singletonList(RequestContext.get().getOrgId()) : clickOrg;
        // A null first argument is passed together with the organisation list; the returned kinds'
        // primary keys form the id set.
        DynamicObject[] proKinds = projectKindService.getAuthorizedProjectKindList(null, orgIds);
        Set<Object> ids = Arrays.stream(proKinds).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        return new QFilter("id", "in", ids);
    }

    /**
     * Caches the organisations chosen in an org common filter so that getCustomQFilter can limit
     * the tree to them.
     */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        if (currentCommonFilter != null) {
            // When fast-filter values are present, the method returns before reaching the
            // superclass search handling.
            if (args.getFastFilterValues().size() > 0) {
                return;
            }
            // Only the first field name is read, and this assumes the map holds a "FieldName"
            // entry.
            String fieldName = currentCommonFilter.get("FieldName").get(0).toString();
            if (StringUtils.startsWith(fieldName, SEARCH_USER_ORG_ID)) {
                List<Object> commonFilterValue = currentCommonFilter.get("Value");
                List<Long> userOrgIds;
                // For example, Value ["101", "102"] becomes [101, 102]. An empty list, or a blank
                // first value, falls back to the current organisation.
                if (!CollectionUtils.isEmpty(commonFilterValue) && !StringUtils.isBlank(commonFilterValue.get(0).toString())) {
                    userOrgIds = commonFilterValue.stream().map(Object::toString).map(Long::parseLong).collect(Collectors.toList());
                } else {
                    userOrgIds = Collections.singletonList(RequestContext.get().getOrgId());
                }

                cacheClickOrg(this.getPageCache(), userOrgIds);
            }
        }

        super.filterContainerSearchClick(args);
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> qFilters = args.getQfilters();
        String fieldEntityId = args.getRefEntityId();
        // Company, project-organisation and implementing-organisation lookups get the
        // department-based organisation filter; any other lookup on bd_projectkind is limited to
        // kinds authorized for the current organisation.
        if (!StringUtils.contains(fieldName, "company") && !StringUtils.contains(fieldName, "projectorg") && !StringUtils.contains(fieldName, "implementorg")) {
            //获取有权的projectKind
            if (StringUtils.equals(fieldEntityId, "bd_projectkind")) {
                DynamicObject[] proKinds = projectKindService.getAuthorizedProjectKindList(null, Long.valueOf(RequestContext.get().getOrgId()));
                Set<Object> ids = Arrays.stream(proKinds).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
                qFilters.add(new QFilter("id", "in", ids));
            }
        } else {
            qFilters.add(setImpOrgFilter());
        }
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        String isFirstInit = this.getPageCache().get(ISFIRSTINIT);
        // Runs when the cache has no "isfirstInit" flag or holds "true"; any other value skips the
        // combo setup.
        if (isFirstInit == null || Boolean.parseBoolean(isFirstInit)) {
            List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();

            for (FilterColumn filterColumn : filterColumnList) {
                String fieldName = filterColumn.getFieldName();
                if (StringUtils.equals("company.name", fieldName) || StringUtils.equals("projectorg.name", fieldName) || StringUtils.equals("implementorg.name", fieldName)) {
                    CommonFilterColumn orgFilterColumn = (CommonFilterColumn)filterColumn;
                    this.setOrgComboItems(orgFilterColumn);
                    // Stops at the first organisation column found, so only that one column
                    // receives combo items.
                    return;
                }
            }
        }

    }

    /**
     * Builds bos_org combo items from the department-based filter and replaces the column's items
     * only when at least one item was built; otherwise the column keeps its existing items.
     */
    protected void setOrgComboItems(CommonFilterColumn orgFilterColumn) {
        List<ComboItem> combos = new ArrayList<>(16);
        QFilter qFilter = this.setImpOrgFilter();
        if (qFilter != null) {
            combos = BuildCommonFilterList.buildComboItem("bos_org", qFilter);
        }

        if (combos.size() > 0) {
            orgFilterColumn.setComboItems(combos);
        }

    }

    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // When the page cache holds a node id under "focusnode_key" that is not the fixed id, the
        // list is narrowed to bills whose group equals that id; the id must parse as a long.
        String nodeId = this.getPageCache().get("focusnode_key");
        if (StringUtils.isNotEmpty(nodeId) && !nodeId.equals("8609760E-EF83-4775-A9FF-CCDEC7C0B689")) {
            e.getQFilters().add(new QFilter("group", "=", Long.parseLong(nodeId)));
        }

    }

    /**
     * Restricts organisations to the current user's departments. A user with no departments gets
     * the current organisation alone, so the filter never matches every organisation.
     */
    protected QFilter setImpOrgFilter() {
        List<Long> departments = UserServiceHelper.getUserDepartment(RequestContext.get().getCurrUserId(), false);
        QFilter qFilter;
        if (departments.isEmpty()) {
            qFilter = new QFilter("id", "=", RequestContext.get().getOrgId());
        } else {
            qFilter = new QFilter("id", "in", departments);
        }

        return qFilter;
    }

    public static void cacheClickOrg(IPageCache pageCache, List<Long> orgIds) {
        // Stores the ids as a JSON string under "CLICK_ORG"; getClickOrg reads the same key.
        pageCache.put(CLICK_ORG, SerializationUtils.toJsonString(orgIds));
    }

    public static List<Long> getClickOrg(IPageCache pageCache) {
        String clickOrgJson = pageCache.get(CLICK_ORG);
        // A missing or empty entry gives an empty list, which getCustomQFilter treats as "use the
        // current organisation".
        if (StringUtils.isEmpty(clickOrgJson)) {
            return Collections.emptyList();
        } else {
            return SerializationUtils.fromJsonString(clickOrgJson, List.class);
        }
    }
}
