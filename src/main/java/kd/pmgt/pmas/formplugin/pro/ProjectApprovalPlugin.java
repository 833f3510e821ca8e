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
import kd.pmgt.pmas.common.utils.QueryDataServiceUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.form.container.Container;
import kd.bos.form.field.AmountEdit;
import kd.bos.mvc.bill.BillView;
import kd.bos.org.model.EnableEnum;
import kd.bos.org.model.StatusEnum;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.pmgt.pmas.business.helper.ApprovalAmtModifyOpHelper;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.business.helper.SupervisionPropDBHelper;
import kd.pmgt.pmbs.business.model.pmbs.SupervisePropModel;
import kd.pmgt.pmbs.common.utils.BudgetEntryOperateHelper;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.OrgUtil;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import java.util.HashMap;
import java.util.Objects;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.lang.Lang;
import kd.pmgt.pmbs.common.enums.FieldTypeEnum;
import java.math.RoundingMode;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmas.common.utils.ImportProjTeamUtils;
import kd.pmgt.pmbs.business.helper.project.ProjectPermFilterHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.utils.CurrencyFormatUtil;
import com.alibaba.fastjson.JSONObject;
import java.util.Set;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmbs.business.utils.ReportConfigUtils;
import java.util.HashSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.form.events.InitOperateOptionEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import com.alibaba.fastjson.JSONArray;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.ORM;
import kd.pmgt.pmbs.business.helper.SupervisionEntryHelper;
import kd.pmgt.pmbs.common.enums.ConclusionEnum;
import kd.pmgt.pmbs.common.enums.approval.ReportStatusEnum;
import kd.pmgt.pmbs.common.utils.poi.POIHelper;
import com.alibaba.fastjson.JSON;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectTeamPermissionHelper;
import kd.pmgt.pmbs.common.enums.approval.ApprovalStatusEnum;
import kd.pmgt.pmbs.common.tree.Tree;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.pmgt.pmbs.common.tree.TreeNode;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Optional;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.ProjValidEnum;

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
			DynamicObject kind = (DynamicObject) this.getModel().getValue("kind");
			if (kind != null) {
				// This query is used only to find a matching setting's primary key; the complete
				// object, with the entry collections read later, is loaded by that key below.
				DynamicObject[] kindSettings = QueryDataServiceUtils.loadDyn("pmbs_prokindctrlsetting", "",
						new QFilter[] { new QFilter("projectkind", "=", Long.parseLong(kind.getPkValue().toString())) });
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
				DynamicObjectType workType = workCollection.getDynamicObjectType();
				for (DynamicObject dy : superviseCollection) {
					DynamicObject workObject = new DynamicObject(workType);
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

/*
 * Drives a project approval bill form by setting which panels, buttons and fields are visible or
 * editable and by filling derived values. The inputs are the open parameters, the bill status and
 * the project kind. beforeBindData runs before afterBindData. The first afterBindData stores
 * "isinit" = "true" in the page cache, and later binds of the same page then skip most set-up and
 * only strip hidden work rows. The project kind's control setting from
 * getProjectKindControlSettingCache decides both the default budget stage rows and the
 * need-approval flag. For checked bills, initLatestData passes the linked project to the
 * setLatest… methods section by section.
 */
/*
 * The listener interfaces let the form framework call this plugin for clicks, F7 selection,
 * uploads, tab switches and hyperlink clicks. The page cache keys "isinit", "patternId" and
 * "cache_dynamic_field_info" carry state between its event handlers.
 */

	/**
	 * 设置默认预算阶段，若当前阶段仍在默认阶段中则保留，否则改为默认阶段并提示用户
	 * 
	 * @param projectKind 项目分类
	 */
	private void setDefaultBudgetStage(DynamicObject projectKind) {
		// A null kind leaves the existing budget rows and the selected stage untouched.
		if (projectKind == null) {
			return;
		}
		// All budgetentry rows are cleared first, so stages from a previously chosen kind are
		// replaced rather than appended.
		getModel().deleteEntryData("budgetentry");
		DynamicObject projectKindControlSettingCache = getProjectKindControlSettingCache();
		List<DynamicObject> defaultBudgets = new ArrayList<>();
		// Falls back to every enabled, checked budget stage, ordered by seqno, when the kind has
		// no setting or its stage entry is empty.
		if (projectKindControlSettingCache == null
				|| projectKindControlSettingCache.getDynamicObjectCollection("budgetstageentry") == null
				|| projectKindControlSettingCache.getDynamicObjectCollection("budgetstageentry").isEmpty()) {
			QFilter filter1 = new QFilter("enable", "=", EnableEnum.Enable);
			QFilter filter = new QFilter("status", "=", StatusEnum.Checked);
			DynamicObject[] budGetStages = QueryDataServiceUtils.loadDyn("pmbs_budgetstage", "id,seqno",
					new QFilter[] { filter1, filter }, "seqno");
			for (DynamicObject stage : budGetStages) {
				int row = getModel().createNewEntryRow("budgetentry");
				getModel().setValue("budgetstages", stage.getPkValue(), row);

			}
			defaultBudgets.addAll(Arrays.asList(budGetStages));
		} else {
			DynamicObjectCollection budGetStageEntry = projectKindControlSettingCache
					.getDynamicObjectCollection("budgetstageentry");
			// Rows without a budgetstage are dropped and the rest sorted by ascending seqno, so
			// row 0 holds the lowest seqno; stages with seqno 3, 1, 2 become rows 1, 2, 3.
			List<DynamicObject> stages = budGetStageEntry.stream()
					.filter(o -> o.getDynamicObject("budgetstage") != null)
					.map(o -> o.getDynamicObject("budgetstage"))
					.sorted((o1, o2) -> o1.getBigDecimal("seqno").compareTo(o2.getBigDecimal("seqno")))
					.collect(Collectors.toList());
			for (DynamicObject stage : stages) {
				int row = getModel().createNewEntryRow("budgetentry");
				getModel().setValue("budgetstages", stage.getPkValue(), row);
			}
			defaultBudgets.addAll(stages);
		}
		// The first row's stage becomes the default. It is null when no stage rows were created.
		DynamicObject defaultBudgetStage = (DynamicObject) getModel().getValue("budgetstages", 0);
		DynamicObject curBudgetStage = (DynamicObject) getModel().getValue("budgetstage");
		// The flag stays true only when a stage was already chosen and no new stage shares its
		// primary key. For example, current id 5 against new ids 3 and 7 means it was removed.
		boolean isOldValueRemoved = true;
		if (curBudgetStage != null) {
			for (DynamicObject stage : defaultBudgets) {
				if (curBudgetStage.getPkValue().equals(stage.getPkValue())) {
					isOldValueRemoved = false;
					break;
				}
			}
		} else {
			// An empty current stage is just filled with the default, which may be null, and no
			// message is shown.
			isOldValueRemoved = false;
			getModel().setValue("budgetstage", defaultBudgetStage);
		}
		// curBudgetStage is non-null here, because the flag can only remain true when a stage was
		// already selected.
		if (defaultBudgetStage != null && isOldValueRemoved) {
			getModel().setValue("budgetstage", defaultBudgetStage);
			getView().showMessage(String.format(ResManager.loadKDStringExt("项目分类管控设置已发生变化。“%1$s”阶段已移除，预算阶段已设置为“%2$s”。",
					"ProjectApprovalPlugin_13", "pmgt-pmas-formplugin", new Object[0]), curBudgetStage.getString("name"),
					defaultBudgetStage.getString("name")));
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		// The pattern id for the login organization is stored under "patternId" on every bind,
		// before the "isinit" short path.
		this.getPageCache()
				.put("patternId",
						ProjectPermissionHelper.getPatternIdByParam(Long.valueOf(RequestContext.get().getOrgId()),
								"orgseparate"));
		String openSource = getView().getFormShowParameter().getCustomParam("openSource");
		// When opened from project audit, the title panel is removed and the reporting and
		// approval status fields are hidden.
		if ("proAudit".equals(openSource)) {
			Container container = getView().getControl("titlepanelflex");
			container.deleteControls(new String[] { "titlepanelflex" });
			getView().setVisible(Boolean.FALSE,
					new String[] { "isreport", "reportorg", "repaudstatus", "needapproval", "approvalstatus" });
		}
		// Once afterBindData has stored "isinit", later binds only filter hidden work rows and
		// skip the kind, parent and button set-up below.
		String isInit = this.getPageCache().get("isinit");
		if (StringUtils.equals(isInit, "true")) {
			hideData();
			return;
		}
		// The bill's dynamic field rows go to the cache the panel is built from.
		putAllFieldToCache(ProjectApprovalListPlugin.getAllField(getModel().getDataEntity()));
		String info = getPageCache().get(CACHE_DYNAMIC_FIELD_INFO);
		String status = (String) getView().getModel().getDataEntity().get("billstatus");
		// The dynamic field panel is built from the cached info. It stays editable only while the
		// bill status is "A" and the form is not in view mode; with no cached info it is hidden.
		if (StringUtils.isNotEmpty(info)) {
			ApproveUnitHelper.createSpecPanel(info, getView());
			int operateStatus = getView().getFormShowParameter().getStatusValue();
			if (!StringUtils.equals(status, "A") || operateStatus == OperationStatus.VIEW.getValue()) {
				getView().setEnable(Boolean.FALSE, new String[] { "dynamicfieldoutcontainer" });
			}
		} else {
			getView().setVisible(Boolean.FALSE, new String[] { "dynamicfieldoutcontainer" });
		}
		// The "pro_kind_id" open parameter takes precedence over the kind already on the model.
		// With neither, the user is prompted, and parent amounts and button visibility are left as
		// they are.
		Object kindId = getView().getFormShowParameter().getCustomParam("pro_kind_id");
		if (kindId == null) {
			kindId = getModel().getValue("kind");
		}
		if (kindId == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择项目分类。", "ProjectApprovalPlugin_14",
					"pmgt-pmas-formplugin", new Object[0]));
			return;
		}
		getModel().setValue("kind", kindId);
		// The kind is locked once set, so the budget stages and need-approval rules derived from
		// it stay consistent.
		getView().setEnable(Boolean.FALSE, new String[] { "kind" });
		Object pro = getModel().getValue("pro");
		if (pro != null) {
			// The parent project cannot be changed once the bill is linked to a project.
			this.getView().setEnable(Boolean.FALSE, new String[] { "parentpro" });
		}

		hideData();
		String operation = getView().getFormShowParameter().getCustomParam("operation");
		// An "approval" operation parameter runs that operation right after the form opens.
		if (StringUtils.equals(operation, "approval")) {
			this.getView().invokeOperation(operation);
		}
		DynamicObject parentPro = (DynamicObject) getModel().getValue("parentpro");
		if(parentPro != null) {
			// With a parent project, the split, total budget and yearly budget amounts are filled
			// from the parent.
			ApproveUnitHelper.fullSplitAmountByParent(parentPro, getModel());
			ApproveUnitHelper.fullOutPBudSumAmount(parentPro, getModel());
			ApproveUnitHelper.fullOutPBudYearAmount(parentPro, getModel());
		}
		// A saved-status "A" bill with a parent can only take its budget-out rows from the parent;
		// otherwise the template, add-row, add-budget and import buttons are offered instead.
		if (StringUtils.equals(status, "A") && parentPro != null) {
			getView().setVisible(Boolean.TRUE, new String[] { "select_parent_budget_out" });
			getView().setVisible(Boolean.FALSE,
					new String[] { "fromtpl_budget_out", "addrow_budget_out", "addbudget_budget_out",
							"importexcel_budget_out" });
		} else {
			getView().setVisible(Boolean.TRUE, new String[] { "fromtpl_budget_out", "addrow_budget_out",
					"addbudget_budget_out", "importexcel_budget_out" });
			getView().setVisible(Boolean.FALSE, new String[] { "select_parent_budget_out" });
		}
	}

	/**
	 * 数据去除隐藏数据
	 */
	public void hideData() {
		// Only work rows whose hiddendata is false are kept, in their original order. Each kept
		// row with a non-blank, non-zero keypropertyid gets keypropconfig set from the supervision
		// property's description.
		DynamicObjectCollection workCollection = getModel().getDataEntity(true)
				.getDynamicObjectCollection("workentity");
		if (workCollection != null && workCollection.size() > 0) {
			ArrayList<DynamicObject> workObjects = new ArrayList<>(10);
			for (DynamicObject workObject : workCollection) {
				boolean isHidden = workObject.getBoolean("hiddendata");
				if (!isHidden) {
					// 填充关键属性描述
					String keyPropId = workObject.getString("keypropertyid");
					if (StringUtils.isNotBlank(keyPropId) && Long.parseLong(keyPropId) != 0) {
						SupervisePropModel spvPropModel = SupervisionPropDBHelper.getById(Long.valueOf(keyPropId));
						workObject.set("keypropconfig", spvPropModel.getPropDesc());
					}
					workObjects.add(workObject);
				}
			}
			// The collection is rebuilt after the loop instead of removing rows inside it, so it
			// is never changed while being iterated.
			workCollection.clear();
			workCollection.addAll(workObjects);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObject bill = getModel().getDataEntity();
		// For each attachment type row, only the first attachment's file name is copied into
		// attachtem. Rows without attachments keep their current value.
		DynamicObjectCollection attachTypeEntry = bill
				.getDynamicObjectCollection("attachtypeentry");
		if (attachTypeEntry != null && attachTypeEntry.size() > 0) {
			// 设置名称的展示
			attachTypeEntry.forEach(attachType -> {
				DynamicObjectCollection attachments = attachType
						.getDynamicObjectCollection("attachmentfield");
				if ((attachments.size() > 0) && (attachments.get(0)).getDynamicObject("fbasedataid") != null) {
					AttachmentDto dto = AttachmentFieldServiceHelper.getAttachmentInfoByAttPk(
							attachments.get(0).getDynamicObject("fbasedataid").getLong("id"));
					attachType.set("attachtem", dto.getFilename());
				}
			});
			// 进行界面绘制
			getView().updateView("attachtypeentry");
		}
		// The need-approval checkbox is editable only when getNeedApprovalEnable allows it.
		getView().setEnable(Boolean.valueOf(getNeedApprovalEnable()), new String[] { "needapproval" });
		String billstatus = (String) getModel().getValue("billstatus");
		// The need-approval flag is recomputed only when billstatus equals neither the UnChecked
		// nor the Checked status string.
		if (!StringUtils.equals(StatusEnum.UnChecked.toString(), billstatus)
				&& !StringUtils.equals(StatusEnum.Checked.toString(), billstatus)) {
			setNeedApprovalValue();
		}
		setControlInfoEntryVisible();
		setSummaryValueAndPermission();
		// Refreshes checked bills from the linked project before the "isinit" check, so this also
		// runs on later binds.
		initLatestData();
		setFloatButTomData("budgetout");
		setFloatButTomData("budgetin");
		// On later binds the new-bill defaults, required-field rules and the data-changed reset
		// below are skipped.
		String isInit = this.getPageCache().get("isinit");
		if (StringUtils.equals(isInit, "true")) {
			return;
		}
		boolean isApprovalStatus = (boolean) getModel().getValue("isapprovalstatus");
		// Editing buttons on the detail tabs are hidden unless the bill is temp-saved or in
		// approval status.
		if (!StringUtils.equals(StatusEnum.TempSave.toString(), billstatus) && !isApprovalStatus) {
			setProjectDetailTabApVisible(false);
		}
		BillView source = (BillView) e.getSource();
		OperationStatus status = source.getFormShowParameter().getStatus();
		DynamicObject org = null;
		// Only new bills get default organizations and budget stages. The org read back here is
		// the one setOrgCuAndDepartmentOrg defaulted to the login organization.
		if (OperationStatus.ADDNEW == status) {
			// 设置组织及创建组织
			setOrgCuAndDepartmentOrg();
			org = (DynamicObject) getModel().getValue("org");
			DynamicObject accountOrg = (DynamicObject) getModel().getValue("accountorg");
			if (accountOrg == null) {
				// The accounting organization is looked up from the org id only when it is still
				// empty, and it is left empty if the lookup returns no id.
				Map<String, Object> orgMap = CurrencyHelper.getAccountOrg(Long.valueOf(org.getPkValue().toString()));
				if (orgMap != null && orgMap.get("id") != null) {
					getModel().setValue("accountorg", orgMap.get("id"));
				}
			}
			//设置默认预算阶段
			DynamicObject projectKind = (DynamicObject) getModel().getValue("kind");
			setDefaultBudgetStage(projectKind);
		}
		String budgetControlMode = (String) getModel().getValue("budgetcontrolmode");
		setRelatedMustInput(budgetControlMode);
		// Stored only after the first full initialization. From then on, both bind handlers take
		// their short paths.
		this.getPageCache().put("isinit", "true");
		initTeamOrg();
		// Clears the dirty flag so values set during initialization are not treated as user edits.
		getModel().setDataChanged(false);
		// 总预算控制方式必填项控制
		String proBudgetCtrl = (String) this.getModel().getValue("probudgetctrl");
		// Under sum-plus-year budget control, the project year budget amount becomes required.
		if (StringUtils.equals(ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET.getValue(), proBudgetCtrl)) {
			AmountEdit proYearBudgetAmt_ctrl = getControl("proyearbudgetamt");
			proYearBudgetAmt_ctrl.setMustInput(true);
		}
		// Under overall budget control without a budget item dimension, outbudsumamount is made
		// optional, if that control exists.
		if (StringUtils.equals(ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue(), proBudgetCtrl)
				&& !ProBudgetControlHelper.hasBudgetItemDimension()) {
			AmountEdit outBudSumAmtCtrl = getControl("outbudsumamount");
			if (outBudSumAmtCtrl != null) {
				outBudSumAmtCtrl.setMustInput(false);
			}
		}
	}

	protected void initLatestData() {
		String billStatus = (String) getModel().getValue("billstatus");
		// Only checked bills are refreshed from the project.
		if (!StatusEnum.Checked.toString().equalsIgnoreCase(billStatus)) {
			return;
		}
		DynamicObject project = (DynamicObject) this.getModel().getValue("pro");
		String openSource = getView().getFormShowParameter().getCustomParam("openSource");
		// Opening with "viewOriginal" shows the original amounts and skips the refresh of every
		// latest-data section.
		if ("viewOriginal".equals(openSource)) {
			ApproveUnitHelper.setOriginalAmount(project, getView());
			return;
		}
		if (project != null) {
			// 立项基本信息
			setBaseInfo(project);
			// 资金来源信息
			setLatestSourceEntry(project);
			// 意义和目标
			setLatestPurpose(project);
			// 项目团队
			setLatestProjectTeam(project);
			// 需关注事项
			setLatestProjectSupervision(project);
			// 预算维度信息
			setLatestBudgetAmount();
			// 按参数同步管控信息分录
            boolean isSync = ApprovalAmtModifyOpHelper.getApprovalAmtModifySyncParam();
            // The control info entry is synced and redrawn only when the approval amount modify
            // sync parameter is on.
            if (isSync) {
            	ProjectApprovalHelper.setLatestControlInfoEntry(getModel());
                getView().updateView("controlinfoentry");
            }
		}
	}

	/**
	 * Returns true when there is no kind, no control setting, or a setting with no absolute
	 * control and both amount thresholds at zero. Absolute control or any non-zero threshold
	 * returns false and locks the field.
	 */
	private boolean getNeedApprovalEnable() {
		DynamicObject kind = (DynamicObject) this.getModel().getValue("kind");
		if (kind != null) {
			DynamicObject projectKindControlSetting = getProjectKindControlSettingCache();
			if (projectKindControlSetting == null) {
				return true;
			}
			boolean absoluteCtrl = projectKindControlSetting.getBoolean("absolutectrl");
			BigDecimal projectBugAmtCtrl = projectKindControlSetting.getBigDecimal("projectbugamtctrl");
			BigDecimal proYearBudgetAmtCtrl = projectKindControlSetting.getBigDecimal("proyearbudgetamtctrl");
			if (!absoluteCtrl && (projectBugAmtCtrl.compareTo(BigDecimal.ZERO) == 0)
					&& (proYearBudgetAmtCtrl.compareTo(BigDecimal.ZERO) == 0)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Sets needapproval to true under absolute control, or when a non-zero threshold is strictly
	 * exceeded. A threshold of 100 with a budget of 150 gives true, 100 gives false, and a zero
	 * threshold is ignored. Nothing changes without a kind or setting.
	 */
	private void setNeedApprovalValue() {
		DynamicObject kind = (DynamicObject) this.getModel().getValue("kind");
		if (kind != null) {
			DynamicObject projectKindControlSetting = getProjectKindControlSettingCache();
			if (projectKindControlSetting == null) {
				return;
			}
			boolean absoluteCtrl = projectKindControlSetting.getBoolean("absolutectrl");
			BigDecimal projectBugAmtCtrl = projectKindControlSetting.getBigDecimal("projectbugamtctrl");
			BigDecimal proYearBudgetAmtCtrl = projectKindControlSetting.getBigDecimal("proyearbudgetamtctrl");
			BigDecimal projectBugAmt = (BigDecimal) this.getModel().getValue("projcetbugamt");
			BigDecimal proYearBudgetAmt = (BigDecimal) this.getModel().getValue("proyearbudgetamt");
			if (absoluteCtrl || ((projectBugAmtCtrl.compareTo(BigDecimal.ZERO) != 0)
					&& projectBugAmt.compareTo(projectBugAmtCtrl) > 0)
					|| ((proYearBudgetAmtCtrl.compareTo(BigDecimal.ZERO) != 0)
							&& proYearBudgetAmt.compareTo(proYearBudgetAmtCtrl) > 0)) {
				this.getModel().setValue("needapproval", Boolean.valueOf(true));
			} else {
				this.getModel().setValue("needapproval", Boolean.valueOf(false));
			}
		}
	}

	/**
	 * Shows or hides, together, the add, delete, move, import and export buttons of the fund
	 * source, upload, team, budget-out, budget-in and index entries.
	 */
	private void setProjectDetailTabApVisible(boolean show) {
		getView().setVisible(Boolean.valueOf(show),
				new String[] { "newsourcetypeentry", "deletesourcetypeentry", "newupfileentry", "deleteupfileentry",
						"importentry", "templateexport", "newteamentry", "deleteteamentry", "fromtpl_budget_out",
						"addbudget_budget_out", "addrow_budget_out", "outaddsubordinate", "inaddsubordinate",
						"deleterow_budget_out", "upgrade_budget_out", "downgrade_budget_out", "moveentryup_budget_out",
						"moveentrydown_budget_out", "importexcel_budget_out", "exportexcel_budget_out",
						"fromtpl_budget_in", "addbudget_budget_in", "addrow_budget_in", "deleterow_budget_in",
						"upgrade_budget_in", "downgrade_budget_in", "moveentryup_budget_in", "moveentrydown_budget_in",
						"importexcel_budget_in", "exportexcel_budget_in", "updateindexsetting", "indexnewentry",
						"indexdeleteentry" });
	}

	/**
	 * Defaults org to the login organization. Only the first control view entry is used. With no
	 * entry, a null control view or no matching control unit, an error is shown; otherwise
	 * syscreateorg is filled only when empty.
	 */
	private void setOrgCuAndDepartmentOrg() {
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		if (org == null) {
			getModel().setValue("org", Long.valueOf(RequestContext.get().getOrgId()));
			org = (DynamicObject) getModel().getValue("org");
		}

		DynamicObject[] proCtrlView = OrgUtil.getProCtrlView();
		if (proCtrlView.length <= 0) {
			getView().showErrorNotification(ResManager.loadKDStringExt(
					"请联系管理员配置基础数据控制策略和控制视图。", "ProjectApprovalPlugin_15", "pmgt-pmas-formplugin", new Object[0]));
		} else {

			Long orgCUByCtrlViewIdAndOrgId;
			if (proCtrlView[0].getDynamicObject("ctrlview") == null) {
				orgCUByCtrlViewIdAndOrgId = null;
			} else {
				long ctrlView = ((Long) proCtrlView[0].getDynamicObject("ctrlview").getPkValue()).longValue();
				orgCUByCtrlViewIdAndOrgId = OrgUtil.getOrgCUByCtrlViewIdAndOrgId(ctrlView,
						(Long) org.getPkValue());
			}
			if (orgCUByCtrlViewIdAndOrgId == null) {
				getView().showErrorNotification(String.format(ResManager.loadKDStringExt(
						"%s组织不在项目的控制视图范围内。请联系管理员配置基础数据控制策略和控制视图。",
						"ProjectApprovalPlugin_16", "pmgt-pmas-formplugin", new Object[0]), org.getString("name")));
			} else {
				Object sysCreateOrg = getModel().getValue("syscreateorg");
				if (sysCreateOrg == null) {
					getModel().setValue("syscreateorg", orgCUByCtrlViewIdAndOrgId);
				}
			}
		}
	}

	private void setSummaryValueAndPermission() {
		// Fund source totals are set whenever rows exist. Budget-in and budget-out totals are
		// recalculated only when the header amount is non-zero and rows exist.
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("fundsourceentry");
		if (!entryEntity.isEmpty()) {
			setSourceValueAndPermission();
		}
		DynamicObjectCollection entryEntity_in = getModel().getEntryEntity("budgetin");
		Object inAmount = getModel().getValue("inamount");
		if (inAmount != null && ((BigDecimal) inAmount).compareTo(BigDecimal.ZERO) != 0) {
			if (!entryEntity_in.isEmpty()) {
				setBudGetInValueAndPermission();
			}
		}
		Object outAmount = getModel().getValue("outamount");
		DynamicObjectCollection entryEntity_out = getModel().getEntryEntity("budgetout");
		if (outAmount != null && ((BigDecimal) outAmount).compareTo(BigDecimal.ZERO) != 0) {
			if (!entryEntity_out.isEmpty()) {
				setBudGetOutValueAndPermission();
			}
		}
		// With no rows, the row column is disabled. With rows, the header total is disabled, so it
		// can only come from the summed rows.
		if (entryEntity_in.isEmpty()) {
			getView().setEnable(Boolean.FALSE, new String[] { "bdinamount" });

		} else {
			getView().setEnable(Boolean.FALSE, new String[] { "inamount" });
		}
		if (entryEntity_out.isEmpty()) {
			getView().setEnable(Boolean.FALSE, new String[] { "bdoutamount" });

		} else {
			getView().setEnable(Boolean.FALSE, new String[] { "outamount" });
		}
	}

	// 计算预算投入分页签里合计金额值
	private void setBudGetOutValueAndPermission() {
		// Sums bdoutamount over all budget-out rows into outamount, and outbudsumamount into
		// prooutbudgetsumamt. Rows of 100 and 50 give 150. calSummarySum then runs after both
		// totals are set.
		BudgetEntryOperateHelper.setAmountColumnEnable("budgetout", "bdoutamount", this.getView());
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("budgetout");
		BigDecimal totalAmount = BudgetEntryOperateHelper.countTotalAmount(entryEntity, "bdoutamount");
		BudgetEntryOperateHelper.setTotalAmount(totalAmount, this.getView(), "outamount");
		BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), "budgetout", "outamount");
		// 设置项目总预算金额
		BudgetEntryOperateHelper.setAmountColumnEnable("budgetout", "outbudsumamount", this.getView());
		BigDecimal sumAmount = BudgetEntryOperateHelper.countTotalAmount(entryEntity, "outbudsumamount");
		BudgetEntryOperateHelper.setTotalAmount(sumAmount, this.getView(), "prooutbudgetsumamt");
		BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), "budgetout", "prooutbudgetsumamt");
		// 计算汇总金额
		calSummarySum();
	}


/*
 * Keeps a project approval form's derived figures in step with its entries and handles a few user
 * actions. It sums the income budget entry and the fund source entry into header totals, then
 * recomputes overall and annual profit and yield, colouring both red when the profit is negative.
 * A click on the key property button checks the chosen system bill and opens a modal condition
 * form, seeded from the current work row. It also flags work items whose text repeats within a
 * stage, and writes a cleared assist-data dynamic field back into its matching config row.
 */


	/**
	 * 初始化时候设置收入金额的权限
	 */
	private void setBudGetInValueAndPermission() {
		// Column state and totals come from the shared budget helper; each total is the column
		// sum, so rows of 100 and 250 in bdinamount put 350 into inamount.
		BudgetEntryOperateHelper.setAmountColumnEnable("budgetin", "bdinamount", getView());
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("budgetin");
		BigDecimal totalAmount = BudgetEntryOperateHelper.countTotalAmount(entryEntity, "bdinamount");
		BudgetEntryOperateHelper.setTotalAmount(totalAmount, getView(), "inamount");
		BudgetEntryOperateHelper.setTotalAmountEnable(getView(), "budgetin", "inamount");
		BudgetEntryOperateHelper.setAmountColumnEnable("budgetin", "inbudsumamount", getView());
		BigDecimal sumAmount = BudgetEntryOperateHelper.countTotalAmount(entryEntity, "inbudsumamount");
		BudgetEntryOperateHelper.setTotalAmount(sumAmount, getView(), "proinbudgetsumamt");
		BudgetEntryOperateHelper.setTotalAmountEnable(getView(), "budgetin", "proinbudgetsumamt");
		// Runs last because it reads the proinbudgetsumamt and inamount values written just above.
		calSummarySum();
	}

	/**
	 * 初始化时候设置资金来源的权限
	 */
	private void setSourceValueAndPermission() {
		// Reads the full data entity so the fund source rows are present.
		DynamicObjectCollection entryEntity = getModel().getDataEntity(true).
				getDynamicObjectCollection("fundsourceentry");
		// Set only inside the loop, so it is true exactly when the entry has rows.
		boolean hasEntryData = false;
		if (!entryEntity.isEmpty()) {
			BigDecimal sourceSum = BigDecimal.ZERO;
			BigDecimal sourceYearSum = BigDecimal.ZERO;
			for (DynamicObject row : entryEntity) {
				BigDecimal yearAmount = row.getBigDecimal("amount");
				sourceYearSum = sourceYearSum.add(yearAmount);
				BigDecimal sumAmount = row.getBigDecimal("sumamount");
				sourceSum = sourceSum.add(sumAmount);
				hasEntryData = true;
			}
			// Each sum goes to two headers. Rows with amount 10 and 20 and sumamount 100 and 200
			// give sourceamount and proyearbudgetamt 30, and sourcesumamount and projcetbugamt
			// 300.
			getModel().setValue("sourcesumamount", sourceSum);
			getModel().setValue("sourceamount", sourceYearSum);
			getModel().setValue("projcetbugamt", sourceSum);
			getModel().setValue("proyearbudgetamt", sourceYearSum);
		}
		if (hasEntryData) {
			// With rows present the totals are derived, so users cannot edit them.
			getView().setEnable(Boolean.FALSE, new String[] { "sourcesumamount", "projcetbugamt" });
			getView().setEnable(Boolean.FALSE, new String[] { "sourceamount", "proyearbudgetamt" });
		} else {
			// With no rows all four totals reset to zero and become editable, so they can be typed
			// in by hand.
			getModel().setValue("sourcesumamount", BigDecimal.ZERO);
			getModel().setValue("sourceamount", BigDecimal.ZERO);
			getModel().setValue("projcetbugamt", BigDecimal.ZERO);
			getModel().setValue("proyearbudgetamt", BigDecimal.ZERO);
			getView().setEnable(Boolean.TRUE, new String[] { "sourcesumamount", "projcetbugamt" });
			getView().setEnable(Boolean.TRUE, new String[] { "sourceamount", "proyearbudgetamt" });
		}
		getView().updateView("sourcesumamount");
		getView().updateView("sourceamount");
		calSummarySum();
	}

	/**
	 * 计算汇总信息
	 */
	private void calSummarySum() {
		// Missing amounts count as zero; values present must be BigDecimal or the cast fails.
		Object in = getModel().getValue("proinbudgetsumamt");
		Object out = getModel().getValue("prooutbudgetsumamt");
		BigDecimal proInComeAmt = ((
				in == null ? BigDecimal.valueOf(0.0) : (BigDecimal) in))
				.subtract((out == null ? BigDecimal.valueOf(0.0) : (BigDecimal) out));
		getModel().setValue("proincome", proInComeAmt);//项目盈利
		BigDecimal proOut = out == null ? BigDecimal.valueOf(0.0) : (BigDecimal) out;
		// Yield is profit over outgo as a percent, divided to 4 places with rounding mode 4, half
		// up. In 1200 and out 1000 give profit 200, then 0.2000 times 100 is 20.0000. Zero outgo
		// yields 0 and avoids division by zero.
		if (proOut.compareTo(BigDecimal.ZERO) != 0) {
			BigDecimal projectYield = proInComeAmt
					.divide(proOut, 4, RoundingMode.HALF_UP).multiply(new BigDecimal(100));
			getModel().setValue("projectyield", projectYield);//项目收益率
		} else {
			getModel().setValue("projectyield", BigDecimal.ZERO);
		}

		// The font colour key fc goes red for a negative profit and black otherwise, for both
		// profit and yield.
		Map<String, Object> propMap = new HashMap<>();
		propMap.put("fc",
				proInComeAmt.compareTo(BigDecimal.ZERO) < 0 ? "#FF0000" : "#000000");
		getView().updateControlMetadata("proincome", propMap);
		getView().updateControlMetadata("projectyield", propMap);

		in = getModel().getValue("inamount");
		out = getModel().getValue("outamount");
		BigDecimal proInComeAmount = ((
				in == null ? BigDecimal.valueOf(0.0) : (BigDecimal) in))
				.subtract((out == null ? BigDecimal.valueOf(0.0) : (BigDecimal) out));
		getModel().setValue("expincomeamount", proInComeAmount);//年度项目盈利
		BigDecimal yearOut = out == null ? BigDecimal.valueOf(0.0) : (BigDecimal) out;
		if (yearOut.compareTo(BigDecimal.ZERO) != 0) {
			BigDecimal yearProYield = proInComeAmount
					.divide(yearOut, 4, RoundingMode.HALF_UP).multiply(new BigDecimal(100));
			getModel().setValue("yearproyield", yearProYield);//年度项目收益率
		} else {
			getModel().setValue("yearproyield", BigDecimal.ZERO);
		}
		propMap = new HashMap<>();
		propMap.put("fc"
				, proInComeAmount.compareTo(BigDecimal.ZERO) < 0 ? "#FF0000" : "#000000");
		getView().updateControlMetadata("expincomeamount", propMap);
		getView().updateControlMetadata("yearproyield", propMap);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Assumes the event source is a Control; only the keypropconfig key is handled.
		String key = ((Control) evt.getSource()).getKey();
		if (StringUtils.equals(key, "keypropconfig")) {
			// 监理关键属性
			showSpvConfigForm(true);
		}
	}


	/**
	 * 展示关键属性配置条件单据
	 *
	 * @param enableUpdate 是否可编辑(为true时显示保存按钮)
	 */
	private void showSpvConfigForm(boolean enableUpdate) {
		// A system bill must be chosen; otherwise a localized business exception stops the action.
		DynamicObject sysBill = (DynamicObject) this.getModel().getValue("sysbill");
		if (sysBill == null) {
			throw new KDBizException(ResManager.loadKDString("请选择系统单据。",
					"ProjectApprovalPlugin_17", "pmgt-pmas-formplugin", new Object[0]));
		}
		// The spvprop record is loaded by the system bill's own primary key. If it is not
		// configurable, a tip names the bill and the form is not opened.
		DynamicObject spvProp = BusinessDataServiceHelper.loadSingle(sysBill.getPkValue(), "pmbs_spvprop");
		boolean configurable = spvProp.getBoolean("configurable");
		if (!configurable) {
			String msg = String.format(ResManager.loadKDString("%s单据暂不支持设置关键属性。",
					"ProjectApprovalPlugin_18", "pmgt-pmas-formplugin", new Object[0]), spvProp.getDynamicObject("sysbill").getString("name"));
			this.getView().showTipNotification(msg);
			return;
		}
		// The current work row supplies the stored property id and config JSON, so the dialog
		// opens on that row's earlier settings.
		int currentRowIndex = this.getModel().getEntryCurrentRowIndex("workentity");
		DynamicObject currentEntry = this.getModel().getEntryRowEntity("workentity", currentRowIndex);
		String spvPk = currentEntry.getString("keypropertyid");
		String spvJson = currentEntry.getString("keypropconfigjson");

		DynamicObject project = this.getModel().getDataEntity(true).getDynamicObject("pro");
		// With no project chosen an empty id is passed.
		String projectId = "";
		if (project != null) {
			projectId = project.getPkValue().toString();
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("pmbs_supervisepropcond");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("spv_prop_bill_pk", sysBill.getPkValue());
		formShowParameter.setCustomParam("spv_prop_pk", spvPk);
		formShowParameter.setCustomParam("spv_prop_json", spvJson);
		formShowParameter.setCustomParam("spv_project_id", projectId);
		// The flag travels as the text "true" or "false".
		formShowParameter.setCustomParam("spv_enable_update", String.valueOf(enableUpdate));

		// The action id supervisionconfig lets the close callback recognise data coming back from
		// this dialog.
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "supervisionconfig"));
		this.getView().showForm(formShowParameter);
	}


	/**
	 * 校验工作事项
	 *
	 * @param spvEntryEntities 工作事项分录
	 * @return 校验通过true 否则false
	 */
	private boolean checkWorkItem(DynamicObjectCollection spvEntryEntities) {

		// A one-element array lets the lambda below clear the flag.
		boolean[] workItemOk = {true};
		// 校验工作事项,按页面语言排除空事项，按项目阶段分组后校验是否有相同的事项，提示用户修改
		spvEntryEntities.stream()
				// 页面语言获取是否为空
				.filter(entry -> StringUtils.isNotBlank(getLocaleStringByLang(entry)))
				// 排除项目阶段不存在的
				.filter(entry -> entry.getDynamicObject("projectstage") != null)
				// 按项目阶段分组
				.collect(Collectors
						.groupingBy(entry -> entry.getDynamicObject("projectstage")
								.getString("name")))
				.forEach((projectStageName, spvEntities) -> {
					// Rows with blank text for the page language or no stage were dropped before
					// grouping, and groups are keyed by stage name, so two stages with the same
					// name merge. A stage with texts X, X, Y has size 3 but 2 distinct, so it
					// shows a 3000 ms notice and fails. Every duplicated stage gets its own
					// notice.
					int originalSize = spvEntities.size();
					long distinctCount = spvEntities.stream()
							.map(this::getLocaleStringByLang).filter(Objects::nonNull).distinct().count();
					if (originalSize != distinctCount) {
						this.getView().showTipNotification(
								String.format(
										ResManager.loadKDString("项目阶段“%s”存在同名工作项，请重新输入。",
												"ProjectApprovalPlugin_19", "pmgt-pmas-formplugin", new Object[0])
										, projectStageName), 3000);
						workItemOk[0] = false;
					}
				});
		return workItemOk[0];
	}

	/**
	 * 根据页面语言获取国际化数据中的文本信息
	 *
	 * @param spvEntry 工作事项分录行
	 * @return 当前语言下的工作事项文本
	 */
	private String getLocaleStringByLang(DynamicObject spvEntry) {
		// Picks the Simplified or Traditional Chinese text for those request languages and the
		// English text for any other.
		String workItem;
		ILocaleString workItemLocale = spvEntry.getLocaleString("workitem");
		Lang lang = RequestContext.get().getLang();
		if ("zh_CN".equals(lang.name())) {
			workItem = workItemLocale.getLocaleValue_zh_CN();
		} else if ("zh_TW".equals(lang.name())) {
			workItem = workItemLocale.getLocaleValue_zh_TW();
		} else {
			workItem = workItemLocale.getLocaleValue_en();
		}
		return workItem;
	}


	@Override
	public void beforePropertyChanged(PropertyChangedArgs e) {
		super.beforePropertyChanged(e);
		String name = e.getProperty().getName();
		// Only the first change set entry's new value is examined.
		Object newValue = e.getChangeSet()[0].getNewValue();
		// Acts only when a dynamic field is being cleared.
		if (name.startsWith("dynamickey_")
				&& newValue == null) {
			DynamicObjectCollection entryEntityCollects =
					this.getModel().getEntryEntity("entryentity_dynamic");
			if (!entryEntityCollects.isEmpty()) {
				int row = 0;
				String fieldType = "";
				// Finds the config row whose fieldkey equals the property name. If none matches,
				// fieldType stays empty and nothing is written.
				for (int i = 0; i < entryEntityCollects.size(); i++) {
					DynamicObject object = entryEntityCollects.get(i);
					if (object.get("fieldkey").equals(name)) {
						row = i;
						fieldType = (String) object.get("fieldtype");
						break;
					}
				}
				// Only the assist data type is converted; the converted text is stored in
				// fieldvalue on the matched row.
				if (fieldType.equals(FieldTypeEnum.ASSISTDATATYPE.getValue())) {
					String targetValue = ApproveUnitHelper
							.convertDynamicFieldToString(newValue, fieldType);
					this.getModel().setValue("fieldvalue", targetValue, row);
				}
			}
		}
	}

/*
 * Keeps a project approval bill's form fields consistent as the user edits them, with nearly all
 * logic in propertyChanged. That method switches on the changed field's name and either
 * recalculates derived values or validates the edit. Derived values include fund source
 * percentages, budget totals with their grid footers, team member details and index standards.
 * Edits it rejects, such as duplicate index names, unapproved parent projects or an incompatible
 * split type, are undone by writing the old value back. All state lives in the form's data model,
 * the view and the page cache, which holds the previous approval application id while a replace
 * confirmation is pending.
 */
/*
 * A bill form plugin that extends AbstractPmasBillPlugin and also takes the click, F7 selection,
 * upload, tab selection and hyperlink listener roles, so it can be registered on controls of those
 * kinds.
 */

    /**
     * Sets each fund source row's scale to its share of the summed sumamount as a percentage, e.g.
     * rows of 300 and 100 give a sum of 400 and scales of 75 and 25; when the sum is zero or
     * negative every scale becomes zero.
     */
    protected void setFundSourceEntryScale() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("fundsourceentry");
        if (entryEntity.size() > 0) {
            // The orElse default is never reached here, because the size check above already
            // excludes an empty entry.
            BigDecimal sum = entryEntity.stream()
                    .map(obj -> obj.getBigDecimal("sumamount"))
                    .reduce(BigDecimal::add)
                    .orElse(BigDecimal.ZERO);
            for (DynamicObject entry : entryEntity) {
                BigDecimal totalAmount = entry.getBigDecimal("sumamount");
                // Guards the division: dividing by a zero sum would throw ArithmeticException.
                if (sum.compareTo(BigDecimal.ZERO) > 0) {
                    // Divides to 10 decimals with HALF_UP before multiplying, so the percentage
                    // keeps 8 decimals, e.g. 100/300 gives 0.3333333333, then 33.3333333300.
                    entry.set("scale", totalAmount.divide(sum, 10, RoundingMode.HALF_UP).multiply(new BigDecimal(100)));
                } else {
                    entry.set("scale", BigDecimal.ZERO);
                }
            }
        }
        // Values written with entry.set bypass the model's setValue, so the entry cache and grid
        // are refreshed explicitly; this also runs when the entry is empty.
        this.getModel().updateEntryCache(entryEntity);
        this.getView().updateView("fundsourceentry");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first ChangeData of the set is read, so when one event carries several rows
        // only the first row is handled.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int rowIndex = changeData.getRowIndex();
        // Fields whose names start with dynamickey_ are left entirely to the base plugin.
        if (name.startsWith("dynamickey_")) {
            return;
        }
        switch (name) {
            // Any change to a year or project budget total, income or expense, recalculates the
            // summary and re-evaluates whether budget stage input is required.
            case "proinbudgetsumamt":
            case "inamount":
            case "prooutbudgetsumamt":
                this.calSummarySum();
                this.setMustInputBudgetStage();
                break;
            case "outamount":
                this.calSummarySum();
                this.setMustInputBudgetStage();
                break;
            // Editing an amount taken on in the control info entry recomputes that row's ratio.
            case "undertakeamt":
                this.calUnderTakeRatio(rowIndex);
                break;
            case "splittype":
                // Budget-amount splitting needs at least one expense budget row; otherwise the old
                // split type is written back, which raises this event again with the old value.
                if (SplitTypeEnum.BUDGETAMTSPLIT.getValue().equals(newValue)) {
                    DynamicObjectCollection budgetOut = this.getModel().getEntryEntity("budgetout");
                    if (budgetOut.isEmpty()) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("此控制方式下要求必须编制“支出预算”，请先编制“支出预算”。",
                                        "ProjectApprovalPlugin_20", "pmgt-pmas-formplugin"));
                        this.getModel().setValue("splittype", oldValue);
                    }
                }
                // Runs whether or not the split type was reverted, so the control info entry's
                // visibility always follows the current value.
                setControlInfoEntryVisible();
                break;
            case "teamuser":
                // The role is cleared on every member change, so a role chosen for the previous
                // member never carries over.
                getModel().setValue("teamrole", null, rowIndex);
                if (newValue == null) {
                    getModel().setValue("teamtelno", null, rowIndex);
                    getModel().setValue("teamorg", null, rowIndex);
                    getModel().setValue("teamcompany", null, rowIndex);
                } else {
                    DynamicObject member = (DynamicObject) newValue;
                    // 根据成员带出电话、管理组织、公司
                    getModel().setValue("teamtelno", member.getString("phone"), rowIndex);
                    // The member's admin org fills the org column and that org's superior company
                    // fills the company column; if no admin org is found, both keep their previous
                    // values.
                    DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) member.getPkValue());
                    if (mainOrg != null) {
                        getModel().setValue("teamorg", mainOrg, rowIndex);
                        getModel().setValue("teamcompany", OrgTreeUtils.getSuperCompanyOrg((Long) mainOrg.getPkValue()), rowIndex);
                    }
                }
                break;
            case "teamrole":
                // The map tells the helper which member, role and entry fields to compare when
                // checking that the user and role pair is unique.
                Map<String, String> paraMap = new HashMap<>();
                paraMap.put("member", "teamuser");
                paraMap.put("role", "teamrole");
                paraMap.put("entry", "proappteamentity");
                // A duplicate pair is rejected by restoring the row's previous role.
                boolean isUnique = ImportProjTeamUtils.isUserRoleUnique(this, rowIndex, paraMap);
                if (!isUnique) {
                    getModel().setValue("teamrole", oldValue, rowIndex);
                }
                break;
            case "ischarge":
                // Marking a member as the person in charge presets a fixed role value, but only
                // when no role is set yet; unmarking changes nothing.
                Boolean isCharge = (Boolean) newValue;
                if (isCharge) {
                    // 如果是负责人且角色为空，则设置默认角色
                    if (getModel().getValue("teamrole", rowIndex) == null)
                        getModel().setValue("teamrole", "05KG88CICWSH", rowIndex);
                }
                break;
            case "pro":
                // The project, currency and amount edits each delegate to helpers; sumamount also
                // recomputes the fund source percentages because every row's share depends on it.
                handleProChangeEvent(newValue);
                break;
            case "currency":
                setSourceValueAndPermission();
                break;
            case "sumamount":
                setSourceValueAndPermission();
                setFundSourceEntryScale();
                break;
            case "amount":
                setSourceValueAndPermission();
                break;
            // Each budget amount column follows the same three steps: the helper sums the column,
            // the sum goes into the matching header total, and the grid footer is redrawn from the
            // header totals.
            case "bdinamount":
                // 计算预算总金额
                BigDecimal totalInAmount = BudgetEntryOperateHelper.setAmountColumnValue(this.getView(), "budgetin", "bdinamount");
                BudgetEntryOperateHelper.setTotalAmount(totalInAmount, this.getView(), "inamount");
                // 浮动数据给到合计列
                setFloatButTomData("budgetin");
                break;
            case "inbudsumamount":
                // 计算预算总金额
                totalInAmount = BudgetEntryOperateHelper.setAmountColumnValue(this.getView(), "budgetin", "inbudsumamount");
                BudgetEntryOperateHelper.setTotalAmount(totalInAmount, this.getView(), "proinbudgetsumamt");
                // 浮动数据给到合计列
                setFloatButTomData("budgetin");
                break;
            case "bdoutamount":
                // 计算预算总金额
                BigDecimal totalOutAmount = BudgetEntryOperateHelper.setAmountColumnValue(this.getView(), "budgetout", "bdoutamount");
                BudgetEntryOperateHelper.setTotalAmount(totalOutAmount, this.getView(), "outamount");
                // 浮动数据给到合计列
                setFloatButTomData("budgetout");
                break;
            case "outbudsumamount":
                // 计算预算总金额
                totalOutAmount = BudgetEntryOperateHelper.setAmountColumnValue(this.getView(), "budgetout", "outbudsumamount");
                BudgetEntryOperateHelper.setTotalAmount(totalOutAmount, this.getView(), "prooutbudgetsumamt");
                // 浮动数据给到合计列
                setFloatButTomData("budgetout");
                break;

            // Name and number are filled from the selected item only while the name is still
            // blank, so a name the user already typed is kept.
            case "outitem":
                // 选择支出预算费用项目后，名称为空时填充对应名称和编码
                DynamicObject budgetItemOut = (DynamicObject) this.getModel().getValue("outitem", rowIndex);
                String budgetOutItemName = (String) this.getModel().getValue("outitemname", rowIndex);
                if (StringUtils.isEmpty(budgetOutItemName) && budgetItemOut != null) {
                    this.getModel().setValue("outitemname", budgetItemOut.getString("name"), rowIndex);
                    this.getModel().setValue("outitemnumber", budgetItemOut.getString("number"), rowIndex);
                }
                break;
            case "initem":
                // 选择收入预算费用项目后，名称为空时填充对应名称和编码
                DynamicObject budgetItemIn = (DynamicObject) this.getModel().getValue("initem", rowIndex);
                String budgetItemInName = (String) this.getModel().getValue("initemname", rowIndex);
                if (StringUtils.isEmpty(budgetItemInName) && budgetItemIn != null) {
                    this.getModel().setValue("initemname", budgetItemIn.getString("name"), rowIndex);
                    this.getModel().setValue("initemnumber", budgetItemIn.getString("number"), rowIndex);
                }
                break;
            // Name and number edits on both budget entries go to shared handlers, told by
            // BudgetSourceTypeEnum whether the row is expense or income.
            case "outitemname":
                // 处理支出预算费用项目名称变更
                handleBudgetItemNameChangeEvent(e, BudgetSourceTypeEnum.OUT);
                break;
            case "initemname":
                // 处理收入预算费用项目名称变更
                handleBudgetItemNameChangeEvent(e, BudgetSourceTypeEnum.IN);
                break;
            case "outitemnumber":
                // 处理支出预算费用项目编码变更
                handleBudgetItemNumberChangeEvent(e, BudgetSourceTypeEnum.OUT);
                break;
            case "initemnumber":
                // 处理收入预算费用项目编码变更
                handleBudgetItemNumberChangeEvent(e, BudgetSourceTypeEnum.IN);
                break;
            // When the multi-currency system parameter is off, the currency follows the accounting
            // org's currency and is cleared when the org is cleared; when it is on, the currency
            // field is not touched.
            case "accountorg":
                DynamicObject accountOrg = (DynamicObject) newValue;
                DynamicObject currency = null;
                boolean multiCurrency = ProjectPermFilterHelper.getMultiCurrencySysParam();
                if (!multiCurrency) {
                    if (accountOrg != null) {
                        currency = CurrencyHelper.getCurrency(Long.valueOf(accountOrg.getPkValue().toString()));
                    }
                    this.getModel().setValue("currencyfield", currency);
                }
                break;
            case "isreport":
            // Both flags share one handler, which receives the field name to tell them apart.
            case "needapproval":
                isReportPropertyChange(newValue, name);
                break;
            case "proleader":
                // 项目领导联动变更
                changeProLeader((DynamicObject) newValue);
                break;
            case "keypropconfig":
                // Clearing the key property config also clears its id and JSON on the same work
                // row; these are set directly on the data entity, so the grid is refreshed
                // explicitly.
                if (!StringUtils.isNotBlank(newValue)) {
                    DynamicObjectCollection supervisionEntry = this.getModel().getDataEntity(true)
                            .getDynamicObjectCollection("workentity");
                    DynamicObject supObject = supervisionEntry.get(rowIndex);
                    supObject.set("keypropertyid", null);
                    supObject.set("keypropconfigjson", null);
                    this.getView().updateView("workentity");
                }
                break;
            case "sysbill":
                // A row whose project stage is empty inherits the stage of the row above it when
                // its bill changes.
                DynamicObject projectStage = (DynamicObject) this.getModel().getValue("projectstage", rowIndex);
                if (projectStage == null && rowIndex > 0) {
                    projectStage = (DynamicObject) this.getModel().getValue("projectstage", rowIndex - 1);
                    this.getModel().setValue("projectstage", projectStage, rowIndex);
                }
                // The key property settings depend on the chosen bill, so all three are reset
                // whenever the bill changes.
                this.getModel().setValue("keypropconfig", null, rowIndex);
                this.getModel().setValue("keypropertyid", null, rowIndex);
                this.getModel().setValue("keypropconfigjson", null, rowIndex);
                break;
            case "workitem":
                // The check receives the whole work entry, not just the edited row, so it can
                // compare items across rows.
                DynamicObjectCollection spvEntryEntities = this.getModel().getEntryEntity("workentity");
                checkWorkItem(spvEntryEntities);
                break;
            case "proproposal":
                Object applyDate = this.getModel().getValue("projectapplydate");
                // A proposal can only be chosen after the apply date is set; the old value is
                // restored directly on the data entity rather than with setValue, so no second
                // change event fires.
                if (applyDate == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“项目申请日期”。",
                            "ProjectApprovalPlugin_21", "pmgt-pmas-formplugin"));
                    DynamicObject dataEntity = this.getModel().getDataEntity(true);
                    dataEntity.set("proproposal", oldValue);
                    this.getView().updateView("proproposal");
                    return;
                }
                changeProProposal((DynamicObject) newValue);
                DynamicObjectCollection fundSourceEntry = this.getModel().getEntryEntity("fundsourceentry");
                // After the proposal is applied, the budget amount fields stay editable only while
                // the fund source entry has no rows.
                boolean isEnableAmount = fundSourceEntry.size() <= 0;
                this.getView().setEnable(isEnableAmount, new String[]{"proyearbudgetamt", "sourcesumamount", "sourceamount"});
                this.getView().updateView("sourcesumamount");
                this.getView().updateView("sourceamount");
                this.getView().updateView("projcetbugamt");
                this.getView().updateView("proyearbudgetamt");
                break;
            case "attachtype":
                // 附件类型变更后处理附件模板及附件字段
                DynamicObjectCollection attachTypeEntry = this.getModel().getEntryEntity("attachtypeentry");
                // rowIndex of -1 marks a change outside an entry row; a null type clears the row's
                // template and attachment field, otherwise the helper fills them from the chosen
                // type's id.
                if (attachTypeEntry != null && attachTypeEntry.size() > 0 && rowIndex != -1) {
                    DynamicObject attachTypeRow = attachTypeEntry.get(rowIndex);
                    if (newValue == null) {
                        // 清除附件模板及附件字段
                        attachTypeRow.set("attachtem", null);
                        attachTypeRow.set("attachmentfield", null);
                    } else {
                        DynamicObject attachType = attachTypeRow.getDynamicObject("attachtype");
                        // 处理附件字段
                        ApproveUnitHelper.handleAttachment(attachType.getPkValue().toString(), attachTypeRow);
                    }
                    this.getView().updateView("attachtypeentry", rowIndex);
                }
                break;
            case "indexname":
                indexNameChange(newValue, oldValue, rowIndex);
                break;
            case "approvalapply":
                approvalApplyChange(newValue, oldValue);
                break;
            case "projcetbugamt":
            // A change to either budget amount re-evaluates the approval flag and recomputes the
            // amount taken on for every control info row, since each row's amount derives from
            // these totals.
            case "proyearbudgetamt":
                setNeedApprovalValue();
                int rowCount = this.getModel().getEntryEntity("controlinfoentry").getRowCount();
                if (rowCount > 0) {
                    for (int i = 0; i < rowCount; i++) {
                        calUnderTakeAmt(i);
                    }
                }
                break;
            case "outteampartner":
                // Choosing an external partner fills its business partner on the same row;
                // clearing the partner leaves the business partner as it was.
                DynamicObject partner = (DynamicObject) newValue;
                if (partner != null)
                    getModel().setValue("outbizpartner", ProjectTeamHelper.getBizPartner(partner.getPkValue()), rowIndex);
                break;
            case "undertakeratio":
                calUnderTakeAmt(rowIndex);
                break;
            case "isneedpurchaseplan":
                // Turning the purchase plan on brings its tab forward; turning it off deletes
                // every purchase plan row.
                boolean isOpen = (Boolean) newValue;
                if (isOpen) {
                    Tab tab = this.getControl("tabap");
                    tab.activeTab(PURCHASE_TABPAGEAP);
                } else {
                    this.getModel().deleteEntryData("purchaseplanentry");
                }
                break;
            case "parentpro":
                // A parent project is accepted only if a checked pmas_pro_approval exists for it
                // and it uses the newer budget control; otherwise the field is cleared, which runs
                // this case again with null.
                boolean approvalExists = false;
                if (newValue != null) {
                    DynamicObject parentPro = (DynamicObject) newValue;
                    QFilter approvalProFilter = new QFilter("pro", "=", parentPro.getPkValue());
                    QFilter approvalStatusFilter = new QFilter("billstatus", "=", StatusEnum.Checked.toString());
                    approvalExists = QueryServiceHelper.exists("pmas_pro_approval", new QFilter[]{approvalProFilter, approvalStatusFilter});
                    // The budget control check runs even when no approval exists, though its
                    // result is then ignored.
                    boolean ctrlExists = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.valueOf(parentPro.getPkValue().toString()));
                    if (!approvalExists) {
                        this.getModel().setValue("parentpro", null);
                        this.getView().showTipNotification(ResManager.loadKDString("上级项目未立项，请先将上级项目立项。", "ProjectApprovalPlugin_64", "pmgt-pmas-formplugin"));
                    } else if (!ctrlExists) {
                        approvalExists = false;
                        this.getModel().setValue("parentpro", null);
                        this.getView().showTipNotification(ResManager.loadKDString("请前往“基础资料>数据升级工具”对上级项目进行预算升级。", "ProjectApprovalPlugin_65", "pmgt-pmas-formplugin"));
                    } else {
                        // An accepted parent switches the expense budget to picking from the
                        // parent: the manual add, template and import buttons are hidden, split
                        // amounts are filled from the parent and existing expense rows are
                        // deleted.
                        this.getView().setVisible(Boolean.TRUE, "select_parent_budget_out");
                        this.getView().setVisible(Boolean.FALSE, "fromtpl_budget_out", "addrow_budget_out", "addbudget_budget_out", "importexcel_budget_out");
                        ApproveUnitHelper.fullSplitAmountByParent((DynamicObject) newValue, this.getModel());
                        this.getModel().deleteEntryData("budgetout");
                    }
                } else {
                    // Without a parent, the manual expense budget buttons come back and both split
                    // amounts reset to zero.
                    this.getView().setVisible(Boolean.TRUE, "fromtpl_budget_out", "addrow_budget_out", "addbudget_budget_out", "importexcel_budget_out");
                    this.getView().setVisible(Boolean.FALSE, "select_parent_budget_out");
                    this.getModel().setValue("splitamount", BigDecimal.ZERO);
                    this.getModel().setValue("splityearamount", BigDecimal.ZERO);
                }
                // approvalExists stays false when the parent is null, unapproved or not upgraded,
                // and is passed on for the control setting update.
                updateProjectKindControlSetting((DynamicObject) newValue, approvalExists);
                break;
            case "incontract":
                if (newValue != null) {
                    DynamicObject inContract = (DynamicObject) newValue;
                    // The project budget amount follows the income contract's tax-inclusive total,
                    // or zero when the contract is cleared; this setValue in turn raises the
                    // projcetbugamt case.
                    this.getModel().setValue("projcetbugamt", inContract.getBigDecimal("totaloftaxamount"));
                } else {
                    this.getModel().setValue("projcetbugamt", BigDecimal.ZERO);
                }
                break;
        }
    }

    /**
     * Handles a change of the linked approval application in three cases: replacing one, choosing
     * the first one, and clearing it.
     */
    private void approvalApplyChange(Object newValue, Object oldValue) {
        if (newValue != null) {
            if (oldValue != null) {
                // When an application is replaced, the old id is kept in the page cache before the
                // yes/no prompt appears; the answer arrives later through the changeApply
                // callback, not in this method.
                this.getPageCache().put(OLD_APPROVAL_APPLY_CACHE, ((DynamicObject) oldValue).getPkValue().toString());
                this.getView().showConfirm(ResManager.loadKDString("更换立项申请单，将清除所有带入信息。是否确认变更立项申请单？", "ProjectApprovalPlugin_22", "pmgt-pmas-formplugin"),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("changeApply", this));
            } else {
                // 同步立项申请单信息
                ApproveUnitHelper.syncApplyToApproval(this.getView());
                ApproveUnitHelper.showSyncApplyAttachmentTips(this.getView(), this.getModel(), this);
            }
        } else {
            // Clearing the application also clears the proposal and re-enables the budget amount
            // and proposal fields.
            this.getModel().setValue("proproposal", null);
            this.getView().setEnable(true, "projcetbugamt", "proyearbudgetamt", "proproposal");
            this.getView().updateView("projcetbugamt");
            this.getView().updateView("proyearbudgetamt");
        }
    }

    /**
     * Writes the header totals into the budget grid's footer, formatted in the form currency, e.g.
     * for budgetout the bdoutamount column shows outamount and the outbudsumamount column shows
     * prooutbudgetsumamt; any other entry id is treated as budgetin.
     */
    private void setFloatButTomData(String entryId) {
        EntryGrid grid = this.getView().getControl(entryId);
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currencyfield");
        Map<String, String> floatButTomData = new HashMap<>(16);
        String amountId = "budgetout".equals(entryId) ? "bdoutamount" : "bdinamount";
        String sumAmountId = "budgetout".equals(entryId) ? "outbudsumamount" : "inbudsumamount";
        String yearSumAmtId = "budgetout".equals(entryId) ? "outamount" : "inamount";
        String proSumAmtId = "budgetout".equals(entryId) ? "prooutbudgetsumamt" : "proinbudgetsumamt";
        floatButTomData.put(amountId, CurrencyFormatUtil.getAfterFormatString(currency, this.getModel().getValue(yearSumAmtId)));
        floatButTomData.put(sumAmountId, CurrencyFormatUtil.getAfterFormatString(currency, this.getModel().getValue(proSumAmtId)));
        grid.setFloatButtomData(floatButTomData);
    }

    /**
     * Rejects an index name already used on another row, then fills that row's standard and
     * excellent values from the cached project kind control setting.
     */
    private void indexNameChange(Object newValue, Object oldValue, int rowIndex) {
        if (null != newValue) {
            // 查找是否重复
            Object newPK = ((DynamicObject) newValue).getPkValue();
            DynamicObjectCollection indexEntries = this.getModel().getEntryEntity("indexentry");
            for (int index = 0; index < indexEntries.size(); ++index) {
                DynamicObject curIndex = indexEntries.get(index);
                DynamicObject indexName = curIndex.getDynamicObject("indexname");
                // The edited row itself is skipped, so setting a row to its own current index name
                // is not a duplicate.
                if (index != rowIndex && (indexName != null) && (indexName.getPkValue().equals(newPK))) {
                    // 有重复则报错并恢复原考量指标
                    this.getView().showTipNotification(ResManager.loadKDString("已存在同名的考量指标，请重新输入。", "ProjectApprovalPlugin_24", "pmgt-pmas-formplugin"));
                    // Restoring the old value with setValue raises this change again, with the old
                    // name.
                    this.getModel().setValue("indexname", oldValue, rowIndex);
                    return;
                }
            }

            // Every setting row whose index matches copies its standard and excellent values and
            // clears the declared value; if no setting row matches, the three fields keep their
            // current values.
            DynamicObject projectKindControlSetting = getProjectKindControlSettingCache();
            if (projectKindControlSetting != null) {
                for (DynamicObject settingIndexEntry : projectKindControlSetting.getDynamicObjectCollection("indexentry")) {
                    if (settingIndexEntry.getDynamicObject("indexname").getPkValue().equals(((DynamicObject) newValue).getPkValue())) {
                        this.getModel().setValue("standardindex", settingIndexEntry.get("standardindex"), rowIndex);
                        this.getModel().setValue("excellentindex", settingIndexEntry.get("excellentindex"), rowIndex);
                        this.getModel().setValue("declarevalue", null, rowIndex);
                    }
                }
            } else {
                // Without a cached setting there is no standard to copy, so all three fields are
                // cleared.
                this.getModel().setValue("standardindex", null, rowIndex);
                this.getModel().setValue("excellentindex", null, rowIndex);
                this.getModel().setValue("declarevalue", null, rowIndex);
            }
        } else {
            // 清空考量指标三个字段
            this.getModel().setValue("standardindex", null, rowIndex);
            this.getModel().setValue("excellentindex", null, rowIndex);
            this.getModel().setValue("declarevalue", null, rowIndex);
        }
    }


/*
 * Drives a project approval bill form: it reacts to field edits and to F7 lookups opening on the
 * bill. Edits to the control-info entry keep each row's undertake amount and undertake ratio
 * consistent with the project year budget, so the ratios add up to exactly 100. Picking a project
 * fills the bill's dates, parent and address, and the report flags resolve or clear the report
 * organisation. Budget entry edits are checked for repeated item names and numbers. Each lookup's
 * list is narrowed by the user's org ranges, permissions, project kind settings or existing
 * approvals. Derived writes are wrapped in getModel().beginInit()/endInit(), and the entry or
 * field is then refreshed with updateView.
 */
/*
 * Form plugin for the project approval bill; the private helpers read and write only through
 * getModel(), getView() and the page cache, so they act on whichever bill the form has open.
 */

  /**
   * Recomputes undertake ratios as percentages at 10 decimal places; the last row then takes up
   * any rounding left over. Example for total-amount split with a year budget of 300 and three
   * rows of 100: each ratio is 33.3333333333, so they sum to 99.9999999999. Because the amounts
   * total the budget, 0.0000000001 is added to the last row, which makes it 33.3333333334. In any
   * other split mode, rowIndex is ignored and every row is recomputed against the sum of all
   * amounts.
   */
  private void calUnderTakeRatio(int rowIndex) {
    String splitType = (String) getModel().getValue("splittype");
    DynamicObjectCollection controlInfoEntry = getModel().getEntryEntity("controlinfoentry");
    // Sum of all rows' amounts, taken before any ratio is written; both branches use it to decide
    // whether the ratios must be forced to total 100.
    BigDecimal sum = controlInfoEntry.stream().map(dyn -> dyn.getBigDecimal("undertakeamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
    if (SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType)) {
      BigDecimal yearBudgetAmt = (BigDecimal) getModel().getValue("proyearbudgetamt");
      // With no year budget, or one of zero, there is nothing to divide by, so the ratios are left
      // as they are.
      if (yearBudgetAmt==null||yearBudgetAmt.compareTo(BigDecimal.ZERO)==0){
        return;
      }
      getModel().beginInit();
      BigDecimal underTakeAmt=(BigDecimal) getModel().getValue("undertakeamt",rowIndex);
      getModel().setValue("undertakeratio", underTakeAmt.divide(yearBudgetAmt, 10, RoundingMode.HALF_UP).multiply(new BigDecimal(100)),rowIndex);
      BigDecimal ratioSum = controlInfoEntry.stream().map(dyn -> dyn.getBigDecimal("undertakeratio")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
      BigDecimal oneHundred= new BigDecimal("100");
      // The residue is applied only when the amounts add up exactly to the year budget; a partial
      // split keeps its honest sub-100 total.
      if (ratioSum.compareTo(oneHundred)!=0&&sum.compareTo(yearBudgetAmt)==0) {
          BigDecimal balance = oneHundred.subtract(ratioSum);
          // The last row absorbs the residue, not the edited row, so it can move even when the
          // user typed into another row.
          BigDecimal underTakeRatio=(BigDecimal) getModel().getValue("undertakeratio",controlInfoEntry.size()-1);
          underTakeRatio=underTakeRatio.add(balance);
          getModel().setValue("undertakeratio",underTakeRatio, controlInfoEntry.size()-1);
      }
      getModel().endInit();
      this.getView().updateView("controlinfoentry");
    } else {
      getModel().beginInit();
      for (int i = 0; i < controlInfoEntry.size(); i++) {
        BigDecimal  underTakeAmt=(BigDecimal) getModel().getValue("undertakeamt",i);
        // If every amount is zero, all ratios become zero, which avoids dividing by zero; the
        // later balancing is then skipped because sum is zero.
        if (sum.compareTo(BigDecimal.ZERO)==0){
          getModel().setValue("undertakeratio",BigDecimal.ZERO,i);
        }else {
          getModel().setValue("undertakeratio", underTakeAmt.divide(sum, 10, RoundingMode.HALF_UP).multiply(new BigDecimal(100)),i);
        }

      }
      BigDecimal ratioSum = controlInfoEntry.stream().map(dyn -> dyn.getBigDecimal("undertakeratio")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
      BigDecimal oneHundred= new BigDecimal("100");
      if (ratioSum.compareTo(oneHundred)!=0&&sum.compareTo(BigDecimal.ZERO)!=0) {
         BigDecimal balance = oneHundred.subtract(ratioSum);
         BigDecimal underTakeRatio=(BigDecimal) getModel().getValue("undertakeratio",controlInfoEntry.size()-1);
         underTakeRatio=underTakeRatio.add(balance);
         getModel().setValue("undertakeratio",underTakeRatio, controlInfoEntry.size()-1);

      }
      getModel().endInit();
      this.getView().updateView("controlinfoentry");
    }

  }

 /**
  * Reverse of calUnderTakeRatio for the edited row: amount = year budget × ratio / 100, rounded
  * half-up to 2 decimals. For example, 1000 × 33.3333 / 100 = 333.333, which becomes 333.33.
  * Outside total-amount split, the entry is only refreshed.
  */
 private void calUnderTakeAmt(int rowIndex) {
    String splitType = (String) getModel().getValue("splittype");
    if (SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType)) {
      BigDecimal yearBudgetAmt = (BigDecimal) getModel().getValue("proyearbudgetamt");
      BigDecimal underTakeRatio = (BigDecimal) getModel().getValue("undertakeratio", rowIndex);
      getModel().beginInit();
      getModel().setValue("undertakeamt",
          yearBudgetAmt.multiply(underTakeRatio).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP), rowIndex);
      getModel().endInit();
    }
    this.getView().updateView("controlinfoentry");
  }

  /**
   * Reloads the chosen user by primary key as a bos_user object, then hands it with the bill's
   * data entity to setProLeaderContact; a cleared leader (null) changes nothing.
   */
  private void changeProLeader(DynamicObject user) {
    if (user != null) {
      user = BusinessDataServiceHelper.loadSingle(user.getPkValue(), "bos_user");
      setProLeaderContact(user, this.getModel().getDataEntity());
    }
  }

  /**
   * newValue is the new boolean of the flag named by name. Checking it resolves the report org.
   * Unchecking it clears reportorg only when neither isreport nor needapproval is still checked,
   * so unchecking one while the other stays on keeps the org.
   */
  private void isReportPropertyChange(Object newValue, String name) {
    boolean isChecked = (boolean) newValue;
    if (isChecked) {
      setReportOrg(name);
    } else {
      boolean needReport = (boolean) getModel().getValue("isreport");
      boolean needApproval = (boolean) getModel().getValue("needapproval");
      if (!(needReport || needApproval)) {
        getModel().setValue("reportorg", null);
      }
    }
  }

  /**
   * Asks ReportConfigUtils for the report org configured for this bill's kind and org; either id
   * is passed as null when that field is empty.
   */
  private void setReportOrg(String name) {
    DynamicObject org = (DynamicObject) getModel().getValue("org");
    DynamicObject kind = (DynamicObject) getModel().getValue("kind");
    String orgId = org != null ? org.getPkValue().toString() : null;
    String kindId = kind != null ? kind.getPkValue().toString() : null;
    DynamicObject reportOrg = ReportConfigUtils.gainReportorg(kindId, orgId, "pmas_pro_approval");
    // No configured org: the user is told to maintain the report org settings, the report org is
    // cleared and, when the trigger was needapproval, it may be unchecked.
    if (reportOrg == null) {
      this.getView().showTipNotification(
          ResManager.loadKDString("“上报组织设置”为空，请先在“项目云>基础资料>上报组织层级设置”中维护上报组织。",
              "ProjectApprovalPlugin_25", "pmgt-pmas-formplugin", new Object[0]));
      if (StringUtils.equals(name, "needapproval") && getNeedApprovalEnable()) {
        // The flag is unchecked inside an init block so that resetting needapproval does not come
        // back into this handler.
        getModel().beginInit();
        getModel().setValue(name, false);
        getModel().endInit();
        this.getView().updateView(name);
      }
      getModel().setValue("reportorg", null);
    } else {
      // Once an org is found it becomes mandatory; nothing in this method turns that requirement
      // off again.
      getModel().setValue("reportorg", reportOrg);
      ((BasedataEdit) this.getControl("reportorg")).setMustInput(true);
    }
  }

  /**
   * Walks the settings rows and returns the report org of the first row that matches both kind and
   * org, or null when none does. A row matches on kind when both kinds are null, or when both are
   * set with equal primary key strings. It matches on org when any of its declarateorg entries
   * points at org by primary key.
   */
  private DynamicObject getReportOrg(DynamicObject org, DynamicObject kind, DynamicObjectCollection entryEntity) {
    for (DynamicObject entryRow : entryEntity) {
      DynamicObject projectKind = entryRow.getDynamicObject("projectkind");
      if (kind != null
          ? projectKind != null && StringUtils.equals(projectKind.getPkValue().toString(), kind.getPkValue().toString())
          : projectKind == null) {
        DynamicObjectCollection declareOrgList = entryRow.getDynamicObjectCollection("declarateorg");
        for (DynamicObject declareOrg : declareOrgList) {
          if (declareOrg.getDynamicObject("fbasedataid").getPkValue().equals(org.getPkValue())) {
            return entryRow.getDynamicObject("reportorg");
          }
        }
      }
    }
    return null;
  }

  /**
   * Only the two modes that control and then adjust or occupy budget make the out item mandatory;
   * other modes leave its current must-input state unchanged.
   */
  private void setRelatedMustInput(String budgetControlMode) {
    if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())
        || StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
      BasedataEdit outItem = this.getControl("outitem");
      outItem.setMustInput(true);
    }
  }

  /**
   * Budget stage is required whenever either the in amount or the out amount is set and non-zero.
   * For example, in = 0 and out = 5 makes it mandatory, while both empty or both zero make it
   * optional.
   */
  private void setMustInputBudgetStage() {
    BigDecimal inAmount = (BigDecimal) getModel().getValue("inamount");
    BigDecimal outAmount = (BigDecimal) getModel().getValue("outamount");
    BasedataEdit budGetStage = this.getControl("budgetstage");
    if ((inAmount != null && BigDecimal.ZERO.compareTo(inAmount) != 0)
        || (outAmount != null && BigDecimal.ZERO.compareTo(outAmount) != 0)) {
      budGetStage.setMustInput(true);
    } else {
      budGetStage.setMustInput(false);
    }
  }

  private void handleBudgetItemNameChangeEvent(PropertyChangedArgs e, BudgetSourceTypeEnum sourceTypeEnum) {
    // The direction picks both the entry and the name field, so one handler serves budget-in and
    // budget-out rows.
    String budgetEntryEntry = isBudgetOutOperate(sourceTypeEnum) ? "budgetout" : "budgetin";
    String budgetItemNameId = isBudgetOutOperate(sourceTypeEnum) ? "outitemname" : "initemname";
    ChangeData[] changeSet = e.getChangeSet();
    ChangeData changeData = changeSet[0];
    int rowIndex = changeData.getRowIndex();
    boolean isRepeat = BudgetEntryOperateHelper.checkNameIsRepeat(rowIndex, budgetEntryEntry, budgetItemNameId, getView());
    // A repeated name puts the row's previous value back, using the first change in the set.
    if (isRepeat) {
      getModel().setValue(budgetItemNameId, changeData.getOldValue(), rowIndex);
    }
  }

  /**
   * Rejects an item number that another row in the same budget entry already uses, restoring the
   * old value and showing a tip; a cleared number (null) is not checked.
   */
  private void handleBudgetItemNumberChangeEvent(PropertyChangedArgs e, BudgetSourceTypeEnum sourceTypeEnum) {
    ChangeData[] changeSet = e.getChangeSet();
    ChangeData changeData = changeSet[0];
    int rowIndex = changeData.getRowIndex();
    if (changeData.getNewValue() == null) {
      return;
    }
    String budgetEntryId = isBudgetOutOperate(sourceTypeEnum) ? "budgetout" : "budgetin";
    String budgetItemNumber = isBudgetOutOperate(sourceTypeEnum) ? "outitemnumber" : "initemnumber";
    DynamicObjectCollection entryEntity = getModel().getEntryEntity(budgetEntryId);
    List<String> numberList = entryEntity.stream().map(dyn -> dyn.getString(budgetItemNumber))
        .collect(Collectors.toList());
    // The edited row already holds the new number, so a count above 1 means a second row has it.
    // For example, rows numbered A and B, with the second changed to A, give a count of 2, and the
    // change is reverted.
    if (numberList.stream().filter(s -> s.equals(changeData.getNewValue().toString())).count() > 1) {
      getModel().setValue(budgetItemNumber, changeData.getOldValue(), rowIndex);
      this.getView().showTipNotification(
          ResManager.loadKDString("预算项编码不能重复。", "ProjectApprovalPlugin_26", "pmgt-pmas-formplugin", new Object[0]));
    }
  }

  /**
   * Copies details from the selected project onto the bill. Name and number are filled only when
   * blank, keeping anything the user typed; dates, parent project and address are always
   * overwritten. The parent project is locked while a project is chosen. Clearing the project
   * blanks all of these fields and unlocks the parent.
   */
  private void handleProChangeEvent(Object newValue) {
    if (newValue != null) {
      if (getModel().getValue("billname") == null
          || StringUtils.isEmpty(getModel().getValue("billname").toString())) {
        getModel().setValue("billname", ((DynamicObject) newValue).get("name"));
      }
      if (getModel().getValue("billno") == null
          || StringUtils.isEmpty(getModel().getValue("billno").toString())) {
        getModel().setValue("billno", ((DynamicObject) newValue).get("number"));
      }
      getModel().setValue("planbegindate", ((DynamicObject) newValue).get("planbegindate"));
      getModel().setValue("parentpro", ((DynamicObject) newValue).get("parent"));
      getModel().setValue("planenddate", ((DynamicObject) newValue).get("planenddate"));
      getModel().setValue("proaddress", ((DynamicObject) newValue).get("proaddress"));
      this.getView().setEnable(Boolean.FALSE, "parentpro");
    } else {
      getModel().setValue("billname", null);
      getModel().setValue("billno", null);
      getModel().setValue("parentpro", null);
      getModel().setValue("planbegindate", null);
      getModel().setValue("planenddate", null);
      getModel().setValue("proaddress", null);
      this.getView().setEnable(Boolean.TRUE, "parentpro");
    }
  }

  /**
   * Stores the field info list as a JSON string in the page cache under cache_dynamic_field_info;
   * a null or empty list leaves any earlier cached value in place.
   */
  private void putAllFieldToCache(List<HashMap<String, Object>> info) {
    if (this.getPageCache() != null && info != null && !info.isEmpty()) {
      String fieldInfo = JSONObject.toJSONString(info);
      this.getPageCache().put(CACHE_DYNAMIC_FIELD_INFO, fieldInfo);
    }
  }

  /**
   * Narrows or cancels each F7 lookup according to the field being picked; fields not listed open
   * unfiltered.
   */
  @Override
  public void beforeF7Select(BeforeF7SelectEvent e) {
    String key = e.getProperty().getName();
    ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
    DynamicObject obj = this.getModel().getDataEntity();
    // Current row of the project team entry, used by the team user and team role cases.
    int curRowIndex = getModel().getEntryCurrentRowIndex("proappteamentity");
    long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
    switch (key) {
      case "teamuser":
        param.setF7Style(3);
        List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
        final long currUserId = RequestContext.get().getCurrUserId();
        List<Long> userOrgRanges = UserOrgRangeHelper.getUserOrgRanges(currUserId);
        // Users are limited to departments in the current user's org ranges only when such ranges
        // exist; otherwise the list stays unfiltered.
        if (userOrgRanges.size() > 0) {
          qFilterList.add(new QFilter("entryentity.dpt.id", "in", userOrgRanges));
        }
        // 传入当前行
        this.getPageCache().put("rowindex", String.valueOf(curRowIndex));
        // The close callback "back_userf7" reads the row index cached above to know which team row
        // the chosen users belong to.
        e.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "back_userf7"));
        break;
      case "teamrole":
        Object value = getModel().getValue("teamuser", curRowIndex);
        // A role can only be picked once the same team row has a user.
        if (value == null) {
          this.getView().showTipNotification(
              ResManager.loadKDString("请先选择人员。", "ProjectApprovalPlugin_27", "pmgt-pmas-formplugin", new Object[0]));
          e.setCancel(true);
        }
        break;
      case "pro":
        addProF7QueryFilter(param);
        break;
      case "parentpro":
        addParentProF7QueryFilter(param);
        break;
      case "syscreateorg":
        addSysCreateOrgQueryFilter(e);
        break;
      case "budgetstage":
        DynamicObject proKind = (DynamicObject) getModel().getValue("kind");
        if (proKind != null) {
          DynamicObjectCollection entries = getModel().getEntryEntity("budgetentry");
          // Offers only the budget stages already listed in the budget entry's rows; it needs a
          // project kind first, otherwise the lookup is cancelled with a tip.
          Set<Object> ids = entries.stream().map((o) -> o.getDynamicObject("budgetstages").getPkValue())
              .collect(Collectors.toSet());
          param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
        } else {
          this.getView().showTipNotification(
              ResManager.loadKDString("项目分类为空。无法选择预算阶段。", "ProjectApprovalPlugin_28", "pmgt-pmas-formplugin", new Object[0]));
          e.setCancel(true);
        }
        break;
      case "proproposal":
        addProposalF7QueryFilterAndCallBack(param, obj);
        break;
      case "bugproname":
        addBugProNameF7QueryFilter(param);
        break;
      case "proleader":
        addProLeaderF7CallBack(param);
        break;
      case "outitem":
        addBudgetFilter(param, "out");
        break;
      case "initem":
        addBudgetFilter(param, "in");
        break;
      case "attachtype":
        addAttachTypeFilter(param);
        break;
      case "projectstage":
        addProjectStageFilter(param);
        break;
      case "department":
        List<QFilter> departmentFilters = param.getListFilterParameter().getQFilters();
        List<Long> userOrgRange = UserOrgRangeHelper.getUserOrgRanges(RequestContext.get().getCurrUserId());
        List<Long> departments = new ArrayList(16);
        // Department lookup: a user whose ranges include the root org gets no restriction.
        // Otherwise the ranges are expanded to sub-org units of type "01" under the cached
        // patternId, and their parents are then added through OrgTreeUtils.
        if (userOrgRange.size() > 0 && !userOrgRange.contains(rootOrgId)) {
          departments = ProjectPermissionHelper.getAllSubOrgUnitsByPattern(this.getPageCache().get("patternId"),
              userOrgRange, "01");
        }

        // No org range at all, or a non-root range holding no department, adds an id = 0 filter,
        // used here to leave the list empty.
        if (userOrgRange.size() == 0 || (!userOrgRange.contains(rootOrgId) && departments.size() == 0)) {
          departmentFilters.add(new QFilter("id", "=", 0L));
        }
        if (departments.size() > 0 && !departments.contains(rootOrgId)) {
          departments = OrgTreeUtils.getParentByOrgIds(departments, "01");
          departmentFilters.add(new QFilter("id", "in", departments));
        }
        param.setF7ClickByFilter(true);
        break;
      case "accountorg":
        List<QFilter> accountOrgFilters = param.getListFilterParameter().getQFilters();
        List<Long> permOrgIds = ProjectPermissionHelper.getAllPermOrgsByPermItem("15",
            RequestContext.get().getUserId(), getView().getFormShowParameter().getAppId(),
            "pmas_pro_approval", "47150e89000000ac");
        // Accounting org lookup follows the same pattern as department, but uses permitted orgs
        // and type "10". An empty permission set or an empty expanded set adds the id = 0 filter
        // and stops. Including the root org leaves the list open.
        if (permOrgIds.size() == 0) {
          accountOrgFilters.add(new QFilter("id", "=", 0L));
          break;
        }
        if (!permOrgIds.contains(rootOrgId)) {
          List<Long> accountOrgs = ProjectPermissionHelper.getAllSubOrgUnitsByPattern(this.getPageCache().get("patternId"), permOrgIds, "10");
          if (accountOrgs.size() == 0) {
            accountOrgFilters.add(new QFilter("id", "=", 0L));
            break;
          }
          if (!accountOrgs.contains(rootOrgId)) {
            List<Long> allOrgIds = OrgTreeUtils.getParentByOrgIds(accountOrgs, "10");
           if (allOrgIds.size()>0){
             accountOrgFilters.add(new QFilter("id","in", allOrgIds));
           }
          }
        }
        param.setF7ClickByFilter(true);
        break;
        case "approvalapply":
        beforeApprovalApplyF7Select(param);
        break;
      case "outteampartner":
        ProjectTeamHelper.beforeF7OutPartner(e.getFormShowParameter());
        break;
      case "incontract":
        // Collects every contract already referenced by some approval bill (incontract not 0) and
        // hides those ids, so each contract is offered only while unused.
        QFilter inContractFilter = new QFilter("incontract", "!=", 0L);
        DynamicObject[] hasContractApprovalList = QueryDataServiceUtils.loadDyn("pmas_pro_approval",
            "incontract", new QFilter[] {inContractFilter});
        Set<Long> contractIdSet = Arrays.stream(hasContractApprovalList)
                .map(dyn -> dyn.getDynamicObject("incontract").getLong("id"))
                .collect(Collectors.toSet());

        param.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", contractIdSet));
        break;
      // Any other field returns without touching the lookup.
      default:
        return;
    }
  }

  /**
   * Offers only applications not yet approved and, when a project kind is chosen, only those in
   * that kind's group, using the bos_listf7 list form.
   */
  private void beforeApprovalApplyF7Select(ListShowParameter param) {
    List<QFilter> filterList = new ArrayList<>(2);
    final QFilter approvalFilter = new QFilter("isapproval", "=", false);
    filterList.add(approvalFilter);
    DynamicObject kind = (DynamicObject) this.getModel().getValue("kind");
    if (kind != null) {
      final QFilter kindFilter = new QFilter("group", "=", kind.getPkValue());
      filterList.add(kindFilter);
    }
    param.getListFilterParameter().getQFilters().addAll(filterList);
    param.setFormId("bos_listf7");
  }

  /**
   * Restricts project stages to those listed in the cached kind control setting; without a
   * setting, no filter is added.
   */
  public void addProjectStageFilter(ListShowParameter param) {
    DynamicObject projectKindControlSetting = getProjectKindControlSettingCache();
    if (projectKindControlSetting == null) {
      return;
    }
    DynamicObjectCollection projectStageEntry = projectKindControlSetting.getDynamicObjectCollection("projectstageentry");
    List<Object> objects = new ArrayList<>(10);
    if (projectStageEntry != null && projectStageEntry.size() > 0) {
      for (DynamicObject dy : projectStageEntry) {
        DynamicObject projectStage = dy.getDynamicObject("projectstage");
        objects.add(projectStage.getPkValue());
      }
    }
    QFilter filter = new QFilter("id", "in", objects.toArray());
    param.getListFilterParameter().getQFilters().add(filter);
  }

  /**
   * 过滤附件类型,按照附件分类控制
   */
  private void addAttachTypeFilter(final ListShowParameter param) {
    // Without a project kind there is no attachment setting to apply, so the lookup stays open.
    DynamicObject kind = (DynamicObject) this.getModel().getValue("kind");
    if (kind == null) {
      return;
    }
    DynamicObject projectKindControlSettingCache = getProjectKindControlSettingCache();
    if (projectKindControlSettingCache != null) {
      List<Object> attachTypePKs = new ArrayList<>();
      DynamicObjectCollection attachSettings = projectKindControlSettingCache.getDynamicObjectCollection("attachtypeentry");
      for (DynamicObject attachSetting : attachSettings) {
        Object attachTypePK = attachSetting.getDynamicObject("attachtype").getPkValue();
        attachTypePKs.add(attachTypePK);
      }
      // An empty attachment-type list adds no filter, so every type stays selectable.
      if(!attachTypePKs.isEmpty()){
        param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", attachTypePKs));
      }
      // The "attachtype" close callback is registered only when a kind control setting exists.
      param.setCloseCallBack(new CloseCallBack(this, "attachtype"));
    }
  }

/*
 * Supports the project approval request bill form by narrowing what its F7 pickers offer and
 * opening linked bills for viewing. registerListener must run first; it attaches this plugin to
 * many basedata fields, grids and a tab, so picker and hyperlink events come back here. The
 * private helpers read the form's current kind and org, query related records, and add QFilters or
 * custom parameters to the ListShowParameter of the picker that is about to open. The detail-view
 * hooks cancel the default detail page and open a read-only bill in a new main tab instead.
 * initOperateOption adds a permission flag to operations on bills that already name a project.
 */
/*
 * @Description: 立项申请
 */
    /**
     * 预算项目过滤，来源于项目种类
     */
    private void addBudgetFilter(ListShowParameter param, String type) {
        // With no kind chosen the method returns, so no budget-item filter is added and the picker
        // lists every item.
        DynamicObject kind = (DynamicObject) this.getModel().getValue("kind");
        if (kind == null) {
            return;
        }
        // The control setting comes from the kind setting cache; when it is null no filter is added
        // either.
        DynamicObject projectKindControlSettingCache = this.getProjectKindControlSettingCache();
        if (projectKindControlSettingCache != null) {
            List entryIds;
            //out 收入
            if (StringUtils.equals(type, "out")) {
                DynamicObjectCollection treeEntryEntity = projectKindControlSettingCache.getDynamicObjectCollection("outtreeentryentity");
                // Every entry row must have its budget item set, because getPkValue is called on
                // it directly.
                entryIds = treeEntryEntity.stream().map(o -> o.getDynamicObject("outbudgetitem").getPkValue()).collect(Collectors.toList());
            } else {
                DynamicObjectCollection treeEntryEntity = projectKindControlSettingCache.getDynamicObjectCollection("intreeentryentity");
                entryIds = treeEntryEntity.stream().map(o -> o.getDynamicObject("inbudgetitem").getPkValue()).collect(Collectors.toList());
            }
            // An empty id list adds no filter, so the picker shows all items rather than none.
            if (entryIds.size() > 0) {
                param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", entryIds));
            }
        }
    }

    /**
     * 项目名称（立项类型）多选F7(对应)
     *
     * @param param
     */
    private void addBugProNameF7QueryFilter(ListShowParameter param) {
        Map<String, Object> map = new HashMap<>();
        DynamicObject kind = (DynamicObject) this.getModel().getValue("kind");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Both kind and org must be set; otherwise the picker gets no filter and no custom
        // parameters.
        if (kind != null && org != null) {
            map.put("source", "pmas_pro_approval");
            map.put("kind", kind.getPkValue());
            map.put("org", org.getPkValue());
            // The primary keys are parsed with Long.parseLong, so they must be numeric.
            QFilter qFilter = new QFilter("projectkind", "=", Long.parseLong(kind.getPkValue().toString()));
            qFilter.and("reportorg", "=", Long.parseLong(org.getPkValue().toString()));
            qFilter.and("enable", "=", "1");
            // Many fields are loaded, but only the primary key and the projectname collection are
            // read below.
            DynamicObject[] budgetBaseArr = QueryDataServiceUtils.loadDyn("pmim_budgetbase",
                    "number, name, status, creator, modifier, enable, createtime, modifytime, masterid, year, yearbugamt, yearfiamt, arrearsamt, lastyearbugamt, lastyearfiamt, proproposal, reportorg, replyorg, projectname, investbudgetplan,Projectkind", new QFilter[]{qFilter});
            List<Object> budgetIdList = new ArrayList<>();
            for (DynamicObject budgetBase : budgetBaseArr) {
                // Only budgets whose projectname collection is empty are kept, i.e. budgets not
                // yet tied to a project. Example: 3 budgets load and one lists a project name, so
                // 2 ids remain.
                if (budgetBase.getDynamicObjectCollection("projectname").isEmpty()) {
                    budgetIdList.add(budgetBase.getPkValue());
                }
            }
            // The id filter is added even when no budget qualifies.
            QFilter budgetQFilter = new QFilter("id", "in", budgetIdList);
            // source, kind and org go to the opened list as custom parameters.
            param.setCustomParams(map);
            param.getListFilterParameter().getQFilters().add(budgetQFilter);
        }
    }

    /**
     * 立项负责人F7过滤
     *
     * @param param
     */
    private void addProLeaderF7CallBack(ListShowParameter param) {
        param.setF7Style(3);
        List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
        long currUserId = RequestContext.get().getCurrUserId();
        // An empty range list adds no department filter, so users are not restricted by
        // department.
        List<Long> userOrgRanges = UserOrgRangeHelper.getUserOrgRanges(currUserId);
        if (userOrgRanges.size() > 0) {
            qFilterList.add(new QFilter("entryentity.dpt.id", "in", userOrgRanges));
        }
        // The close-callback key lets the close-callback handler tell the leader selection apart
        // from other returned selections.
        CloseCallBack closeCallBack = new CloseCallBack(this, "callback_proleader");
        param.setCloseCallBack(closeCallBack);
    }

    /**
     * 预算项目计划
     *
     * @param param
     */
    private void addProposalF7QueryFilterAndCallBack(ListShowParameter param, DynamicObject obj) {

        // Values come from the passed bill object, not the model; with no kind the picker gets no
        // filter and no custom parameters.
        DynamicObject kind = obj.getDynamicObject("kind");
        if (kind != null) {
            // 项目种类
            QFilter kindQFilter = new QFilter("projectkind.id", "=", kind.getPkValue());
            // 处于取消状态和审批中的预算计划不能被选中
            List<String> bisStatus = new ArrayList<>();
            bisStatus.add("cancel");
            bisStatus.add("approval");
            // The excluded business statuses and the Checked status are combined into one filter,
            // which is ANDed into kindQFilter below.
            QFilter cancelQFilter = new QFilter("bizstatus", "not in", bisStatus);
            // 只能关联已审核的预算计划
            cancelQFilter.and("status", "=", StatusEnum.Checked);
            // 申报组织
            DynamicObject org = obj.getDynamicObject("org");
            Object orgPK = null;
            // The org condition and the org custom parameter are only added when the bill has an
            // org.
            if (org != null) {
                orgPK = org.getPkValue();
                QFilter orgQFilter = new QFilter("org", "=", orgPK);
                param.setCustomParam("org", orgPK);
                kindQFilter.and(orgQFilter);
            }
            // 是否在预算年度中作为预留项目
            QFilter isReserveQFilter = new QFilter("reportbudget", "=", Boolean.TRUE);
            // 是否作为预留项目,true:预留项目,false:非预留项目
            kindQFilter.and(isReserveQFilter);
            // The final filter is kind AND optional org AND reportbudget true AND not cancelled or
            // in approval AND checked.
            kindQFilter.and(cancelQFilter);

            // 预算计划审批未通过后,不允许再在立项申请中继续选择该预算项目预算计划
            QFilter qFilter = new QFilter("inventry.inventry_approvalcon", "=", "unpass");
            qFilter.and("inventry.projecttype", "=", "pmim_proposalbill_f7");
            DynamicObject[] unPassDeclares = QueryDataServiceUtils.loadDyn("pmim_aunualinvestplan", String.join(",", "inventry", "inventry_approvalcon", "projectno", "projecttype"), new QFilter[]{qFilter});
            Set<Long> unPassProposals = new HashSet<Long>(16);
            if (unPassDeclares.length > 0) {
                for (DynamicObject unPassDeclare : unPassDeclares) {
                    DynamicObjectCollection invEntry = unPassDeclare.getDynamicObjectCollection("inventry");
                    // Only entries that are both of type pmim_proposalbill_f7 and unpass
                    // contribute their projectno id. Example: entries A (unpass) and B (pass) of
                    // that type yield only A's id.
                    Set<Long> unPassIds = invEntry.stream().filter(o2 -> StringUtils.equals(o2.getString("projecttype"), "pmim_proposalbill_f7")).filter(o2 -> StringUtils.equals(o2.getString("inventry_approvalcon"), "unpass")).map(o2 -> Long.parseLong(o2.getDynamicObject("projectno").getPkValue().toString())).collect(Collectors.toSet());
                    if (unPassIds.size() > 0) {
                        unPassProposals.addAll(unPassIds);
                    }
                }
                // Proposals that failed approval in any plan are excluded from the picker.
                if (unPassProposals.size() > 0) {
                    kindQFilter.and(new QFilter("id", "not in", unPassProposals));
                }
            }
            param.getListFilterParameter().getQFilters().add(kindQFilter);
            // This map holds kind and showproject false for the opened list.
            Map<String, Object> customParam = new HashMap<>(16);
            customParam.put("kind", kind.getPkValue());
            customParam.put("showproject", Boolean.FALSE);
            param.setCustomParams(customParam);
        }
    }

    /**
     * 申报组织过滤
     *
     * @param e
     */
    public void addSysCreateOrgQueryFilter(BeforeF7SelectEvent e) {
        // Super users and admin users return before any filter is added, so they see every org.
        boolean superUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
        if (superUser) {
            return;
        }

        boolean adminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        if (adminUser) {
            return;
        }
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        // Only the first project control view record is used.
        DynamicObject[] proCtrlView = OrgUtil.getProCtrlView();

        // Without any control view, the user gets a tip and the picker is cancelled.
        if (proCtrlView.length <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请配置系统云项目控制视图。", "ProjectApprovalPlugin_29", "pmgt-pmas-formplugin", new Object[0]));
            e.setCancel(true);
        } else {
            // A first view with no ctrlview also cancels the picker; the tip names the bill's org.
            if (proCtrlView[0].getDynamicObject("ctrlview") == null) {
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请在系统云项目控制视图中配置组织：%s。", "ProjectApprovalPlugin_30", "pmgt-pmas-formplugin", new Object[0]), org.getString("name")));
                e.setCancel(true);
                return;
            }
            // The view's primary key is cast to Long, so it must be stored as a long id.
            long ctrlView = (Long) proCtrlView[0].getDynamicObject("ctrlview").getPkValue();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // When the bill's org has no matching CU in that view, the picker is cancelled with
            // the same tip.
            Long orgCUByCtrlViewIdAndOrgId = OrgUtil.getOrgCUByCtrlViewIdAndOrgId(ctrlView, (Long) org.getPkValue());
            if (orgCUByCtrlViewIdAndOrgId == null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请在系统云项目控制视图中配置组织：%s。", "ProjectApprovalPlugin_30", "pmgt-pmas-formplugin", new Object[0]), org.getString("name")));
                e.setCancel(true);
                return;
            }
            // The picker is limited to the ids that getAllOrgCU returns for this view and CU.
            List<Long> allCU = OrgUtil.getAllOrgCU(ctrlView, orgCUByCtrlViewIdAndOrgId);
            List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("id", "in", allCU));
        }
    }

    /**
     * 上级项目过滤
     *
     * @param param
     */
    private void addParentProF7QueryFilter(ListShowParameter param) {
        List<QFilter> qFilters = param.getListFilterParameter().getQFilters();

        // A parent project must be checked, enabled, and listed below as passed at the proposal
        // stage.
        qFilters.add(new QFilter("status", "=", StatusEnum.Checked));

        qFilters.add(new QFilter("enable", "=", EnableEnum.Enable));

        QFilter filter = new QFilter("projectstage", "=", Long.valueOf(ProjectStageEnum.PROPOSALSTAGE_S.getId()));

        QFilter filter1 = new QFilter("projectstatus", "=", Long.valueOf(ProjectStatusEnum.APPROVAL_SUCC.getId()));

        // Both stage filters apply, so only records at the proposal stage with approval success
        // give a project id.
        DynamicObject[] stagePros = QueryDataServiceUtils.loadDyn("pmas_prostatus",
                "project, projectstage, projectstatus, remarks, stagename, proapproval", new QFilter[]{filter, filter1});

        List<Long> approvePassProIds = new ArrayList<>();

        for (DynamicObject stage : stagePros) {
            if (stage.getDynamicObject("project") != null) {

                approvePassProIds.add(Long.valueOf(stage.getDynamicObject("project").getPkValue().toString()));
            }
        }


        // If no project qualifies, this id filter still goes in with an empty list.
        qFilters.add(new QFilter("id", "in", approvePassProIds));
        // 当前用户的项目
        String userId = RequestContext.get().getUserId();

        QFilter proFilter = new QFilter("member", "=", Long.valueOf(userId));

        // These are the projects where the current user is a current team member.
        DynamicObject[] nowProTeams = QueryDataServiceUtils.loadDyn("pmas_nowteam", "project", new QFilter[]{proFilter});

        Set<Long> proIds = new HashSet<>();

        for (DynamicObject nowProTeam : nowProTeams) {
            DynamicObject project = nowProTeam.getDynamicObject("project");
            if (project != null) {
                proIds.add(Long.valueOf(project.getPkValue().toString()));
            }
        }
        QFilter proFilter2 = new QFilter("id", "in", proIds);

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");

        QFilter userOrgFilter = new QFilter("pmascreateorg", "=", org.getPkValue());

        // Project team membership and the bill's org are alternatives, and this OR group is ANDed
        // with the earlier filters. Example: an approved project the user is not on still appears
        // when its pmascreateorg equals the bill's org.
        qFilters.add(proFilter2.or(userOrgFilter));
    }

    /**
     * 项目名称过滤
     *
     * @param param
     */
    private void addProF7QueryFilter(ListShowParameter param) {
        // The project picker always requires enabled and checked; with a kind set, the group must
        // be that kind's id or 0.
        Object kind = this.getModel().getValue("kind");
        List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("enable", "=", EnableEnum.Enable));
        qFilters.add(new QFilter("status", "=", StatusEnum.Checked));
        if (kind != null) {
            // 按照立项种类过滤
            qFilters.add(new QFilter("group", "=", ((DynamicObject) kind).get("id")).
                    or(new QFilter("group", "=", 0)));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // The parent registration runs first, then this plugin registers itself on each picker
        // field so their beforeF7Select events reach it.
        super.registerListener(e);

        BasedataEdit teamRole = this.getControl("teamrole");
        teamRole.addBeforeF7SelectListener(this);
        // 系统云项目创建组织
        BasedataEdit sysCreateOrg = this.getControl("syscreateorg");
        sysCreateOrg.addBeforeF7SelectListener(this);
        // 当前项目
        BasedataEdit pro = this.getControl("pro");
        pro.addBeforeF7SelectListener(this);

        BasedataEdit parentPro = this.getControl("parentpro");
        parentPro.addBeforeF7SelectListener(this);

        // Viewing a chosen parent project cancels the default detail page and opens the form that
        // ApproveUnitHelper.viewParentPro builds.
        parentPro.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            this.getView().showForm(ApproveUnitHelper.viewParentPro(beforeF7ViewDetailEvent.getPkId()));
        });

        BasedataEdit budgetStage = this.getControl("budgetstage");
        budgetStage.addBeforeF7SelectListener(this);

        // Tab switches on tabap are routed to this plugin.
        Tab tabAp = this.getControl("tabap");
        tabAp.addTabSelectListener(this);

        BasedataEdit proProposal = this.getControl("proproposal");
        proProposal.addBeforeF7SelectListener(this);

        // Viewing a chosen proposal opens it read-only through buildShowProProposal instead of the
        // default detail page.
        proProposal.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            this.getView().showForm(buildShowProProposal(beforeF7ViewDetailEvent.getPkId()));
        });

        BasedataEdit bugProName = this.getControl("bugproname");
        bugProName.addBeforeF7SelectListener(this);

        // 立项负责人
        BasedataEdit proLeader = this.getControl("proleader");
        proLeader.addBeforeF7SelectListener(this);

        BasedataEdit attachType = this.getControl("attachtype");
        attachType.addBeforeF7SelectListener(this);

        // 收入预算科目过滤
        BasedataEdit outItem = this.getControl("outitem");
        outItem.addBeforeF7SelectListener(this);

        // 支出、投资预算科目过滤
        BasedataEdit inItem = this.getControl("initem");
        inItem.addBeforeF7SelectListener(this);

        BasedataEdit teamMember = this.getControl("teamuser");
        teamMember.addBeforeF7SelectListener(this);

        //立项阶段
        BasedataEdit projectStage = this.getControl("projectstage");

        projectStage.addBeforeF7SelectListener(this);

        // Clicks on keypropconfig are routed to this plugin.
        this.addClickListeners("keypropconfig");

        // Hyperlink cells in the work grid and the attachment-type grid both report to this
        // plugin.
        EntryGrid workEntity = this.getControl("workentity");
        workEntity.addHyperClickListener(this);

        // 分录超链事件
        EntryGrid attachEntity = this.getControl("attachtypeentry");
        attachEntity.addHyperClickListener(this);
        /**
         * 经办部门
         */
        BasedataEdit department = this.getControl("department");

        department.addBeforeF7SelectListener(this);

        /**
         * 核算组织
         */
        BasedataEdit accountOrg = this.getControl("accountorg");

        accountOrg.addBeforeF7SelectListener(this);

        BasedataEdit approvalApply = this.getControl("approvalapply");

        approvalApply.addBeforeF7SelectListener(this);
        // Viewing a chosen approval apply bill opens it read-only through buildShowApprovalApply.
        approvalApply.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            this.getView().showForm(buildShowApprovalApply(beforeF7ViewDetailEvent.getPkId()));
        });

        BasedataEdit partner = this.getControl("outteampartner");
        partner.addBeforeF7SelectListener(this);

        BasedataEdit inContract = this.getControl("incontract");

        inContract.addBeforeF7SelectListener(this);
    }

    /**
     * Builds a view-only pmas_approval_apply bill for the given id in a new main tab;
     * buildShowProProposal differs only in the form id.
     */
    private FormShowParameter buildShowApprovalApply(Object pkId) {

        BillShowParameter showParameter = new BillShowParameter();

        showParameter.setPkId(pkId);

        showParameter.setFormId("pmas_approval_apply");

        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        showParameter.setStatus(OperationStatus.VIEW);

        return showParameter;
    }

    private FormShowParameter buildShowProProposal(Object pkId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(pkId);
        showParameter.setFormId("pmim_projectproposal");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        return showParameter;
    }

    /**
     * Adds the ishasright flag to bill operations when the project team permission parameter is
     * on.
     */
    @Override
    public void initOperateOption(InitOperateOptionEventArgs e) {
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        // close, refresh and new are left untouched, as are bills with no project set.
        if ("close".equals(operateKey) || "refresh".equals(operateKey) || "new".equals(operateKey)) {
            return;
        }
        Object pro = this.getModel().getValue("pro");
        if (pro == null) {
            return;
        }
        boolean enableProTeamPerm = ProjectPermFilterHelper.getEnableProTeamPermSysParam();
        if (enableProTeamPerm) {
            // The option belongs to the same operate object read above, so the operation being run
            // carries the ishasright "true" value.
            OperateOption option = operate.getOption();
            option.setVariableValue("ishasright", String.valueOf(true));
        }
    }


/*
 * Intercepts each operation on the project approval bill before the platform runs it, and chooses
 * what to do by the operation key. Each branch does one of three things: it prepares data and lets
 * the operation go on; it cancels the operation through the event arguments after a failed check;
 * or it does the work itself, such as opening dialogs, exporting templates or editing entry rows.
 * The budget branches share one pattern. They change the budget entry through a private helper,
 * then call the matching refresh method on the same entry key, and for changes to the tree shape
 * they also call setFloatButTomData. A branch that returns without calling setCancel leaves the
 * platform operation running.
 */
/*
 * Declares several listener interfaces, but the code below only handles operations. The budget,
 * work-item and fund-source helpers it calls are private methods of this class.
 */



    /**
     * Runs the base checks and checkProPerm for every operation before branching, so a permission
     * failure there applies to all keys. Keys that match no case get no further handling here.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        checkProPerm(args);
        // The event source is always cast to FormOperate, because the branch choice depends on its
        // operation key.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        IDataModel model = this.getModel();
        switch (operateKey) {
            case "importentry":
                Map<String, Object> params = new HashMap<>();

                // fileName and sheetName both come from the same resource key, so the import
                // dialog gets one label for both.
                params.put("fileName", ResManager.loadKDString("项目成员模板",
                        "ProjectApprovalPlugin_31",
                        "pmgt-pmas-formplugin", new Object[0]));
                params.put("sheetName", ResManager.loadKDString("项目成员模板",
                        "ProjectApprovalPlugin_31",
                        "pmgt-pmas-formplugin", new Object[0]));
                // "importPageClosed" is the callback id for the import page, and the close handler
                // has to match this exact string to pick up the imported rows.
                ImportProjTeamUtils.openImportExcelPage(this,
                        "pmbs_projteamimportexcel", params, "importPageClosed");
                break;
            case "templateexport":
                String fileName = ResManager.loadKDString("申请项目成员模板", "ProjectApprovalPlugin_32", "pmgt-pmas-formplugin", new Object[0]);
                String sheetName = ResManager.loadKDString("申请项目成员模板", "ProjectApprovalPlugin_32", "pmgt-pmas-formplugin", new Object[0]);
                JSONArray data = new JSONArray();
                // Builds the template from the team header, the column keys and the must-fill
                // list, with an empty JSONArray as data, so no member rows are supplied. The
                // returned URL is downloaded before the success tip is shown.
                String url = POIHelper.exportExcel(fileName, sheetName, this.getTeamHeader(), COLUMNKEY, ImportProjTeamUtils.getMustFillColumn(), data);
                this.getView().download(url);
                this.getView().showSuccessNotification(ResManager.loadKDString("模板导出成功。", "ProjectApprovalPlugin_33", "pmgt-pmas-formplugin", new Object[0]), 3000);
                break;
            case "save":
                // On save, beforeDoSave runs first and validateAttachment second. Neither cancels
                // the event here, so any stop must come from inside those calls.
                beforeDoSave(args);
                validateAttachment();
                break;
            case "submit":
                DynamicObject obj = this.getModel().getDataEntity();
                // When the bill is marked for reporting but has no report org, the branch returns
                // early without cancelling. The submit still proceeds, but every preparation step
                // below is skipped.
                if (((obj.getDynamicObject("reportorg")) == null) && obj.getBoolean("isreport")) {
                    return;
                }
                // These calls fill fields on the model before the submit goes on: the report org,
                // the attachment check, the default budget stage from the current project kind,
                // the manager field and the key-property config id. Because they run before the
                // work-item check, a cancelled submit may still have changed these values in the
                // form.
                replenishReportOrg();
                validateAttachment();
                DynamicObject projectKind = (DynamicObject) this.getModel().getValue("kind");
                this.setDefaultBudgetStage(projectKind);
                setDynamicFieldValue();
                setProManagerField();
                setKeyPropConfigId();
                //单据尚未保存时，为工作项分录生成监督id
                DynamicObject savedBill = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "id", new QFilter[]{new QFilter("id", "=", obj.getPkValue())});
                if (savedBill == null) {
                    DynamicObject dataEntity = this.getModel().getDataEntity(true);
                    DynamicObjectCollection workEntry = dataEntity.getDynamicObjectCollection("workentity");
                    ArrayList<DynamicObject> works = new ArrayList<>();
                    if (workEntry != null && workEntry.size() > 0) {
                        MainEntityType workExecutionType = EntityMetadataCache.getDataEntityType("pmbs_workexecution");
                        ORM orm = ORM.create();
                        // Asks the ORM for one long id per work row from the pmbs_workexecution
                        // entity type. Ids are handed out in row order: with three rows, row 0
                        // gets ids[0], row 1 gets ids[1] and row 2 gets ids[2].
                        long[] ids = orm.genLongIds(workExecutionType, workEntry.size());
                        int i = 0;
                        for (DynamicObject work : workEntry) {
                            work.set("supervisionid", ids[i]);
                            i++;
                            works.add(work);
                        }
                        // The entry is cleared and refilled with the same row objects after they
                        // were changed, and then the grid is refreshed. This makes the new
                        // supervisionid values show in the view.
                        workEntry.clear();
                        workEntry.addAll(works);
                        this.getView().updateView("workentity");
                    }
                }

                // 工作项校验
                DynamicObjectCollection workEntry = this.getModel().getEntryEntity("workentity");
                // The work-item check runs on every submit, whether or not ids were just
                // generated. A false result cancels the submit.
                if (!checkWorkItem(workEntry)) {
                    args.setCancel(true);
                    return;
                }
                break;
            case "newsourcetypeentry":
                this.getModel().createNewEntryRow("fundsourceentry");
                // After a fund-source row is added, the source values and permissions are
                // recomputed so the new row is included.
                setSourceValueAndPermission();
                break;
            case "deletesourcetypeentry":
                EntryGrid entryGrid = this.getControl("fundsourceentry");
                int[] selectRows = entryGrid.getSelectRows();
                // With no fund-source row selected, the user gets a tip and the branch returns
                // without cancelling. Nothing is deleted and the follow-up recalculations are
                // skipped.
                if (selectRows.length <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择资金来源数据。", "ProjectApprovalPlugin_34", "pmgt-pmas-formplugin", new Object[0]));
                    return;
                }
                this.getModel().deleteEntryRows("fundsourceentry", selectRows);
                setSourceValueAndPermission();
                // Runs after the rows are removed, so the scale is worked out only from the
                // remaining fund-source rows.
                setFundSourceEntryScale();
                break;
            case "newbudgetoutentry":
                // Adding a top-level row and adding a subordinate row both use the same helper,
                // told apart only by the key passed in. Both are followed by the same two refresh
                // calls on budgetout.
                this.addBudgetRow(BudgetSourceTypeEnum.OUT, "newbudgetoutentry");
                setBudGetOutValueAndPermission();
                setFloatButTomData("budgetout");
                break;
            case "outaddsubordinate":
                this.addBudgetRow(BudgetSourceTypeEnum.OUT, "outaddsubordinate");
                setBudGetOutValueAndPermission();
                setFloatButTomData("budgetout");
                break;
            case "newbudgetinentry":
                this.addBudgetRow(BudgetSourceTypeEnum.IN, "newbudgetinentry");
                setBudGetInValueAndPermission();
                setFloatButTomData("budgetin");
                break;
            case "inaddsubordinate":
                this.addBudgetRow(BudgetSourceTypeEnum.IN, "inaddsubordinate");
                setBudGetInValueAndPermission();
                setFloatButTomData("budgetin");
                break;
            case "deletebudgetoutentry":
                this.deleteBudgetRow(BudgetSourceTypeEnum.OUT);
                setBudGetOutValueAndPermission();
                setFloatButTomData("budgetout");
                break;
            case "deletebudgetinentry":
                this.deleteBudgetRow(BudgetSourceTypeEnum.IN);
                setBudGetInValueAndPermission();
                setFloatButTomData("budgetin");
                break;
            case "addbudget_budget_out":
                this.addBudget(BudgetSourceTypeEnum.OUT);
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObjectCollection budgetOut = dataEntity.getDynamicObjectCollection("budgetout");
                // The entry is read again after addBudget, and the refresh runs only if the entry
                // has rows. An empty budget entry is left untouched.
                if (budgetOut.size() > 0) {
                    setBudGetOutValueAndPermission();
                    setFloatButTomData("budgetout");
                }
                break;
            case "addbudget_budget_in":
                this.addBudget(BudgetSourceTypeEnum.IN);
                DynamicObject dataEntity_in = this.getModel().getDataEntity(true);
                DynamicObjectCollection budgetIn = dataEntity_in.getDynamicObjectCollection("budgetin");
                if (budgetIn.size() > 0) {
                    setBudGetInValueAndPermission();
                    setFloatButTomData("budgetin");
                }
                break;
            case "moveentryup_budget_out":
                // Moving a row up or down only calls the value-and-permission refresh.
                // setFloatButTomData is not called for moves.
                this.moveUp(args, BudgetSourceTypeEnum.OUT);
                setBudGetOutValueAndPermission();
                break;
            case "moveentryup_budget_in":
                this.moveUp(args, BudgetSourceTypeEnum.IN);
                setBudGetInValueAndPermission();
                break;
            case "moveentrydown_budget_out":
                this.moveDown(args, BudgetSourceTypeEnum.OUT);
                setBudGetOutValueAndPermission();
                break;
            case "moveentrydown_budget_in":
                this.moveDown(args, BudgetSourceTypeEnum.IN);
                setBudGetInValueAndPermission();
                break;
            case "importexcel_budget_out":
                this.importBudgetExcel(BudgetSourceTypeEnum.OUT);
                // As with addBudget, the import is followed by a refresh only when the entry holds
                // at least one row. Imports do not call setFloatButTomData.
                DynamicObject dataEntityout = this.getModel().getDataEntity(true);
                DynamicObjectCollection budgetout = dataEntityout.getDynamicObjectCollection("budgetout");
                if (budgetout.size() > 0) {
                    setBudGetOutValueAndPermission();
                }
                break;
            case "importexcel_budget_in":
                this.importBudgetExcel(BudgetSourceTypeEnum.IN);
                DynamicObject dataEntityin = this.getModel().getDataEntity(true);
                DynamicObjectCollection budgetin = dataEntityin.getDynamicObjectCollection("budgetin");
                if (budgetin.size() > 0) {
                    setBudGetInValueAndPermission();
                }
                break;
            case "exportexcel_budget_out":
                // Both exports pass Boolean.FALSE as the first argument of the private
                // exportExcel and change no form data.
                this.exportExcel(Boolean.FALSE, BudgetSourceTypeEnum.OUT);
                break;
            case "exportexcel_budget_in":
                this.exportExcel(Boolean.FALSE, BudgetSourceTypeEnum.IN);
                break;
            case "upgrade_budget_out":
                EntryGrid entryGridOut = this.getControl("budgetout");
                int[] selectRowsOut = entryGridOut.getSelectRows();
                // The checks apply only to the first selected row. With no selection they are
                // skipped and upgrade is still called.
                if (selectRowsOut.length > 0) {
                    int index = selectRowsOut[0];
                    DynamicObjectCollection entryData = this.getModel().getEntryEntity("budgetout");
                    // A row that points at an existing parent budget item cannot be upgraded. The
                    // tip names the row by its outitemnumber and the branch returns without
                    // cancelling.
                    if (entryData.get(index).getDynamicObject("parentbudgetitem") != null) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：只有新增的预算项才能升级。", "ProjectApprovalPlugin_66", "pmgt-pmas-formplugin", new Object[0]),
                                entryData.get(index).getString("outitemnumber")));
                        return;
                    }
                    //上级行引用了已有预算项时，不能升级为根节点
                    long pid = entryData.get(index).getLong("pid");
                    // Looks through every row for the one whose id equals this row's pid, which is
                    // its parent. If that parent references an existing budget item, the upgrade
                    // is refused.
                    for (DynamicObject row : entryData) {
                        if (row.getLong("id") == pid) {
                            if (row.getDynamicObject("parentbudgetitem") != null) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：不能升级为根节点。", "ProjectApprovalPlugin_67", "pmgt-pmas-formplugin", new Object[0]),
                                        entryData.get(index).getString("outitemnumber")));
                                return;
                            }
                        }
                    }
                }
                // 升级
                this.upgrade(BudgetSourceTypeEnum.OUT);
                setBudGetOutValueAndPermission();
                setFloatButTomData("budgetout");
                break;
            case "upgrade_budget_in":
                // The incoming upgrade has no parent-item checks, unlike the outgoing one, and
                // goes straight to upgrade.
                this.upgrade(BudgetSourceTypeEnum.IN);
                setBudGetInValueAndPermission();
                setFloatButTomData("budgetin");
                break;
            case "downgrade_budget_out":
                // 降级
                this.downgrade(BudgetSourceTypeEnum.OUT);
                setBudGetOutValueAndPermission();
                setFloatButTomData("budgetout");
                break;
            case "downgrade_budget_in":
                this.downgrade(BudgetSourceTypeEnum.IN);
                setBudGetInValueAndPermission();
                setFloatButTomData("budgetin");
                break;
            case "fromtpl_budget_out":
                this.importFromTpl(BudgetSourceTypeEnum.OUT);
                DynamicObject dataEntityFromTplOut = this.getModel().getDataEntity(true);
                DynamicObjectCollection budgetoutFromTpl = dataEntityFromTplOut.getDynamicObjectCollection("budgetout");
                // The refresh after a template import uses the same non-empty rule as the Excel
                // import.
                if (budgetoutFromTpl.size() > 0) {
                    setBudGetOutValueAndPermission();
                }
                break;
            case "fromtpl_budget_in":
                this.importFromTpl(BudgetSourceTypeEnum.IN);
                DynamicObject dataEntityFromTplIn = this.getModel().getDataEntity(true);
                DynamicObjectCollection budgetinFromTpl = dataEntityFromTplIn.getDynamicObjectCollection("budgetin");
                if (budgetinFromTpl.size() > 0) {
                    setBudGetInValueAndPermission();
                }
                break;
            case "prokanban":
                // 立项单 看板
                viewProjectKanBan(args);
                break;
            case "newsupentry":
                this.getModel().getDataEntity(true);
                // The stage picker works only when the project-kind control settings are cached.
                // Without them the branch returns and no dialog opens.
                DynamicObject projectKindSet = getProjectKindControlSettingCache();
                if (projectKindSet == null) {
                    return;
                }
                DynamicObjectCollection projectStageEntry = projectKindSet.getDynamicObjectCollection("projectstageentry");
                List<Object> objects = new ArrayList<Object>(10);
                if (projectStageEntry != null && projectStageEntry.size() > 0) {
                    for (DynamicObject dy : projectStageEntry) {
                        DynamicObject projectStage = dy.getDynamicObject("projectstage");
                        // Gathers the primary keys of the stages that the project kind allows,
                        // which become the "in" filter for the picker list.
                        objects.add(projectStage.getPkValue());
                    }
                }
                QFilter filter = new QFilter("id", "in", objects.toArray());
                // Opens a multi-select pmbs_projectstage list in the bos_listf7 form, limited to
                // the allowed stage ids. The close callback key "projectstageback" must match the
                // handler that adds the chosen stages.
                ListShowParameter projectStageShowParameter = ShowFormHelper.createShowListForm("pmbs_projectstage", false);
                projectStageShowParameter.setFormId("bos_listf7");
                projectStageShowParameter.setMultiSelect(true);
                projectStageShowParameter.setCloseCallBack(new CloseCallBack(this, "projectstageback"));
                projectStageShowParameter.getListFilterParameter().setFilter(filter);
                this.getView().showForm(projectStageShowParameter);
                break;
            case "domoveentryup":

                if (!validateEntrySelect(true, "workentity")) {
                    return;
                }
                EntryGrid workGrid = this.getControl("workentity");
                int[] selectEntryRows = workGrid.getSelectRows();
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex("workentity");
                DynamicObjectCollection spvEntryEntities = this.getModel().getEntryEntity("workentity");
                // All selected work rows must belong to one project stage. Rows from mixed stages
                // are refused before the move check runs.
                boolean isSameProjectStage = SupervisionEntryHelper.isSameProjectStage(selectEntryRows, spvEntryEntities, "projectstage");
                if (!isSameProjectStage) {
                    this.getView().showTipNotification(ResManager.loadKDString("无法同时上移不同阶段的工作项。","ProjectApprovalPlugin_35", "pmgt-pmas-formplugin", new Object[0]), 3000);
                    return;
                }
                // allowEntriesMove decides whether the selection can still move up within its
                // stage. The refusal message names the stage of the current row.
                boolean allowMove = SupervisionEntryHelper.allowEntriesMove(selectEntryRows, spvEntryEntities, "projectstage", SupervisionEntryHelper.MoveType.UP);
                DynamicObject projectStage = spvEntryEntities.get(currentRowIndex).getDynamicObject("projectstage");
                if (!allowMove) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("该行已是“%s”的首行，无法上移。", "ProjectApprovalPlugin_36", "pmgt-pmas-formplugin", new Object[0]), projectStage.getString("name")), 3000);
                    return;
                }
                ((IEntryOperate) model).moveEntryRowsUp("workentity", selectEntryRows);

                break;

            case "domoveentrydown":

                if (!validateEntrySelect(true, "workentity")) {
                    return;
                }
                EntryGrid workGridDown = this.getControl("workentity");
                int[] selectEntryRowsDown = workGridDown.getSelectRows();
                int currentRowIndexDown = this.getModel().getEntryCurrentRowIndex("workentity");
                DynamicObjectCollection spvEntryEntitiesDown = this.getModel().getEntryEntity("workentity");
                // This mirrors the move-up branch: rows must share a stage, and the last row of a
                // stage cannot move further down.
                boolean isSameProjectStageDown = SupervisionEntryHelper.isSameProjectStage(selectEntryRowsDown, spvEntryEntitiesDown, "projectstage");
                if (!isSameProjectStageDown) {
                    this.getView().showTipNotification(ResManager.loadKDString("无法同时下移不同阶段的工作项。","ProjectApprovalPlugin_37", "pmgt-pmas-formplugin", new Object[0]), 3000);
                    return;
                }
                boolean allowMoveDown = SupervisionEntryHelper.allowEntriesMove(selectEntryRowsDown, spvEntryEntitiesDown, "projectstage", SupervisionEntryHelper.MoveType.DOWN);
                DynamicObject projectStageDown = spvEntryEntitiesDown.get(currentRowIndexDown).getDynamicObject("projectstage");
                if (!allowMoveDown) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("该行已是“%s”的最后一行，无法下移。", "ProjectApprovalPlugin_38", "pmgt-pmas-formplugin", new Object[0]), projectStageDown.getString("name")), 3000);
                    return;
                }
                ((IEntryOperate) model).moveEntryRowsDown("workentity", selectEntryRowsDown);
                break;

            case "doinsertspventry":
                if (!validateEntrySelect(false, "workentity")) {
                    return;
                }
                int currentRowIndex_Insert = this.getModel().getEntryCurrentRowIndex("workentity");
                // The new row goes directly below the current one. For example, with current row
                // 2, it is inserted at index 3.
                int newRowIndex = this.getModel().insertEntryRow("workentity", currentRowIndex_Insert + 1);
                DynamicObject currentRowObject = this.getModel().getEntryRowEntity("workentity", currentRowIndex_Insert);
                // Copies the current row's project stage into the new row so the inserted work
                // item stays in the same stage group.
                this.getModel().setValue("projectstage", currentRowObject.getDynamicObject("projectstage"), newRowIndex);
                break;
            case "approvalsubmit":
                //项目可研审批结论为未通过时，不能核准
                DynamicObject pro = (DynamicObject) this.getModel().getValue("pro");
                QFilter projectIdFilter = new QFilter("project", "=", pro.getPkValue());
                // Loads only approvalresult from the feasibility report bill whose project equals
                // this bill's pro. If no such bill exists, approval is allowed.
                DynamicObject reportBill = BusinessDataServiceHelper.loadSingle("pmfs_reportbillbase", "approvalresult", projectIdFilter.toArray());
                if (reportBill != null) {
                    String approvalResult = reportBill.getString("approvalresult");
                    // Approval is cancelled only when the result equals the FAILED_S conclusion
                    // value. Any other value, or a null value, lets it proceed.
                    if (StringUtils.equals(approvalResult, ConclusionEnum.FAILED_S.getValue())) {
                        this.getView().showTipNotification(ResManager.loadKDString("“项目可研”为“未通过”，无法核准。", "ProjectApprovalPlugin_39", "pmgt-pmas-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                }
                break;
            case "report":
                String repaudStatus = (String) this.getModel().getValue("repaudstatus");
                // When the report status is REJECT, the reject-modify flag is set and the detail
                // tab is shown. setDataChanged(false) then marks the model unchanged, so these
                // flag changes do not count as unsaved user edits.
                if (StringUtils.equals(repaudStatus, ReportStatusEnum.REJECT.getValue())) {
                    this.getModel().setValue("isrejectmodifystatus", true);
                    setProjectDetailTabApVisible(true);
                    getModel().setDataChanged(false);
                }
                break;
            case "reportsubmit":
                // Submitting the report clears the reject-modify flag and hides the detail tab
                // again, which undoes the report branch.
                this.getModel().setValue("isrejectmodifystatus", false);
                setProjectDetailTabApVisible(false);
                break;

            case "select_parent_budget_out":
                // The parent-item picker gets both the view and this plugin, so its result can
                // come back to this plugin.
                ApproveUnitHelper.selectParentBudgetItem(this.getView(), this);
                break;
            case "delete":
                DynamicObject appPro = getModel().getDataEntity();
                DynamicObject project = (DynamicObject) getModel().getValue("pro");
                // With no project on the bill the branch returns without cancelling, so the delete
                // goes on without touching project data.
                if (project == null) {
                    return;
                }
                ProjectApprovalHelper projectApprovalHelper = new ProjectApprovalHelper();
                // If no business data references the project, the related project records are
                // deleted first and the bill delete continues. If it is referenced, the delete is
                // cancelled and a confirmation is shown in its place.
                boolean isQuote = projectApprovalHelper.CheckProIsQuoteByBiz(project);
                if (!isQuote) {
                    // 未被业务引用，直接删除项目相关信息
                    projectApprovalHelper.deleteBDPro(appPro, project);
                    return;
                }
                args.setCancel(true);
                showQuoteTipCustomConfirm();
                break;
        }

    }


/*
 * Handles the client side of a project approval bill. It gates operations on audited bills by
 * organisation and project-team permissions, and prepares the bill before saving by filling the
 * project manager field from team rows and storing key-property configs for work rows. It also
 * opens the project kanban and drives the income and expense budget tree entries. Every budget
 * method picks between the "budgetout" and "budgetin" field sets through isBudgetOutOperate and
 * hands the work to BudgetEntryOperateHelper. Imports are two-step: a dialog or confirm is opened
 * with a callback key, and the closed-callback result, a file URL, is processed later by
 * uploadBudget.
 */
/*
 * Bill plugin registered as click, F7-select, upload, tab-select and hyperlink listener; its
 * private helpers act on the current view and model, and the ones taking
 * BeforeDoOperationEventArgs stop an operation with setCancel(true).
 */

   
    /**
     * Shows an OK/Cancel confirm saying the bill has downstream documents and cannot be deleted,
     * with the button captions replaced through btnNameMaps keyed by MessageBoxResult values. The
     * user's answer comes back to this plugin under the callback id "viewProIsQuote".
     */
    private void showQuoteTipCustomConfirm() {
        String errorMsg = ResManager.loadKDString("存在下游单据，不能删除。", "ProjectApprovalPlugin_70", "pmgt-pmas-formplugin");
        List<MessageBoxLink> msglinks = new ArrayList<>();
        ConfirmTypes confirmTypes = ConfirmTypes.Default;
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        ConfirmCallBackListener callBack = new ConfirmCallBackListener("viewProIsQuote", this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("我知道了", "ProjectApprovalPlugin_71", "pmgt-pmas-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("查看详情", "ProjectApprovalPlugin_72", "pmgt-pmas-formplugin"));
        getView().showConfirm(errorMsg, msglinks, options, confirmTypes, callBack, btnNameMaps);
    }

    /**
     * Stops an operation by throwing KDBizException when the current user lacks rights; it never
     * returns a value. Many cases pass without any check: the close, refresh and new operations,
     * bills not in status "C", bills with no project or whose project no longer exists in
     * bd_project, and superusers or admin users. The project-team permission system parameter must
     * be on for any check to run.
     */
    public void checkProPerm(BeforeDoOperationEventArgs args) {

        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("close".equals(operateKey) || "refresh".equals(operateKey) || "new".equals(operateKey)) {
            return;
        }

        // Only audited bills (status "C") are checked, so drafts and submitted bills can run any
        // operation here.
        if (!"C".equals(this.getModel().getValue("billstatus"))) {
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject project = (DynamicObject) this.getModel().getValue("pro");
        if (project == null) {
            return;
        }
        // A project reference whose bd_project record is gone is treated as having nothing to
        // check.
        if (!QueryServiceHelper.exists("bd_project", project.getPkValue())) {
            return;
        }
        // superuser(超管)和adminuser(系统管理员)
        boolean superUser = PermissionServiceHelper.isSuperUser(userId);
        // 超级管理员拥有系统的所有权限
        if (superUser) {
            return;
        }

        // 当前人是系统管理员
        boolean adminUser = PermissionServiceHelper.isAdminUser(userId);
        // 系统管理员拥有应用的所有权限
        if (adminUser) {
            return;
        }

        // 当前表单的id
        String billFormId = this.getView().getEntityId();
        // 当前组织
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // 得到当前系统参数的设置
        boolean enableProTeamPermSysParam = ProjectPermFilterHelper.getEnableProTeamPermSysParam();
        boolean ctrlTeamPerm = ProjectPermFilterHelper.getTeamPermSysParam();

        // orgFlag becomes true when no permission item is defined for this form and operation, or
        // when the user's permitted orgs for that item contain the bill's org. proFlag becomes
        // true when the team helper's result has no "noHasPerm" message.
        if (enableProTeamPermSysParam) {
            // 一 项目信息维护的组织授权
            // 是否有组织维度的权限
            Boolean orgFlag = Boolean.FALSE;
            // 得到当前单据下的操作权限
            Map<String, Object> permObj = ProjectPermissionHelper.getPermObj(billFormId, operateKey);
            if (permObj.isEmpty()) {
                orgFlag = Boolean.TRUE;
            } else {
                // 当前组织是否有相关权限
                List<Long> permOrgList = ProjectPermissionHelper.getAllPermOrgsByPermItem("15", String.valueOf(userId),
                        this.getView().getFormShowParameter().getAppId(), billFormId, String.valueOf(permObj.get("id")));
                // The org primary key is converted through its string form to a Long so that
                // contains compares Long values, which matches the element type of permOrgList.
                if (permOrgList.contains(Long.parseLong(org.getPkValue().toString()))) {
                    orgFlag = Boolean.TRUE;
                }
            }
            // 二 成员角色授权
            Boolean proFlag = Boolean.FALSE;
            Map<String, String> permMap = ProjectTeamPermissionHelper.judgeIsHasProOpPerm(Long.parseLong(project.getPkValue().toString()),
                    billFormId, operateKey, userId);
            if (permMap.get("noHasPerm") == null) {
                proFlag = Boolean.TRUE;
            }

            // Without team-permission control, either dimension is enough; with it, the team check
            // alone decides. Example: orgFlag true and proFlag false passes when ctrlTeamPerm is
            // false but throws the team message when ctrlTeamPerm is true.
            if (!ctrlTeamPerm) {
                if (!proFlag && !orgFlag) {
                    // proFlag is false here, so permMap holds a non-null "noHasPerm" text to start
                    // the message, and the org hint naming the form and permission is appended
                    // after it.
                    StringBuilder errorTip = new StringBuilder(permMap.get("noHasPerm"));
                    // 组织维度
                    String orgPermErrorTip = String.format(
                            ResManager.loadKDString("请联系管理员添加“%1$s”单据的“%2$s”权限。", "ProjectApprovalPlugin_68", "pmgt-pmas-formplugin"),
                            this.getView().getFormShowParameter().getFormName(), permObj.get("permName"));
                    throw new KDBizException(errorTip.append(orgPermErrorTip).toString());
                }
            } else {
                if (!proFlag && permMap.get("noHasPerm") != null) {
                    throw new KDBizException(permMap.get("noHasPerm"));
                }
            }

        }

    }


    // 校验EntryGrid中的所选行
    private boolean validateEntrySelect(boolean isMutiSelected, String entryName) {
        // Returns true only when at least one row is selected and, if multi-select is not allowed,
        // exactly one. Otherwise it shows a tip and returns false. Example: three rows selected
        // with isMutiSelected false gives the "operation does not support multi-select" tip and
        // false.
        EntryGrid grid = this.getControl(entryName);
        int[] selectRows = grid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择要执行的分录行。", "ProjectApprovalPlugin_40", "pmgt-pmas-formplugin"));
            return false;
        } else {
            if (selectRows.length > 1 && !isMutiSelected) {
                this.getView().showTipNotification(ResManager.loadKDString("操作不支持多选。", "ProjectApprovalPlugin_41",
                        "pmgt-pmas-formplugin"));
                return false;
            } else {
                return true;
            }
        }
    }



    /**
     * The manager field and key-property ids are filled first so that the checked and saved entity
     * carries them. A failed work-item check cancels the standard save.
     */
    private void beforeDoSave(BeforeDoOperationEventArgs e) {
        setDynamicFieldValue();
        setProManagerField();
        setKeyPropConfigId();
        DynamicObjectCollection spvEntryEntities = this.getModel().getEntryEntity("workentity");
        boolean canSave = this.checkWorkItem(spvEntryEntities);
        if (!canSave) {
            e.setCancel(true);
            return;
        }
        // For a bill in reject-modify status, the data entity is written straight to the database
        // with SaveServiceHelper.update and a success tip is shown. The normal save operation is
        // then cancelled, so the save operation itself does not run.
        Boolean isRejectModifyStatus = (Boolean) this.getModel().getValue("isrejectmodifystatus");
        if (isRejectModifyStatus) {
            DynamicObject dto = this.getModel().getDataEntity(true);
            SaveServiceHelper.update(dto);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ProjectApprovalPlugin_42", "pmgt-pmas-formplugin"));
            e.setCancel(true);
        }
    }

    /**
     * 将动态字段容器录入的值（显示参数 cache_dynamic_field_info）写回动态属性分录的字段值
     */
    private void setDynamicFieldValue() {
        String info = this.getView().getFormShowParameter().getCustomParam(CACHE_DYNAMIC_FIELD_INFO);
        if (StringUtils.isEmpty(info)) {
            return;
        }
        JSONArray fields = JSON.parseArray(info);
        DynamicObjectCollection dynamicEntries = this.getModel().getEntryEntity("entryentity_dynamic");
        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            for (int row = 0; row < dynamicEntries.size(); row++) {
                if (field.getString("fieldkey").equals(dynamicEntries.get(row).getString("fieldkey"))) {
                    this.getModel().setValue("fieldvalue", field.getString("fieldvalue"), row);
                }
            }
        }
    }

    /**
     * For each work row with a non-blank keypropconfigjson, parses the JSON into a
     * SupervisePropModel, saves it through SupervisionPropDBHelper and writes the returned id into
     * keypropertyid. Rows with blank JSON keep their current keypropertyid.
     */
    private void setKeyPropConfigId() {
        DynamicObjectCollection spvEntryEntities = this.getModel().getEntryEntity("workentity");
        spvEntryEntities.forEach(spvEntry -> {
            String propConfigJson = spvEntry.getString("keypropconfigjson");
            if (StringUtils.isNotBlank(propConfigJson)) {
                SupervisePropModel spvPropModel = JSON.parseObject(propConfigJson, SupervisePropModel.class);
                Long propConfigId = SupervisionPropDBHelper.save(spvPropModel);
                spvEntry.set("keypropertyid", propConfigId);
            }

        });
    }

    /**
     * Collects the teamuser primary key of every team row marked ischarge and writes them as an
     * array into promanager. No charge rows give an empty array, which clears the field. A user
     * marked on two charge rows is added twice.
     */
    private void setProManagerField() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("proappteamentity");
        List<Object> managerList = new ArrayList<>(entryEntity.size());
        for (DynamicObject teamObj : entryEntity) {
            boolean isCharge = teamObj.getBoolean("ischarge");
            if (isCharge) {
                DynamicObject teamUser = teamObj.getDynamicObject("teamuser");
                managerList.add(teamUser.getPkValue());
            }
        }
        this.getModel().setValue("promanager", managerList.toArray());
    }


    /**
     * Checks in order that the bill is audited, that approval has passed when needapproval is set,
     * that prostatus exists, and that the status is not APPROVAL_FAIL. Only then does it open
     * pmba_projectkanban in a new main tab, passing the bill's primary key as the custom parameter
     * proAppId.
     */
    private void viewProjectKanBan(BeforeDoOperationEventArgs args) {
        if (!"C".equals(this.getModel().getValue("billstatus"))) {
            getView().showMessage(ResManager.loadKDStringExt("单据未审核，无法查看项目看板。", "ProjectApprovalPlugin_43", "pmgt-pmas-formplugin"));
            args.setCancel(true);
            return;
        }
        boolean needApproval = (boolean) this.getModel().getValue("needapproval");
        String approvalStatus = (String) this.getModel().getValue("approvalstatus");
        if (needApproval && !StringUtils.equals(approvalStatus, ApprovalStatusEnum.PASS.getValue())) {
            this.getView().showTipNotification(ResManager.loadKDString("项目核准通过后，才可查看项目看板。", "ProjectApprovalPlugin_44", "pmgt-pmas-formplugin"));
            args.setCancel(true);
            return;
        }
        DynamicObject proStatus = (DynamicObject) this.getModel().getValue("prostatus");
        if (proStatus == null) {
            this.getView().showTipNotification(ResManager.loadKDString("项目暂未立项，无项目看板。", "ProjectApprovalPlugin_45", "pmgt-pmas-formplugin"));
            args.setCancel(true);
            return;
        }
        // The status is compared by its base-data number against the enum value, not by primary
        // key.
        if (ProjectStatusEnum.APPROVAL_FAIL.getValue().equals(proStatus.getString("number"))) {
            getView().showMessage(ResManager.loadKDStringExt("项目立项审核未通过，无项目看板。", "ProjectApprovalPlugin_46", "pmgt-pmas-formplugin"));
            args.setCancel(true);
            return;
        }
        Map<Object, Object> customMap = new HashMap<>();
        customMap.put("proAppId", this.getModel().getDataEntity().getPkValue());

        Map<String, Object> map = new HashMap<>();
        map.put("formId", "pmba_projectkanban");
        map.put("customParams", customMap);
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);

    }

    /**
     * If the target budget entry already has rows, asks the user before overwriting, and the
     * answer returns under callback_importfromtpl_out or callback_importfromtpl_in. An empty entry
     * goes straight to template import with close callback key close_callback_from_tpl_out or
     * close_callback_from_tpl_in.
     */
    private void importFromTpl(BudgetSourceTypeEnum sourceTypeEnum) {
        String budgetEntryEntry = isBudgetOutOperate(sourceTypeEnum) ? "budgetout" : "budgetin";
        int rowCount = this.getModel().getEntryRowCount(budgetEntryEntry);
        if (rowCount > 0) {
            this.getView().showConfirm(
                    ResManager.loadKDString("导入模板将覆盖当前预算明细内容，是否继续？", "ProjectApprovalPlugin_47", "pmgt-pmas-formplugin"),
                    MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(
                            isBudgetOutOperate(sourceTypeEnum) ? "callback_importfromtpl_out" : "callback_importfromtpl_in", this));
        } else {
            BudgetEntryOperateHelper.importTemplate(this, sourceTypeEnum.getValue(),
                    isBudgetOutOperate(sourceTypeEnum) ? "close_callback_from_tpl_out" : "close_callback_from_tpl_in");
        }
    }

    /**
     * Maps the budget direction to the seven field keys the helper needs. Example: an expense
     * operation gives entry budgetout, item outitem, amount bdoutamount and total outamount; any
     * other direction gives the in* keys. The tree entry update itself is done by
     * BudgetEntryOperateHelper.downgrade.
     */
    private void downgrade(BudgetSourceTypeEnum sourceTypeEnum) {
        String budgetEntryEntry = isBudgetOutOperate(sourceTypeEnum) ? "budgetout" : "budgetin";
        String budgetNameId = isBudgetOutOperate(sourceTypeEnum) ? "outitemname" : "initemname";
        String amountId = isBudgetOutOperate(sourceTypeEnum) ? "bdoutamount" : "bdinamount";
        String budgetItemId = isBudgetOutOperate(sourceTypeEnum) ? "outitem" : "initem";
        String totalAmountId = isBudgetOutOperate(sourceTypeEnum) ? "outamount" : "inamount";
        String budgetNumberId = isBudgetOutOperate(sourceTypeEnum) ? "outitemnumber" : "initemnumber";
        String descriptionId = isBudgetOutOperate(sourceTypeEnum) ? "outdescription" : "indescription";

        BudgetEntryOperateHelper.downgrade(getView(), budgetEntryEntry, budgetItemId, budgetNameId, amountId,
                totalAmountId, budgetNumberId, descriptionId, true);
    }

    /**
     * Uses the same field-key mapping as downgrade, but calls BudgetEntryOperateHelper.upgrade on
     * the selected budget tree entry.
     */
    private void upgrade(BudgetSourceTypeEnum sourceTypeEnum) {
        String budgetEntryEntry = isBudgetOutOperate(sourceTypeEnum) ? "budgetout" : "budgetin";
        String budgetNameId = isBudgetOutOperate(sourceTypeEnum) ? "outitemname" : "initemname";
        String amountId = isBudgetOutOperate(sourceTypeEnum) ? "bdoutamount" : "bdinamount";
        String budgetItemId = isBudgetOutOperate(sourceTypeEnum) ? "outitem" : "initem";
        String totalAmountId = isBudgetOutOperate(sourceTypeEnum) ? "outamount" : "inamount";
        String budgetNumberId = isBudgetOutOperate(sourceTypeEnum) ? "outitemnumber" : "initemnumber";
        String descriptionId = isBudgetOutOperate(sourceTypeEnum) ? "outdescription" : "indescription";

        BudgetEntryOperateHelper.upgrade(getView(), budgetEntryEntry, budgetItemId, budgetNameId, amountId, totalAmountId,
                budgetNumberId, descriptionId, true);
    }

    /**
     * The sheet is named for the income or expense budget, but a template export always uses the
     * "budget template" name. The header comes from getHeader, the same header uploadBudget later
     * checks imported files against.
     */
    private void exportExcel(boolean isTemplate, BudgetSourceTypeEnum sourceTypeEnum) {
        String budgetEntryEntry = isBudgetOutOperate(sourceTypeEnum) ? "budgetout" : "budgetin";
        String budgetNameId = isBudgetOutOperate(sourceTypeEnum) ? "outitemname" : "initemname";
        String budgetNumId = isBudgetOutOperate(sourceTypeEnum) ? "outitemnumber" : "initemnumber";
        String amountId = isBudgetOutOperate(sourceTypeEnum) ? "bdoutamount" : "bdinamount";
        String budgetItemId = isBudgetOutOperate(sourceTypeEnum) ? "outitem" : "initem";
        String descriptionId = isBudgetOutOperate(sourceTypeEnum) ? "outdescription" : "indescription";
        String sheetName = isBudgetOutOperate(sourceTypeEnum)
                ? ResManager.loadKDString("项目立项预算支出", "ProjectApprovalPlugin_48", "pmgt-pmas-formplugin")
                : ResManager.loadKDString("项目立项预算收入", "ProjectApprovalPlugin_49", "pmgt-pmas-formplugin");
        if (isTemplate) {
            sheetName = ResManager.loadKDString("预算模板", "ProjectApprovalPlugin_50", "pmgt-pmas-formplugin");
        }

        BudgetEntryOperateHelper.exportExcel(getView(), budgetEntryEntry, sheetName, budgetNameId, amountId, budgetItemId,
                budgetNumId, descriptionId, getHeader(), isTemplate, true);
    }

    /**
     * Receives the uploaded file URL from the closed dialog; a null or blank URL means nothing was
     * uploaded and nothing changes. The file's first-row titles must match getHeader, otherwise a
     * format tip is shown.
     */
    private void uploadBudget(ClosedCallBackEvent e, BudgetSourceTypeEnum sourceTypeEnum) {
        String budgetEntryEntry = isBudgetOutOperate(sourceTypeEnum) ? "budgetout" : "budgetin";
        String budgetNameId = isBudgetOutOperate(sourceTypeEnum) ? "outitemname" : "initemname";
        String amountId = isBudgetOutOperate(sourceTypeEnum) ? "bdoutamount" : "bdinamount";
        String sumAmountId = isBudgetOutOperate(sourceTypeEnum) ? "outbudsumamount" : "inbudsumamount";
        String totalAmountId = isBudgetOutOperate(sourceTypeEnum) ? "outamount" : "inamount";
        String proTotalAmountId = isBudgetOutOperate(sourceTypeEnum) ? "prooutbudgetsumamt" : "proinbudgetsumamt";

        String url = (String) e.getReturnData();
        if (url == null || "".equals(url.trim())) {
            return;
        }
        List<String> title = BudgetEntryOperateHelper.getHeadByExcel(url);
        boolean titleMatches = BudgetEntryOperateHelper.checkTitle(title, getHeader());
        if (titleMatches) {
            // A null tree from the Excel file leaves the entry untouched. Otherwise the rows are
            // filled first, because the amount totals that follow are summed from the filled
            // column values.
            Tree tree = BudgetEntryOperateHelper.buildTreeFromExcel(url, getView(), budgetEntryEntry);
            if (tree != null) {
                BudgetEntryOperateHelper.fillEntryData(getView(), budgetEntryEntry, budgetNameId, tree, budgetEntryEntry);
                BudgetEntryOperateHelper.setAmountColumnEnable(budgetEntryEntry, amountId, getView());
                BudgetEntryOperateHelper.setAmountColumnEnable(budgetEntryEntry, sumAmountId, getView());
                // Two totals are derived: the amount column sums into outamount or inamount, and
                // the sum-amount column sums into prooutbudgetsumamt or proinbudgetsumamt, each
                // followed by its enable-state update.
                BigDecimal totalAmount = BudgetEntryOperateHelper.setAmountColumnValue(getView(), budgetEntryEntry, amountId);
                BudgetEntryOperateHelper.setTotalAmount(totalAmount, getView(), totalAmountId);
                BudgetEntryOperateHelper.setTotalAmountEnable(getView(), budgetEntryEntry, totalAmountId);
                BigDecimal proTotalAmount = BudgetEntryOperateHelper.setAmountColumnValue(getView(), budgetEntryEntry, sumAmountId);
                BudgetEntryOperateHelper.setTotalAmount(proTotalAmount, getView(), proTotalAmountId);
                BudgetEntryOperateHelper.setTotalAmountEnable(getView(), budgetEntryEntry, proTotalAmountId);

            }
        } else {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请检查导入的Excel文件，确保其格式与模板一致。", "ProjectApprovalPlugin_51", "pmgt-pmas-formplugin"));
        }
    }

    /**
     * Starts the Excel import with the shared header. The close key uploadbudgetout or
     * uploadbudgetin tells which budget entry the returned file is meant for.
     */
    private void importBudgetExcel(BudgetSourceTypeEnum sourceTypeEnum) {
        BudgetEntryOperateHelper.importExcel(this, null, getHeader(),
                isBudgetOutOperate(sourceTypeEnum) ? "uploadbudgetout" : "uploadbudgetin");
    }

    /**
     * Move-down needs exactly one selected row of the chosen budget tree. Selecting more than one
     * row, or a row the helper reports as last, cancels the operation with a tip.
     */
    private void moveDown(BeforeDoOperationEventArgs args, BudgetSourceTypeEnum sourceTypeEnum) {
        String entryId = isBudgetOutOperate(sourceTypeEnum) ? "budgetout" : "budgetin";

        TreeEntryGrid treeEntryGrid = this.getControl(entryId);
        int[] selectRows = treeEntryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要移动的数据。", "ProjectApprovalPlugin_52", "pmgt-pmas-formplugin"));
            return;
        }

        if (selectRows.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("下移操作仅支持单选。", "ProjectApprovalPlugin_53", "pmgt-pmas-formplugin"));
            args.setCancel(true);
            return;
        }

        boolean allowMoveDown = BudgetEntryOperateHelper.isAllowMoveDown(this.getModel(), selectRows, entryId);
        if (!allowMoveDown) {
            this.getView().showTipNotification(ResManager.loadKDString("末行数据不可下移。", "ProjectApprovalPlugin_54", "pmgt-pmas-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * Move-up only rejects a multi-row selection by cancelling with a tip; any other selection
     * lets the operation continue.
     */
    private void moveUp(BeforeDoOperationEventArgs args, BudgetSourceTypeEnum sourceTypeEnum) {
        String entryId = isBudgetOutOperate(sourceTypeEnum) ? "budgetout" : "budgetin";

        TreeEntryGrid treeEntryGrid = this.getControl(entryId);
        int[] selectRows = treeEntryGrid.getSelectRows();
        if (selectRows.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("上移操作仅支持单选。", "ProjectApprovalPlugin_55", "pmgt-pmas-formplugin"));
            args.setCancel(true);
            return; 
        }

    }

/*
 * Handles the project approval bill form: it reacts to closed popups, fills the team, budget and
 * work entries, and copies data from a chosen project proposal. closedCallBack is the central
 * dispatcher. Each popup or confirm is tied to an action id, and a matching case routes the
 * returned selection to a helper method. The budget-out and budget-in trees share one code path:
 * isBudgetOutOperate picks the set of field keys for the side being edited. The user-F7 case
 * relies on the page cache holding "rowindex" before its popup closes.
 */
/*
 * 立项申请表单插件
 */



	/**
	 * With zero or one selected row in the budget grid of the given side, opens the budget-item
	 * import by the bill's "kind". Its close callback id is later routed by closedCallBack to
	 * importBudgetCloseCallback. With two or more selected rows, it only asks for confirmation and
	 * returns, using a side-specific callback id.
	 */
	private void addBudget(BudgetSourceTypeEnum sourceTypeEnum) {

		boolean isBudgetOutOperate = isBudgetOutOperate(sourceTypeEnum);
		TreeEntryGrid treeEntryGrid = getControl(isBudgetOutOperate ? "budgetout" : "budgetin");
		int[] selectRows = treeEntryGrid.getSelectRows();
		// A null or single-row selection skips the prompt. Selecting rows 2 and 5 gives a length
		// of 2, so the confirm is shown instead of the import.
		if (selectRows != null && selectRows.length > 1) {
			this.getView().showConfirm(ResManager.loadKDString("将同时为多个预算项添加子级，请确认是否继续？",
					"ProjectApprovalPlugin_56", "pmgt-pmas-formplugin", new Object[0]), MessageBoxOptions.YesNo,
					ConfirmTypes.Default, new ConfirmCallBackListener(isBudgetOutOperate ?
							"callback_addbudget_out" : "callback_addbudget_in", this));
			return;
		}
		DynamicObject kind = (DynamicObject) this.getModel().getValue("kind");
		importBudgetItemByKind(isBudgetOutOperate ? "close_callback_importbudgetitem_out" :
				"close_callback_importbudgetitem_in", kind);
	}

	/**
	 * For each attachment-type row, checks only the first attachment. If that attachment's
	 * "fbasedataid" is null, an OK-only confirm naming the type is shown with the "attachCallBack"
	 * id. Rows with no attachments are skipped, and several bad rows produce several prompts.
	 */
	private void validateAttachment() {
		DynamicObjectCollection attachTypeEntry = getModel().getEntryEntity("attachtypeentry");
		if (attachTypeEntry != null && attachTypeEntry.size() > 0) {
			attachTypeEntry.forEach(attachType -> {
				DynamicObjectCollection attachments = attachType.getDynamicObjectCollection("attachmentfield");
				if (attachments.size() > 0 && attachments.get(0).getDynamicObject("fbasedataid")
						== null) {
					String typeName = attachType.getDynamicObject("attachtype").getString("name");
					this.getView().showConfirm(String.format(ResManager.loadKDString("文件类型“%s”的模板文件不存在，" +
							"将清除该模板文件信息。", "ProjectApprovalPlugin_57", "pmgt-pmas-formplugin", new Object[0]),
							typeName), MessageBoxOptions.OK, new ConfirmCallBackListener("attachCallBack", this));
				}
			});
		}
	}

	/**
	 * Any value other than OUT, including IN, selects the budget-in field keys in every caller.
	 */
	private boolean isBudgetOutOperate(BudgetSourceTypeEnum sourceTypeEnum) {
		return sourceTypeEnum.equals(BudgetSourceTypeEnum.OUT);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// The action id is switched on as a String, so a null id would throw NullPointerException
		// here.
		String actionId = e.getActionId();
		switch (actionId) {
			case "importPageClosed":
				String url = (String) e.getReturnData();
				// A null or whitespace-only URL means nothing was uploaded, so the import is
				// skipped.
				if (url != null && !"".equals(url.trim())) {
					String colHash = POIHelper.stringArrayToHash(COLUMNKEY);
					JSONArray jsonArray = POIHelper.importProjTeamExcel(url, colHash);
					ImportProjTeamUtils.finishImportApp(jsonArray, getModel(), getView(), getFailHeader(),
							FAIL_COLUMNKEY);
				}
				break;
			// Replaces the team row at the cached "rowindex" with one row per selected user. For
			// example, with rowindex 3 and two users, row 3 is removed and the new rows land at
			// indexes 3 and 4 in selection order.
			case "back_userf7":
				ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
				if (returnData == null) {
					return;
				}
				DynamicObjectCollection teamEntry = getView().getModel().getEntryEntity("proappteamentity");
				// Integer.parseInt throws NumberFormatException if "rowindex" was not cached, so
				// it must be stored before this popup closes.
				int selectedRowIndex = Integer.parseInt(getPageCache().get("rowindex"));
				teamEntry.remove(selectedRowIndex);
				// The rows are changed directly on the collection, so they are built between
				// beginInit and endInit. Afterwards the model cache, the entry cache and the whole
				// view are refreshed so the edit becomes visible.
				getView().getModel().beginInit();
				for (int i = 0; i < returnData.size(); i++) {
					DynamicObject rowObject = new DynamicObject(teamEntry.getDynamicObjectType());
					ListSelectedRow selectedRow = returnData.get(i);
					DynamicObject user = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue()
							, "bos_user", "id,name,phone");
					rowObject.set("teamuser", user);
					rowObject.set("teamtelno", user.get("phone"));
					// Org and company are set only when the user has an admin org. The company is
					// the superior company looked up from that org's id.
					DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) user.getPkValue());
					if (mainOrg != null) {
						rowObject.set("teamorg", mainOrg);
						rowObject.set("teamcompany", OrgTreeUtils.getSuperCompanyOrg((Long) mainOrg.getPkValue()));
					}
					teamEntry.add(i + selectedRowIndex, rowObject);
					System.out.println(user.get("name").toString());
				}
				getView().getModel().endInit();
				this.getModel().updateCache();
				this.getModel().updateEntryCache(teamEntry);
				getView().updateView();
				break;
			// Every budget-changing case refreshes the floating bottom data of the grid it
			// touched, after the entry has been filled.
			case "close_callback_importbudgetitem_out":
				importBudgetCloseCallback(e, BudgetSourceTypeEnum.OUT);
				setFloatButTomData("budgetout");
				break;
			case "close_callback_importbudgetitem_in":
				importBudgetCloseCallback(e, BudgetSourceTypeEnum.IN);
				setFloatButTomData("budgetin");
				break;
			case "close_callback_from_tpl_out":
				importFromTplCallBack(e, BudgetSourceTypeEnum.OUT);
				setFloatButTomData("budgetout");
				break;
			case "close_callback_from_tpl_in":
				importFromTplCallBack(e, BudgetSourceTypeEnum.IN);
				setFloatButTomData("budgetin");
				break;
			case "uploadbudgetout":
				uploadBudget(e, BudgetSourceTypeEnum.OUT);
				setFloatButTomData("budgetout");
				break;
			case "uploadbudgetin":
				uploadBudget(e, BudgetSourceTypeEnum.IN);
				setFloatButTomData("budgetin");
				break;
			case "callback_proleader":
				proLeaderCloseCallBack(e);
				break;
			case "supervisionconfig":
				returnData = (ListSelectedRowCollection) e.getReturnData();
				if (returnData != null) {
					// Only the first selected row is used. Its primary key carries a
					// SupervisePropModel, which is stored on the current work row both as a
					// description and as JSON.
					SupervisePropModel spvPropModel = (SupervisePropModel) returnData.get(0).getPrimaryKeyValue();
					int currentRowIndex = getModel().getEntryCurrentRowIndex("workentity");
					DynamicObject currentEntry = getModel().getEntryRowEntity("workentity", currentRowIndex);
					currentEntry.set("keypropconfig", spvPropModel.getPropDesc());
					currentEntry.set("keypropconfigjson", JSON.toJSONString(spvPropModel));
					this.getView().updateView("workentity");
				}
				break;
			// Appends one work row per selected project stage, then sorts all rows by project
			// stage and rebuilds the entry in that order. A null return adds nothing.
			case "projectstageback":
				returnData = (ListSelectedRowCollection) e.getReturnData();
				DynamicObjectCollection entryEntities = this.getModel().getEntryEntity("workentity");
				if (returnData != null) {
					Object[] selectedPk = returnData.getPrimaryKeyValues();
					for (Object pk : selectedPk) {
						DynamicObject insertObject = entryEntities.addNew();
						DynamicObject projectStage = BusinessDataServiceHelper.loadSingle(pk.toString(),
								"pmbs_projectstage");
						insertObject.set("projectstage", projectStage);
						insertObject.set("hiddendata", false);
					}
					// The row type is captured before the entry data is deleted, so the rebuilt
					// rows use the same type.
					DynamicObjectType workType = entryEntities.getDynamicObjectType();
					List<DynamicObject> sortedEntries = SupervisionEntryHelper.sortSpvEntry("projectstage",
							entryEntities);
					// The model rows are cleared and rebuilt from copies. Only the ten fields
					// copied below survive the re-sort, so a new work-entry field must be added to
					// this list.
					this.getModel().deleteEntryData("workentity");
					DynamicObjectCollection newEntities = this.getModel().getEntryEntity("workentity");
					sortedEntries.forEach(entry -> {
						DynamicObject newEntry = new DynamicObject(workType);
						newEntry.set("projectstage", entry.get("projectstage"));
						newEntry.set("workitem", entry.get("workitem"));
						newEntry.set("keyitem", entry.get("keyitem"));
						newEntry.set("sysbill", entry.get("sysbill"));
						newEntry.set("keypropertyid", entry.get("keypropertyid"));
						newEntry.set("keypropconfig", entry.get("keypropconfig"));
						newEntry.set("hiddendata", entry.get("hiddendata"));
						newEntry.set("keypropconfigjson", entry.get("keypropconfigjson"));
						newEntry.set("estimateendtime", entry.get("estimateendtime"));
						newEntry.set("supervisionid", entry.get("supervisionid"));
						newEntities.add(newEntry);
					});
					this.getModel().updateEntryCache(newEntities);
					this.getView().updateView("workentity");
				}
				break;
			case "attachtype":
				ListSelectedRowCollection returnListData = (ListSelectedRowCollection) e.getReturnData();
				if (returnListData == null) {
					return;
				}
				// Only the first selected attachment type is applied.
				// ApproveUnitHelper.handleAttachment fills the current row, and then only that row
				// is redrawn.
				int currentRowIndex = getModel().getEntryCurrentRowIndex("attachtypeentry");
				DynamicObject currentEntry = getModel().getEntryRowEntity("attachtypeentry", currentRowIndex);
				ListSelectedRow selRow = returnListData.get(0);
				String attachTypeId = selRow.getPrimaryKeyValue().toString();
				ApproveUnitHelper.handleAttachment(attachTypeId, currentEntry);
				this.getView().updateView("attachtypeentry", currentRowIndex);
				break;
			case "select_parent_budget_out":
				ApproveUnitHelper.selectParentBudgetCloseCallback(e, this.getView());
				break;
			default:
				break;
		}
	}

	/**
	 * Resets fund sources, indexes and "sourceamount", and makes "sourceamount" editable again. If
	 * a proposal is given, the method reloads it by primary key and copies its header fields, fund
	 * sources and index rows. The amounts "projcetbugamt" and "proyearbudgetamt" are copied only
	 * while "approvalapply" is empty. "billname" is copied only when it is still empty.
	 */
	protected void changeProProposal(DynamicObject newValue) {
		getModel().deleteEntryData("fundsourceentry");
		getModel().setValue("sourceamount", BigDecimal.ZERO);
		getModel().deleteEntryData("indexentry");
		// 设置资金来源金额为可编辑状态
		this.getView().setEnable(true, new String[]{"sourceamount"});
		if (newValue != null) {
			Object pkValue = newValue.getPkValue();
			DynamicObject proProposal = BusinessDataServiceHelper.loadSingle(pkValue, "pmim_projectproposal");
			if (proProposal != null) {
				getModel().setValue("proproposal", proProposal.getPkValue());
				Object approvalApply = getModel().getValue("approvalapply");
				if (approvalApply == null) {
					getModel().setValue("projcetbugamt", proProposal.getBigDecimal("proinvestbudappamt"));
				}
				setProBudgetBase(pkValue);
				if (getModel().getValue("billname") == null) {
					getModel().setValue("billname", proProposal.getString("billname"));
				}
				getModel().setValue("buildnature", proProposal.get("buildnature"));
				getModel().setValue("investdirection", proProposal.get("investdirection"));
				getModel().setValue("investkind", proProposal.get("investkind"));
				getModel().setValue("overseapro", proProposal.get("overseapro"));
				getModel().setValue("industrykind", proProposal.get("projectstatus"));
				getModel().setValue("industry", proProposal.get("industry"));
				getModel().setValue("pronegativelist", proProposal.get("pronegativelist"));

				//添加默认资金来源
				DynamicObjectCollection proposalSourceEntry = proProposal.getDynamicObjectCollection("sourceentry");
				BigDecimal sumFunSourceAmt = proProposal.getBigDecimal("projcetbugamt");
				// Each proposal source row becomes a new fund-source row. The sum starts from the
				// proposal's "projcetbugamt", but when rows exist it is restarted at zero and
				// accumulated instead; rows of 100 and 50 give 150.
				if (proposalSourceEntry.size() > 0) {
					sumFunSourceAmt = BigDecimal.ZERO;
					for (DynamicObject source : proposalSourceEntry) {
						int row = getModel().createNewEntryRow("fundsourceentry");
						//资金来源
						getModel().setValue("sourcetype", source.get("sourceentry_fundresource"), row);
						// 投资形式
						getModel().setValue("formofinvest", source.get("sourceentry_formofinvest"), row);
						// Only "sumamount" and "currency" are set inside beginInit/endInit. The
						// other columns of the row are set through the normal model path.
						getModel().beginInit();
						getModel().setValue("sumamount", source.get("sourceentry_amount"), row);
						//币种
						getModel().setValue("currency", source.get("sourceentry_currency"), row);
						sumFunSourceAmt = sumFunSourceAmt.add(source.getBigDecimal("sourceentry_amount"));
						getModel().endInit();
						// 占比%
						getModel().setValue("scale", source.get("sourceentry_scale"), row);
						// 说明
						getModel().setValue("funddescription", source.get("sourceentry_remark"), row);
						// 当年金额
						getModel().setValue("amount", source.get("currententryamt"), row);
					}
				}
				//添加默认当年预算报批金额
				BigDecimal sourceAmount = proProposal.getBigDecimal("yearbugapprovalamt");
				if (approvalApply == null) {
					getModel().setValue("proyearbudgetamt", sourceAmount);
				}
				this.getView().updateView("fundsourceentry");
				this.getView().updateView("proyearbudgetamt");
				// After the fund-source refresh, these header fields are set again from the
				// proposal's typed getters, replacing the values copied earlier in this method.
				// "buildnature" is always forced to "new".
				getModel().setValue("buildnature", "new");
				getModel().setValue("industrykind", proProposal.getDynamicObject("projectstatus"));
				getModel().setValue("investkind", proProposal.getString("investkind"));
				getModel().setValue("overseapro", proProposal.getBoolean("overseapro"));
				getModel().setValue("investdirection", proProposal.getString("investdirection"));
				getModel().setValue("industry", proProposal.getDynamicObject("industry"));
				//添默认投资效益指标
				DynamicObjectCollection proposalIndexEntry = proProposal.getDynamicObjectCollection("indexentity");
				// Each proposal index row is copied into a new "indexentry" row. The four index
				// columns are copied one for one.
				for (DynamicObject index : proposalIndexEntry) {
					int row = getModel().createNewEntryRow("indexentry");
					getModel().setValue("indexname", index.get("indexname"), row);
					getModel().setValue("declarevalue", index.get("declarevalue"), row);
					getModel().setValue("standardindex", index.get("standardindex"), row);
					getModel().setValue("excellentindex", index.get("excellentindex"), row);
				}
			}
		}
	}

	/**
	 * Sets "bugproname" to the budget base of this proposal with the earliest "year". Between two
	 * records, the one whose year date compares lower wins. With no matching record, the field is
	 * set to null.
	 */
	private void setProBudgetBase(Object pkValue) {
		QFilter proProposalFilter = new QFilter("proproposal.id", "=", pkValue);
		DynamicObject[] budgetBaseArray = QueryDataServiceUtils.loadDyn("pmim_budgetbase", "proproposal,year",
				new QFilter[]{proProposalFilter});
		DynamicObject firstDateBudgetBase = null;
		for (DynamicObject budgetBase : budgetBaseArray) {
			if (firstDateBudgetBase == null || firstDateBudgetBase.getDate("year").compareTo(budgetBase.getDate("year"))
					> 0) {
				firstDateBudgetBase = budgetBase;
			}
		}
		getModel().setValue("bugproname", firstDateBudgetBase);
	}

	/**
	 * Takes only the first selected user, loads the full user record and sets it as project
	 * leader. The user's phone is copied into "leaderconttype".
	 */
	private void proLeaderCloseCallBack(ClosedCallBackEvent e) {
		ListSelectedRowCollection userObjCollection = (ListSelectedRowCollection) e.getReturnData();
		if (userObjCollection != null) {
			Object userPkValue = userObjCollection.get(0).getPrimaryKeyValue();
			this.getModel().getDataEntity();
			DynamicObject user = BusinessDataServiceHelper.loadSingle(userPkValue, "bos_user");
			this.getModel().setValue("proleader", user);
			this.getModel().setValue("leaderconttype", user.getString("phone"));
		}
	}

	/**
	 * Writes the user's phone onto the given object, not through the model. Both leader fields are
	 * then redrawn so the view shows the change.
	 */
	private void setProLeaderContact(DynamicObject user, DynamicObject proApprovel) {
		proApprovel.set("leaderconttype", user.getString("phone"));
		this.getView().updateView("proleader");
		this.getView().updateView("leaderconttype");
	}

	/**
	 * Fills the budget tree of the chosen side from the first selected template. It then enables
	 * the amount columns and resets both total fields to zero before recomputing their enable
	 * state. A null or empty selection changes nothing.
	 */
	private void importFromTplCallBack(ClosedCallBackEvent e, BudgetSourceTypeEnum sourceTypeEnum) {

		String entryId = isBudgetOutOperate(sourceTypeEnum) ? "budgetout" : "budgetin";
		String budgetNameId = isBudgetOutOperate(sourceTypeEnum) ? "outitemname" : "initemname";
		String budgetNumId = isBudgetOutOperate(sourceTypeEnum) ? "outitemnumber" : "initemnumber";
		String amountId = isBudgetOutOperate(sourceTypeEnum) ? "bdoutamount" : "bdinamount";
		String sumAmountId = isBudgetOutOperate(sourceTypeEnum) ? "outbudsumamount" : "inbudsumamount";
		String budgetItemId = isBudgetOutOperate(sourceTypeEnum) ? "outitem" : "initem";
		String descriptionId = isBudgetOutOperate(sourceTypeEnum) ? "outdescription" : "indescription";
		String totalAmountId = isBudgetOutOperate(sourceTypeEnum) ? "outamount" : "inamount";
		String proTotalAmountId = isBudgetOutOperate(sourceTypeEnum) ? "prooutbudgetsumamt" : "proinbudgetsumamt";
		ListSelectedRowCollection tplRowCollection = (ListSelectedRowCollection) e.getReturnData();
		if (tplRowCollection != null && !tplRowCollection.isEmpty()) {
			Object tplId = tplRowCollection.get(0).getPrimaryKeyValue();

			DynamicObject tpl = BusinessDataServiceHelper.loadSingle(tplId, "pmbs_budgettpl");
			BudgetEntryOperateHelper.fillTreeEntryByTemplate(tpl, entryId, this.getView(), budgetNameId, budgetNumId,
					descriptionId, budgetItemId);
			BudgetEntryOperateHelper.setAmountColumnEnable(entryId, amountId, this.getView());
			BudgetEntryOperateHelper.setAmountColumnEnable(entryId, sumAmountId, this.getView());
			BudgetEntryOperateHelper.setTotalAmount(BigDecimal.ZERO, this.getView(), totalAmountId);
			BudgetEntryOperateHelper.setTotalAmount(BigDecimal.ZERO, this.getView(), proTotalAmountId);
			BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), entryId, totalAmountId);
			BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), entryId, proTotalAmountId);
		}
	}

	/**
	 * Inserts the selected budget items as a tree into the chosen side's grid. With no grid row
	 * selected, each root node is added at the top level. Otherwise, a copy of the tree is
	 * inserted under every selected row, which is then expanded.
	 */
	private void importBudgetCloseCallback(ClosedCallBackEvent e, BudgetSourceTypeEnum sourceTypeEnum) {

		String entryId = isBudgetOutOperate(sourceTypeEnum) ? "budgetout" : "budgetin";
		String budgetNameId = isBudgetOutOperate(sourceTypeEnum) ? "outitemname" : "initemname";
		String budgetNumId = isBudgetOutOperate(sourceTypeEnum) ? "outitemnumber" : "initemnumber";
		String amountId = isBudgetOutOperate(sourceTypeEnum) ? "bdoutamount" : "bdinamount";
		String sumAmountId = isBudgetOutOperate(sourceTypeEnum) ? "outbudsumamount" : "inbudsumamount";
		String budgetItemId = isBudgetOutOperate(sourceTypeEnum) ? "outitem" : "initem";
		String descriptionId = isBudgetOutOperate(sourceTypeEnum) ? "outdescription" : "indescription";
		String totalAmountId = isBudgetOutOperate(sourceTypeEnum) ? "outamount" : "inamount";
		String proTotalAmountId = isBudgetOutOperate(sourceTypeEnum) ? "prooutbudgetsumamt" : "proinbudgetsumamt";
		TreeEntryGrid treeEntryGrid = getControl(entryId);
		int[] selectRows = treeEntryGrid.getSelectRows();

		// Selected rows are remembered by primary key, not index, because inserting under one row
		// can shift the rows below it. If rows 1 and 4 are selected and three children go under
		// row 1, the old row 4 is found again at index 7 through its id.
		ArrayList<Object> selectRowIds = new ArrayList<>(10);
		for (int index : selectRows) {
			selectRowIds.add(getModel().getEntryRowEntity(entryId, index).getPkValue());
		}
		ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) e.getReturnData();
		if (listSelectedRowCollection == null) {
			return;
		}
		Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();
		Tree budgetItemTree = BudgetEntryOperateHelper.buildBudgetItemTree(primaryKeyValues);

		if (selectRows.length == 0) {
			List<TreeNode> allRootNode = budgetItemTree.getAllRootNode();
			if (allRootNode != null) {
				for (TreeNode rootNode : budgetItemTree.getAllRootNode()) {
					BudgetEntryOperateHelper.fillRootNode(this.getView(), entryId, budgetItemId, budgetNameId,
							budgetNumId, descriptionId, rootNode);
				}
			}
		} else {
			for (Object rowId : selectRowIds) {
				int row = BudgetEntryOperateHelper.findRowIndexById(rowId, this.getModel().getEntryEntity(entryId));
				// A row id that is no longer found returns -1 and is skipped.
				if (row != -1) {
					BudgetEntryOperateHelper.insertBudgetItemTree(this.getView(), entryId, budgetItemId, budgetNameId,
							budgetNumId, descriptionId, budgetItemTree, row);
					treeEntryGrid.expand(row);
				}
			}
		}

		// Amount-column and total enable states are recomputed in both branches. This covers all
		// new rows whether they went in at the root or under a selection.
		BudgetEntryOperateHelper.setAmountColumnEnable(entryId, amountId, this.getView());
		BudgetEntryOperateHelper.setAmountColumnEnable(entryId, sumAmountId, this.getView());
		BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), entryId, totalAmountId);
		BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), entryId, proTotalAmountId);
	}

/*
 * Reacts to the user's answers in confirmation boxes and to the results of finished operations on
 * a project approval bill. Most of the logic keeps two tree-shaped budget entries in step with the
 * header totals: "budgetout" with fields bdoutamount, outbudsumamount, outamount and
 * prooutbudgetsumamt, and "budgetin" with the matching in-fields. Budget row deletion works in two
 * steps: deleteBudgetRow hands the helper a callback id, and confirmCallBack does the removal when
 * that id comes back with a Yes answer. After operations, the page cache key "isinit" is reset to
 * "false", and the model flags "isapprovalstatus" and "isrejectmodifystatus" switch the project
 * detail tab on or off. The index-setting method compares the bill's indexes with the project
 * kind's control setting before replacing them.
 */
/*
 * Methods called here but declared elsewhere in this class, such as setFloatButTomData or
 * setProjectDetailTabApVisible, are private helpers of this plugin.
 */

	/**
	 * The budget direction chooses the entry and its amount column. For example, OUT maps to
	 * "budgetout" and "bdoutamount", and anything else maps to "budgetin" and "bdinamount".
	 */
	private void addBudgetRow(BudgetSourceTypeEnum sourceTypeEnum, String operationName) {
		String entryId = isBudgetOutOperate(sourceTypeEnum) ? "budgetout" : "budgetin";
		String amountId = isBudgetOutOperate(sourceTypeEnum) ? "bdoutamount" : "bdinamount";
		BudgetEntryOperateHelper.addRow(this.getView(), entryId, amountId, true, operationName);
	}

	/**
	 * Hands the helper the entry, the row amount column, the header total column and a callback
	 * id. confirmCallBack matches that id and deletes the rows only when the answer is Yes.
	 */
	private void deleteBudgetRow(BudgetSourceTypeEnum sourceTypeEnum) {
		String entryId = isBudgetOutOperate(sourceTypeEnum) ? "budgetout" : "budgetin";
		String yearAmtId = isBudgetOutOperate(sourceTypeEnum) ? "bdoutamount" : "bdinamount";
		String yearTotalAmtId = isBudgetOutOperate(sourceTypeEnum) ? "outamount" : "inamount";
		String callBackId = isBudgetOutOperate(sourceTypeEnum) ? "callback_delete_budget_out_row"
				: "callback_delete_budget_in_row";
		BudgetEntryOperateHelper.deleteRow(this, entryId, yearAmtId, yearTotalAmtId, callBackId, true);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		final String callBackId = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult result = messageBoxClosedEvent.getResult();
		// The callback id must not be null, because a switch on a null String throws
		// NullPointerException.
		switch (callBackId) {
		case "callback_importfromtpl_out":
			if (MessageBoxResult.Yes.equals(result)) {
				BudgetEntryOperateHelper.importTemplate(this, BudgetSourceTypeEnum.OUT.getValue(),
						"close_callback_from_tpl_out");
			}
			break;
		case "callback_importfromtpl_in":
			if (MessageBoxResult.Yes.equals(result)) {
				BudgetEntryOperateHelper.importTemplate(this, BudgetSourceTypeEnum.IN.getValue(),
						"close_callback_from_tpl_in");
			}
			break;
		case "callback_delete_budget_out_row":
			if (MessageBoxResult.Yes.equals(result)) {
				TreeEntryGrid treeEntryGrid = this.getControl("budgetout");
				// 获取选中行
				int[] selectRows = treeEntryGrid.getSelectRows();
				// 获取选中行及子行
				Set<Integer> allChildRowIndex = BudgetEntryOperateHelper.getAllChildRowIndex(selectRows,
						this.getModel().getEntryEntity("budgetout"));
				// 执行删除行操作
				IDataModel model = this.getModel();
				// Copies the set of selected rows plus all their descendants into the int array
				// that deleteEntryRows needs. Removing a parent therefore also removes its
				// subtree.
				int i = 0;
				int[] deleteRows = new int[allChildRowIndex.size()];
				for (int rowIndex : allChildRowIndex) {
					deleteRows[i] = rowIndex;
					i++;
				}
				// Parents are looked up from the selected indexes before deleting, because the
				// deletion shifts row indexes and may remove the rows themselves.
				Set<Object> parentIdSet = BudgetEntryOperateHelper.getSelectRowParents(this.getView().getModel(),
						selectRows, "budgetout");
				((IEntryOperate) model).deleteEntryRows("budgetout", deleteRows);
				// The cache is refreshed after the deletion so that the recalculations below work
				// on the remaining rows.
				this.getModel().updateCache();
				// 重新计算父行金额
				BudgetEntryOperateHelper.resetParentAmountValue(this.getView().getModel(), parentIdSet,
						"budgetout", "bdoutamount");
				// Each affected parent is recalculated for both the annual amount and the
				// cumulative budget sum, so the tree totals stay consistent.
				BudgetEntryOperateHelper.resetParentAmountValue(this.getView().getModel(), parentIdSet,
						"budgetout", "outbudsumamount");
				// 设置年度金额、总金额列可录入
				BudgetEntryOperateHelper.setAmountColumnEnable("budgetout", "bdoutamount", this.getView());
				BudgetEntryOperateHelper.setAmountColumnEnable("budgetout", "outbudsumamount", this.getView());
				// 更新总金额
				BigDecimal outAmount = BudgetEntryOperateHelper.setAmountColumnValue(this.getView(),
						"budgetout", "bdoutamount");
				// Each setAmountColumnValue call returns the column total it computed. The annual
				// total goes to header field outamount and the cumulative total to
				// prooutbudgetsumamt.
				BigDecimal totalAmount = BudgetEntryOperateHelper.setAmountColumnValue(this.getView(),
						"budgetout", "outbudsumamount");
				BudgetEntryOperateHelper.setTotalAmount(outAmount, this.getView(), "outamount");
				BudgetEntryOperateHelper.setTotalAmount(totalAmount, this.getView(), "prooutbudgetsumamt");
				BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), "budgetout", "outamount");
				BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), "budgetout", "prooutbudgetsumamt");
				// Refreshes the floating summary for the out entry after its totals change.
				setFloatButTomData("budgetout");
				// Only the outgoing budget delete also calls resetBudgetSplitItem, once the rows
				// are gone. The incoming delete below does not.
				resetBudgetSplitItem();
			}
			break;
		case "callback_delete_budget_in_row":
			if (MessageBoxResult.Yes.equals(result)) {
				TreeEntryGrid treeEntryGrid = this.getControl("budgetin");
				// 获取选中行
				int[] selectRows = treeEntryGrid.getSelectRows();
				// 获取选中行及子行
				Set<Integer> allChildRowIndex = BudgetEntryOperateHelper.getAllChildRowIndex(selectRows,
						this.getModel().getEntryEntity("budgetin"));
				// 执行删除行操作
				IDataModel model = this.getModel();
				// Same sequence as the out branch, using the in fields: bdinamount totals into
				// inamount, and inbudsumamount into proinbudgetsumamt.
				int i = 0;
				int[] deleteRows = new int[allChildRowIndex.size()];
				for (int rowIndex : allChildRowIndex) {
					deleteRows[i] = rowIndex;
					i++;
				}
				Set<Object> parentIdSet = BudgetEntryOperateHelper.getSelectRowParents(this.getView().getModel(),
						selectRows, "budgetin");
				((IEntryOperate) model).deleteEntryRows("budgetin", deleteRows);
				this.getModel().updateCache();
				// 重新计算父行金额
				BudgetEntryOperateHelper.resetParentAmountValue(this.getView().getModel(), parentIdSet,
						"budgetin", "bdinamount");
				BudgetEntryOperateHelper.resetParentAmountValue(this.getView().getModel(), parentIdSet,
						"budgetin", "inbudsumamount");
				// 设置年度金额、总金额列可录入
				BudgetEntryOperateHelper.setAmountColumnEnable("budgetin", "bdinamount", this.getView());
				BudgetEntryOperateHelper.setAmountColumnEnable("budgetin", "inbudsumamount", this.getView());
				// 更新总金额
				BigDecimal inAmount = BudgetEntryOperateHelper.setAmountColumnValue(this.getView(),
						"budgetin", "bdinamount");
				BigDecimal totalAmount = BudgetEntryOperateHelper.setAmountColumnValue(this.getView(),
						"budgetin", "inbudsumamount");
				BudgetEntryOperateHelper.setTotalAmount(inAmount, this.getView(), "inamount");
				BudgetEntryOperateHelper.setTotalAmount(totalAmount, this.getView(), "proinbudgetsumamt");
				BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), "budgetin", "inamount");
				BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), "budgetin", "proinbudgetsumamt");
				setFloatButTomData("budgetin");
			}
			break;
		case "callback_addbudget_in":
			if (MessageBoxResult.Yes.equals(result)) {
				// The project kind is read as stored and passed on unchanged, even when it is
				// null.
				DynamicObject kind = (DynamicObject) this.getModel().getValue("kind");
				this.importBudgetItemByKind("close_callback_importbudgetitem_in", kind);
			}
			break;
		case "callback_addbudget_out":
			if (MessageBoxResult.Yes.equals(result)) {
				DynamicObject kind = (DynamicObject) this.getModel().getValue("kind");
				this.importBudgetItemByKind("close_callback_importbudgetitem_out", kind);
			}
			break;
		case "attachCallBack":
			// Runs whatever button was pressed. It changes the data entity directly, not through
			// the model's setValue.
			DynamicObject bill = this.getModel().getDataEntity();

			// 清除已删除的模板
			DynamicObjectCollection attachTypeEntry = bill.getDynamicObjectCollection("attachtypeentry");
			if (attachTypeEntry != null && attachTypeEntry.size() > 0) {
				attachTypeEntry.forEach(attachType -> {
					DynamicObjectCollection attachments = attachType.getDynamicObjectCollection("attachmentfield");
					if (attachments.size() > 0) {
						// A row whose first attachment has no fbasedataid is treated as having a
						// removed template. All of that row's attachments are cleared and its
						// attachtem reference is set to null.
						if (attachments.get(0).getDynamicObject("fbasedataid") == null) {
							attachments.clear();
							attachType.set("attachtem", null);
						}
					}
				});
			}
			// Needed because the collection was changed on the entity, so the grid would otherwise
			// still show the old attachments.
			this.getView().updateView("attachtypeentry");
			break;
		case "close_callback_bill_exit":
			if (MessageBoxResult.Yes.equals(result)) {
				// Marks the model unchanged before invoking close, so the close runs without
				// pending edits.
				this.getModel().setDataChanged(false);
				this.getView().invokeOperation("close");
			}
			break;
		case "changeApply":
			ApproveUnitHelper.changeApplyConfirmCallBack(result, this.getView(), this.getPageCache(), this);
			break;
		case "syncApplyAttachment":
			ApproveUnitHelper.syncApplyAttachmentConfirmCallBack(result, this.getModel(), this.getView());
			break;
		case "viewProIsQuote":
			if (MessageBoxResult.Yes.equals(result)) {
				DynamicObject project = (DynamicObject) this.getModel().getValue("pro");
				if (project == null) {
					// Leaving the method here has the same effect as break, because nothing
					// follows the switch.
					return;
				}
				BillShowParameter showParameter = new BillShowParameter();
				showParameter.setFormId("pmas_proquotedetail");
				showParameter.setStatus(OperationStatus.VIEW);
				showParameter.setCustomParam("projectId", project.getPkValue().toString());
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				// The modal detail form comes back through the close callback id
				// "pmas_pro_approval".
				showParameter.setCloseCallBack(new CloseCallBack(this, "pmas_pro_approval"));
				getView().showForm(showParameter);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 设置管控信息分录字段可见性
	 */
	private void setControlInfoEntryVisible() {
		// Only the three known split types change field visibility. Any other value, including
		// null, leaves visibility as it was. The types differ only in ctrloutitemname (shown only
		// for budget amount split), summarybudget (shown only for sum split) and the date mask:
		// year-only for total amount split, year-month otherwise.
		String splitType = (String) this.getModel().getValue("splittype");
		if (SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType)) {
			this.getView().setVisible(true, "ctrloutitem");
			this.getView().setVisible(false, "ctrloutitemname");
			this.getView().setVisible(true, "undertakeorg");
			this.getView().setVisible(true, "undertakeperiod");
			this.getView().setVisible(true, "undertakeamt");
			this.getView().setVisible(true, "undertakeratio");
			this.getView().setVisible(true, "controlinfocommon");
			this.getView().setVisible(false, "summarybudget");
			this.setDateMask("YYYY");
		} else if (SplitTypeEnum.BUDGETAMTSPLIT.getValue().equals(splitType)) {
			this.getView().setVisible(true, "ctrloutitem");
			this.getView().setVisible(true, "ctrloutitemname");
			this.getView().setVisible(true, "undertakeorg");
			this.getView().setVisible(true, "undertakeperiod");
			this.getView().setVisible(true, "undertakeamt");
			this.getView().setVisible(true, "undertakeratio");
			this.getView().setVisible(true, "controlinfocommon");
			this.getView().setVisible(false, "summarybudget");
			this.setDateMask("YYYY-MM");
		} else if (SplitTypeEnum.SUMSPLIT.getValue().equals(splitType)) {
			this.getView().setVisible(true, "ctrloutitem");
			this.getView().setVisible(false, "ctrloutitemname");
			this.getView().setVisible(true, "undertakeorg");
			this.getView().setVisible(true, "undertakeperiod");
			this.getView().setVisible(true, "undertakeamt");
			this.getView().setVisible(true, "undertakeratio");
			this.getView().setVisible(true, "controlinfocommon");
			this.getView().setVisible(true, "summarybudget");
			this.setDateMask("YYYY-MM");
		}
		// 控制并调整的拆分管控明细才可选可见
		String budgetControlMode = (String) this.getModel().getValue("budgetcontrolmode");
		// Modes other than these two leave the entryproname column as it was.
		if (BudgetCtlModeEnum.CONTROLANDADJUST.getValue().equals(budgetControlMode)) {
			this.getView().setVisible(true, "entryproname");
		} else if (BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue().equals(budgetControlMode)) {
			this.getView().setVisible(false, "entryproname");
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// 操作后相应业务处理
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		switch (operateKey) {
		// Moving rows up or down in a budget tree reorders rows, so amount column editability and
		// the floating summary are set up again.
		case "moveentryup_budget_out":
		case "moveentrydown_budget_out":
			// 设置拆分金额列可录入
			BudgetEntryOperateHelper.setAmountColumnEnable("budgetout", "bdoutamount", this.getView());
			BudgetEntryOperateHelper.setAmountColumnEnable("budgetout", "outbudsumamount", this.getView());
			setFloatButTomData("budgetout");
			break;
		case "moveentryup_budget_in":
		case "moveentrydown_budget_in":
			// 设置拆分金额列可录入
			BudgetEntryOperateHelper.setAmountColumnEnable("budgetin", "bdinamount", this.getView());
			BudgetEntryOperateHelper.setAmountColumnEnable("budgetin", "inbudsumamount", this.getView());
			setFloatButTomData("budgetin");
			break;
		case "submit":
			if (operationResult != null && operationResult.isSuccess()) {
				// Marks the page as past initialisation before the refresh, then locks the dynamic
				// field container while the bill is submitted.
				getPageCache().put("isinit", "false");
				this.updateDynamicEnable();
				this.getView().setEnable(Boolean.FALSE, "dynamicfieldoutcontainer");
				this.getView().updateView("indexentry");
			}
			break;
		case "unsubmit":
			if (operationResult != null && operationResult.isSuccess()) {
				getPageCache().put("isinit", "false");
				this.setProjectDetailTabApVisible(true);
				this.updateDynamicEnable();
				this.getView().setEnable(Boolean.TRUE, "dynamicfieldoutcontainer");
			}
			break;
		case "audit":
			if (operationResult != null && operationResult.isSuccess()) {
				getPageCache().put("isinit", "false");
				this.setProjectDetailTabApVisible(false);
				this.updateDynamicEnable();
			}
			break;
		case "unaudit": // 反审核时

			if (operationResult != null && operationResult.isSuccess()) {

				getPageCache().put("isinit", "false");

				// Resets the project status to the APPROVAL_IN record, looked up by number. This
				// requires at least one such bd_projectstatus record, because index 0 is read
				// without a check.
				DynamicObject[] approvalInStatuses = QueryDataServiceUtils.loadDyn("bd_projectstatus", "id",
						new QFilter[]{new QFilter("number", "=", ProjectStatusEnum.APPROVAL_IN.getValue())});
				getModel().setValue("prostatus", approvalInStatuses[0]);

				this.getView().setEnable(Boolean.TRUE, "billname");
				this.getView().setEnable(Boolean.TRUE, "billno");
				this.getView().setEnable(Boolean.TRUE, "parentpro");
				// Unaudit reopens the bill name, number and parent project for editing and shows
				// the detail tab again.
				this.setProjectDetailTabApVisible(true);

				this.updateDynamicEnable();
			}
			break;
		case "auditrefuse": // 审核驳回时
			if (operationResult != null && operationResult.isSuccess()) {
				getPageCache().put("isinit", "false");
				// Audit rejection sets the project status to the APPROVAL_FAIL record, with the
				// same need for a matching record.
				DynamicObject[] approvalFailStatuses = QueryDataServiceUtils.loadDyn("bd_projectstatus", "id",
						new QFilter[]{new QFilter("number", "=", ProjectStatusEnum.APPROVAL_FAIL.getValue())});
				getModel().setValue("prostatus", approvalFailStatuses[0]);
				this.updateDynamicEnable();
			}
			break;
		case "newteamentry":
			// Runs without checking the operation result. When the team entry has exactly one row,
			// that first row (index 0) is marked as the person in charge.
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("proappteamentity");
			if (entryEntity.size() == 1) {
				this.getModel().setValue("ischarge", Boolean.valueOf(true), 0);
			}
			break;
		case "report":
			// 提交上报后更新动态属性
			if (operationResult != null && operationResult.isSuccess()) {
				String repaudStatus = (String) this.getModel().getValue("repaudstatus");
				// The form is reloaded and a success message shown only when the report status is
				// not REJECT.
				if (!StringUtils.equals(repaudStatus, ReportStatusEnum.REJECT.getValue())) {// 上报不为被驳回
					this.updateDynamicEnable();
					this.getView()
							.showSuccessNotification(ResManager.loadKDString("操作成功。", "ProjectApprovalPlugin_58",
									"pmgt-pmas-formplugin", new Object[0]));
				}
			}
			break;
		case "updateindexsetting":
			if ((operationResult != null) && operationResult.isSuccess()) {
				this.operateUpdateIndexSetting();
			}
			break;
		case "viewbudgetbalance": // 可用预算余额查询
			// The bill's primary key is passed as a string to eb_bgavailbalance, so the key must
			// be non-null.
			Object pkValue = this.getModel().getDataEntity().getPkValue();
			Map<String, Object> paramMap = new HashMap<>();
			paramMap.put("formId", "eb_bgavailbalance");
			paramMap.put("pkId", pkValue.toString());
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			getView().showForm(showParameter);
			break;
		case "approval": // 立项审批
			// 服务端校验未通过阻断后续操作
			if (!operationResult.getValidateResult().isSuccess()) {
				return;
			}
			// 设置状态为可审批状态
			this.getModel().setValue("isapprovalstatus", true);
			this.setProjectDetailTabApVisible(true);
			// Clears the change flag so that setting isapprovalstatus does not count as an unsaved
			// edit.
			this.getModel().setDataChanged(false);
			break;
		case "approvalsubmit": // 提交审批
			// 服务端校验未通过阻断后续操作
			if (!operationResult.getValidateResult().isSuccess()) {
				return;
			}
			// save is invoked while isapprovalstatus is still true, so the save branch below
			// suppresses its success message. The flag is cleared only afterwards.
			this.getView().invokeOperation("save");
			// 设置状态为不可审批状态
			this.getModel().setValue("isapprovalstatus", false);
			this.setProjectDetailTabApVisible(false);
			this.getView().updateView();
			setProjectDetailTabApVisible(false);
			setFloatButTomData("budgetout");
			setFloatButTomData("budgetin");
			break;
		case "save":
			if (!operationResult.getValidateResult().isSuccess()) {
				return;
			}
			// 审批状态下保存时不提示保存成功
			if ((Boolean) this.getModel().getValue("isapprovalstatus")) {
				operationResult.setShowMessage(false);
			}
			break;
		// A successful submit ends the modify-after-rejection state and hides the detail tab. Any
		// other outcome, including a null result, restores both.
		case "reportsubmit":
			if (operationResult != null && operationResult.isSuccess()) {
				// 提交上报后状态为不可录入状态
				this.getModel().setValue("isrejectmodifystatus", false);
				setProjectDetailTabApVisible(false);
			} else {
				this.getModel().setValue("isrejectmodifystatus", true);
				setProjectDetailTabApVisible(true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 按项目分类管控设置更新考量指标信息
	 */
	private void operateUpdateIndexSetting() {
		DynamicObject projectKindControlSetting = this.getProjectKindControlSettingCache();
		if (projectKindControlSetting == null) {
			return;
		}
		DynamicObjectCollection indexEntries = this.getModel().getEntryEntity("indexentry");
		boolean enable = projectKindControlSetting.getBoolean("enable");
		if (!enable) {
			this.getView().showTipNotification(ResManager.loadKDString("该项目分类已被禁用，无法获取考量指标信息。",
					"ProjectApprovalPlugin_59", "pmgt-pmas-formplugin", new Object[0]));
			return;
		}

		DynamicObjectCollection settingIndexEntries = projectKindControlSetting.getDynamicObjectCollection("indexentry");
		if ((settingIndexEntries == null) || settingIndexEntries.isEmpty()) {

			this.getView().showTipNotification(ResManager.loadKDString("该项目分类未维护“考量指标信息”，无数据更新。",
					"ProjectApprovalPlugin_60", "pmgt-pmas-formplugin", new Object[0]));
			return;
		}

		int sameCount = 0;
		for (DynamicObject indexEntry : indexEntries) {
			for (DynamicObject settingIndexEntry : settingIndexEntries) {
				// Every row on both sides needs a non-null indexname, standardindex and
				// excellentindex, or this comparison throws.
				Object settingIndexNamePk = settingIndexEntry.getDynamicObject("indexname").getPkValue();
				BigDecimal settingStandardIndex = settingIndexEntry.getBigDecimal("standardindex");

				BigDecimal settingExcellentIndex = settingIndexEntry.getBigDecimal("excellentindex");
				Object indexNamePk = indexEntry.getDynamicObject("indexname").getPkValue();
				BigDecimal standardIndex = indexEntry.getBigDecimal("standardindex");
				BigDecimal excellentIndex = indexEntry.getBigDecimal("excellentindex");
				// compareTo ignores scale, so 1.0 and 1.00 match. Each bill row counts at most
				// once, because of the break.
				if (settingIndexNamePk.equals(indexNamePk) && settingStandardIndex.compareTo(standardIndex) == 0
						&& settingExcellentIndex.compareTo(excellentIndex) == 0) {
					sameCount++;
					break;
				}
			}
		}

		// Example: with 3 setting rows and 3 exactly matching bill rows and no others, 3 == 3 and
		// only the "already latest" tip is shown. With one standard index changed, or a fourth
		// bill row, the indexes are reloaded from the setting.
		if (sameCount == settingIndexEntries.size() && indexEntries.size() == sameCount) {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前指标已是最新考量指标信息", "ProjectApprovalPlugin_61",
							"pmgt-pmas-formplugin", new Object[0]));
			return;
		}

		this.setIndexEntryFromProjectKindControlSetting();
	}

	/**
	 * Editability is not set here. The refresh operation reloads the form, and the form's load
	 * handling decides which fields are enabled.
	 */
	private void updateDynamicEnable() {
		this.getView().invokeOperation("refresh");
	}

/*
 * Form plugin for a project approval bill that fills its budget, team, supervision and control
 * entries from related records. The first time the expense or income budget tab opens on a new
 * draft, the tab's tree entry is seeded once from the budget template of the bill's project kind;
 * page cache flags keep it from happening again. The protected setLatest methods take a chosen
 * project and copy its current budget totals, fund source, objective, team members and latest
 * checked supervision record into the bill. Control settings come from the parent project's
 * approval or from the kind's control setting cache, and the close handler asks for confirmation
 * before unsaved approval-state changes are discarded.
 */
/*
 * Registered as click, F7, upload, tab, hyperlink and import listener. All bill data is read and
 * written through getModel() and getView(); the only state kept between events is in the page
 * cache.
 */

    /**
     * Seeds a budget tree entry from its template the first time its tab is shown. This happens
     * only for a bill that is not loaded from the database and is still in status "A".
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // True when the bill was loaded from storage, so a bill that has been saved is never
        // re-seeded from a template, even if its budget entry is empty.
        boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if (StringUtils.equals(tabKey, "tabpageap_3")) {
            // 【支出预算】页签
            String billStatus = (String) this.getModel().getValue("billstatus");
            String isInitOutBudgetEntry = this.getPageCache().get("isInitOutBudgetEntry");
            Object parentPro = this.getModel().getValue("parentpro");
            // The expense tab is also skipped when a parent project is set; the income tab below
            // has no such check.
            if (!fromDatabase && StringUtils.equals(billStatus, "A") && !StringUtils.equals(isInitOutBudgetEntry, "true") && parentPro == null) {
                // 从配置根据项目类型的模板初始化项目支出预算
                this.getPageCache().put("isInitOutBudgetEntry", "true");
                DynamicObject projectKind = (DynamicObject) this.getModel().getValue("kind");
                if (projectKind != null) {
                    Object projectKindId = projectKind.getPkValue();
                    DynamicObject outTpl = BudgetEntryOperateHelper.getBudgetTemplateByKindId(BudgetSourceTypeEnum.OUT.getValue(), projectKindId);
                    if (outTpl != null) {
                        BudgetEntryOperateHelper.fillTreeEntryByTemplate(outTpl, "budgetout", getView(),
                                "outitemname", "outitemnumber", "outdescription", "outitem");
                        // After the template rows are filled, both amount columns are made
                        // editable. The header total starts at zero and can then be edited from
                        // the entry.
                        BudgetEntryOperateHelper.setAmountColumnEnable("budgetout", "bdoutamount", getView());
                        BudgetEntryOperateHelper.setAmountColumnEnable("budgetout", "outbudsumamount", getView());
                        BudgetEntryOperateHelper.setTotalAmount(BigDecimal.ZERO, getView(), "outamount");
                        BudgetEntryOperateHelper.setTotalAmountEnable(getView(), "budgetout", "outamount");
                    }
                }
            }
        } else if (StringUtils.equals(tabKey, "tabpageap_4")) {
            // 【收入预算】页签
            String billStatus = (String) this.getModel().getValue("billstatus");
            String isInitInBudgetEntry = this.getPageCache().get("isInitInBudgetEntry");
            if (!fromDatabase && StringUtils.equals(billStatus, "A") && !StringUtils.equals(isInitInBudgetEntry, "true")) {
                // 从配置根据项目类型的模板初始化项目收入预算
                this.getPageCache().put("isInitInBudgetEntry", "true");
                DynamicObject projectKind = (DynamicObject) this.getModel().getValue("kind");
                if (projectKind != null) {
                    Object projectKindId = projectKind.getPkValue();
                    DynamicObject inTpl = BudgetEntryOperateHelper.getBudgetTemplateByKindId(BudgetSourceTypeEnum.IN.getValue(), projectKindId);
                    if (inTpl != null) {
                        BudgetEntryOperateHelper.fillTreeEntryByTemplate(inTpl, "budgetin", getView(),
                                "initemname", "initemnumber", "indescription", "initem");
                        BudgetEntryOperateHelper.setAmountColumnEnable("budgetin", "bdinamount", getView());
                        BudgetEntryOperateHelper.setAmountColumnEnable("budgetin", "inbudsumamount", getView());
                        BudgetEntryOperateHelper.setTotalAmount(BigDecimal.ZERO, getView(), "inamount");
                        BudgetEntryOperateHelper.setTotalAmountEnable(getView(), "budgetin", "inamount");
                    }
                }
            }
        }
    }

    /**
     * 支出收入预算导入预算项
     *
     * @param callBackId 回调id
     * @param kind       项目类型
     */
    private void importBudgetItemByKind(String callBackId, DynamicObject kind) {
        // Opens the budget item list for multiple selection, limited to the items configured for
        // the project kind. The caller's callBackId picks the expense or income tree of the
        // control setting cache; any id other than the expense one uses the income tree. Nothing
        // opens when the cache is null.
        DynamicObject projectKindControlSettingCache = getProjectKindControlSettingCache();
        if (projectKindControlSettingCache != null) {
            List<Object> entryIds;
            if (StringUtils.equals(callBackId, "close_callback_importbudgetitem_out")) {
                DynamicObjectCollection treeEntryEntity = projectKindControlSettingCache.getDynamicObjectCollection("outtreeentryentity");
                // Collects the primary keys of the budget items on the kind's expense tree rows;
                // these become the "id in" filter below.
                entryIds = treeEntryEntity.stream().map(o -> o.getDynamicObject("outbudgetitem").getPkValue()).collect(Collectors.toList());
            } else {
                DynamicObjectCollection treeEntryEntity = projectKindControlSettingCache.getDynamicObjectCollection("intreeentryentity");
                entryIds = treeEntryEntity.stream().map(o -> o.getDynamicObject("inbudgetitem").getPkValue()).collect(Collectors.toList());
            }

            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pmbs_budgetitem", true, 3, true);
            // The close callback carries the same id back to this plugin, so the selection can be
            // routed to the expense or income entry.
            CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
            listShowParameter.setCloseCallBack(closeCallBack);
            // With no configured items, no id filter is added, so every enabled budget item is
            // offered.
            if (entryIds.size() > 0) {
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", entryIds));
            }
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", DefaultEnum.YES.getValue()));
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * Blocks the close when the bill is in approval status with unsaved changes and shows an
     * OK/Cancel prompt keyed "close_callback_bill_exit". Otherwise it clears the changed flag so
     * the close goes ahead.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        boolean dataChanged = this.getModel().getDataChanged();
        boolean isApprovalStatus = (boolean) this.getModel().getValue("isapprovalstatus");
        // Both conditions are needed; a changed bill that is not in approval status closes without
        // a prompt. The parent page cache entry after this branch is cleared even when the close
        // is cancelled here.
        if (isApprovalStatus && dataChanged) {
            getView().showConfirm(ResManager.loadKDString("退出时不保存任何信息，确认退出？", "ProjectApprovalPlugin_62", "pmgt-pmas-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("close_callback_bill_exit", this));
            e.setCancel(true);
        } else {
            this.getModel().setDataChanged(false);
        }
        // 关闭卡片后，清空父页面缓存
        this.getView().getParentView().getPageCache().put(FIRST_BUILD_LEFT_TREE, null);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Routes hyperlink clicks: "keypropconfig" opens the supervision configuration form with
        // false, and "attachtem" shows the attachment through ApproveUnitHelper.
        String fieldName = event.getFieldName();
        if (StringUtils.equals("keypropconfig", fieldName)) {
            showSpvConfigForm(false);
        } else if (StringUtils.equals("attachtem", fieldName)) {
            ApproveUnitHelper.showAttachment(this.getView(), getModel());
        }
    }

    /**
     * Runs for each imported bill. The supervision entry is filled from the project kind only when
     * the import row carries no "workentity" data, so imported rows are never overwritten.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        Object projectKind = e.getSourceData().get("kind");
        Object workEntry = e.getSourceData().get("workentity");
        // 已有导入页签分录数据，直接退出
        if (workEntry != null){
            return;
        }
        // 根据导入源数据的项目类型带出监理分录
        if (projectKind != null) {
            // In the import source data the kind arrives as a JSON object; its "number" is used to
            // find the project kind record by number.
            String projectKindNumber = ((JSONObject) projectKind).getString("number");
            DynamicObject[] projectKinds = QueryDataServiceUtils.loadDyn("bd_projectkind", "id",
                    new QFilter[]{new QFilter("number", "=", projectKindNumber)});
            // Only the first matching kind is used. If no kind has that number, the supervision
            // entry is left as imported.
            if (projectKinds != null && projectKinds.length > 0) {
                ApproveUnitHelper.setSuperviseEntry(projectKinds[0], getModel(), getView().getPageCache());
            }
        }
    }

    /**
     * 初始化项目团队成员所在组织
     */
    protected void initTeamOrg() {
        // 项目团队信息
        DynamicObjectCollection teamEntries = this.getView().getModel().getEntryEntity("proappteamentity");
        // For each team row with a member, sets the member's admin org and the company above that
        // org. Rows with no member, or whose member has no admin org, keep their existing org and
        // company.
        for (DynamicObject teamEntry : teamEntries) {
            DynamicObject member = teamEntry.getDynamicObject("teamuser");
            if (member != null) {
                DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) member.getPkValue());
                if (mainOrg != null) {
                    teamEntry.set("teamorg", mainOrg);
                    teamEntry.set("teamcompany", OrgTreeUtils.getSuperCompanyOrg((Long) mainOrg.getPkValue()));
                }
            }
        }
        // The rows were changed directly on the entry objects rather than through setValue, so the
        // entry cache and the grid must be refreshed for the view to show the new orgs.
        this.getModel().updateEntryCache(teamEntries);
        this.getView().updateView("proappteamentity");
    }

    /**
     * 自动填充申报单位
     */
    protected void replenishReportOrg() {
        // Fills the report org only when the bill needs approval. A missing org or kind is passed
        // as a null id. When no report org is configured, the current value stays.
        boolean needApproval = (boolean) this.getModel().getValue("needapproval");
        if (needApproval) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject kind = (DynamicObject) this.getModel().getValue("kind");
            String orgId = org != null ? org.getPkValue().toString() : null;
            String kindId = kind != null ? kind.getPkValue().toString() : null;
            DynamicObject reportOrg = ReportConfigUtils.gainReportorg(kindId, orgId, "pmas_pro_approval");
            if (reportOrg != null) {
                this.getModel().setValue("reportorg", reportOrg);
            }
        }
    }

    private void setDateMask(String mask) {
        // Sets the "mask" editor property of the "undertakeperiod" column in the control info grid
        // through a client-side control method, then refreshes the grid so it takes effect.
        IClientViewProxy view = getView().getService(IClientViewProxy.class);
        view.invokeControlMethod("controlinfoentry", "setColEditorProp",
                new Object[]{"undertakeperiod", "mask", mask});
        this.getView().updateView("controlinfoentry");
    }

    /**
     * 清空管控预算信息中已不在支出预算分录内的支出预算项
     */
    private void resetBudgetSplitItem() {
        // Applies only to the budget-amount split and sum split types. For other types, only the
        // cache and grid are refreshed.
        DynamicObject dataEntity = getModel().getDataEntity();
        String splitType = dataEntity.getString("splittype");
        if (SplitTypeEnum.BUDGETAMTSPLIT.getValue().equals(splitType) || SplitTypeEnum.SUMSPLIT.getValue().equals(splitType)) {
            // 预算阶段支出预算项分录
            DynamicObjectCollection outBudgetEntry = getModel().getEntryEntity("budgetout");
            // 管控预算信息
            DynamicObjectCollection controlInfoEntry = getModel().getEntryEntity("controlinfoentry");
            for (DynamicObject ctl : controlInfoEntry) {
                String outItemName = ctl.getString("ctrloutitemname");
                // Matching is by item name, not by id. Example: if a control row names "Design"
                // and the expense entry holds only "Build", no match is found and both the name
                // and item of that control row are cleared.
                Optional<DynamicObject> optional = outBudgetEntry.stream().filter(dyn -> StringUtils.equals(dyn.getString("outitemname"), outItemName)).findFirst();
                if (!optional.isPresent()) {
                    // The two direct field writes are bracketed by beginInit and endInit on the
                    // model.
                    this.getModel().beginInit();
                    ctl.set("ctrloutitemname", null);
                    ctl.set("ctrloutitem", null);
                    this.getModel().endInit();
                }
            }
        }
        // Runs for every split type, so the control info grid is always redrawn.
        getModel().updateCache();
        getView().updateView("controlinfoentry");
    }

    /**
     * 更新项目类型中管控设置到单据上
     */
    private void updateProjectKindControlSetting(DynamicObject parentPro, boolean parentApprovalExist) {
        // A parent project with an approval takes priority over the project kind. Without a
        // parent, or with parentApprovalExist false, settings come from the kind's control setting
        // cache.
        if (parentPro != null && parentApprovalExist) {
            // 存在父项目 并且 父项目有立项申请，取父项目的管控设置
            QFilter approvalProFilter = new QFilter("pro", "=", parentPro.getPkValue());
            DynamicObject parentApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{approvalProFilter});
            // When the flag says an approval exists but none is found for the parent, nothing on
            // the bill changes.
            if (parentApproval != null) {
                // Under a parent, budget control mode is always set to not-control while the other
                // three settings are copied. Both control info and real budget entries are
                // emptied, and no control rows are created.
                getModel().setValue("budgetcontrolmode", BudgetCtlModeEnum.NOTCONTROL.getValue());
                getModel().setValue("projectcostcontrol", parentApproval.get("projectcostcontrol"));
                getModel().setValue("probudgetctrl", parentApproval.get("probudgetctrl"));
                getModel().setValue("overallctrlyear", parentApproval.get("overallctrlyear"));
                getModel().setValue("projectctrlbudget", parentApproval.get("projectctrlbudget"));
                getModel().deleteEntryData("controlinfoentry");
                getModel().deleteEntryData("realbudgetentry");
            }
        } else {
            DynamicObject controlSettingCache = getProjectKindControlSettingCache();
            if (controlSettingCache != null) {
                // 预算控制模式
                String budgetControlMode = controlSettingCache.getString("budgetcontrolmode");
                //项目是否包含成本管控
                Boolean proCostControl = controlSettingCache.getBoolean("projectcostcontrol");
                getModel().setValue("budgetcontrolmode", budgetControlMode);
                getModel().setValue("projectcostcontrol", proCostControl);
                String proBudgetCtrl = controlSettingCache.getString("probudgetctrl");
                String overallCtrlYear = controlSettingCache.getString("overallctrlyear");
                String projectCtrlBudget = controlSettingCache.getString("projectctrlbudget");
                // Blank values in the kind setting fall back to: control on the summed yearly
                // budget, strict overall-year control and strict project budget control.
                proBudgetCtrl = StringUtils.isBlank(proBudgetCtrl) ? ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET.getValue() : proBudgetCtrl;
                overallCtrlYear = StringUtils.isBlank(overallCtrlYear) ? OverallCtrlYearEnums.STRICT_CTRL.getValue() : overallCtrlYear;
                projectCtrlBudget = StringUtils.isBlank(projectCtrlBudget) ? ProjectCtrlBudgetEnums.STRICT_CTRL.getValue() : projectCtrlBudget;
                getModel().setValue("probudgetctrl", proBudgetCtrl);
                getModel().setValue("overallctrlyear", overallCtrlYear);
                getModel().setValue("projectctrlbudget", projectCtrlBudget);

                // Builds the control info rows for the chosen control mode after the header
                // settings are in place.
                getModel().deleteEntryData("controlinfoentry");
                createControlInfoEntryRow(budgetControlMode);
            }
        }
    }

    /**
     * 从最新已审核的立项调整单带出计划开竣工时间、项目地址、项目概况、行政区划
     *
     * @param project 项目
     */
    private void setBaseInfo(DynamicObject project) {
        // Only checked adjustment bills (status "C") of this project are read, sorted by version
        // descending, so element 0 is the highest checked version.
        QFilter filterPro = new QFilter("pro", "=", project.getPkValue());
        QFilter filterSta = new QFilter("billstatus", "=", "C");
        DynamicObject[] proAdjust = QueryDataServiceUtils.loadDyn("pmas_pro_approvaladjust",
                "id,planbegindate,planenddate,proaddress,proadmindivision,procondition",
                new QFilter[]{filterPro, filterSta},"version desc" );
        // With no checked adjustment, the plan dates, address, condition and admin division keep
        // their current values.
        if (proAdjust.length > 0) {
            this.getModel().setValue("planbegindate", proAdjust[0].get("planbegindate"));
            this.getModel().setValue("planenddate", proAdjust[0].get("planenddate"));
            this.getModel().setValue("proaddress", proAdjust[0].get("proaddress"));
            this.getModel().setValue("procondition", proAdjust[0].get("procondition"));
            this.getModel().setValue("proadmindivision", proAdjust[0].get("proadmindivision"));
        }
    }

    /**
     * 引入各类预算金额值
     */
    protected void setLatestBudgetAmount() {
        // Reads three budgets of the bill's project: the total expense control, the valid income
        // budget and the expense control for the apply year. Each pair of amount fields is set
        // only when its record is found. "pro" must be set, since its key is read with no null
        // check.
        DynamicObject project = (DynamicObject) this.getModel().getValue("pro");
        QFilter qFilter = new QFilter("tproject", "=", Long.parseLong(project.getPkValue().toString()));
        qFilter.and("tbudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
        DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{qFilter});
        if (totalBudgetCtrl != null) {
            this.getModel().setValue("prooutbudgetsumamt", totalBudgetCtrl.get("tbudgetamt"));
            this.getModel().setValue("oriprooutbudgetsumamt", totalBudgetCtrl.get("tbudgetoriamt"));
        }

        qFilter = new QFilter("project", "=",  Long.parseLong(project.getPkValue().toString()));
        qFilter.and("sourcetype", "=", BudgetSourceTypeEnum.IN.getValue());
        qFilter.and("isvalid", "=", true);
        DynamicObject inBudget = BusinessDataServiceHelper.loadSingle("pmas_inbudget", new QFilter[]{qFilter});
        if (inBudget != null) {
            this.getModel().setValue("inamount", inBudget.get("totalamount"));
            this.getModel().setValue("oriinamount", inBudget.get("oritotalamount"));
        }

        qFilter = new QFilter("yproject", "=", Long.parseLong(project.getPkValue().toString()));
        qFilter.and("ybudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
        Date projectApplyDate = (Date) this.getModel().getValue("projectapplydate");
        // The year comes from the apply date, formatted as a four-digit year and parsed to int. A
        // missing apply date falls back to the current time, so a bill without one uses the
        // current year's control record.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        if (projectApplyDate == null) {
            projectApplyDate = new Date();
        }
        int year = Integer.parseInt(sdf.format(projectApplyDate));
        qFilter.and("YEAR(yyear)", "=", year);
        DynamicObject yearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{qFilter});
        if (yearBudgetCtrl != null) {
            this.getModel().setValue("outamount", yearBudgetCtrl.get("ybudgetamt"));
            this.getModel().setValue("orioutamount", yearBudgetCtrl.get("ybudgetoriamt"));
        }
    }

    /**
     * 引入最后版本来源信息分录数据
     *
     * @param project 项目
     */
    protected void setLatestSourceEntry(DynamicObject project) {
        // Loads the project's valid fund source record and passes it to ApproveUnitHelper to
        // rebuild the fund source entry.
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        projectFilter.and(new QFilter("isvalid", "=", true));
        Date applyDate = (Date) this.getModel().getValue("projectapplydate");
        // The year filter is added only when an apply date exists. Without one, a valid record of
        // any year can match.
        if (applyDate != null) {
            LocalDate localDate = applyDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            int curYearInt = localDate.getYear();
            projectFilter.and("YEAR(year)", "=", curYearInt);
        }
        DynamicObject fundSource = BusinessDataServiceHelper.loadSingle("pmas_projfundsource", new QFilter[]{projectFilter});
        if (fundSource != null) {
            ApproveUnitHelper.updateFundSourceEntry(fundSource, this.getView());
        }
    }

    /**
     * 引入有效项目目标数据
     *
     * @param project 项目
     */
    protected void setLatestPurpose(DynamicObject project) {
        // Copies the objective of the project's valid objective record into "purpose"; "purpose"
        // is left unchanged when there is none.
        QFilter proIdFilter = new QFilter("project", "=", project.getPkValue());
        QFilter statusFilter = new QFilter("objstatus", "=", ProjValidEnum.VALID.getValue());
        DynamicObject relationObj = BusinessDataServiceHelper.loadSingle("pmas_projectobjective", new QFilter[]{proIdFilter, statusFilter});
        if (relationObj != null) {
            this.getModel().setValue("purpose", relationObj.get("objective"));
        }
    }

    /**
     * 引入最新的项目团队信息数据
     *
     * @param project 项目
     */
    protected void setLatestProjectTeam(DynamicObject project) {
        // 清空团队信息分录
        getModel().deleteEntryData("proappteamentity");
        // Both team entries are emptied first, so after this call they hold only the project's
        // current internal and external members.
        getModel().deleteEntryData("teamouterstaffentity");
        DynamicObject nowTeamObj = ProjectApprovalHelper.getNowTeamObj(project.getPkValue());
        // Leader and contact number are set only when a current team record exists; otherwise they
        // keep their old values.
        if (nowTeamObj != null) {
            // 设置项目负责人及其联系方式
            this.getModel().setValue("proleader", nowTeamObj.getDynamicObject("member"));
            this.getModel().setValue("leaderconttype", nowTeamObj.getString("telno"));
        }
        // 查找项目团队信息(内部团队组成员)
        QFilter filter = new QFilter("project", "=", project.getPkValue());
        // Internal members are read in seqno order, so new rows follow the team's sequence.
        DynamicObject[] members = QueryDataServiceUtils.loadDyn("pmas_nowteam", "id,project,seqno,member,ischarge,role,telno,description", new QFilter[]{filter}, "seqno");
        for (DynamicObject member : members) {
            int rowIndex = this.getModel().createNewEntryRow("proappteamentity");
            this.getModel().setValue("teamuser", member.get("member"), rowIndex);
            this.getModel().setValue("teamrole", member.get("role"), rowIndex);
            this.getModel().setValue("teamtelno", member.get("telno"), rowIndex);
            this.getModel().setValue("ischarge", member.get("ischarge"), rowIndex);
            this.getModel().setValue("teamdescription", member.get("description"), rowIndex);

            DynamicObject person = member.getDynamicObject("member");
            if (person != null) {
                // Org and company are derived the same way as in initTeamOrg. They stay empty for
                // members without an admin org.
                DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) person.getPkValue());
                if (mainOrg != null) {
                    this.getModel().setValue("teamorg", mainOrg, rowIndex);
                    this.getModel().setValue("teamcompany", OrgTreeUtils.getSuperCompanyOrg(((Long) mainOrg.getPkValue()).longValue()), rowIndex);
                }
            }
        }

        // 查找外部项目团队信息
        DynamicObjectCollection outMembers = QueryServiceHelper.query("pmas_outnowteam", "project, seqno, member, role, telno, description,outpartner,roleobj,outbizparter", new QFilter[]{filter}, "seqno");
        // External members come from a plain query in seqno order. Partner, business partner and
        // role object are copied along with name, role, phone and description.
        for (DynamicObject member : outMembers) {
            int rowIndex = this.getModel().createNewEntryRow("teamouterstaffentity");
            this.getModel().setValue("outerteamuser", member.get("member"), rowIndex);
            this.getModel().setValue("outteamrole", member.get("role"), rowIndex);
            this.getModel().setValue("outerteamtelno", member.get("telno"), rowIndex);
            this.getModel().setValue("outerteamdescription", member.get("description"), rowIndex);
            this.getModel().setValue("outroleobj", member.get("roleobj"), rowIndex);
            this.getModel().setValue("outteampartner", member.get("outpartner"), rowIndex);
            this.getModel().setValue("outbizpartner", member.get("outbizparter"), rowIndex);
        }

    }

    /**
     * 引入最新的项目监理信息数据
     *
     * @param project 项目
     */
    protected void setLatestProjectSupervision(DynamicObject project) {
        // 清空 workentity 分录
        getModel().deleteEntryData("workentity");

        // 查找已审核、最新版本的项目监理记录
        QFilter statusFilter = new QFilter("billstatus", "=", kd.pmgt.pmbs.common.enums.StatusEnum.CHECKED.getValue());
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());
        QFilter isLatest = new QFilter("latestversion", "=", true);
        DynamicObject spvPerformObj = BusinessDataServiceHelper.loadSingle("pmas_projectsupervision",
                new QFilter[]{proFilter, statusFilter, isLatest});
        // 无已审核的最新版本记录，直接返回
        if (spvPerformObj == null) {
            return;
        }
        // The found record is handed to ApproveUnitHelper together with the view to refill the
        // supervision data.
        ApproveUnitHelper.setSupervision(spvPerformObj,getView());

    }

}
