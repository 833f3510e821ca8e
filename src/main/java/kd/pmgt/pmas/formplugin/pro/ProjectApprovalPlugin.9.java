/*
 * Handles the project approval bill form: it reacts to closed popups, fills the team, budget and
 * work entries, and copies data from a chosen project proposal. closedCallBack is the central
 * dispatcher. Each popup or confirm is tied to an action id, and a matching case routes the
 * returned selection to a helper method. The budget-out and budget-in trees share one code path:
 * isBudgetOutOperate picks the set of field keys for the side being edited. The user-F7 case
 * relies on the page cache holding "rowindex" before its popup closes.
 */
package kd.pmgt.pmas.formplugin.pro;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.business.helper.ApproveUnitHelper;
import kd.pmgt.pmas.business.helper.ProjectTeamHelper;
import kd.pmgt.pmas.common.utils.ImportProjTeamUtils;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.helper.SupervisionEntryHelper;
import kd.pmgt.pmbs.business.model.pmbs.SupervisePropModel;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.tree.Tree;
import kd.pmgt.pmbs.common.tree.TreeNode;
import kd.pmgt.pmbs.common.utils.BudgetEntryOperateHelper;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmbs.common.utils.poi.POIHelper;

/**
 * 立项申请表单插件
 */
public class ProjectApprovalPlugin extends AbstractPmasBillPlugin implements ClickListener, BeforeF7SelectListener,
		UploadListener, TabSelectListener, HyperLinkClickListener {

	/**
	 * Column keys for the team Excel import, in column order. They are hashed with
	 * POIHelper.stringArrayToHash, and the hash is passed to importProjTeamExcel so it can read
	 * the uploaded file.
	 */
	private static final String[] COLUMNKEY = {"member", "role", "telno", "empnum", "stafftype", "note"};

	/**
	 * The import column keys plus "failmsg". These are passed with the failure header to
	 * finishImportApp for the rows that fail to import.
	 */
	private static final String[] FAIL_COLUMNKEY = {"member", "role", "telno", "empnum", "stafftype", "note",
			"failmsg"};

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
				if (attachments.size() > 0 && ((DynamicObject) attachments.get(0)).getDynamicObject("fbasedataid")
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
				String s = getPageCache().get("rowindex");
				// Integer.parseInt throws NumberFormatException if "rowindex" was not cached, so
				// it must be stored before this popup closes.
				int selectedRowIndex = Integer.parseInt(s);
				teamEntry.remove(selectedRowIndex);
				// The rows are changed directly on the collection, so they are built between
				// beginInit and endInit. Afterwards the model cache, the entry cache and the whole
				// view are refreshed so the edit becomes visible.
				getView().getModel().beginInit();
				for (int i = 0; i < returnData.size(); i++) {
					DynamicObject rowObject = new DynamicObject(teamEntry.getDynamicObjectType());
					ListSelectedRow selectedRow = returnData.get(i);
					DynamicObject bos_user = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue()
							, "bos_user", "id,name,phone");
					rowObject.set("teamuser", bos_user);
					rowObject.set("teamtelno", bos_user.get("phone"));
					// Org and company are set only when the user has an admin org. The company is
					// the superior company looked up from that org's id.
					DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) bos_user.getPkValue());
					if (mainOrg != null) {
						rowObject.set("teamorg", mainOrg);
						rowObject.set("teamcompany", OrgTreeUtils.getSuperCompanyOrg((Long) mainOrg.getPkValue()));
					}
					teamEntry.add(i + selectedRowIndex, rowObject);
					System.out.println(bos_user.get("name").toString());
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
					DynamicObjectType DT = entryEntities.getDynamicObjectType();
					List<DynamicObject> sortedEntries = SupervisionEntryHelper.sortSpvEntry("projectstage",
							entryEntities);
					// The model rows are cleared and rebuilt from copies. Only the nine fields
					// copied below survive the re-sort, so a new work-entry field must be added to
					// this list.
					this.getModel().deleteEntryData("workentity");
					DynamicObjectCollection newEntities = new DynamicObjectCollection();
					sortedEntries.forEach(entry -> {
						DynamicObject newEntry = new DynamicObject(DT);
						newEntry.set("projectstage", entry.get("projectstage"));
						newEntry.set("workitem", entry.get("workitem"));
						newEntry.set("keyitem", entry.get("keyitem"));
						newEntry.set("sysbill", entry.get("sysbill"));
						newEntry.set("keypropertyid", entry.get("keypropertyid"));
						newEntry.set("keypropconfig", entry.get("keypropconfig"));
						newEntry.set("hiddendata", entry.get("hiddendata"));
						newEntry.set("keypropconfigjson", entry.get("keypropconfigjson"));
						newEntry.set("estimateendtime", entry.get("estimateendtime"));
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
}
