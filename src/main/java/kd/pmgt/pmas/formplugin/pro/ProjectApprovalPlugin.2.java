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
package kd.pmgt.pmas.formplugin.pro;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.bill.BillView;
import kd.bos.org.model.EnableEnum;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.pmgt.pmas.business.helper.ApprovalAmtModifyOpHelper;
import kd.pmgt.pmas.business.helper.ApproveUnitHelper;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.business.helper.SupervisionPropDBHelper;
import kd.pmgt.pmbs.business.model.pmbs.SupervisePropModel;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.utils.BudgetEntryOperateHelper;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.OrgUtil;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;

/**
 * The listener interfaces let the form framework call this plugin for clicks, F7 selection,
 * uploads, tab switches and hyperlink clicks. The page cache keys "isinit", "patternId" and
 * "cache_dynamic_field_info" carry state between its event handlers.
 */
public class ProjectApprovalPlugin extends AbstractPmasBillPlugin
		implements ClickListener, BeforeF7SelectListener, UploadListener, TabSelectListener, HyperLinkClickListener {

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
		String openSource = (String) getView().getFormShowParameter().getCustomParam("openSource");
		// When opened from project audit, the title panel is removed and the reporting and
		// approval status fields are hidden.
		if ("proAudit".equals(openSource)) {
			Container container = (Container) getView().getControl("titlepanelflex");
			container.deleteControls(new String[] { "titlepanelflex" });
			getView().setVisible(Boolean.FALSE,
					new String[] { "isreport", "reportorg", "repaudstatus", "needapproval", "approvalstatus" });
		}
		// Once afterBindData has stored "isinit", later binds only filter hidden work rows and
		// skip the kind, parent and button set-up below.
		String isInit = (String) this.getPageCache().get("isinit");
		if (StringUtils.equals(isInit, "true")) {
			hideData();
			return;
		}
		String info = (String) getPageCache().get("cache_dynamic_field_info");
		String status = (String) getView().getModel().getDataEntity().get("billStatus");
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
		String operation = (String) getView().getFormShowParameter().getCustomParam("operation");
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
				boolean flag = workObject.getBoolean("hiddendata");
				if (!flag) {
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
		DynamicObjectCollection attachTypeEntry = (DynamicObjectCollection) bill
				.getDynamicObjectCollection("attachtypeentry");
		if (attachTypeEntry != null && attachTypeEntry.size() > 0) {
			// 设置名称的展示
			attachTypeEntry.forEach(attachType -> {
				DynamicObjectCollection attachments = (DynamicObjectCollection) attachType
						.getDynamicObjectCollection("attachmentfield");
				if ((attachments.size() > 0) && (attachments.get(0)).getDynamicObject("fbasedataid") != null) {
					AttachmentDto dto = AttachmentFieldServiceHelper.getAttachmentInfoByAttPk(
							((DynamicObject) attachments.get(0)).getDynamicObject("fbasedataid").getLong("id"));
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
		String isInit = (String) this.getPageCache().get("isinit");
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
			AmountEdit proYearBudgetAmt_ctrl = (AmountEdit) getControl("proyearbudgetamt");
			proYearBudgetAmt_ctrl.setMustInput(true);
		}
		// Under overall budget control without a budget item dimension, outbudsumamount is made
		// optional, if that control exists.
		if (StringUtils.equals(ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue(), proBudgetCtrl)
				&& !ProBudgetControlHelper.hasBudgetItemDimension()) {
			AmountEdit outBudSumAmtCtrl = (AmountEdit) getControl("outbudsumamount");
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
		String openSource = (String) getView().getFormShowParameter().getCustomParam("openSource");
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

}
