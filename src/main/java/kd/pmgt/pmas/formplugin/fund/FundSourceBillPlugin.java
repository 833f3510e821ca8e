/*
 * Drives the project fund source bill form. A new bill gets its id first. When the form is opened
 * with an adjustId parameter, the referenced bill's attachments, header fields and fund entries
 * are copied into an adjustment whose version is one higher. Edits to entry amounts and currencies
 * go through setTotalAmoutAndTotaldiffAmout and setEntryScale, which recompute totalamount,
 * totaldiffamount and each row's scale. Operation hooks stop deletion of rows inherited from the
 * previous version and refresh totals after a deletion. The year field and the project picker keep
 * a project to one bill per year.
 */
package kd.pmgt.pmas.formplugin.fund;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.pmgt.pmas.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.helper.FileAttachmentHelper;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

/**
 * 项目资金来源单据插件
 */
public class FundSourceBillPlugin extends AbstractPmasBillPlugin implements BeforeF7SelectListener {

	// 删除分录按钮
	private static final String DELETEENTRY = "deleteentry";

	/**
	 * Cap checked in propertyChanged against the grid's sum of the amount column; a sum equal to
	 * or above it resets the edited amount to 0.
	 */
	private static final String MAXIMUM = "10000000000000.00";

	// 附件面板
	private static final String ATTACHMENTPANEL = "attachmentpanel";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers this plugin on the project field so that beforeF7Select can narrow the project
		// list before it opens.
		BasedataEdit projectEdit = this.getControl("project");
		projectEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 新建时生成单据主键ID
		this.getModel().setValue("id", ORM.create().genLongId(this.getModel().getDataEntityType()));

		// The id must already be set above, because destinationBillId is read from the new entity;
		// the source's attachmentpanel files go to the same panel key on this bill.
		Object adjustId = this.getView().getFormShowParameter().getCustomParam("adjustId");
		if (adjustId != null) {
			DynamicObject adjust = BusinessDataServiceHelper.loadSingle(adjustId, "pmas_projfundsource");
			String sourceBillFormId = adjust.getDynamicObjectType().toString();
			Object sourceBillId = adjust.getPkValue();
			String destinationFormId = this.getView().getFormShowParameter().getFormId();
			Object destinationBillId = this.getModel().getDataEntity().getPkValue();
			FileAttachmentHelper.copyFileFromAToB(sourceBillFormId, sourceBillId, ATTACHMENTPANEL, destinationFormId,
					destinationBillId, ATTACHMENTPANEL);
		}

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// For an adjustment, totaloldamount and totalamount both start at the previous total, so
		// totaldiffamount begins at zero.
		Object adjustId = this.getView().getFormShowParameter().getCustomParam("adjustId");
		// 项目分类
		DynamicObject projectObj = (DynamicObject) this.getModel().getValue("project");
		if (projectObj != null) {
			this.getModel().setValue("projkind", projectObj.get("group"));
		}
		Object orgId;
		if (adjustId != null) {
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(adjustId, "pmas_projfundsource");
			DynamicObject project = obj.getDynamicObject("project");
			this.getModel().setValue("project", project);
			this.getModel().setValue("projkind", project.getDynamicObject("group"));
			this.getModel().setValue("type", BillTypeEnum.ADJUST.getValue());
			// 原资金来源金额
			BigDecimal totalAmount = obj.getBigDecimal("totalamount");
			this.getModel().setValue("totaloldamount", totalAmount);
			this.getModel().setValue("totalamount", totalAmount);

			this.getModel().setValue("yearbudgetapproveamt", obj.getBigDecimal("yearbudgetapproveamt"));
			this.getModel().setValue("budgetperiod", obj.get("budgetperiod"));
			this.getModel().setValue("budgetproname", obj.get("budgetproname"));
			this.getModel().setValue("budgetpronumber", obj.get("budgetpronumber"));
			this.getModel().setValue("org", obj.getDynamicObject("org"));
			this.getModel().setValue("year", obj.get("year"));
			// 版本号
			BigDecimal newVersion = obj.getBigDecimal("version").add(BigDecimal.ONE).setScale(1);
			this.getModel().setValue("version", newVersion);
			// 单据名称
			this.getModel().setValue("billname", String.format(
					ResManager.loadKDString("%1$s-资金来源%2$s", "FundSourceBillPlugin_0", "pmgt-pmas-formplugin"),
					project.getString("name"), newVersion.toPlainString()));

			this.getModel().setValue("createorg", obj.get("createorg"));

			this.getView().setEnable(Boolean.FALSE, "createorg");

			// 资金来源
			DynamicObjectCollection entries = obj.getDynamicObjectCollection("fundentry");
			// Each previous row becomes a new row, so copied rows hold the first indexes, which
			// beforeDoOperation relies on. The old currententryamt is kept as oldamount so that
			// later edits yield diffamount, and sourcetype and amount are locked on these rows.
			for (DynamicObject entry : entries) {
				int rowIndex = this.getModel().createNewEntryRow("fundentry");
				// 资金来源
				this.getModel().setValue("sourcetype", entry.get("sourcetype"), rowIndex);
				// 金额
				this.getModel().setValue("amount", entry.get("amount"), rowIndex);
				// 原金额
				this.getModel().setValue("oldamount", entry.get("currententryamt"), rowIndex);
				// 备注
				this.getModel().setValue("note", entry.get("note"), rowIndex);
				
				this.getModel().setValue("formofinvest", entry.get("formofinvest"), rowIndex);
				this.getModel().setValue("investcurrency", entry.get("investcurrency"), rowIndex);
				this.getModel().setValue("scale", entry.get("scale"), rowIndex);

				this.getView().setEnable(false, rowIndex, "sourcetype", "amount");
			}
			this.getView().updateView("fundentry");
			// orgId feeds the budget control query below; it comes from the source bill for
			// adjustments and from the form's own org otherwise.
			orgId = obj.getDynamicObject("org").getPkValue();
		} else {
			this.getView().setVisible(false, "bar_unaudit");
			orgId = ((DynamicObject) this.getModel().getValue("org")).getPkValue();
		}
		BigDecimal version = this.getModel().getDataEntity()
				.getBigDecimal("version");

		// A version above 1 marks an adjustment, so createorg is locked again when a saved
		// adjustment is reopened.
		if (version.compareTo(BigDecimal.ONE) > 0) {
			this.getView().setEnable(Boolean.FALSE, "createorg");
		}

		// 设置项目总资金是否允许录入
		int entryRowCount = this.getModel().getEntryRowCount("fundentry");
		// totalamount can be typed in only while there are no fund rows; once rows exist it is
		// derived from them.
		if (entryRowCount < 1) {
			this.getView().setEnable(true, "totalamount");
		} else {
			this.getView().setEnable(false, "totalamount");
		}

		// Asks the external BgControlService whether pmas_projfundsource is controlled for this
		// org; only a TRUE result shows fieldsetpanelap2, while null or false hides it.
		Boolean result = (Boolean) DispatchServiceHelper.invokeBizService("epm", "eb", "BgControlService", "isControl",
				new Object[] { "pmas_projfundsource", orgId });
		if (result != null && result) {
			this.getView().setVisible(true, "fieldsetpanelap2");
		} else {
			this.getView().setVisible(false, "fieldsetpanelap2");
		}
		// Clears the dirty flag so that the values filled in during binding don't count as user
		// edits.
		this.getModel().setDataChanged(false);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		switch (operateKey) {
		case DELETEENTRY:
			BigDecimal version = (BigDecimal) this.getModel().getValue("version");
			// Applies only to versions above 1.0. Rows copied from the previous bill sit at
			// indexes 0 to len-1, so selecting any of them cancels the delete. For example, with 3
			// previous rows the selection {1,4} is refused because 1 ≤ 2, while {3,4} is allowed.
			if (version.compareTo(new BigDecimal("1.0")) > 0) {

				EntryGrid grid = this.getControl("fundentry");

				int[] selectRows = grid.getSelectRows();

				boolean valid = true;
				DynamicObject lastVersionFundSource = getLastVersionFundSource();
				DynamicObjectCollection entries = lastVersionFundSource
						.getDynamicObjectCollection("fundentry");
				int len = entries.size();
				// 校验选中行是否有原有资金录入的
				if (len > 0) {
					for (int row : selectRows) {
						if (row <= len - 1) {
							valid = false;
							break;
						}
					}
				}
				if (!valid) {
					this.getView().showTipNotification(
							ResManager.loadKDString("上版本的资金来源不能删除，请将金额设为0。",
									"FundSourceBillPlugin_1", "pmgt-pmas-formplugin"));
					args.setCancel(true);
					return;
				}
			}
			break;
		}
	}

	/**
	 * Finds the bill of the same project and year whose version is one lower (for example 3.0 gives 2.0),
	 * loading id, billno and fundentry, and returns the first match.
	 */
	private DynamicObject getLastVersionFundSource() {
		DynamicObject pro = (DynamicObject) this.getModel().getValue("project");

		BigDecimal version = (BigDecimal) this.getModel().getValue("version");
		QFilter qFilter = new QFilter("version", "=",
				version.subtract(new BigDecimal("1.0").setScale(1)));
		qFilter.and(new QFilter("project", "=", pro.getPkValue()));
		qFilter.and(new QFilter("year", "=", this.getModel().getValue("year")));

		DynamicObject[] fundBills = QueryDataServiceUtils.loadDyn("pmas_projfundsource",
				"id,billno,fundentry", new QFilter[] { qFilter });
		return fundBills[0];
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		switch (operateKey) {
		case DELETEENTRY:
			// After rows are removed, the total, the diff, the scales and curinvestamt are
			// recomputed. totalamount is opened for input again only when no rows remain.
			this.setTotalAmoutAndTotaldiffAmout();
			// 设置项目总资金是否允许录入
			int entryRowCount = this.getModel().getEntryRowCount("fundentry");
			if (entryRowCount < 1) {
				this.getView().setEnable(true, "totalamount");
			}
			setEntryScale();
			//已计入项目资金合计
			DynamicObjectCollection entryEntity = this.getModel()
					.getEntryEntity("fundentry");
			BigDecimal sum = BigDecimal.ZERO;
			if (entryEntity.size() > 0) {
				// curinvestamt is the sum of currententryamt over all remaining rows, and it stays
				// 0 when the grid is empty.
				sum = entryEntity.stream().map(obj -> obj.getBigDecimal("currententryamt")).reduce(BigDecimal::add)
						.orElse(BigDecimal.ZERO);
			}
			this.getModel().setValue("curinvestamt", sum);
			break;
		case "newentry":
			// A new row means the total will come from the entries, so manual input is closed.
			this.getView().setEnable(Boolean.FALSE, "totalamount");
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// Only the first change in the set is read, and its row index addresses the entry fields
		// set below.
		ChangeData changeData = e.getChangeSet()[0];
		int rowIndex = changeData.getRowIndex();
		switch (key) {
		case "amount":
			// 分录金额合计达到上限时禁止录入
			EntryGrid grid = this.getControl("fundentry");
			// The grid sum already includes the new value. Resetting the amount to 0 fires this
			// handler again with a smaller sum, and that second pass recalculates the totals.
			BigDecimal sumOfNotConsiderCur = grid.getSum("amount");
			BigDecimal maximum = new BigDecimal(MAXIMUM);
			if (maximum.compareTo(sumOfNotConsiderCur) <= 0) {
				this.getView().showTipNotification(ResManager.loadKDString("项目总资金超过限额，请重新填写。",
						"FundSourceBillPlugin_2", "pmgt-pmas-formplugin"));
				this.getModel().setValue("amount", 0, rowIndex);
			} else {
				this.setTotalAmoutAndTotaldiffAmout();
				setEntryScale();
			}
			break;
		case "investcurrency":
			// A currency change alters the conversion into the header currency, so only the total
			// is refreshed; scale uses raw amounts and is left as is.
			setTotalAmoutAndTotaldiffAmout();
			break;
		case "project":
			DynamicObject projectObj = (DynamicObject) changeData.getNewValue();
			if (projectObj != null) {
				this.getModel().setValue("projkind", projectObj.get("group"));
			}
			break;
		case "totalamount":
			String type = (String) this.getModel().getValue("type");
			// 仅调整单显示该字段差额
			if (StringUtils.equals(BillTypeEnum.ADJUST.getValue(), type)) {
				BigDecimal newAmount = NumberHelper.toBigDecimal(changeData.getNewValue());
				BigDecimal oldAmount = NumberHelper
						.toBigDecimal(this.getModel().getValue("totaloldamount", rowIndex));
				this.getModel().setValue("totaldiffamount",
						newAmount.subtract(oldAmount), rowIndex);
			}
			break;
		case "year":
			DynamicObject project = (DynamicObject) this.getModel()
					.getValue("project");
			Object adjustId = this.getView().getFormShowParameter().getCustomParam("adjustId");
			Date year = (Date) this.getModel().getValue("year");
			// Checked only on non-adjustment bills that have both a project and a year. The
			// calendar year is taken in the system time zone, and if any other bill of this project
			// exists in that year, the year reverts to its old value.
			if (project != null && adjustId == null && year != null) {
				QFilter filter = new QFilter("project", "=",
						Long.parseLong(project.getPkValue().toString()));
				LocalDate localDate = year.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
				filter.and("YEAR(year)", "=", localDate.getYear());
				filter.and("id", "!=", this.getModel().getDataEntity().getPkValue());
				DynamicObject[] fundBills = QueryDataServiceUtils.loadDyn("pmas_projfundsource",
						"id", new QFilter[] { filter });
				if (fundBills.length != 0) {
					this.getView().showTipNotification(
							ResManager.loadKDString("当前项目下已存在该年度的资金来源，请重新选择年度。",
									"FundSourceBillPlugin_3", "pmgt-pmas-formplugin"));
					this.getModel().setValue("year", changeData.getOldValue());
				}
			}

			break;
		case "currententryamt":
			DynamicObjectCollection entryEntity = this.getModel()
					.getEntryEntity("fundentry");
			BigDecimal sum = BigDecimal.ZERO;
			// curinvestamt is re-summed over every row, not only the edited one.
			if (entryEntity.size() > 0) {
				sum = entryEntity.stream().map(obj -> obj.getBigDecimal("currententryamt")).reduce(BigDecimal::add)
						.orElse(BigDecimal.ZERO);
			}
			this.getModel().setValue("curinvestamt", sum);
			BigDecimal newAmount = NumberHelper.toBigDecimal(changeData.getNewValue());
			// diffamount changes for a zero or positive new value (a row set to 0 gives minus its
			// oldamount); a negative entry leaves the row's previous diffamount as it was.
			if(newAmount.compareTo(BigDecimal.ZERO)>=0){
				BigDecimal oldAmount = NumberHelper
						.toBigDecimal(this.getModel().getValue("oldamount", rowIndex));
				this.getModel().setValue("diffamount",
						newAmount.subtract(oldAmount), rowIndex);
			}
			
			break;
		}
	}

	/***
	 * 比例(%)
	 * L=C/Σc
	 */
	protected void setEntryScale() {
		// Each row's scale is its amount divided by the sum of all amounts, to 10 decimals rounded
		// half up, times 100: amounts 30 and 70 give 30 and 70. When the sum is not positive,
		// every scale is 0. Rows are changed in place, so updateEntryCache and updateView push the
		// change to the model cache and the grid.
		DynamicObjectCollection entryEntity = this.getModel()
				.getEntryEntity("fundentry");
		if (!entryEntity.isEmpty()) {
			BigDecimal sum = entryEntity.stream().map((row) -> row.getBigDecimal("amount")).reduce(BigDecimal::add)
					.orElse(BigDecimal.ZERO);
			for (DynamicObject entry : entryEntity) {
				BigDecimal amount = entry.getBigDecimal("amount");

				if (sum.compareTo(BigDecimal.ZERO) > 0) {
					entry.set("scale", amount.divide(sum, 10, RoundingMode.HALF_UP).multiply(new BigDecimal(100)));
				} else {
					entry.set("scale", BigDecimal.ZERO);
				}
			}
		}
		this.getModel().updateEntryCache(entryEntity);
		this.getView().updateView("fundentry");
	}

	/***
	 * 设置投资总额及差额
	 */
	protected void setTotalAmoutAndTotaldiffAmout() {
		// A row counts only if it has an investcurrency and a nonzero amount. Its amount is
		// converted into the header currency at today's rate from the org's exchange rate table,
		// and a missing or zero rate counts as 1. For example, 100 at rate 7 plus 50 with no rate
		// gives 750. An empty grid gives 0.
		DynamicObjectCollection entryEntity = this.getModel()
				.getEntryEntity("fundentry");
		BigDecimal sum = new BigDecimal(0);
		if (!entryEntity.isEmpty()) {
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
			DynamicObject exRateTable = null;
			if (org != null) {
				exRateTable = CurrencyHelper.getExRateTable((Long) org.getPkValue());
			}

			// Without an org, a currency or a rate table, the raw grid sum is used with no
			// conversion, and the method returns before totaldiffamount is recalculated.
			if (org == null || currency == null || exRateTable == null) {
				// 若未选择组织或币别或汇率表，用分录金额相加赋值投资总额
				EntryGrid grid = this.getControl("fundentry");
				BigDecimal sumOfNotConsiderCur = grid.getSum("amount");
				this.getModel().setValue("totalamount", sumOfNotConsiderCur);
				return;
			}
			Long targCurId = (Long) currency.getPkValue();
			Long exRateTableId = (Long) exRateTable.getPkValue();

			for (DynamicObject row : entryEntity) {
				// 当前分录币别 currentCur
				DynamicObject currentCur = row.getDynamicObject("investcurrency");
				BigDecimal currentAmount = row.getBigDecimal("amount");

				if (currentCur != null && currentAmount != null && currentAmount.compareTo(BigDecimal.ZERO) != 0) {
					Long srcCurId = (Long) currentCur.getPkValue();

					BigDecimal exchangeRate = CurrencyHelper.getExChangeRate(srcCurId, targCurId, exRateTableId,
							new Date());
					if (exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
						exchangeRate = BigDecimal.ONE;
					}
					BigDecimal convertedAmount = currentAmount.multiply(exchangeRate);
					sum = sum.add(convertedAmount);
				}
			}
		}
		// Setting totalamount also fires propertyChanged for totalamount, which on adjustments
		// writes the same difference that is computed below.
		this.getModel().setValue("totalamount", sum);
		this.getView().updateView("totalamount");
		BigDecimal totalAmout = NumberHelper
				.toBigDecimal(this.getModel().getValue("totalamount"));
		BigDecimal totalOldAmout = NumberHelper
				.toBigDecimal(this.getModel().getValue("totaloldamount"));
		this.getModel().setValue("totaldiffamount",
				totalAmout.subtract(totalOldAmout));
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
		String key = e.getProperty().getName();

		switch (key) {
		case "project":
			// 按组织权限过滤项目，并排除所选年度已有资金来源的项目
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			List<Long> orgList = new ArrayList<Long>();
			orgList.add((Long) org.getPkValue());
			// 获取有权限的项目列表
			Map<Object, String> projects = ProjectPermissionHelper.getEntityPermProjByOrgList(orgList, true,
					"pmas_projfundsource", "new");
			// The map's key set is a view, so the removals below also drop those projects from the
			// map.
			Set<Object> projectIds = projects.keySet();
			QFilter filter = new QFilter("project", "in", projectIds);

			// With no year chosen, the filter matches bills of any year, so every project that has
			// any fund source bill is dropped.
			if (this.getModel().getValue("year") != null) {
				Date year = (Date) this.getModel().getValue("year");
				LocalDate localDate = year.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
				filter.and("YEAR(year)", "=", localDate.getYear());
			}
			DynamicObject[] fundBills = QueryDataServiceUtils.loadDyn("pmas_projfundsource",
					"project", new QFilter[] { filter });
			if (fundBills.length != 0) {
				// 过滤出当前组织当前年度下已经存在的资金来源的项目
				for (DynamicObject bill : fundBills) {
					projectIds.remove((bill.getDynamicObject("project").getPkValue()));
				}
			}
			// The remaining ids become an extra id-in filter on the project list that is about
			// to open; with none left, the list offers no project.
			ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
			param.getListFilterParameter().getQFilters()
					.add(new QFilter("id", "in", projectIds.toArray(new Object[projectIds.size()])));

			break;
		}
	}
}
