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
package kd.pmgt.pmas.formplugin.pro;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmas.business.helper.ApproveUnitHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.enums.approval.ReportStatusEnum;
import kd.pmgt.pmbs.common.utils.BudgetEntryOperateHelper;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;

/**
 * Methods called here but not declared in this class, such as setFloatButTomData or
 * setProjectDetailTabApVisible, are inherited from AbstractPmasBillPlugin.
 */
public class ProjectApprovalPlugin extends AbstractPmasBillPlugin implements ClickListener, BeforeF7SelectListener,
		UploadListener, TabSelectListener, HyperLinkClickListener {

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
				// Refreshes the floating summary for the out entry after its totals change.
				setFloatButTomData("budgetout");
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
				DynamicObject[] proStatuses2 = QueryDataServiceUtils.loadDyn("bd_projectstatus", "id",
						new QFilter[]{new QFilter("number", "=", ProjectStatusEnum.APPROVAL_IN.getValue())});
				DynamicObject appStatus2 = proStatuses2[0];
				getModel().setValue("prostatus", appStatus2);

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
				DynamicObject[] proStatuses3 = QueryDataServiceUtils.loadDyn("bd_projectstatus", "id",
						new QFilter[]{new QFilter("number", "=", ProjectStatusEnum.APPROVAL_FAIL.getValue())});
				DynamicObject appStatus3 = proStatuses3[0];
				getModel().setValue("prostatus", appStatus3);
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
			if (!afterDoOperationEventArgs.getOperationResult().getValidateResult().isSuccess()) {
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
			if (!afterDoOperationEventArgs.getOperationResult().getValidateResult().isSuccess()) {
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
			if (!afterDoOperationEventArgs.getOperationResult().getValidateResult().isSuccess()) {
				return;
			}
			// 审批状态下保存时不提示保存成功
			if ((Boolean) this.getModel().getValue("isapprovalstatus")) {
				afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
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

		// Example: with 3 setting rows and 3 exactly matching bill rows, 3 == 3 and only the
		// "already latest" tip is shown. With one standard index changed, the count is 2 and the
		// indexes are reloaded from the setting.
		if (sameCount == settingIndexEntries.size()) {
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
}
