/*
 * Drives the list page for project approval applications: a tree of project kinds on the left
 * scopes the list, and list hooks restrict rows by org and project permission, check toolbar
 * operations and open follow-up forms. The page cache carries state between events: the orgs
 * chosen in the common filter (CLICK_ORG and the unuseorg flag), the tree node last clicked, and
 * the control-setting id picked before a new bill opens. filterContainerSearchClick, search,
 * afterBindData and the refresh operation all rebuild the tree from the cached orgs.
 * beforeDoOperation runs the permission check and then validates by operation key, cancelling,
 * throwing or opening another form, while afterDoOperation opens forms once an operation has run.
 * setFilter narrows rows by authorized kind and, when team permission is on, by a precomputed id
 * list; a custom data provider then fills each page with the newest project address and leader.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.InitOperateOptionEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;
import kd.pmgt.pmas.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmbs.business.helper.project.ProjectPermFilterHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectTeamPermissionHelper;
import kd.pmgt.pmbs.business.projectkind.ProjectKindService;
import kd.pmgt.pmbs.business.utils.ReportConfigUtils;
import kd.pmgt.pmbs.common.enums.FieldTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.approval.ApprovalStatusEnum;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmbs.formplugin.base.AbstractPmgtTreeListPlugin;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 项目立项申请.
 */
@SdkDeprecated
public class ProjectApprovalListPlugin extends AbstractPmgtTreeListPlugin implements TreeNodeClickListener,
    SearchEnterListener, ClickListener {
	private static final Log logger = LogFactory.getLog(ProjectApprovalListPlugin.class);

	/**
	 * Operation keys compared with FormOperate.getOperateKey(); "new" and "refresh" are also among
	 * the keys that skip initOperateOption and checkProOpPerm.
	 */
	private static final String OPERATE_NEW = "new";
	private static final String OPERATE_REFRESH = "refresh";

	/**
	 * 组按钮显示标志数组
	 */
	private static final String[] GROUP_OPERATE_FLAG = {"btnnew", "btndel", "btnedit"};

	private static final String OPERATE_PROJECT_KANBAN = "prokanban";// 立项申请查看项目看板

	private static final String OPERATE_PROADJUST = "appadjust";// 项目立项申请调整

	// 调整记录
	private static final String OPERATE_CHECKADJUST = "adjustrecord";

	// 核准
	private static final String OPERATE_APPROVAL = "approval";

	/**
	 * Key of the leader change operation: beforeDoOperation checks the selection and team bills,
	 * and afterDoOperation opens the change form only after the operation succeeds.
	 */
	private static final String OPERATE_CALL_CHANGELEADER = "callchangeleader";

	/**
	 * Prefix matched against the common filter's field name in filterContainerSearchClick, and the
	 * org field name getOrgKey falls back to when the entity declares no main org.
	 */
	private static final String SEARCH_USER_ORG_ID = "org";
	// 工作督导调整
	private static final String ADJUSTSUPERVISION = "adjustsupervision";
	// 查看工作督导调整记录
	private static final String VIEWADJUSTSUPERVISION = "viewadjustsupervision";
	// 变更核准金额
	private static final String changeApprovalAmt = "changeapprovalamt";

	/**
	 * Page cache key holding the org ids from the common filter as a JSON list; written by
	 * cacheClickOrg and read back by getClickOrg when the tree is rebuilt.
	 */
	private static final String CLICK_ORG = "CLICK_ORG";
	/**
	 * Supplies the authorized project kinds for a set of orgs and turns them into tree nodes; used
	 * by both constructLeftTree and setFilter.
	 */
	private ProjectKindService projectKindService = new ProjectKindService();

	/**
	 * Suffix appended to a field key in getAllField to store an assist-data field's group, so
	 * field key "f1" gets a second entry "f1_groupId".
	 */
	private static final String GROUPID_SUBFIX_KEY = "_groupId";

	private static final String FIRST_BUILD_LEFT_TREE = "first_build_lift_tree";
	/**
	 * Page cache key for the id of the last clicked tree node; constructLeftTree compares it with
	 * the authorized kinds to decide whether to fall back to the root.
	 */
	private static final String CLICK_LEFT_TREE_NODE = "click_left_tree_node";

	/**
	 * Hides the new, delete and edit group buttons when the plugin initializes; nothing in this
	 * class makes them visible again.
	 */
	@Override
	public void initialize() {
		super.initialize();
		// 初始化隐藏组按钮显示标志
		this.getView().setVisible(Boolean.FALSE, ProjectApprovalListPlugin.GROUP_OPERATE_FLAG);

	}

	/**
	 * Reacts to the filter container search: when the first common filter field starts with "org",
	 * the chosen orgs are cached and the kind tree is rebuilt before the base handler runs. When
	 * fast-filter values are present the method returns at once, without calling the base handler,
	 * so only tag changes reach the rest of the method.
	 */
	@Override
	public void filterContainerSearchClick(final FilterContainerSearchClickArgs args) {

		final Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
		if (currentCommonFilter != null) {
			// 如果有快过滤项,标签没变化，只有快过滤值变化，直接退出
			if (args.getFastFilterValues().size() > 0) {
				return;
			}
			// Assumes the common filter map holds a non-empty FieldName list; only its first entry
			// is checked, so a field named "org.id" passes the prefix test.
			final String fieldName = currentCommonFilter.get("FieldName").get(0).toString();
			if (StringUtils.startsWith(fieldName, ProjectApprovalListPlugin.SEARCH_USER_ORG_ID)) {
				final List<Object> commonFilterValue = currentCommonFilter.get("Value");
				List<Long> userOrgIds;
				// A missing or blank value means no org was chosen: the current request org is
				// used and unuseorg is set to "true" in the page cache. Otherwise every value is
				// parsed as a long, so ["100","200"] becomes [100, 200], and the flag is removed;
				// a non-numeric value would throw NumberFormatException here.
				if (CollectionUtils.isEmpty(commonFilterValue)
					|| StringUtils.isBlank(commonFilterValue.get(0).toString())) {
					userOrgIds = Collections.singletonList(RequestContext.get().getOrgId());
					this.getView().getPageCache().put("unuseorg", "true");
				} else {
					this.getView().getPageCache().remove("unuseorg");
					userOrgIds = commonFilterValue.stream().map(Object::toString).map(Long::parseLong)
						.collect(Collectors.toList());
				}
				// The orgs must be cached before the rebuild, because constructLeftTree reads them
				// only from the page cache, not from this event.
				ProjectApprovalListPlugin.cacheClickOrg(this.getPageCache(), userOrgIds);
				this.constructLeftTree();
			}
		}
		super.filterContainerSearchClick(args);
	}

	/**
	 * Lets the base search run first, then rebuilds the kind tree from the orgs currently cached.
	 */
	@Override
	public void search(final SearchEnterEvent evt) {
		super.search(evt);
		this.constructLeftTree();
	}

	/**
	 * Rebuilds the left tree from the project kinds the user may see in the cached orgs, or in the
	 * current request org when none are cached, and replaces every node under the existing root.
	 * If the node clicked last is neither the root nor one of those kinds, focus and a click move
	 * back to the root, so the list is not left filtered by a kind that no longer appears.
	 */
	private void constructLeftTree() {
		final List<Long> clickOrg = ProjectApprovalListPlugin.getClickOrg(this.getPageCache());
		// getClickOrg returns an empty list when nothing is cached, so on first load this falls
		// back to the current org.
		final List<Long> orgIds =
			clickOrg.isEmpty() ? Collections.singletonList(RequestContext.get().getOrgId()) : clickOrg;
		final DynamicObject[] proKinds = this.projectKindService.getAuthorizedProjectKindList(null, orgIds);
		final List<TreeNode> treeNodeList = this.projectKindService.getNodes(proKinds);

		final TreeNode root = this.getTreeModel().getRoot();

		root.setChildren(treeNodeList);
		final TreeView treeView = this.getControl("treeview");
		// All nodes are removed before the root is added back, so kinds from an earlier org
		// selection do not stay in the control.
		treeView.deleteAllNodes();
		treeView.addNode(root);

		// 点击非全部节点但是当前无权限的项目分类，默认回到全部节点
		final List<String> nodeIdList = Arrays.stream(proKinds)
			.map(dynamicObject -> String.valueOf(dynamicObject.getPkValue())).collect(Collectors.toList());
		// With no cached click the root id is used, so the comparison below treats it as the root
		// and nothing is re-clicked.
		final String clickLeftTreeNodeId = this.getPageCache().get(ProjectApprovalListPlugin.CLICK_LEFT_TREE_NODE) == null
			? root.getId() : this.getPageCache().get(ProjectApprovalListPlugin.CLICK_LEFT_TREE_NODE);
		// Ids are compared as strings: kind pk values are turned into strings above to match the
		// string stored by treeNodeClick.
		if (!StringUtils.equals(clickLeftTreeNodeId, root.getId()) && !nodeIdList.contains(clickLeftTreeNodeId)) {
			treeView.focusNode(root);
			treeView.treeNodeClick(null, root.getId());
		}
	}

	/**
	 * Stores the clicked node id in the page cache after the base handling, so later tree rebuilds
	 * can tell whether that kind is still authorized.
	 */
	@Override
	public void treeNodeClick(final TreeNodeEvent e) {
		super.treeNodeClick(e);
		this.getPageCache().put(ProjectApprovalListPlugin.CLICK_LEFT_TREE_NODE, String.valueOf(e.getNodeId()));
	}

	/**
	 * Rebuilds the tree after every data bind, using whatever orgs are cached at that moment,
	 * which is the current org on the first load.
	 */
	@Override
	public void afterBindData(final EventObject e) {
		super.afterBindData(e);
		this.constructLeftTree();
	}

	/**
	 * For operations on selected rows, sets the operate option variable ishasright to "true" when
	 * the project-team permission system parameter is on. Nothing is set when no row is selected
	 * or for close, refresh and new.
	 */
	public void initOperateOption(final InitOperateOptionEventArgs e) {
		final ListSelectedRowCollection listSelectedData =
			e.getListSelectedData().getBillListSelectedRowCollection();
		if (listSelectedData.getPrimaryKeyValues().length == 0) {
			return;
		}
		final FormOperate operate = (FormOperate)e.getSource();
		final String operateKey = operate.getOperateKey();
		if ("close".equals(operateKey) || ProjectApprovalListPlugin.OPERATE_REFRESH.equals(operateKey)
			|| ProjectApprovalListPlugin.OPERATE_NEW.equals(operateKey)) {
			return;
		}
		final boolean enableProTeamPermSysParam = ProjectPermFilterHelper.getEnableProTeamPermSysParam();
		if (enableProTeamPermSysParam) {
			final OperateOption option = operate.getOption();
			option.setVariableValue("ishasright", String.valueOf(true));
		}
	}

	/**
	 * Adds list filters in two stages. First, when a main-org filter is present, rows are limited
	 * to the project kinds authorized for those orgs. Super and admin users stop there. When the
	 * project-team permission parameter is on, a combined filter on the approval entity is
	 * evaluated up front, its ids become an id-in filter, and the main-org filter is cleared so
	 * org scope is carried only by that id list.
	 */
	public void setFilter(final SetFilterEvent e) {
		final QFilter mainOrgQFilter = e.getMainOrgQFilter();
		final List<QFilter> qFilters = e.getQFilters();
		// 分类过滤
		if (mainOrgQFilter != null) {
			final DynamicObject[] projectKindsArr = this.projectKindService
				.getAuthorizedProjectKindList(null, (ArrayList<Long>)mainOrgQFilter.getValue());
			final List<Long> projectKindIds = Arrays.stream(projectKindsArr)
				.map(projectKind -> Long.valueOf(projectKind.getPkValue().toString())).collect(Collectors.toList());
			final QFilter projectKindFilter = new QFilter("kind", "in", projectKindIds);
			qFilters.add(projectKindFilter);
		}
		final boolean superUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
		if (superUser) {
			return;
		}
		final boolean adminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
		if (adminUser) {
			return;
		}
		final boolean enableProTeamPerm = ProjectPermFilterHelper.getEnableProTeamPermSysParam();
		if (enableProTeamPerm) {
			final Map<String, Set<Long>> hasPermOrgMap = ProjectPermFilterHelper
				.getHasPermOrgMap((IListView)this.getView(), this.getOrgKey(), this.getOrgFilterKey());
			Set<Long> permOrgList = hasPermOrgMap.get("permOrgList");
			// With no permitted org in the helper's map, the current request org is used, so the
			// org filter is never built from an empty set.
			if (permOrgList == null || permOrgList.isEmpty()) {
				permOrgList = new HashSet<Long>();
				permOrgList.add(RequestContext.get().getOrgId());
			}
			final QFilter orgQFilter = new QFilter(this.getOrgKey(), "in", permOrgList);
			// Project ids the user may see, from the helper, given the permitted org map and the
			// org and project field keys of this list.
			List<Long> projectIds = new ArrayList<>(ProjectPermFilterHelper.getHasPermProjectList(
				(IListView)this.getView(), hasPermOrgMap, this.getOrgKey(), this.getProjectKey()));
			final QFilter projectQFilter = new QFilter(this.getProjectKey(), "in", projectIds);
			final boolean isTeamPerm = ProjectPermFilterHelper.getTeamPermSysParam();
			final boolean orgNoLimit = ProjectPermFilterHelper
				.isFilterFieldSelectedNoLimit((IListView)this.getView(), this.getOrgFilterKey());
			final QFilter creatorFilter = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
			// Without team permission control a row qualifies by its project or by org: the
			// main-org filter when the org filter has a concrete selection, otherwise the
			// permitted orgs. With team control, org access counts only for rows with no project
			// (pro = 0), and rows the current user created always qualify. Example, team control
			// and no org limit: pro in {P1} OR (pro = 0 AND org in {O1}) OR creator = current
			// user.
			if (!isTeamPerm) {
				if (!orgNoLimit) {
					projectQFilter.or(mainOrgQFilter);
				} else {
					projectQFilter.or(orgQFilter);
				}
			} else {
				final QFilter noProQFilter = new QFilter("pro", "=", 0L);
				if (!orgNoLimit) {
					projectQFilter.or(noProQFilter.and(mainOrgQFilter)).or(creatorFilter);
				} else {
					projectQFilter.or(noProQFilter.and(orgQFilter)).or(creatorFilter);
				}
			}
			// Evaluating the combined filter here turns the OR logic into a plain id list that the
			// list query can apply alongside the other filters.
			final DynamicObjectCollection bills =
				QueryServiceHelper.query("pmas_pro_approval", "id", new QFilter[] {projectQFilter});
			if (bills.size() > 0) {
				final List<Long> billIds = bills.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
				qFilters.add(new QFilter("id", "in", billIds));
			} else {
				// An empty result still adds a filter, id = 0, rather than leaving the list
				// without the permission restriction.
				qFilters.add(new QFilter("id", "=", 0L));
			}
			// The main-org filter is cleared because org scope is already folded into the id list
			// built above.
			e.setMainOrgQFilter(null);
		}
	}

	/**
	 * Runs the row permission check, then validates the operation by its key. New checks the
	 * chosen kind node and its control setting; submit fills report orgs and checks required
	 * dynamic fields; kanban, expense quick start, adjustment, adjustment records, leader change,
	 * approval, amount change and delete check selection size, bill status and project stage.
	 * checkProOpPerm throws when any selected row fails, which stops the operation before any
	 * branch below runs.
	 */
	@Override
	@SdkDeprecated
	public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		this.checkProOpPerm(args);
		// The tree's current node id; a non-numeric id, such as the root's, means no concrete kind
		// is chosen and new is refused.
		final Object currentNodeId = this.getTreeModel().getCurrentNodeId();
		final FormOperate operate = (FormOperate)args.getSource();
		final String operateKey = operate.getOperateKey();
		final String operateName = operate.getOperateName().getLocaleValue();
		if (ProjectApprovalListPlugin.OPERATE_NEW.equals(operateKey)) {// 新增
			if (currentNodeId != null) {// 选择根节点，不允许新增
				if (!StringUtils.isNumeric((String)currentNodeId)) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择项目分类明细节点。",
						"ProjectApprovalListPlugin_0", "pmgt-pmas-formplugin", new Object[0]));
					args.setCancel(true);
				} else {

					// Finds the node in the current tree; when the kind behind it is not a leaf,
					// the tip is shown and the operation is cancelled.
					final TreeNode node = this.getTreeModel().getRoot().getTreeNode(currentNodeId.toString(), 20);
					if (node != null) {
						final DynamicObject projectKind =
							BusinessDataServiceHelper.loadSingle(currentNodeId, "bd_projectkind");
						if (projectKind != null && !projectKind.getBoolean("isleaf")) {
							this.getView().showTipNotification(ResManager.loadKDString("请选择项目分类明细节点。",
								"ProjectApprovalListPlugin_0", "pmgt-pmas-formplugin", new Object[0]));// 项目分类选择不是叶子节点要进行信息提示
							args.setCancel(true);
							return;
						}
					}
					// The control setting is loaded by kind id, reading only enable and
					// probilltype; a found node with no setting cancels and returns, and a
					// disabled setting cancels.
					final QFilter proKindFilter =
						new QFilter("projectkind", "=", Long.parseLong(String.valueOf(currentNodeId)));
					final String selectProperties = String.join(",", "enable", "probilltype");
					final DynamicObject projectKindControlSetting = BusinessDataServiceHelper
						.loadSingle("pmbs_prokindctrlsetting", selectProperties, new QFilter[] {proKindFilter});

					// 校验是否配置项目分类管控设置
					if (projectKindControlSetting == null && node != null) {
						this.getView()
							.showTipNotification(String.format(
								ResManager.loadKDString("请对%s进行项目分类管控设置，再进行操作。",
									"ProjectApprovalListPlugin_1", "pmgt-pmas-formplugin", new Object[0]),
								node.getText()));
						args.setCancel(true);
						return;
					}

					// 管控设置没启用则停止操作
					if (projectKindControlSetting != null && node != null
						&& !projectKindControlSetting.getBoolean("enable")) {
						this.getView()
							.showTipNotification(
								String.format(
									ResManager.loadKDString("请启用“%s”的“分类管控设置”后再进行操作。",
										"ProjectApprovalListPlugin_2", "pmgt-pmas-formplugin", new Object[0]),
									node.getText()));
						args.setCancel(true);
						return;
					}
					// Caches the setting id for beforeShowBill, which consumes it to set the bill
					// type of the bill that new opens.
					if (projectKindControlSetting != null) {
						this.getPageCache().put("projectKindSetting",
							projectKindControlSetting.getPkValue().toString());
					}
				}
			}
		} else if ("submit".equals(operateKey)) {
			/*
			 * 提交按钮触发之前的校验
			 */
			final ListSelectedRowCollection listSelectedRows =
				((ListView)this.getView()).getSelectedRows().getBillListSelectedRowCollection()
					.getBillListSelectedRowCollection();
			// Loads the full selected bills, because replenishReportOrg and the dynamic field
			// check read references and entry rows that the list row does not carry.
			final DynamicObject[] proApps =
				QueryDataServiceUtils.loadDyn(listSelectedRows.getPrimaryKeyValues(),
					EntityMetadataCache.getDataEntityType("pmas_pro_approval"));
			// Each bill may be saved with a report org before its fields are checked; the first
			// bill missing a required field cancels submit and ends the loop, while bills saved
			// before it keep their report org.
			for (final DynamicObject proApp : proApps) {
				this.replenishReportOrg(proApp);

				final boolean isValid = this.validateDynamicField(proApp);
				if (!isValid) {
					args.setCancel(true);
					return;
				}
			}
		} else if (ProjectApprovalListPlugin.OPERATE_PROJECT_KANBAN.equals(operateKey)) {
			/*
			 * 查看项目看板
			 */
			if (((ListView)this.getView()).getSelectedRows().getBillListSelectedRowCollection().isEmpty()) {
				// The kanban needs exactly one selected row; with none or several, a message shows
				// and the method returns.
				this.getView().showMessage(ResManager.loadKDStringExt("请选择行。",
					"ProjectApprovalListPlugin_3", "pmgt-pmas-formplugin", new Object[0]));
				return;
			}
			if (((ListView)this.getView()).getSelectedRows().getBillListSelectedRowCollection().size() > 1) {
				this.getView().showMessage(ResManager.loadKDStringExt("请选择单个项目进行操作，不支持多个项目查看“项目看板”。",
					"ProjectApprovalListPlugin_4", "pmgt-pmas-formplugin", new Object[0]));
				return;
			}
			final String billStatus = ((ListView)this.getView()).getSelectedRows()
				.getBillListSelectedRowCollection().get(0).getBillStatus();
			// Only bills whose status is "C" may open the kanban; any other status shows a message
			// and cancels.
			if (!StatusEnum.CHECKED.getValue().equals(billStatus)) {
				this.getView().showMessage(ResManager.loadKDStringExt("单据未审核，无法查看项目看板。",
					"ProjectApprovalListPlugin_5", "pmgt-pmas-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			final Object pkValue = ((ListView)this.getView()).getSelectedRows().getBillListSelectedRowCollection()
				.get(0).getPrimaryKeyValue();
			final DynamicObject proApp =
				BusinessDataServiceHelper.loadSingle(pkValue, "pmas_pro_approval");
			final boolean needApproval = proApp.getBoolean("needapproval");
			final String approvalStatus = proApp.getString("approvalstatus");
			// When the bill needs approval, only an approval status equal to PASS lets the kanban
			// open.
			if (needApproval && !StringUtils.equals(approvalStatus, ApprovalStatusEnum.PASS.getValue())) {
				this.getView().showTipNotification(ResManager.loadKDString("需要核准通过才能查看项目看板。",
					"ProjectApprovalListPlugin_6", "pmgt-pmas-formplugin", new Object[0]));
				return;
			}
			/*
			 * 获取项目状态
			 */
			final DynamicObject proStatus =
				ProjectApprovalHelper.getProStatus(pkValue, ProjectStageEnum.PROPOSALSTAGE_S.getValue(),
					ProjectStatusEnum.APPROVAL_SUCC.getValue());
			// A null status for the proposal stage with approval success is treated as a project
			// not yet set up, so the kanban is refused and the operation cancelled.
			if (proStatus == null) {
				this.getView().showTipNotification(ResManager.loadKDString("项目暂未立项，无项目看板。",
					"ProjectApprovalListPlugin_7", "pmgt-pmas-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			// 显示项目看板表单
			final Object pk = ((ListView)this.getView()).getSelectedRows().getBillListSelectedRowCollection().get(0)
				.getPrimaryKeyValue();
			// The kanban form receives the application id as the string custom parameter proAppId
			// and opens in a new main tab.
			final Map<Object, Object> customMap = new HashMap<>();
			customMap.put("proAppId", pk.toString());
			final Map<String, Object> map = new HashMap<>();
			map.put("formId", "pmba_projectkanban");
			map.put("customParams", customMap);
			final FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(parameter);
		} else if ("biz_travel_apply".equals(operateKey) || "biz_travel_apply_loan".equals(operateKey)
			|| "biz_travel_reimburse".equals(operateKey) || "cost_apply".equals(operateKey)
			|| "loan".equals(operateKey) || "cost_reimburse".equals(operateKey)
			|| "corporate_reimburse".equals(operateKey)) {
			// These keys start an expense or travel bill from one audited application. Selection
			// and status errors throw KDBizException instead of cancelling, which aborts the
			// operation and shows the message.
			final ListSelectedRowCollection rows =
				((ListView)this.getView()).getSelectedRows().getBillListSelectedRowCollection()
					.getBillListSelectedRowCollection();
			if (rows.isEmpty()) {
				throw new KDBizException(ResManager.loadKDString("请选择行。",
					"ProjectApprovalListPlugin_3", "pmgt-pmas-formplugin", new Object[0]));
			} else if (rows.size() > 1) {
				throw new KDBizException(ResManager.loadKDString("无法同时选择多行数据。",
					"ProjectApprovalListPlugin_8", "pmgt-pmas-formplugin", new Object[0]));
			}
			final ListSelectedRow row = rows.get(0);
			if (!StatusEnum.CHECKED.getValue().equals(row.getBillStatus())) {
				throw new KDBizException(ResManager.loadKDString("请选择单据状态为已审核的数据。",
					"ProjectApprovalListPlugin_9", "pmgt-pmas-formplugin", new Object[0]));
			}
			final DynamicObject projectApproval =
				BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "pmas_pro_approval");
			DynamicObject project = null;
			// The linked project is loaded in full from bd_project, since its status and name are
			// needed below.
			if (projectApproval != null && projectApproval.getDynamicObject("pro") != null) {
				project = BusinessDataServiceHelper
					.loadSingle(projectApproval.getDynamicObject("pro").getPkValue(), "bd_project");
			}
			Map<String, Object> data = null;
			if (project != null) {
				final DynamicObject proStatus = project.getDynamicObject("prostatus");
				// A project whose status id equals the financial close id cannot start new bills;
				// the message names the project, that status and the operation's display name.
				if (ProjectStatusEnum.FINANCIAL_CLOSE.getId().equals(proStatus.getPkValue().toString())) {
					throw new KDBizException(String.format(
						ResManager.loadKDString("项目“%1$s”的状态已为%2$s，无法%3$s。",
							"ProjectApprovalListPlugin_10", "pmgt-pmas-formplugin", new Object[0]),
						project.get("name"), ProjectStatusEnum.FINANCIAL_CLOSE.getName(), operateName));
				}
				// Only when a project exists is its id passed on; otherwise quickStart opens the
				// bill with no project preset.
				data = new HashMap<>();
				data.put("project", project.getPkValue());
			}
			this.quickStart(operateKey, data);
		} else if (ProjectApprovalListPlugin.OPERATE_PROADJUST.equals(operateKey)) {// 立项申请调整
			final ListSelectedRowCollection selectedRows =
				((ListView)this.getView()).getSelectedRows().getBillListSelectedRowCollection()
					.getBillListSelectedRowCollection();
			// Only one application can be adjusted at a time; more than one row shows a tip and
			// cancels.
			if (selectedRows.size() > 1) { // 判断是否只选中一条,是不是有数据
				this.getView().showTipNotification(ResManager.loadKDString("只能调整一条数据。",
					"ProjectApprovalListPlugin_11", "pmgt-pmas-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			final ListSelectedRow selectedRow = selectedRows.get(0);
			final DynamicObject projApproval = BusinessDataServiceHelper.loadSingle(
				selectedRow.getPrimaryKeyValue(), "pmas_pro_approval");
			final DynamicObject proStatus =
				ProjectApprovalHelper.getProStatus(selectedRow.getPrimaryKeyValue(),
					ProjectStageEnum.PROPOSALSTAGE_S.getValue(), ProjectStatusEnum.APPROVAL_SUCC.getValue());
			// Adjustment needs the application to exist, to be audited ("C"), and to have a
			// project status for the proposal stage with approval success.
			if (projApproval == null || !StringUtils.equals(projApproval.getString("billstatus"), StatusEnum.CHECKED.getValue())
				|| proStatus == null) {
				this.getView().showTipNotification(
					ResManager.loadKDString("该项目暂未立项通过，无法进行调整。",
						"ProjectApprovalListPlugin_12", "pmgt-pmas-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			final DynamicObject project = projApproval.getDynamicObject("pro");
			// 检查是否存在未审批的调整记录，只能有一条
			final QFilter filter = new QFilter("pro", "=", project.getPkValue());
			// Any adjustment record of this project whose status is not "C" blocks a new
			// adjustment.
			final QFilter filter1 = new QFilter("billstatus", "!=", StatusEnum.CHECKED.getValue());
			final DynamicObject[] proAdjust = QueryDataServiceUtils.loadDyn("pmas_pro_approvaladjust",
				"id", new QFilter[] {filter, filter1});
			if (proAdjust.length > 0) {
				this.getView().showTipNotification(ResManager.loadKDString("当前项目存在未审批的调整记录，请勿重复调整。",
					"ProjectApprovalListPlugin_13", "pmgt-pmas-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			// 查询已审核的调整记录，按版本倒序
			final QFilter filter2 = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
			// Audited adjustments sorted by version descending, so index 0 is the newest; its id
			// goes to the form as proAdjustId so the new adjustment can start from it.
			final DynamicObject[] proAdjustAud = QueryDataServiceUtils.loadDyn("pmas_pro_approvaladjust",
				"id", new QFilter[] {filter, filter2}, "version desc");
			// 显示表单
			final HashMap<String, Object> customMap = new HashMap<>();
			if (proAdjustAud.length > 0) {
				customMap.put("proAdjustId", proAdjustAud[0].getPkValue());
			}
			customMap.put("projApprovalId", projApproval.getPkValue());
			// Opens the adjustment form in a new main tab with projApprovalId and, when an audited
			// adjustment exists, proAdjustId.
			this.showForm(customMap, ShowType.MainNewTabPage, "pmas_pro_approvaladjust");
		} else if (ProjectApprovalListPlugin.OPERATE_CHECKADJUST.equals(operateKey)) {// 查看调整记录
			final ListSelectedRowCollection selectedRows =
				((ListView)this.getView()).getSelectedRows().getBillListSelectedRowCollection()
					.getBillListSelectedRowCollection();
			if (selectedRows.size() > 1) { // 判断是否只选中一条,是不是有数据
				this.getView().showTipNotification(ResManager.loadKDString("只能查看一个项目的调整记录。",
					"ProjectApprovalListPlugin_14", "pmgt-pmas-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			final ListSelectedRow selectedRow = selectedRows.get(0);
			final DynamicObject projApproval = BusinessDataServiceHelper.loadSingle(
				selectedRow.getPrimaryKeyValue(), "pmas_pro_approval");
			final DynamicObject proStatus =
				ProjectApprovalHelper.getProStatus(selectedRow.getPrimaryKeyValue(),
					ProjectStageEnum.PROPOSALSTAGE_S.getValue(), ProjectStatusEnum.APPROVAL_SUCC.getValue());
			// Same gate as adjustment: the application must be audited and its project approved in
			// the proposal stage before records can be listed.
			if (projApproval == null || !StringUtils.equals(projApproval.getString("billstatus"), StatusEnum.CHECKED.getValue())
				|| proStatus == null) {
				this.getView().showTipNotification(ResManager.loadKDString("项目未立项通过，无调整记录。",
					"ProjectApprovalListPlugin_15", "pmgt-pmas-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			final DynamicObject pro = projApproval.getDynamicObject("pro");
			// 显示表单
			final HashMap<String, Object> customMap = new HashMap<>();
			customMap.put("projectId", pro.getPkValue());
			// Opens a plain list of adjustment records filtered to this project, targeted at the
			// sub main tab, with projectId also passed as a custom parameter.
			final ListShowParameter parameter = new ListShowParameter();
			parameter.setBillFormId("pmas_pro_approvaladjust");
			parameter.setFormId("bos_list");
			parameter.getListFilterParameter().getQFilters().add(new QFilter("pro", "=", pro.getPkValue()));
			parameter.setCustomParams(customMap);
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			parameter.getOpenStyle().setTargetKey("_submaintab_");
			this.getView().showForm(parameter);
		} else if (StringUtils.equals(ProjectApprovalListPlugin.OPERATE_CALL_CHANGELEADER, operateKey)) {// 立项申请
			// 变更项目负责人
			if (((ListView)this.getView()).getSelectedRows().getBillListSelectedRowCollection().size() > 1) {
				this.getView().showMessage(ResManager.loadKDStringExt("请选择单个项目进行操作，不支持变更多个项目的责任人。",
					"ProjectApprovalListPlugin_16", "pmgt-pmas-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			final ListSelectedRow selRow =
				((ListView)this.getView()).getSelectedRows().getBillListSelectedRowCollection().get(0);
			// Only an audited application may change its leader; the message shows the name of the
			// current status taken from StatusEnum.
			if (!StatusEnum.CHECKED.getValue().equals(selRow.getBillStatus())) {
				this.getView().showMessage(String.format(
					ResManager.loadKDStringExt("单据状态为“%s”，无法更改责任人。",
						"ProjectApprovalListPlugin_17", "pmgt-pmas-formplugin", new Object[0]),
					StatusEnum.getEnumByValue(selRow.getBillStatus()).getName()));
				args.setCancel(true);
				return;
			}
			final DynamicObject proStatus =
				ProjectApprovalHelper.getProStatus(selRow.getPrimaryKeyValue(),
					ProjectStageEnum.PROPOSALSTAGE_S.getValue(), ProjectStatusEnum.APPROVAL_SUCC.getValue());
			if (proStatus == null) {
				this.getView().showTipNotification(ResManager.loadKDString("项目暂未立项，无法更改项目负责人。",
					"ProjectApprovalListPlugin_18", "pmgt-pmas-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			final DynamicObject projApproval =
				BusinessDataServiceHelper.loadSingle(selRow.getPrimaryKeyValue(), "pmas_pro_approval");
			DynamicObject project = null;
			if (projApproval != null) {
				project = projApproval.getDynamicObject("pro");
			}
			if (project != null) {
				// Any team bill for this project that is not audited blocks the change; the
				// message names the first such bill number.
				final DynamicObject[] uncheckedTeams = QueryDataServiceUtils.loadDyn("pmas_team", "id,billno",
					new QFilter[] {new QFilter("project", "=", project.getPkValue()).and(
						"billstatus", "<>", StatusEnum.CHECKED.getValue())});
				if (uncheckedTeams != null && uncheckedTeams.length > 0) {
					this.getView()
						.showMessage(
							String.format(
								ResManager.loadKDStringExt("存在项目团队编制或审核中的单据“%s”，请等待审核通过后再变更项目负责人。",
									"ProjectApprovalListPlugin_19", "pmgt-pmas-formplugin", new Object[0]),
								uncheckedTeams[0].get("billno")));
					args.setCancel(true);
				}
			}
		} else if (StringUtils.equals(ProjectApprovalListPlugin.OPERATE_APPROVAL, operateKey)) { // 立项申请核准
			// Approval and amount change refuse only multi-row selections here; the follow-up form
			// for each opens in afterDoOperation.
			if (((ListView)this.getView()).getSelectedRows().getBillListSelectedRowCollection().size() > 1) {
				this.getView().showErrorNotification(ResManager.loadKDStringExt("只能选择一个项目进行核准。",
					"ProjectApprovalListPlugin_20", "pmgt-pmas-formplugin", new Object[0]));
				args.setCancel(true);
			}
		} else if (StringUtils.equals(ProjectApprovalListPlugin.changeApprovalAmt, operateKey)) { // 变更核准金额
			if (((ListView)this.getView()).getSelectedRows().getBillListSelectedRowCollection().size() > 1) {
				this.getView().showErrorNotification(ResManager.loadKDStringExt("只支持对一个项目进行变更。",
					"ProjectApprovalListPlugin_21", "pmgt-pmas-formplugin", new Object[0]));
				args.setCancel(true);
			}
		} else if (StringUtils.equals("delete", operateKey)) {
			// 已引用的项目不能删除
			final ListSelectedRowCollection selectedRows =
				((ListView)this.getView()).getSelectedRows().getBillListSelectedRowCollection()
					.getBillListSelectedRowCollection();
			// Each selected row is examined first. Bills that are not temp-saved, or have no
			// project, go through unchanged; when the project of a temp-saved bill is referenced,
			// delete is cancelled and a confirm with a details button is shown, and no project is
			// deleted. Only when none is referenced are the projects of the temp-saved bills
			// deleted.
			final List<DynamicObject> freeApprovals = new ArrayList<>();
			for (final ListSelectedRow selectedRow : selectedRows) {
			final DynamicObject projApproval = BusinessDataServiceHelper.loadSingle(
				selectedRow.getPrimaryKeyValue(), "pmas_pro_approval");
			final String billstatus = projApproval.getString("billstatus");
			if (!StringUtils.equals(billstatus, StatusEnum.TEMPSAVE.getValue())) {
				continue;
			}
			final DynamicObject project = projApproval.getDynamicObject("pro");
			if (project == null) {
				continue;
			}
			// 未被业务引用时删除关联的项目
			// The reference check decides whether the linked base project may be removed along
			// with the bill.
			final boolean isQuote = ProjectApprovalHelper.CheckProIsQuoteByBiz(project);
			if (!isQuote) {
				freeApprovals.add(projApproval);
				continue;
			}
			args.setCancel(true);
			showQuoteTipCustomConfirm(project);
			return;
			}
			// The base projects are deleted here, before the delete operation runs; since the
			// operation is not cancelled, the bill delete then proceeds.
			freeApprovals.forEach(approval -> ProjectApprovalHelper.deleteBDPro(approval, approval.getDynamicObject("pro")));
		}
	}

	/**
	 * 显示项目被业务引用的提示
	 */
	private void showQuoteTipCustomConfirm(final DynamicObject project) {
		// Builds an OK/Cancel confirm whose buttons are relabelled through the result map: Cancel
		// carries an acknowledge label and Yes a view details label. The project id travels as the
		// custom value to confirmCallBack under the callback id viewProIsQuote.
		final String errorMsg =
			ResManager.loadKDString("存在下游单据，不能删除。", "ProjectApprovalListPlugin_34",
				"pmgt-pmas-formplugin", new Object[0]);// 存在下游单据，不能删除

		final ConfirmTypes confirmTypes = ConfirmTypes.Default;
		final MessageBoxOptions options = MessageBoxOptions.OKCancel;
		final ConfirmCallBackListener callBack = new ConfirmCallBackListener("viewProIsQuote", this);
		final Map<Integer, String> btnNameMaps = new HashMap<>();
		btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("我知道了",
			"ProjectApprovalListPlugin_35", "pmgt-pmas-formplugin", new Object[0]));
		btnNameMaps.put(MessageBoxResult.Yes.getValue(),
			ResManager.loadKDString("查看详情", "ProjectApprovalListPlugin_36", "pmgt-pmas-formplugin", new Object[0]));
		final String customValue = project.getPkValue().toString();
		this.getView().showConfirm(errorMsg, null, options, confirmTypes, callBack, btnNameMaps, customValue);
	}

	/**
	 * Handles the viewProIsQuote confirm: on Yes it opens the quote detail form modally in view
	 * mode for the project id carried as the custom value, with a close callback keyed
	 * pmas_pro_approval. Other callbacks and results, or an empty id, do nothing here.
	 */
	@Override
	public void confirmCallBack(final MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		final String callBackId = evt.getCallBackId();
		final MessageBoxResult result = evt.getResult();
		if (StringUtils.equals(callBackId, "viewProIsQuote") && MessageBoxResult.Yes.equals(result)) {
			final String projectId = evt.getCustomVaule();
			if (StringUtils.isEmpty(projectId)) {
				return;
			}
			final FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("pmas_proquotedetail");
			formShowParameter.setStatus(OperationStatus.VIEW);
			formShowParameter.setCustomParam("projectId", projectId);
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCloseCallBack(new CloseCallBack(this, "pmas_pro_approval"));
			this.getView().showForm(formShowParameter);
		}
	}

	/**
	 * 项目立项单据操作权限.
	 */
	public void checkProOpPerm(final BeforeDoOperationEventArgs args) {
		// Collects a permission error for each failing selected row and throws one KDBizException
		// listing them all, one per line. Skipped are close, refresh and new, an empty selection,
		// super and admin users, rows not found by the query, rows not audited, and every row when
		// the team permission parameter is off.
		final FormOperate operate = (FormOperate)args.getSource();
		final String operateKey = operate.getOperateKey();
		if ("close".equals(operateKey) || ProjectApprovalListPlugin.OPERATE_REFRESH.equals(operateKey)
			|| ProjectApprovalListPlugin.OPERATE_NEW.equals(operateKey)) {
			return;
		}
		final long userId = RequestContext.get().getCurrUserId();
		final ListSelectedRowCollection listSelectedData =
			args.getListSelectedData().getBillListSelectedRowCollection();
		final Object[] pks = listSelectedData.getPrimaryKeyValues();
		if (pks.length == 0) {
			return;
		}
		final boolean superUser = PermissionServiceHelper.isSuperUser(userId);
		if (superUser) {
			return;
		}
		final boolean adminUser = PermissionServiceHelper.isAdminUser(userId);
		if (adminUser) {
			return;
		}
		// One query loads id, project, org and status for all selected rows, keyed by id so each
		// selected row is matched without another query.
		final DynamicObjectCollection selectDataList = QueryServiceHelper.query("pmas_pro_approval",
			String.join(",", "id", "pro", "org", "billstatus"), new QFilter[] {new QFilter("id", "in", pks)});
		final Map<Object, DynamicObject> dataMap = new HashMap<>(16);
		if (selectDataList.size() > 0) {
			for (final DynamicObject data : selectDataList) {
				dataMap.put(data.get("id"), data);
			}
		}
		final boolean enableProTeamPermSysParam = ProjectPermFilterHelper.getEnableProTeamPermSysParam();
		final boolean ctrlTeamPerm = ProjectPermFilterHelper.getTeamPermSysParam();
		final StringBuilder errorTip = new StringBuilder();
		for (final ListSelectedRow listSelected : listSelectedData) {
			final DynamicObject data = dataMap.get(listSelected.getPrimaryKeyValue());
			if (data == null) {
				continue;
			}
			if (!StringUtils.equals(data.getString("billstatus"), StatusEnum.CHECKED.getValue())) {
				continue;
			}
			// Row numbers in messages are one-based: row key 0 is shown as row 1.
			final int row = listSelected.getRowKey() + 1;
			final long projectId = data.getLong("pro");
			if (!enableProTeamPermSysParam) {
				continue;
			}
			Boolean orgFlag = Boolean.FALSE;
			// An empty permission item for this operation counts as org access; otherwise the
			// bill's org must be among the orgs granted that item to the user in this app.
			final Map<String, Object> permObj = ProjectPermissionHelper.getPermObj("pmas_pro_approval",
				operateKey);
			// 校验组织是否在组织范围内
			if (permObj.isEmpty()) {
				orgFlag = Boolean.TRUE;
			} else {
				final List<Long> permOrgList = ProjectPermissionHelper.getAllPermOrgsByPermItem("15",
					String.valueOf(userId), this.getView().getFormShowParameter().getAppId(),
					"pmas_pro_approval", String.valueOf(permObj.get("id")));
				if (permOrgList.contains(data.getLong("org"))) {
					orgFlag = Boolean.TRUE;
				}
			}
			// 无项目并且无组织权限直接提示
			if (projectId == 0 && !orgFlag) {
				if (!StringUtils.isEmpty(errorTip.toString())) {
					errorTip.append("\n");
				}
				errorTip.append(String.format(
					ResManager.loadKDString("第%1$s行：您没有“%2$s”单据的“%3$s”权限，请联系管理员。",
						"ProjectApprovalListPlugin_32", "pmgt-pmas-formplugin", new Object[0]),
					row, this.getView().getFormShowParameter().getFormName(), permObj.get("permName")));
				continue;
			}
			// 校验组织或项目权限
			if (projectId != 0) {
				// A project id that no longer exists in bd_project is not checked further, so that
				// row adds no error.
				final boolean existPro = QueryServiceHelper.exists("bd_project", projectId);
				if (existPro) {
					Boolean proFlag = Boolean.FALSE;
					final Map<String, String> permMap = ProjectTeamPermissionHelper.judgeIsHasProOpPerm(projectId,
						"pmas_pro_approval", operateKey, userId);
					// The helper reports a denial under the key noHasPerm; when that key is absent
					// the user has project permission.
					if (permMap.get("noHasPerm") == null) {
						proFlag = Boolean.TRUE;
					}
					// With team control on, only project permission decides and org access is
					// ignored. With it off, either project or org access is enough, and a denial
					// also asks for the org permission on this form.
					if (ctrlTeamPerm) {
						if (proFlag) {
							continue;
						}
						if (permMap.get("noHasPerm") != null) {
							if (!StringUtils.isEmpty(errorTip.toString())) {
								errorTip.append("\n");
							}
							errorTip.append(String.format(ResManager.loadKDString("第%s行：",
								"ProjectApprovalListPlugin_31", "pmgt-pmas-formplugin", new Object[0]), row))
								.append(permMap.get("noHasPerm"));
						}
						continue;
					}
					if (proFlag || orgFlag) {
						continue;
					}
					if (permMap.get("noHasPerm") == null) {
						continue;
					}
					if (!StringUtils.isEmpty(errorTip.toString())) {
						errorTip.append("\n");
					}
					errorTip.append(String.format(
						ResManager.loadKDString("第%s行：", "ProjectApprovalListPlugin_31",
							"pmgt-pmas-formplugin", new Object[0]),
						row));
					errorTip.append(permMap.get("noHasPerm"));
					final String orgPermTips = String.format(ResManager
						.loadKDString("请联系管理员添加“%1$s”单据的“%2$s”权限。", "ProjectApprovalListPlugin_33",
							"pmgt-pmas-formplugin", new Object[0]),
						this.getView().getFormShowParameter().getFormName(), permObj.get("permName"));
					errorTip.append(orgPermTips);
				}
			}
		}
		if (!StringUtils.isEmpty(errorTip.toString())) {
			throw new KDBizException(errorTip.toString());
		}
	}

	/**
	 * 校验动态属性中的特定字段是否符合填写要求.
	 */
	private boolean validateDynamicField(final DynamicObject proApp) {
		// Returns false at the first required field without a value, showing a tip with the bill
		// number and the field's display name; fields are checked in getAllField's sorted order.
		boolean isValid = true;

		final List<HashMap<String, Object>> allField = getAllField(proApp);

		if (!allField.isEmpty()) {
			for (final HashMap<String, Object> map : allField) {
				// 校验必填项是否填写
				if ("true".equals(map.get("ismustinput"))) {
					final Object fieldType = map.get("fieldtype");
					final Object fieldValue = map.get("fieldvalue");
					final boolean isFillValue = this.isDynamicFieldFillValue(fieldType, fieldValue);
					if (!isFillValue) {
						this.getView().showTipNotification(
							String.format(
								ResManager.loadKDString("请填写编号为“%1$s”的表单的“%2$s”。",
									"ProjectApprovalListPlugin_22", "pmgt-pmas-formplugin", new Object[0]),
								proApp.getString("billno"), map.get("showname")));
						isValid = false;
						break;
					}
				}
			}
		}

		return isValid;
	}

	/**
	 * 查询出动态属性的字段属性信息.
	 */
	static List<HashMap<String, Object>> getAllField(final DynamicObject proApp) {
		// Turns each dynamic field entry into a map holding its key, display name, type, value and
		// required flag, in the sorted order built below; an empty entry gives an empty list.
		final List<HashMap<String, Object>> result = new ArrayList<>();

		// 动态属性中的字段属性配置需要按类型和序号排序
		final Comparator<DynamicObject> dynamicObjectComparator = (d1, d2) -> {
			final String fieldType1 = d1.getString("fieldtype");
			final String fieldType2 = d2.getString("fieldtype");
			// 将长文本类型的字段放在列表的最后
			if (!fieldType1.equals(fieldType2)) {
				if (FieldTypeEnum.LONGTEXTTYPE.getValue().equals(fieldType1)) {
					return 1;
				} else if (FieldTypeEnum.LONGTEXTTYPE.getValue().equals(fieldType2)) {
					return -1;
				}
			}

			// 按序号排序
			final int seq1 = d1.getInt("seq");
			final int seq2 = d2.getInt("seq");
			return seq1 - seq2;
		};

		// 获取动态属性内容
		final DynamicObjectCollection proFieldObjects = proApp.getDynamicObjectCollection("entryentity_dynamic");
		if (!proFieldObjects.isEmpty()) {
			// Sorting works on the bill's entry collection itself, so the loaded bill's entry
			// order changes too.
			Collections.sort(proFieldObjects, dynamicObjectComparator);
			for (final DynamicObject proField : proFieldObjects) {
				final HashMap<String, Object> map = new HashMap<>(16);
				final String fieldKey = proField.getString("fieldkey");
				map.put("fieldkey", fieldKey);
				map.put("showname", proField.get("fieldname"));
				map.put("fieldtype", proField.get("fieldtype"));
				map.put("fieldvalue", proField.get("fieldvalue"));
				// The flag is unboxed from Boolean, so each entry must have a non-null ismustinput
				// value.
				map.put("ismustinput", Boolean.toString((Boolean)proField.get("ismustinput")));

				// Assist-data fields also record their group under the field key plus _groupId.
				if (FieldTypeEnum.ASSISTDATATYPE.getValue().equals(proField.get("fieldtype"))) {
					map.put(fieldKey + ProjectApprovalListPlugin.GROUPID_SUBFIX_KEY, proField.get("group"));
				}

				result.add(map);
			}
		}

		return result;
	}

	/**
	 * 判断动态属性字段是否填写值.
	 */
	protected boolean isDynamicFieldFillValue(final Object fieldType, final Object fieldValue) {
		// Null counts as empty for every type. For type "02" the value is parsed as a double and
		// zero counts as empty, so "0.00" fails and "3.5" passes; for type "03" an empty string
		// fails. Other types pass once non-null; values for "02" and "03" must be strings.
		boolean isFillValue = true;
		if (fieldValue == null) {
			return false;
		}
		if (fieldType instanceof String) {
			final String fieldTypeStr = (String)fieldType;
			switch (fieldTypeStr) {
				case "02":
					final double fieldValueDouble = Double.parseDouble((String)fieldValue);
					if (fieldValueDouble == 0) {
						isFillValue = false;
					}
					break;
				case "03":
					if (StringUtils.isEmpty((String)fieldValue)) {
						isFillValue = false;
					}
					break;
				default:
					break;
			}
		}
		return isFillValue;
	}

	/**
	 * 显示表单.
	 */
	private void showForm(Map<String, Object> data, final ShowType showType, final String formId) {
		// Adds formId to the given map, creating one when null, and opens the form with the given
		// show type; the caller's map is changed by this.
		if (data == null) {
			data = new HashMap<>();
		}
		data.put("formId", formId);
		final FormShowParameter parameter = FormShowParameter.createFormShowParameter(data);
		parameter.getOpenStyle().setShowType(showType);
		this.getView().showForm(parameter);
	}

	/**
	 * 快速发起费用单据.
	 */
	private void quickStart(final String operateKey, Map<String, Object> data) {
		// Maps each quick-start key to a form id and an app value, tra for the trip bills and exp
		// for the others, adding them to the data that may already hold the project id; an unknown
		// key opens nothing.
		if (data == null) {
			data = new HashMap<>();
		}
		switch (operateKey) {
			case "biz_travel_apply":
				data.put("app", "tra");
				this.showForm(data, ShowType.MainNewTabPage, "er_tripreqbill");
				break;
			case "biz_travel_apply_loan":
				// The loan trip request opens the same form as the plain trip request and differs
				// only by isloan = true.
				data.put("isloan", Boolean.TRUE);
				data.put("app", "tra");
				this.showForm(data, ShowType.MainNewTabPage, "er_tripreqbill");
				break;
			case "biz_travel_reimburse":
				data.put("app", "tra");
				this.showForm(data, ShowType.MainNewTabPage, "er_tripreimbursebill");
				break;
			case "cost_apply":
				data.put("app", "exp");
				this.showForm(data, ShowType.MainNewTabPage, "er_dailyapplybill");
				break;
			case "loan":
				data.put("app", "exp");
				this.showForm(data, ShowType.MainNewTabPage, "er_dailyloanbill");
				break;
			case "cost_reimburse":
				data.put("app", "exp");
				this.showForm(data, ShowType.MainNewTabPage, "er_dailyreimbursebill");
				break;
			case "corporate_reimburse":
				data.put("app", "exp");
				this.showForm(data, ShowType.MainNewTabPage, "er_publicreimbursebill");
				break;
			default:
				break;
		}
	}

	/**
	 * For each exported row, skips it when its workentity entry is empty. Ids of entries whose
	 * hiddendata flag is set are collected from a load of the same bill, and entries with those ids
	 * are dropped from the exported row's entry collection.
	 */
	public void afterQueryOfExport(final AfterQueryOfExportEvent e) {
		final DynamicObject[] queryValues = e.getQueryValues();
		for (DynamicObject row : queryValues) {
			final DynamicObjectCollection supervisionEntry = row.getDynamicObjectCollection("workentity");
			if (supervisionEntry == null || supervisionEntry.size() <= 0) {
				continue;
			}
			final DynamicObject projectApproval =
				BusinessDataServiceHelper.loadSingle(row.getPkValue(),
					EntityMetadataCache.getDataEntityType("pmas_pro_approval"));
			if (projectApproval == null) {
				continue;
			}
			final DynamicObjectCollection supervisionCollection =
				projectApproval.getDynamicObjectCollection("workentity");

			final List<Object> hiddenSupervisionIds = new ArrayList<>(10);
			final List<DynamicObject> workList = new ArrayList<>(10);

			if (supervisionCollection != null && supervisionCollection.size() > 0) {
				for (final DynamicObject supervision : supervisionCollection) {
					final boolean hideFlag = supervision.getBoolean("hiddendata");

					if (hideFlag) {
						hiddenSupervisionIds.add(supervision.getPkValue());
					}
				}
			}

			for (final DynamicObject supervision : supervisionEntry) {
				if (!hiddenSupervisionIds.contains(supervision.getPkValue())) {
					workList.add(supervision);
				}
			}
			// Clearing and refilling keeps the same entry collection object while leaving only the
			// entries not flagged hidden.
			supervisionEntry.clear();
			supervisionEntry.addAll(workList);
			row.set("workentity", supervisionEntry);
		}

	}

	/**
	 * Opens follow-up forms once an operation has run: the leader change form after a successful
	 * callchangeleader, the supervision adjustment or its records, the bill in approval mode after
	 * a valid approval, the amount change form, and a tree rebuild after refresh.
	 */
	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		final FormOperate formOperate = (FormOperate)args.getSource();
		final String operateKey = formOperate.getOperateKey();
		if (StringUtils.equals(ProjectApprovalListPlugin.OPERATE_CALL_CHANGELEADER, operateKey)
			&& args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
			// The selection is read from the billlistap list control, and its first row is the one
			// used.
			final BillList billList = this.getControl("billlistap");
			final ListSelectedRowCollection selectedRows = billList.getSelectedRows().getBillListSelectedRowCollection();
			final ListSelectedRow selectedRow = selectedRows.get(0);
			final DynamicObject projApproval = BusinessDataServiceHelper.loadSingle(
				selectedRow.getPrimaryKeyValue(), "pmas_pro_approval");
			final HashMap<String, Object> param = new HashMap<>();
			param.put("formId", "pmas_changeproleader");
			// Both the application id and its project id go to pmas_changeproleader, which opens
			// as a modal.
			param.put("projApprovalID", projApproval.getPkValue()); // 立项申请表ID
			final DynamicObject projObj = projApproval.getDynamicObject("pro");
			param.put("projectID", projObj.getPkValue());
			final FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(showParameter);
		}
		// 工作督导调整
		else if (StringUtils.equals(ProjectApprovalListPlugin.ADJUSTSUPERVISION, operateKey)) {
			// Supervision adjustment needs one selected row, an audited application whose project
			// is approved in the proposal stage, and a project status not numbered
			// BUSINESSCLOSURE_S, FINANCIALCLOSURE_S or FAILED_S.
			final BillList billList = this.getControl("billlistap");
			final ListSelectedRowCollection selectedRows =
				billList.getSelectedRows().getBillListSelectedRowCollection();
			if (selectedRows.size() > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("每次只能调整一个项目的“工作督导”设置。",
					"ProjectApprovalListPlugin_23", "pmgt-pmas-formplugin", new Object[0]));
			} else if (selectedRows.size() == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。",
					"ProjectApprovalListPlugin_24", "pmgt-pmas-formplugin", new Object[0]));
			} else {
				final DynamicObject proApproval = BusinessDataServiceHelper.loadSingle(
					selectedRows.get(0).getPrimaryKeyValue(), "pmas_pro_approval");
				final String billStatus = proApproval.getString("billstatus");
				final DynamicObject proStatus =
					ProjectApprovalHelper.getProStatus(proApproval.getPkValue(),
						ProjectStageEnum.PROPOSALSTAGE_S.getValue(), ProjectStatusEnum.APPROVAL_SUCC.getValue());
				final DynamicObject projectStatus = proApproval.getDynamicObject("prostatus");
				if (billStatus.equals(StatusEnum.CHECKED.getValue()) && proStatus != null) {
					if (projectStatus.getString("number").equals(ProjectStatusEnum.BUSSINESS_CLOSE.getValue())
						|| projectStatus.getString("number").equals(ProjectStatusEnum.FINANCIAL_CLOSE.getValue())
						|| projectStatus.getString("number").equals("FAILED_S")) {
						this.getView().showTipNotification(
							String.format(
								ResManager.loadKDString("项目“%s”无法进行“工作督导”调整。",
									"ProjectApprovalListPlugin_26", "pmgt-pmas-formplugin", new Object[0]),
								projectStatus.getString("name")));
					} else {
						final DynamicObject project = proApproval.getDynamicObject("pro");
						if (project != null) {
							// 判断是否存在已提交未审核的工作督导单据
							final QFilter billStatusFilter = new QFilter("billstatus", "=", StatusEnum.UNCHECKED.getValue());
							final QFilter proFilter = new QFilter("project.id", "=", project.getPkValue());
							final DynamicObject[] superVisions = QueryDataServiceUtils.loadDyn(
								"pmas_projectsupervision", "id", new QFilter[] {billStatusFilter, proFilter});
							if (superVisions.length > 0) {
								this.getView().showTipNotification(
									ResManager.loadKDString("当前项目存在未审批的调整记录，请勿重复调整。",
										"ProjectApprovalListPlugin_13", "pmgt-pmas-formplugin", new Object[0]));
							} else {
								this.openAdjustSupervision(proFilter, proApproval, project);
							}
						}
					}
				} else {
					this.getView().showTipNotification(
						ResManager.loadKDString("项目未立项通过，无法进行“工作督导”调整。",
							"ProjectApprovalListPlugin_25", "pmgt-pmas-formplugin", new Object[0]));
				}
			}
		} // 查看工作督导调整记录
		else if (StringUtils.equals(ProjectApprovalListPlugin.VIEWADJUSTSUPERVISION, operateKey)) {
			final BillList billList = this.getControl("billlistap");
			final ListSelectedRowCollection selectedRows =
				billList.getSelectedRows().getBillListSelectedRowCollection();
			if (selectedRows.size() > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("每次只能查看一个项目的“工作督导”调整记录。",
					"ProjectApprovalListPlugin_27", "pmgt-pmas-formplugin", new Object[0]));
			} else if (selectedRows.size() == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。",
					"ProjectApprovalListPlugin_24", "pmgt-pmas-formplugin", new Object[0]));
			} else {
				final ListSelectedRow selectedRow = selectedRows.get(0);
				final DynamicObject proApproval = BusinessDataServiceHelper.loadSingle(
					selectedRow.getPrimaryKeyValue(), "pmas_pro_approval");
				final String billStatus = proApproval.getString("billstatus");
				final DynamicObject proStatus =
					ProjectApprovalHelper.getProStatus(proApproval.getPkValue(),
						ProjectStageEnum.PROPOSALSTAGE_S.getValue(), ProjectStatusEnum.APPROVAL_SUCC.getValue());
				// Records are shown only for an audited application whose project has approval
				// success in the proposal stage.
				if (billStatus.equals(StatusEnum.CHECKED.getValue()) && proStatus != null) {
					final DynamicObject project = proApproval.getDynamicObject("pro");
					final DynamicObject projectKind = proApproval.getDynamicObject("kind");
					final ListShowParameter listShowParameter = new ListShowParameter();
					final Map<String, Object> map = new HashMap<>(16);
					// Project and kind ids are passed as strings, so the application must have
					// both references set.
					map.put("project", project.getPkValue().toString());
					map.put("projectkind", projectKind.getPkValue().toString());
					final QFilter projectFilter = new QFilter("project.id", "=", project.getPkValue());
					listShowParameter.setCustomParams(map);
					// The list filter is cleared first so that only the project filter applies to
					// the supervision list.
					listShowParameter.getListFilterParameter().setFilter(null);
					listShowParameter.getListFilterParameter().setFilter(projectFilter);
					listShowParameter.setBillFormId("pmas_projectsupervision");
					listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					this.getView().showForm(listShowParameter);
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("该项目暂未立项通过，无法查看调整记录。",
						"ProjectApprovalListPlugin_28", "pmgt-pmas-formplugin", new Object[0]));
				}
			}
		} else if (StringUtils.equals(ProjectApprovalListPlugin.OPERATE_APPROVAL, operateKey)) {
			// A failed validation means the approval did not pass, so no form opens.
			final boolean success = args.getOperationResult().getValidateResult().isSuccess();
			if (!success) {
				return;
			}
			final BillList billList = this.getControl("billlistap");
			final ListSelectedRowCollection selectedRows =
				billList.getSelectedRows().getBillListSelectedRowCollection();
			final ListSelectedRow selectedRow = selectedRows.get(0);
			final Map<String, Object> param = new HashMap<>();
			param.put("operation", operateKey);
			// Opens the selected application in its own bill form with the custom parameter
			// operation set to the approval key, in a new main tab.
			final BillShowParameter billShowParameter = new BillShowParameter();
			billShowParameter.setPkId(selectedRow.getPrimaryKeyValue());
			billShowParameter.setFormId("pmas_pro_approval");
			billShowParameter.setCustomParams(param);
			billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(billShowParameter);
		} else if (StringUtils.equals(ProjectApprovalListPlugin.OPERATE_REFRESH, operateKey)) {
			// Refresh rebuilds the tree so kinds granted or revoked since the page loaded show up.
			this.constructLeftTree();
		} else if (StringUtils.equals(ProjectApprovalListPlugin.changeApprovalAmt, operateKey)) {// 变更核准金额
			final BillList billList = this.getControl("billlistap");
			final ListSelectedRow selRow = billList.getSelectedRows().getBillListSelectedRowCollection().get(0);
			final DynamicObject proApproval = BusinessDataServiceHelper.loadSingle(
				selRow.getPrimaryKeyValue(), "pmas_pro_approval");
			// Nothing opens when the application or its project cannot be found.
			if (proApproval == null || proApproval.getDynamicObject("pro") == null) {
				return;
			}
			final DynamicObject pro = proApproval.getDynamicObject("pro");
			final DynamicObject org = proApproval.getDynamicObject("org");
			final Map<String, Object> param = new HashMap<>();
			param.put("formId", "pmas_approval_amtmodify");
			final FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
			// Opens the amount modification form in add-new mode with the project and org ids as
			// string custom parameters.
			showParameter.setStatus(OperationStatus.ADDNEW);
			showParameter.setCustomParam("projectId", pro.getPkValue().toString());
			showParameter.setCustomParam("orgId", org.getPkValue().toString());
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(showParameter);
		}
	}

	// 打开工作督导调整
	public void openAdjustSupervision(final QFilter proFilter, final DynamicObject proApproval,
		final DynamicObject project) {
		// 存在暂存的督导计划则打开；否则有已审核的最新版本则据此调整，没有则新增督导计划
		QFilter billStatusFilter = new QFilter("billstatus", "=", StatusEnum.TEMPSAVE.getValue());
		// The first temp-saved ("A") supervision bill of this project opens directly by its id in
		// a new main tab.
		DynamicObject[] superVisions =
			QueryDataServiceUtils.loadDyn("pmas_projectsupervision", "id", new QFilter[] {billStatusFilter, proFilter});
		if (superVisions.length > 0) {
			final DynamicObject superVision = superVisions[0];
			final BillShowParameter billShowParameter = new BillShowParameter();
			billShowParameter.setPkId(superVision.getPkValue());
			billShowParameter.setFormId("pmas_projectsupervision");
			billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(billShowParameter);
		} else {
			// Audited bills flagged latestversion; the first match's id and the application's org
			// are passed so the form starts from that version.
			final QFilter latestFilter = new QFilter("latestversion", "=", true);
			billStatusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
			superVisions = QueryDataServiceUtils.loadDyn("pmas_projectsupervision", "auditdate",
				new QFilter[] {billStatusFilter, proFilter, latestFilter});
			final HashMap<String, Object> map = new HashMap<>(16);
			final DynamicObject org = proApproval.getDynamicObject("org");
			if (superVisions.length > 0) {
				final DynamicObject superVision = superVisions[0];
				map.put("formId", "pmas_projectsupervision");
				map.put("id", superVision.getPkValue());
				map.put("orgId", org.getPkValue());
				final FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				this.getView().showForm(parameter);
			} else {
				// 新增
				map.put("formId", "pmas_projectsupervision");
				// A new plan receives the project, org and kind ids, so the application must have
				// its org and kind set.
				map.put("projectId", project.getPkValue());
				map.put("orgId", org.getPkValue());
				map.put("projectkind", proApproval.getDynamicObject("kind").getPkValue());
				final FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				this.getView().showForm(parameter);
			}
		}
	}

	/**
	 * Consumes the control-setting id cached by the new branch of beforeDoOperation. It is removed
	 * at once so it applies to one bill only, and when the setting has a bill type the new bill
	 * opens with that type.
	 */
	@Override
	public void beforeShowBill(final BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);

		final String projectKindSettingId = this.getView().getPageCache().get("projectKindSetting");
		this.getView().getPageCache().remove("projectKindSetting");

		if (StringUtils.isNotEmpty(projectKindSettingId)) {
			final DynamicObject projectKindSetting =
				BusinessDataServiceHelper.loadSingle(Long.parseLong(projectKindSettingId),
					EntityMetadataCache.getDataEntityType("pmbs_prokindctrlsetting"));

			// The setting is loaded in full here and must still exist, since its probilltype is
			// read without a null check on the setting.
			final DynamicObject billType = (DynamicObject)projectKindSetting.get("probilltype");

			if (billType != null) {
				final BillShowParameter param = e.getParameter();
				param.setBillTypeId(billType.getPkValue().toString());
			}
		}

	}

	/**
	 * 为了能显示项目最新的项目地址和项目负责人从后台获取数据
	 */
	public void beforeCreateListDataProvider(final BeforeCreateListDataProviderArgs args) {
		// Replaces the list data provider with one that, after each page is fetched, sets a row's
		// proaddress from the newest audited adjustment of its project and its proleader from the
		// current team, when those exist.
		args.setListDataProvider(new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(final int start, final int limit) {
				final DynamicObjectCollection rows = super.getData(start, limit);
				if (rows.isEmpty()) {
					return rows;
				}
				// Rows without a project are left out of both lookups and keep their stored
				// values.
				final List<Object> projectIds = rows.stream().filter(o1 -> o1.getDynamicObject("pro") != null)
					.map(o1 -> o1.getDynamicObject("pro").getPkValue()).collect(Collectors.toList());
				final QFilter filterSta = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
				final QFilter filterPro = new QFilter("pro", "in", projectIds);
				final DynamicObject[] proAdjusts = QueryDataServiceUtils.loadDyn("pmas_pro_approvaladjust",
					"id,pro, proaddress", new QFilter[] {filterPro, filterSta}, "version desc");
				final Map<Object, Object> proMap = new HashMap<>(10);
				DynamicObject project = null;
				// 按版本倒序，每个项目只保留最新调整记录的地址
				for (final DynamicObject proAdjust : proAdjusts) {
					// Example: versions 3 and 2 of project P arrive in that order, so the address
					// of version 3 is kept and version 2 is skipped.
					if (!proMap.containsKey(proAdjust.getDynamicObject("pro").getPkValue())) {
						proMap.put(proAdjust.getDynamicObject("pro").getPkValue(),
							proAdjust.get("proaddress"));
					}
				}
				// Leaders are looked up once for all projects on the page rather than per row.
				final Map<Object, DynamicObject> leaderMap =
					ProjectApprovalListPlugin.this.getLatestProjLeaderMap(projectIds);
				for (final DynamicObject row : rows) {
					project = row.getDynamicObject("pro");
					if (project != null && proMap.containsKey(project.getPkValue())) {
						row.set("proaddress", proMap.get(project.getPkValue()));
					}
					if (project != null && leaderMap.containsKey(project.getPkValue())) {
						row.set("proleader", leaderMap.get(project.getPkValue()));
					}
				}
				return rows;
			}
		});
	}

	/**
	 * 查询出带出最新的项目负责人
	 */
	private Map<Object, DynamicObject> getLatestProjLeaderMap(final List<Object> projectIds) {
		// Maps project id to the member holding the leader role in pmas_nowteam. An empty id list
		// or a missing leader role gives an empty map, and when several members hold the role for
		// one project, the last one loaded wins.
		final Map<Object, DynamicObject> leaderMap = new HashMap<>(projectIds.size());
		if (projectIds.isEmpty()) {
			return leaderMap;
		}
		final DynamicObject projLeaderRoleObj = ProjectApprovalHelper.getProjLeaderRoleObj();
		if (projLeaderRoleObj == null) {
			return leaderMap;
		}
		final QFilter projFilter = new QFilter("project", "in", projectIds);
		final QFilter roleFilter = new QFilter("role", "=", projLeaderRoleObj.getPkValue());
		final DynamicObject[] nowTeams = BusinessDataServiceHelper.load("pmas_nowteam",
			"id,project,member", new QFilter[] {projFilter, roleFilter});
		if (nowTeams != null) {
			for (final DynamicObject nowTeam : nowTeams) {
				final DynamicObject project = nowTeam.getDynamicObject("project");
				final DynamicObject member = nowTeam.getDynamicObject("member");
				if (project != null && member != null) {
					leaderMap.put(project.getPkValue(), member);
				}
			}
		}
		return leaderMap;
	}

	/**
	 * Creates a new root with a fixed id and the localized name from getRootNodeName; that id is
	 * not numeric, which is how beforeDoOperation tells the root apart from a kind when new is
	 * clicked.
	 */
	protected TreeNode rebuildProjectKindTreeRoot() {
		final TreeNode root = new TreeNode();
		root.setId("8609760E-EF83-4775-A9FF-CCDEC7C0B689");
		root.setText(this.getRootNodeName());
		return root;
	}

	/**
	 * Localized label of the root node at the top of the kind tree.
	 */
	public String getRootNodeName() {
		return ResManager.loadKDString("全部", "ProjectApprovalListPlugin_29", "pmgt-pmas-formplugin",
			new Object[0]);
	}

	/**
	 * 补齐报表组织.
	 */
	protected void replenishReportOrg(final DynamicObject proApp) {
		// 是否需要核准
		final boolean needApproval = proApp.getBoolean("needapproval");
		// Only bills that need approval get a report org, resolved from the kind and org ids,
		// either of which may be null; a non-null result is written and the bill saved at once,
		// before submit itself runs.
		if (needApproval) {
			final DynamicObject org = proApp.getDynamicObject("org");
			final DynamicObject kind = proApp.getDynamicObject("kind");

			final String orgId = org != null ? org.getPkValue().toString() : null;
			final String kindId = kind != null ? kind.getPkValue().toString() : null;
			final DynamicObject reportOrg = ReportConfigUtils.gainReportorg(kindId, orgId, "pmas_pro_approval");
			if (reportOrg != null) {
				proApp.set("reportorg", reportOrg);
				SaveServiceHelper.save(new DynamicObject[] {proApp});
			}
		}
	}

	/**
	 * Uses the entity's main org field name, or "org" when the entity declares none.
	 */
	public String getOrgKey() {
		final MainEntityType mainType = EntityMetadataCache.getDataEntityType("pmas_pro_approval");
		return mainType.getMainOrg() == null ? ProjectApprovalListPlugin.SEARCH_USER_ORG_ID
			: mainType.getMainOrg();
	}

	/**
	 * Appends ".id" to the org key, so "org" gives "org.id".
	 */
	public String getOrgFilterKey() {
		return this.getOrgKey().concat(".id");
	}

	/**
	 * Field key of the project reference on the bill, used when building the permission filters.
	 */
	protected String getProjectKey() {
		return "pro";
	}

	/**
	 * Appends ".id" to the project key, giving "pro.id".
	 */
	protected String getProjectFilterKey() {
		return this.getProjectKey().concat(".id");
	}

	/**
	 * Stores the org ids as JSON under CLICK_ORG, replacing any earlier list; it is static and
	 * takes the page cache as a parameter.
	 */
	public static void cacheClickOrg(final IPageCache pageCache, final List<Long> orgIds) {
		pageCache.put(ProjectApprovalListPlugin.CLICK_ORG, SerializationUtils.toJsonString(orgIds));
	}

	/**
	 * Returns an empty list when nothing is cached; otherwise the cached JSON is read back as a
	 * List.
	 */
	public static List<Long> getClickOrg(final IPageCache pageCache) {
		final String clickOrgJson = pageCache.get(ProjectApprovalListPlugin.CLICK_ORG);
		if (StringUtils.isEmpty(clickOrgJson)) {
			return Collections.emptyList();
		}
		return SerializationUtils.fromJsonString(clickOrgJson, List.class);
	}
}
