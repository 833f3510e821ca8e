/*
 * Fills a newly created project approval bill from the control setting of its project kind. The
 * filled data covers budget-control fields (blank values get defaults), a control-info row,
 * attachment-type rows, supervision work rows and performance index rows. The setting is found
 * through the bill's kind field and loaded from the database only when the page cache has no copy;
 * it is then stored there serialized, so later reads on the same page reuse it. Unless the bill is
 * created through the web API, the current user is first added to the project team as the member
 * in charge. Helper methods return localized column titles for team-member and budget-item rows.
 */
package kd.pmgt.pmas.formplugin.pro;
import java.util.EventObject;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.pmgt.pmas.business.helper.ApproveUnitHelper;
import kd.pmgt.pmas.business.helper.ProjectTeamHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.OverallCtrlYearEnums;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.enums.ProjectCtrlBudgetEnums;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;

/**
 * Most constants below are operation, callback, button and page-cache keys; only a few are read by
 * the methods in this class body.
 */
public class ProjectApprovalPlugin extends AbstractPmasBillPlugin implements ClickListener, BeforeF7SelectListener,
		UploadListener, TabSelectListener, HyperLinkClickListener {

	private static final Log logger = LogFactory.getLog(ProjectApprovalPlugin.class);

	public static final String PRO_KIND = "pro_kind_id";

	private static final String DYNAMIC_FIELD_OUT_CONTAINER = "dynamicfieldoutcontainer";

	private static final String GROUPID_SUBFIX_KEY = "_groupId";

	private static final String PROSTATUS_FORM_KEY = "bd_projectstatus";// 项目状态

	private static final String OPERATE_SAVE = "save";
	/**
	 * 按钮标识: 项目提交
	 */
	private static final String OPERATE_SUBMIT = "submit";
	/**
	 * 按钮标识:撤销提交
	 */
	private static final String OPERATE_UNSUBMIT = "unsubmit";
	/**
	 * 按钮标识: 项目审批
	 */
	private static final String OPERATE_AUDIT = "audit";
	/**
	 * 按钮标识: 撤销审批
	 */
	private static final String OPERATE_UNAUDIT = "unaudit";
	/**
	 * 按钮标识: 项目审批驳回
	 */
	private static final String OPERATE_AUDITREFUSE = "auditrefuse";

	private static final String OPERATE_UPDATE_INDEX_SETTING = "updateindexsetting";

	private static final String NAME = "name";

	private static final String OPERATE_VIEW_BUDGET_BALANCE = "viewbudgetbalance";

	private static final String OPERATE_PROJECT_KANBAN = "prokanban";

	private static final String OPERATE_NEW_SOURCE_ENTRY = "newsourcetypeentry";
	private static final String OPERATE_DELETE_SOURCE_ENTRY = "deletesourcetypeentry";
	// 支出预算
	private static final String OPERATE_NEW_BUDGETOUT_ENTRY = "newbudgetoutentry";
	public static final String OPERATE_OUTADDSUBORDINATE = "outaddsubordinate";
	public static final String OPERATE_INADDSUBORDINATE = "inaddsubordinate";
	private static final String OPERATE_DELETE_BUDGETOUT_ENTRY = "deletebudgetoutentry";
	// 支出预算按钮
	private static final String OPERATE_ADDBUDGET_BUDGET_OUT = "addbudget_budget_out";
	private static final String OPERATE_MOVEUP_BUDGET_OUT = "moveentryup_budget_out";
	private static final String OPERATE_MOVEDOWN_BUDGET_OUT = "moveentrydown_budget_out";
	private static final String OPERATE_IMPORTEXCEL_BUDGET_OUT = "importexcel_budget_out";
	private static final String OPERATE_EXPORTEXCEL_BUDGET_OUT = "exportexcel_budget_out";
	private static final String OPERATE_UPGRADE_BUDGET_OUT = "upgrade_budget_out";
	private static final String OPERATE_DOWNGRADE_BUDGET_OUT = "downgrade_budget_out";
	private static final String OPERATE_FROMTPL_BUDGET_OUT = "fromtpl_budget_out";
	// 收入预算
	private static final String OPERATE_NEW_BUDGETIN_ENTRY = "newbudgetinentry";
	private static final String OPERATE_DELETE_BUDGETIN_ENTRY = "deletebudgetinentry";
	// 收入预算按钮
	private static final String OPERATE_ADDBUDGET_BUDGET_IN = "addbudget_budget_in";
	private static final String OPERATE_MOVEUP_BUDGET_IN = "moveentryup_budget_in";
	private static final String OPERATE_MOVEDOWN_BUDGET_IN = "moveentrydown_budget_in";
	private static final String OPERATE_IMPORTEXCEL_BUDGET_IN = "importexcel_budget_in";
	private static final String OPERATE_EXPORTEXCEL_BUDGET_IN = "exportexcel_budget_in";
	private static final String OPERATE_UPGRADE_BUDGET_IN = "upgrade_budget_in";
	private static final String OPERATE_DOWNGRADE_BUDGET_IN = "downgrade_budget_in";
	private static final String OPERATE_FROMTPL_BUDGET_IN = "fromtpl_budget_in";
	// 项目审批
	private static final String OPERATE_APPROVAL = "approval";
	private static final String OPERATE_APPROVAL_SUBMIT = "approvalsubmit";
	private static final String OPERATE_REPORT_SUBMIT = "reportsubmit";
	// 回调
	private static final String CALLBACK_DELETE_BUDGET_OUT_ROW = "callback_delete_budget_out_row";
	private static final String CALLBACK_DELETE_BUDGET_IN_ROW = "callback_delete_budget_in_row";
	private static final String CALLBACK_ADDBUDGET_OUT = "callback_addbudget_out";
	private static final String CALLBACK_ADDBUDGET_IN = "callback_addbudget_in";
	private static final String CALLBACK_FROM_TPL_OUT = "callback_importfromtpl_out";
	private static final String CALLBACK_FROM_TPL_IN = "callback_importfromtpl_in";
	/**
	 * 项目经理回调
	 */
	private static final String CALLBACK_PROLEADER = "callback_proleader";
	// 弹窗回调
	private static final String CLOSE_CALLBACK_IMPORTBUDGETITEM_OUT = "close_callback_importbudgetitem_out";
	private static final String CLOSE_CALLBACK_IMPORTBUDGETITEM_IN = "close_callback_importbudgetitem_in";
	private static final String CLOSE_CALLBACK_FROM_TPL_OUT = "close_callback_from_tpl_out";
	private static final String CLOSE_CALLBACK_FROM_TPL_IN = "close_callback_from_tpl_in";
	private static final String CLOSE_CALLBACK_BILL_EXIT = "close_callback_bill_exit";

	private static final String CALLBACK_SYNC_APPLY_ATTACHMENT = "syncApplyAttachment";

	private static final String CALLBACK_CHANGE_APPLY = "changeApply";
	// 预算上传按钮
	private static final String BUTTON_UPLOAD_BUDGET_OUT = "uploadbudgetout";
	private static final String BUTTON_UPLOAD_BUDGET_IN = "uploadbudgetin";
	// 支出预算 选择上级预算对话框返回
	private static final String CALLBACK_SELECT_PARENT_BUDGET = "select_parent_budget_out";
	// 当前动态字段信息
	private static final String CACHE_DYNAMIC_FIELD_INFO = "cache_dynamic_field_info";

	public static final String BUDGET_CONTROL_MODE = "budgetcontrolmode";

	public static final String PROJECT_COST_CONTROL = "projectcostcontrol";

	// 监理规划
	private static final String OPERATE_NEW_SUPERVISIONENTRY = "newsupentry";
	private static final String OPERATE_DOINSERTSPVENTRY = "doinsertspventry";
	// 上移
	private static final String OPERATE_DOMOVEENTRYUP = "domoveentryup";
	// 下移
	private static final String OPERATE_DOMOVEENTRYDOWN = "domoveentrydown";
	private static final String PROJECTSTAGEBACKID = "projectstageback";
	public static final String REPORT = "report";
	public static final String UNREPORT = "unreport";
	public static final String ISREPORT = "isreport";
	public static final String Isnotreferenced = "isnotreferenced";
	public static final String REFBYPROAPP = "refbyproapp";
	private static final String CALLBACK_SUPERVISIONCONFIG = "supervisionconfig";
	/**
	 * Field keys of a team-member row, in the same order as the titles returned by getTeamHeader.
	 */
	private static final String COLUMNKEY[] = { "member", "role", "telno", "empnum", "stafftype", "note" };
	/**
	 * Same keys as COLUMNKEY plus failmsg, so each key lines up with the title at the same index
	 * in getFailHeader.
	 */
	private static final String FAIL_COLUMNKEY[] = { "member", "role", "telno", "empnum", "stafftype", "note",
			"failmsg" };
	// 人员F7返回
	private static final String BACK_USERF7 = "back_userf7";
	// 选中成员当前行索引
	private static final String SELECTED_MEMBER_CUREENT_ROW_INDEX = "rowindex";
	// 支出预算是否已初始化
	private static final String IS_INIT_OUT_BUDGET_ENTRY = "isInitOutBudgetEntry";

	public static final String IS_INIT_IN_BUDGET_ENTRY = "isInitInBudgetEntry";

	public static final String ATTACH_CALL_BACK = "attachCallBack";

	private static final String BACK_SYSBILLF7 = "back_sysbillf7";
	private static final String ATTACHMENT_PANEL = "attachmentpanel";
	private static final String OLD_APPROVAL_APPLY_CACHE = "oldApprovalApplyCache";

	private static final String PROJECT_KIND_CONTROL_SETTING_CACHE = "projectKindControlSettingCache";

	private static final String FIRST_BUILD_LEFT_TREE = "first_build_lift_tree";

	private static final String PURCHASE_TABPAGEAP = "purchasetabpageap";

	/**
	 * Returns the six team-member titles followed by a failure-message title, one per
	 * FAIL_COLUMNKEY entry; the labels are loaded from the pmgt-pmas-formplugin resource group, so
	 * they follow the user's language.
	 */
	protected String[] getFailHeader() {
		return new String[] {
				ResManager.loadKDString("姓名", "ProjectApprovalPlugin_0", "pmgt-pmas-formplugin", new Object[0]),
				ResManager.loadKDString("角色", "ProjectApprovalPlugin_1", "pmgt-pmas-formplugin", new Object[0]),
				ResManager.loadKDString("联系电话", "ProjectApprovalPlugin_2", "pmgt-pmas-formplugin", new Object[0]),
				ResManager.loadKDString("工号", "ProjectApprovalPlugin_3", "pmgt-pmas-formplugin", new Object[0]),
				ResManager.loadKDString("人员类型", "ProjectApprovalPlugin_4", "pmgt-pmas-formplugin", new Object[0]),
				ResManager.loadKDString("备注", "ProjectApprovalPlugin_5", "pmgt-pmas-formplugin", new Object[0]),
				ResManager.loadKDString("导入失败提示", "ProjectApprovalPlugin_6", "pmgt-pmas-formplugin",
						new Object[0]) };
	}

	/**
	 * Titles for the six COLUMNKEY fields, in the same order; resource ids are shared with
	 * getFailHeader, so the two lists always show identical labels.
	 */
	protected String[] getTeamHeader() {
		return new String[] {
				ResManager.loadKDString("姓名", "ProjectApprovalPlugin_0", "pmgt-pmas-formplugin", new Object[0]),
				ResManager.loadKDString("角色", "ProjectApprovalPlugin_1", "pmgt-pmas-formplugin", new Object[0]),
				ResManager.loadKDString("联系电话", "ProjectApprovalPlugin_2", "pmgt-pmas-formplugin", new Object[0]),
				ResManager.loadKDString("工号", "ProjectApprovalPlugin_3", "pmgt-pmas-formplugin", new Object[0]),
				ResManager.loadKDString("人员类型", "ProjectApprovalPlugin_4", "pmgt-pmas-formplugin", new Object[0]),
				ResManager.loadKDString("备注", "ProjectApprovalPlugin_5", "pmgt-pmas-formplugin",
						new Object[0]) };
	}

	/**
	 * Seven budget-item titles: code, name, parent name, total amount, annual amount, standard
	 * budget item and note.
	 */
	private String[] getHeader() {
		return new String[] {
				ResManager.loadKDString("预算项编码", "ProjectApprovalPlugin_7", "pmgt-pmas-formplugin", new Object[0]),
				ResManager.loadKDString("预算项名称", "ProjectApprovalPlugin_8", "pmgt-pmas-formplugin", new Object[0]),
				ResManager.loadKDString("上级名称", "ProjectApprovalPlugin_9", "pmgt-pmas-formplugin", new Object[0]),
				ResManager.loadKDString("总金额", "ProjectApprovalPlugin_10", "pmgt-pmas-formplugin", new Object[0]),
				ResManager.loadKDString("年度金额", "ProjectApprovalPlugin_11", "pmgt-pmas-formplugin", new Object[0]),
				ResManager.loadKDString("标准预算项", "ProjectApprovalPlugin_12", "pmgt-pmas-formplugin", new Object[0]),
				ResManager.loadKDString("备注", "ProjectApprovalPlugin_5", "pmgt-pmas-formplugin", new Object[0]) };
	}

	/**
	 * Returns the project kind control setting for the bill's current kind, or null when no kind
	 * is chosen or no setting exists for it. A cached serialized copy is preferred; otherwise the
	 * setting is looked up by kind id and loaded in full. Any non-null result is written back to
	 * the page cache.
	 */
	private DynamicObject getProjectKindControlSettingCache() {
		DynamicObject projectKindControlSetting = null;
		String projectKindCacheString = this.getPageCache().get(PROJECT_KIND_CONTROL_SETTING_CACHE);
		// The same dynamic type is used to deserialize and serialize, so the cached string
		// round-trips to an object with the pmbs_prokindctrlsetting structure.
		DynamicObjectType dt = new DynamicObject(EntityMetadataCache.getDataEntityType("pmbs_prokindctrlsetting"))
				.getDynamicObjectType();
		// Only one object is ever serialized into this cache entry, so element 0 is the setting.
		if (StringUtils.isNotEmpty(projectKindCacheString)) {
			projectKindControlSetting = (DynamicObject) DynamicObjectSerializeUtil
					.deserialize(projectKindCacheString, dt)[0];
		} else {
			// With no kind chosen, the method returns null and leaves the cache untouched.
			DynamicObject kindId = (DynamicObject) this.getModel().getValue("kind");
			if (kindId != null) {
				// This query is used only to find a matching setting's primary key; the complete
				// object, with the entry collections read later, is loaded by that key below.
				DynamicObject[] kindSettings = QueryDataServiceUtils.loadDyn("pmbs_prokindctrlsetting", "",
						new QFilter[] { new QFilter("projectkind", "=", Long.parseLong(kindId.getPkValue().toString())) });
				// If several settings match the kind, the first one returned is used.
				if (kindSettings != null && kindSettings.length > 0) {
					projectKindControlSetting = BusinessDataServiceHelper.loadSingle(kindSettings[0].getPkValue(),
							"pmbs_prokindctrlsetting");
				}
			}
		}
		// The result is cached on every successful call, including cache hits, so the stored
		// string always matches the returned object.
		if (projectKindControlSetting != null) {
			DynamicObject[] dys = {projectKindControlSetting};
			this.getPageCache().put(PROJECT_KIND_CONTROL_SETTING_CACHE, DynamicObjectSerializeUtil.serialize(dys, dt));
		}
		return projectKindControlSetting;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		BillModel source = (BillModel) e.getSource();
		// Bills created through the web API do not get the current user added as the default
		// project manager.
		boolean initByApi = source.isFromWebApi();
		if (!initByApi) {
			setDefaultProManager();
		}
		IDataModel model = this.getModel();

		// 设置预算控制方式
		DynamicObject projectKind = getProjectKindControlSettingCache();
		if (projectKind != null) {
			String budgetControlMode = projectKind.getString(BUDGET_CONTROL_MODE);
			// Budget control mode and cost-control flag are copied from the setting as they are,
			// with no defaults.
			Boolean proCostControl = projectKind.getBoolean(PROJECT_COST_CONTROL);
			model.setValue(BUDGET_CONTROL_MODE, budgetControlMode);
			model.setValue(PROJECT_COST_CONTROL, proCostControl);

			String proBudgetCtrl = projectKind.getString("probudgetctrl");
			String overallCtrlYear = projectKind.getString("overallctrlyear");
			String projectCtrlBudget = projectKind.getString("projectctrlbudget");
			// A blank setting value falls back to a default. For example, an empty probudgetctrl
			// becomes the value of CTRL_SUMYEARBUDGET, while a stored value is kept.
			proBudgetCtrl =
					StringUtils.isBlank(proBudgetCtrl) ? ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET.getValue()
							: proBudgetCtrl;
			overallCtrlYear =
					StringUtils.isBlank(overallCtrlYear) ? OverallCtrlYearEnums.STRICT_CTRL.getValue()
							: overallCtrlYear;
			projectCtrlBudget =
					StringUtils.isBlank(projectCtrlBudget) ? ProjectCtrlBudgetEnums.STRICT_CTRL.getValue()
							: projectCtrlBudget;
			model.setValue("probudgetctrl", proBudgetCtrl);
			model.setValue("overallctrlyear", overallCtrlYear);
			model.setValue("projectctrlbudget", projectCtrlBudget);

			// Uses the raw mode read above, so a control-info row is added only when the kind's
			// setting names one of the two qualifying modes.
			createControlInfoEntryRow(budgetControlMode);

			// 附件控制设置
			DynamicObjectCollection fileCtrlColl = projectKind.getDynamicObjectCollection("attachtypeentry");
			// Adds one attachment-type row per row in the setting, in the same order; a setting
			// with no attachment rows adds none.
			for (DynamicObject fileCtrl : fileCtrlColl) {
				int row = (int) this.getModel().createNewEntryRow("attachtypeentry");
				this.getModel().setValue("attachtype", fileCtrl.getDynamicObject("attachtype"), row);
				DynamicObject currentEntry = this.getModel().getEntryRowEntity("attachtypeentry", row);
				// 新增附件
				final DynamicObject attachType = (DynamicObject) this.getModel().getValue("attachtype", row);
				if (attachType != null) {
					ApproveUnitHelper.handleAttachment(attachType.getPkValue().toString(), currentEntry);
				}

			}

			DynamicObjectCollection superviseCollection = projectKind.getDynamicObjectCollection("spventryentity");
			// Supervision rows are copied only when the setting has any; otherwise workentity
			// stays as created.
			if (superviseCollection != null && !superviseCollection.isEmpty()) {
				// 填充监理数据
				DynamicObjectCollection workCollection = this.getModel()
						.getDataEntity(true).getDynamicObjectCollection("workentity");
				// New work rows are built with the entry collection's own type, so they carry the
				// fields workentity expects.
				DynamicObjectType DT = workCollection.getDynamicObjectType();
				for (DynamicObject dy : superviseCollection) {
					DynamicObject workObject = new DynamicObject(DT);
					workObject.set("projectstage", dy.getDynamicObject("spvprojectstage"));
					workObject.set("workitem", dy.getString("workitem"));
					workObject.set("keyitem", dy.getBoolean("keyitem"));
					workObject.set("sysbill", dy.getDynamicObject("sysbill"));
					// The setting's keypropconfigid is stored under the work row's keypropertyid
					// field.
					workObject.set("keypropertyid", dy.getString("keypropconfigid"));
					// Copied rows start visible, with hiddendata explicitly false.
					workObject.set("hiddendata", Boolean.FALSE);
					workCollection.add(workObject);
				}
			}
		}
		// Kind is re-read here because the index rows are filled whenever a kind is set,
		// independent of the branch above.
		DynamicObject kind = (DynamicObject) getModel().getValue("kind");
		if (kind != null) {
			setIndexEntryFromProjectKindControlSetting();// 初始化绩效指标
		}
	}

	/**
	 * Replaces the bill's performance index rows with copies of the kind setting's index rows.
	 * Existing rows are deleted first, even when no setting or no index rows are found, so calling
	 * the method again never duplicates rows and can leave the entry empty.
	 */
	private void setIndexEntryFromProjectKindControlSetting() {
		getModel().deleteEntryData("indexentry");// 使用类型的绩效指标
		DynamicObject projectKindControlSetting = this.getProjectKindControlSettingCache();
		if (projectKindControlSetting == null) {
			return;
		}
		DynamicObjectCollection settingIndexEntries = projectKindControlSetting
				.getDynamicObjectCollection("indexentry");
		if (settingIndexEntries == null || settingIndexEntries.isEmpty()) {
			return;
		}
		for (DynamicObject settingIndexEntry : settingIndexEntries) {
			// Each value is written to the row that was just created, at the returned index.
			int row = getModel().createNewEntryRow("indexentry");
			// The three values are written between beginInit and endInit, so they are set as
			// initialization data rather than as ordinary user edits.
			getModel().beginInit();
			getModel().setValue("indexname", settingIndexEntry.get("indexname"), row);
			getModel().setValue("standardindex", settingIndexEntry.getBigDecimal("standardindex"), row);
			getModel().setValue("excellentindex", settingIndexEntry.get("excellentindex"), row);
			getModel().endInit();
		}
		// The index grid is refreshed once, after all rows are written.
		getView().updateView("indexentry");
	}

	/**
	 * Adds one control-info row only for the two modes checked below. For example,
	 * CONTROLANDADJUST gets a row, while any other mode, or null, adds nothing.
	 */
	private void createControlInfoEntryRow(String budgetControlMode) {
		if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())
				|| StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
			int controlInfoEntryRowIndex = getModel().createNewEntryRow("controlinfoentry");
			// The whole budget is assigned to the bill's own org: the undertaking org is copied
			// from org, and the ratio is set to 100.
			getModel().setValue("undertakeorg", getModel().getValue("org"), controlInfoEntryRowIndex);
			getModel().setValue("undertakeratio", 100, controlInfoEntryRowIndex);
		}
	}

	/**
	 * Builds a team row for the logged-in user, marks it as the member in charge and copies the
	 * user's phone. When an admin org is found for the user, that org and its superior company org
	 * are filled as well.
	 */
	private void setDefaultProManager() {
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("proappteamentity");
		DynamicObjectType proAppTeamDT = entryEntity.getDynamicObjectType();
		DynamicObject proAppTeam = new DynamicObject(proAppTeamDT);
		String userId = RequestContext.get().getUserId();
		// The request context holds the user id as a string, which is parsed to a long before the
		// bos_user record is loaded.
		DynamicObject user = BusinessDataServiceHelper.loadSingle(Long.parseLong(userId), "bos_user");
		proAppTeam.set("teamuser", user);
		proAppTeam.set("teamtelno", user.get("phone"));
		proAppTeam.set("ischarge", Boolean.TRUE);
		// Without an admin org, teamorg and teamcompany are left unset.
		DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) user.getPkValue());
		if (mainOrg != null) {
			proAppTeam.set("teamorg", mainOrg);
			// The company is derived from the org found above, not chosen separately.
			proAppTeam.set("teamcompany", OrgTreeUtils.getSuperCompanyOrg((Long) mainOrg.getPkValue()));
		}
		// The row is appended directly to the entry collection, and updateEntryCache is then
		// called with the changed collection.
		entryEntity.add(proAppTeam);
		//填充项目岗位Master值
		getModel().setValue("teamrole", "05KG88CICWSH", 0);
		getModel().updateEntryCache(entryEntity);
	}
}
