/*
 * Drives the project team list ("pmas_team" bills) and decides which organisations and projects
 * its filters offer and which list operations may go ahead. beforeDoOperation checks the selection
 * and the project's state, then opens the team, adjustment, team-view or change-leader forms in
 * new tabs or a modal. The page cache is the shared state: CLICK_ORG_CACHE holds the chosen
 * organisation ids as JSON, ISFIRSTINIT gates one-time filter seeding, and PROJECTCACHE/ORGCACHE
 * are read as an optional project and organisation. Changing the leader runs in three steps:
 * beforeDoOperation validates, afterDoOperation opens the modal, and closedCallBack refreshes the
 * list.
 */
package kd.pmgt.pmas.formplugin.projteam;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.validate.BillStatus;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmgt.pmas.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmas.formplugin.base.AbstractPmasListPlugin;
import kd.pmgt.pmbs.business.helper.project.ProjectPermFilterHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectTeamPermissionHelper;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.TeamAdjustTypeEnum;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Also listens for F7 selection on the "chrole" field of the "chteamentry" entry, narrowing the
 * role list to the roles the chosen member actually holds.
 */
public class ProjTeamListPlugin extends AbstractPmasListPlugin implements BeforeF7SelectListener {

    /**
     * Operation key that beforeDoOperation turns into opening the "pmas_teamadjust" form.
     */
    private static final String ADJUST_OP = "adjust";
    // 查看团队
    private static final String VIEWTEAM_OP = "viewteam";

    /**
     * Page-cache keys read at the start of beforeDoOperation; when they hold a value, the
     * operation uses that project or organisation instead of the one on the selected list row.
     */
    private static final String PROJECTCACHE = "PROJECTCACHE";
    private static final String ORGCACHE = "ORGCACHE";

    /**
     * Page-cache flag: when it is absent or "true", filterContainerInit seeds the not-closed
     * project combo items, and it then stores "false" so this happens once per page unless the
     * filter mode changes.
     */
    private static final String ISFIRSTINIT = "isfirstInit";

    /**
     * Close-callback action ids for the new-team and adjust forms; closedCallBack refreshes the
     * list for both.
     */
    private static final String CLOSEBACK_NEW = "CLOSEBACK_NEW";
    private static final String CLOSEBACK_ADJUST = "CLOSEBACK_ADJUST";

    // 变更项目负责人
    private static final String OPERATE_CALL_CHANGELEADER = "callchangeleader";
    /**
     * 保存页面缓存 key: click_org_cache
     */
    public static final String CLICK_ORG_CACHE = "click_org_cache";


    /**
     * When a search is clicked, looks for a common-filter field whose name starts with "org" and
     * takes its "Value" list as the organisation ids, for example ["100","200"] becomes [100, 200]
     * and is written to CLICK_ORG_CACHE. An empty list or any blank value yields null, and the ids
     * are then resolved through getOrgFilterIds instead.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // 筛选方案变化下：需要明确当前组织
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        List<Long> orgFilterIds = null;
        if (currentCommonFilter != null) {
            // Assumes that whenever the common-filter map is present it has a "FieldName" list; a
            // map without that key would fail here.
            Iterator<Object> iter = currentCommonFilter.get("FieldName").iterator();
            while (iter.hasNext()) {
                Object fieldName = iter.next();
                // The prefix test matches any field name beginning with "org". Every match
                // re-reads the same "Value" list and rewrites the cache, so the last matching
                // field decides what is stored.
                if (StringUtils.startsWith(fieldName.toString(), "org")) {
                    List<Object> values = currentCommonFilter.get("Value");
                    // Long.parseLong throws on any value that is not blank but not numeric, which
                    // aborts the search handling.
                    orgFilterIds = values.isEmpty() || values.stream().anyMatch(value -> (kd.bos.dataentity.utils.StringUtils.isEmpty(String.valueOf(value)))) ? null : values.stream().map(o -> Long.parseLong(o.toString())).collect(Collectors.toList());
                    this.getPageCache().put(CLICK_ORG_CACHE, SerializationUtils.toJsonString(orgFilterIds));
                }
            }
        }
        // When no usable organisation value came from the filter, falls back to the cached ids,
        // the filter defaults or the permitted organisations, in that order.
        orgFilterIds = orgFilterIds == null ? getOrgFilterIds() : orgFilterIds;
        // The not-closed project combo items are rebuilt for the resolved organisations, so they
        // follow each search.
        ProjectTeamPermissionHelper.setProjectNotCloseComboItems(this, orgFilterIds);
    }

    /**
     * Seeds the project combo on first initialisation, or again when the filter mode has changed.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        String isFirstInit = this.getPageCache().get(ISFIRSTINIT);
        // Runs before the mode flag is read, so anything this call records under
        // "ProjectSysParamPermListPlugin_mode_isChange" is picked up on the same pass.
        ProjectPermissionHelper.validateFilterModeChange(this);
        String isModeChange =  this.getPageCache().get("ProjectSysParamPermListPlugin_mode_isChange");
        if (isFirstInit == null || Boolean.parseBoolean(isFirstInit) || Boolean.parseBoolean(isModeChange)) {
            // 设置项目并未关闭下拉框数据
            List<Long> orgFilterIds = getOrgFilterIds();
            ProjectTeamPermissionHelper.setProjectNotCloseComboItems(this, orgFilterIds);
            // Marking init as done first means later filter rebuilds skip this block unless the
            // mode flag is set.
            this.getPageCache().put(ISFIRSTINIT, "false");
            // Overwrites whatever getOrgFilterIds just cached with a one-element list holding the
            // request's current organisation. Later lookups therefore start from that organisation
            // until a search click replaces it.
            this.getPageCache().put(CLICK_ORG_CACHE, SerializationUtils.toJsonString(Collections.singletonList(RequestContext.get().getOrgId())));
        }
    }

    /**
     * Only the "bd_project" reference is narrowed; F7 lookups on any other entity keep the default
     * filters.
     */
    @Override
    public void filterContainerBeforeF7Select(final BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // 目前关闭项目取值有限制
        String refEntityId = args.getRefEntityId();
        // 项目
        if (kd.bos.dataentity.utils.StringUtils.equals(refEntityId, "bd_project")) {
            // Two separate entries are added, so both must hold: the project is not closed, and
            // the project belongs to one of the organisations.
            args.getQfilters().add(ProjectTeamPermissionHelper.getProjectNotCloseFilter());
            List<Long> orgFilterIds = getOrgFilterIds();
            // The organisation condition is an OR across five organisation fields, so a project
            // matches if any one of department, pmascreateorg, org, createorg or useorg is in the
            // resolved ids.
            QFilter proOrgQFilter = new QFilter("department", "in", orgFilterIds);
            proOrgQFilter.or("pmascreateorg", "in", orgFilterIds);
            proOrgQFilter.or("org", "in", orgFilterIds);
            proOrgQFilter.or("createorg", "in", orgFilterIds);
            proOrgQFilter.or("useorg", "in", orgFilterIds);
            args.getQfilters().add(proOrgQFilter);
        }
    }

    /**
     * Does not call super and only sets the sort order, so the list shows the newest teams first.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // 排序 根据创建时间降序
        e.setOrderBy("createtime desc");
    }

    /**
     * New, edit and delete stay hidden; teams are created and changed through the "new" and
     * "adjust" operations handled in beforeDoOperation.
     */
    @Override
    public void beforeBindData(EventObject e) {
        // 隐藏按钮
        this.getView().setVisible(false, "btnnew", "btnedit", "btndel");
    }

    /**
     * Hides the same buttons again on every row click, so row-driven refreshes cannot bring them
     * back.
     */
    public void listRowClick(ListRowClickEvent evt) {
        this.getView().setVisible(false, "btnnew", "btnedit", "btndel");
    }

    /**
     * Validates each intercepted operation and either cancels it with a tip or opens the matching
     * form. Every rejection calls args.setCancel(true) and leaves the switch early.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate opertate = (FormOperate) args.getSource();

        String operateKey = opertate.getOperateKey();

        // Page-cache values are strings or null. A null project means the project must come from
        // exactly one selected list row.
        Object projectId = this.getPageCache().get(PROJECTCACHE);
        Object orgId = this.getPageCache().get(ORGCACHE);
        ListView listView = (ListView) this.getView();
        // 选中的列表项
        ListSelectedRowCollection listSelectedData = listView.getSelectedRows().getBillListSelectedRowCollection();
        switch (operateKey) {
            case "new": {
                // The project is taken from the selected team row only when exactly one row is
                // selected and no project is cached.
                if (projectId == null && listSelectedData.size() == 1) {
                    ListSelectedRow curRow = listSelectedData.get(0);
                    Object pkValue = curRow.getPrimaryKeyValue();
                    DynamicObject object = BusinessDataServiceHelper.loadSingle(pkValue, "pmas_team");
                    DynamicObject project = object.getDynamicObject("project");
                    if (project == null) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("列表选中的一条记录未设置项目。", "ProjTeamListPlugin_0",
                                        "pmgt-pmas-formplugin", new Object[0]),
                                5000);
                        args.setCancel(true);
                        break;
                    }
                    projectId = project.getPkValue();
                }
                // 团队已经存在时不允许创建
                QFilter filter = new QFilter("project", "=", projectId == null ? null : Long.valueOf(projectId.toString()));
                DynamicObjectCollection teams = QueryServiceHelper.query("pmas_team", "id,billname,billno,billstatus", new QFilter[]{filter});
                if (teams.size() > 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("该项目的团队已创建，无法再新建团队。", "ProjTeamListPlugin_1",
                                    "pmgt-pmas-formplugin", new Object[0]),
                            5000);
                    args.setCancel(true);
                    break;
                }
                // Cancels the platform's own "new" and opens the team form itself, passing
                // projectId and orgId in the parameter map.
                args.setCancel(true);
                HashMap<String, Object> param = new HashMap<>();
                param.put("formId", "pmas_team");
                param.put("projectId", projectId);
                param.put("orgId", orgId);
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
                showParameter.setStatus(OperationStatus.ADDNEW);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // Lets closedCallBack refresh the list once the new-team tab closes.
                showParameter.setCloseCallBack(new CloseCallBack(this, CLOSEBACK_NEW));
                this.getView().showForm(showParameter);
                break;
            }
            // projTeamId and type are only filled on the selected-row path. With a cached project
            // they stay null when passed on to the adjust form.
            case ADJUST_OP: {
                Object projTeamId = null;
                String type = null;
                if (projectId == null) {
                    // 列表勾选一条数据
                    if (listSelectedData.size() != 1) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请选择项目，或选中列表中的一条记录。", "ProjTeamListPlugin_2",
                                        "pmgt-pmas-formplugin", new Object[0]),
                                5000);
                        args.setCancel(true);
                        break;
                    }
                    ListSelectedRow curRow = listSelectedData.get(0);
                    // 当前行时已经生成的单据,单据ID
                    projTeamId = curRow.getPrimaryKeyValue();
                    DynamicObject object = BusinessDataServiceHelper.loadSingle(projTeamId, "pmas_team");
                    DynamicObject project = object.getDynamicObject("project");
                    type = object.getString("type");
                    if (project == null) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("列表选中的一条记录未设置项目。", "ProjTeamListPlugin_0",
                                        "pmgt-pmas-formplugin", new Object[0]),
                                5000);
                        args.setCancel(true);
                        break;
                    }
                    // Stored as a string; the lookups below go through
                    // Long.valueOf(projectId.toString()), which accepts either form.
                    projectId = project.getPkValue().toString();
                }
                // 校验逻辑，项目是否有团队
                QFilter filter1 = new QFilter("project", "=", Long.valueOf(projectId.toString()));
                DynamicObjectCollection teams1 = QueryServiceHelper.query("pmas_team", "id,billname,billno,billstatus", new QFilter[]{filter1});
                if (teams1.size() < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先创建项目团队。", "ProjTeamListPlugin_3", "pmgt-pmas-formplugin", new Object[0]), 5000);
                    args.setCancel(true);
                    break;
                }

                // Any team or adjustment bill for the project still in status A or B blocks the
                // adjustment; the tip treats these as not yet audited.
                String statusA = BillStatus.A.name();
                String statusB = BillStatus.B.name();
                QFilter filter2 = new QFilter("billstatus", "in", Arrays.asList(statusA, statusB));
                QFilter filter3 = new QFilter("project", "=", Long.valueOf(projectId.toString()));

                DynamicObjectCollection teams2 = QueryServiceHelper.query("pmas_team", "id,billname,billno,billstatus", new QFilter[]{filter2, filter3});
                if (teams2.size() > 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先审核已存在的未审核调整团队或团队。", "ProjTeamListPlugin_4",
                                    "pmgt-pmas-formplugin", new Object[0]),
                            5000);
                    args.setCancel(true);
                    break;
                }
                // 校验项目状态，基于项目状态的禁用配置是否禁用团队调整
                DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, "bd_project");
                if (project.getDynamicObject("prostatus") != null) {
                    String proStatusId = project.getDynamicObject("prostatus").getPkValue().toString();
                    QFilter formIdFilter = new QFilter("entryentity.entityobject", "=", "pmas_team");
                    QFilter ctrlTargetFilter = new QFilter("entryentity.ctrltarget", "=", "DISABLE");
                    QFilter enableFilter = new QFilter("enable", "=", DefaultEnum.YES.getValue());
                    DynamicObject[] statusList = BusinessDataServiceHelper.load("bd_projectstatus_perm", "projectstatus", new QFilter[]{formIdFilter, enableFilter, ctrlTargetFilter});
                    if (statusList.length > 0) {
                        // Rules without a project status are skipped before their ids are
                        // collected, so the contains check only sees real status ids.
                        List<String> statusIdList = Arrays.stream(statusList).filter(dyn -> dyn.getDynamicObject("projectstatus") != null).map(dyn -> dyn.getDynamicObject("projectstatus").getPkValue().toString()).collect(Collectors.toList());
                        if (statusIdList.contains(proStatusId)) {
                            this.getView().showTipNotification(
                                    String.format(ResManager.loadKDString("项目处于“%s”状态，无法调整。", "ProjTeamListPlugin_5",
                                            "pmgt-pmas-formplugin", new Object[0]), project.getString("prostatus.name")),
                                    5000);
                            args.setCancel(true);
                            break;
                        }
                    }
                }
                HashMap<String, Object> map = new HashMap();
                map.put("formId", "pmas_teamadjust");
                FormShowParameter showParameter1 = FormShowParameter.createFormShowParameter(map);
                showParameter1.setCustomParam("projectId", projectId);
                // The organisation falls back to the first selected row's main org only when no
                // organisation is cached and a row is selected; with neither it stays null.
                ListSelectedRow currRow = listSelectedData.isEmpty() ? null : listSelectedData.get(0);
                // 传递组织
                showParameter1.setCustomParam("orgId", orgId != null || currRow == null ? orgId : Long.valueOf(currRow.getMainOrgId()));
                // 传递 团队id
                showParameter1.setCustomParam("projTeamId", projTeamId);
                // 传递 团队单据类型（非调整/调整）
                showParameter1.setCustomParam("type", type);
                showParameter1.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter1.setStatus(OperationStatus.ADDNEW);
                // The adjust tab's close also refreshes the list through closedCallBack.
                showParameter1.setCloseCallBack(new CloseCallBack(this, CLOSEBACK_ADJUST));
                this.getView().showForm(showParameter1);
                break;
            }
            // Resolves the project the same way as adjust, then opens the read-only team view. No
            // close callback is set, so closing it does not refresh the list.
            case VIEWTEAM_OP: {
                // 无项目Id时提示
                if (projectId == null) {
                    // 列表勾选一条数据
                    if (listSelectedData.size() != 1) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请选择项目，或选中列表中的一条记录。", "ProjTeamListPlugin_2",
                                        "pmgt-pmas-formplugin", new Object[0]),
                                5000);
                        args.setCancel(true);
                        break;
                    }
                    ListSelectedRow curRow = listSelectedData.get(0);
                    Object pkValue = curRow.getPrimaryKeyValue();
                    DynamicObject object = BusinessDataServiceHelper.loadSingle(pkValue, "pmas_team");
                    DynamicObject project = object.getDynamicObject("project");
                    if (project == null) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("列表选中的一条记录未设置项目。", "ProjTeamListPlugin_0",
                                        "pmgt-pmas-formplugin", new Object[0]),
                                5000);
                        args.setCancel(true);
                        break;
                    }

                    projectId = project.getPkValue().toString();
                }
                // 打开查看团队页面
                HashMap<String, Object> map1 = new HashMap();
                map1.put("formId", "pmas_teamview");
                FormShowParameter showParameter2 = FormShowParameter.createFormShowParameter(map1);
                showParameter2.setCustomParam("projectId", projectId);
                showParameter2.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter2.setStatus(OperationStatus.EDIT);
                this.getView().showForm(showParameter2);
                break;
            }
            // Only validates; if nothing here cancels, the operation proceeds and afterDoOperation
            // opens the change-leader modal.
            case OPERATE_CALL_CHANGELEADER: {
                // 未选或已选多条时
                if (listSelectedData.size() != 1) {
                    this.getView().showMessage(
                            ResManager.loadKDStringExt("请选择一个项目，或者选中列表中的一条记录。",
                                    "ProjTeamListPlugin_6", "pmgt-pmas-formplugin", new Object[0]));
                    args.setCancel(true);
                    break;
                }
                // Exactly one selected row is expected at this point; the row above rejects none or
                // more than one.
                ListSelectedRow selRow = listSelectedData.get(0);
                DynamicObject projTeamObj = BusinessDataServiceHelper.loadSingle(selRow.getPrimaryKeyValue(), "pmas_team");
                DynamicObject project = projTeamObj.getDynamicObject("project");
                // A team without a project is refused, as adjust refuses it; a project without a
                // status ends the checks without cancelling, so the operation still goes ahead.
                if (project == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("列表选中的一条记录未设置项目。", "ProjTeamListPlugin_0",
                                    "pmgt-pmas-formplugin", new Object[0]),
                            5000);
                    args.setCancel(true);
                    break;
                }
                DynamicObject proStatus = project.getDynamicObject("prostatus");
                if (proStatus == null) {
                    break;
                }
                // 业务关闭或财务关闭时无法修改
                if (proStatus.getString("number").equals(ProjectStatusEnum.BUSSINESS_CLOSE.getValue()) || proStatus.getString("number").equals(ProjectStatusEnum.FINANCIAL_CLOSE.getValue())) {
                    this.getView().showMessage(String.format(ResManager.loadKDStringExt("该项目已“%s”，无法更改负责人。", "ProjTeamListPlugin_7",
                                    "pmgt-pmas-formplugin", new Object[0]), ProjectStatusEnum.getEnumById(proStatus.getPkValue())
                            .getName()));
                    args.setCancel(true);
                    break;
                }
                // Any team bill for the project not in the CHECKED status blocks the change, and
                // the message quotes the bill number of the first one found.
                DynamicObject[] uncheckedTeams = QueryDataServiceUtils.loadDyn("pmas_team", "id,billno", new QFilter[] {new QFilter("project", "=", project.getPkValue()).and("billstatus", "<>", StatusEnum.CHECKED.getValue())});
                if (uncheckedTeams != null && uncheckedTeams.length > 0) {
                    this.getView().showMessage(String.format(ResManager.loadKDStringExt("存在项目团队编制或审核中的单据“%s”，请等待审核通过后再变更项目负责人。", "ProjTeamListPlugin_8",
                            "pmgt-pmas-formplugin", new Object[0]), uncheckedTeams[0].get("billno")));
                    args.setCancel(true);
                    break;
                }
                break;
            }
            // With exactly one selected row of type "ADJUST", the flow-chart operation is pointed
            // at the "pmas_teamadjust" entity; otherwise its parameters are left unchanged.
            case "viewflowchart": {
                Map<String, Object> parameter = opertate.getParameter();
                if (listSelectedData.size() == 1) {
                    ListSelectedRow curRow = listSelectedData.get(0);
                    Object pkValue = curRow.getPrimaryKeyValue();
                    DynamicObject team = BusinessDataServiceHelper.loadSingle(pkValue, "pmas_team");
                    String type = team.getString("type");
                    if (StringUtils.equals(BillTypeEnum.ADJUST.getValue(), type)) {
                        parameter.put("entityName","pmas_teamadjust");
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reroutes bill-number links to the form that matches the team bill's type. Links on other
     * fields keep the default behaviour.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        // The clicked row is the list's current row. The row index counts across pages while the
        // current page may hold fewer rows than a page, so no remainder of it finds the row.
        ListSelectedRow curRow = list.getCurrentSelectedRowInfo();
        if ("billno".equals(fieldName)) {
            // 消除默认超链接
            Object pkValue = curRow.getPrimaryKeyValue();
            DynamicObject object = BusinessDataServiceHelper.loadSingle(pkValue, "pmas_team");

            // Type NEW opens "pmas_team" and type ADJUST opens "pmas_teamadjust", both for
            // editing. For any other type the default link is not cancelled.
            if (BillTypeEnum.NEW.getValue().equals(object.getString("type"))) {
                // 打开项目团队单据
                args.setCancel(true);
                HashMap<String, Object> map = new HashMap();
                map.put("formId", "pmas_team");
                map.put("pkId", object.getPkValue().toString());
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.EDIT);
                this.getView().showForm(showParameter);
            } else if (BillTypeEnum.ADJUST.getValue().equals(object.getString("type"))) {
                args.setCancel(true);
                HashMap<String, Object> map = new HashMap();
                map.put("formId", "pmas_teamadjust");
                map.put("pkId", object.getPkValue().toString());
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.EDIT);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * All three callback ids (new team, adjust, change leader) simply refresh the list; any other
     * action id is ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent close) {
        super.closedCallBack(close);
        String actionId = close.getActionId();
        switch (actionId) {
            case CLOSEBACK_NEW:
                this.getView().invokeOperation("refresh");
                break;
            case CLOSEBACK_ADJUST:
                this.getView().invokeOperation("refresh");
                break;
            case OPERATE_CALL_CHANGELEADER:
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * For "chrole", the member on the current "chteamentry" row must be chosen first. The F7 then
     * lists only roles that user holds; for role-change and charger change types the row's
     * previous role is removed. For example, roles {r1, r2} with previous role r1 and ROLECHANGE
     * leave only r2.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        int curRowIndex = this.getModel().getEntryCurrentRowIndex("chteamentry");
        switch (key) {
            case "chrole":
                // 选中原角色后其他修复角色不允许和原角色相同 且人员只能选那些有那些角色的
                DynamicObject member = (DynamicObject) this.getModel().getValue("chmember", curRowIndex);
                String changeType = (String) this.getModel().getValue("changetype", curRowIndex);
                if (member == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择人员。", "ProjTeamListPlugin_9", "pmgt-pmas-formplugin", new Object[0]), 5000);
                    e.setCancel(true);
                    break;
                }
                // The returned role set is changed in place by the removal below and then used as
                // the id filter; an empty set leaves nothing to pick.
                Set<String> roles = PermissionServiceHelper.getRolesByUser(Long.valueOf(member.getPkValue().toString()));
                if (changeType.equals(TeamAdjustTypeEnum.ROLECHANGE.getValue()) || changeType.equals(TeamAdjustTypeEnum.RC_REMOVECHARGER.getValue()) || changeType.equals(TeamAdjustTypeEnum.RC_SETCHARGER.getValue())) {
                    DynamicObject preRole = (DynamicObject) this.getModel().getValue("prerole", curRowIndex);
                    // Assumes "prerole" is filled for these change types; a null previous role
                    // would fail here.
                    roles.remove(preRole.getPkValue().toString());
                }
                param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", roles));
                break;
        }
    }

    /**
     * Only a successful change-leader operation opens the "pmas_changeproleader" modal. It passes
     * the selected team's project under the key "projectID", and closing the modal refreshes the
     * list.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (StringUtils.equals(OPERATE_CALL_CHANGELEADER, operateKey) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            ListSelectedRowCollection selectedRows = ((ListView)this.getView()).getSelectedRows().getBillListSelectedRowCollection();
            ListSelectedRow selectedRow = selectedRows.get(0);
            DynamicObject projTeamObj = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), "pmas_team");
            HashMap<String, Object> param = new HashMap();
            param.put("formId", "pmas_changeproleader");
            DynamicObject projObj = projTeamObj.getDynamicObject("project");
            param.put("projectID", projObj.getPkValue());
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, OPERATE_CALL_CHANGELEADER));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 取到权限内组织
     */
    protected List<Long> getOrgFilterIds() {
        // Resolves the organisation ids in order: cached JSON first, then the org filter's default
        // values (which are cached), then every organisation the current user is permitted for. A
        // blank default value makes the result null, which leads to the permission lookup.
        List<Long> orgIds = null;
        if (this.getPageCache().get(CLICK_ORG_CACHE) != null) {
            orgIds = this.getPageCache().get(CLICK_ORG_CACHE) != null ? SerializationUtils.fromJsonStringToList(this.getPageCache().get(CLICK_ORG_CACHE), Long.class) : null;
        } else {
            CommonFilterColumn orgFilterColumn = ProjectPermFilterHelper.getOrgFilter((IListView) this.getView(), "org");
            // 取组织
            if (orgFilterColumn != null) {
                List<Object> orgValues = orgFilterColumn.getDefaultValues();
                // 存在空则返回空
                orgIds = orgValues.stream().anyMatch(value -> (kd.bos.dataentity.utils.StringUtils.isEmpty(String.valueOf(value)))) ? null : orgValues.stream().map(o -> Long.parseLong(o.toString())).collect(Collectors.toList());
                this.getPageCache().put(CLICK_ORG_CACHE, SerializationUtils.toJsonString(orgIds));
            }
        }
        if (orgIds == null) {
            ListView view = (ListView) this.getView();
            String billFormId = view.getBillFormId();
            String appId = this.getView().getFormShowParameter().getAppId();
            // The permission-item arguments are fixed literals combined with the current user, app
            // and bill form. This result is returned but never written to the cache, so it is
            // looked up again on every call.
            orgIds = ProjectPermissionHelper.getAllPermOrgsByPermItem("15", String.valueOf(RequestContext.get().getCurrUserId()), appId, billFormId, "47150e89000000ac");
        }
        return orgIds;
    }

}
