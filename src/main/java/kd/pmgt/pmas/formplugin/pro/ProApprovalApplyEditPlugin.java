/*
 * Drives the edit form of a project approval application. The header's company, apply date and
 * project kind are filled when the form opens. Picking a proposal copies its fields and funding
 * rows into the bill. Funding rows keep the header total, annual amount and per-row scale in step.
 * Lookups for proposal, organisations and leader are narrowed by query filters, and the planned
 * dates produce a build period. A proposal switch goes through a confirm dialog, with the previous
 * proposal key held in the page cache until the user answers.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pmgt.pmas.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * Registered as its own F7 listener, so every lookup bound in registerListener arrives in
 * beforeF7Select and is told apart by property name.
 */
public class ProApprovalApplyEditPlugin extends AbstractPmasBillPlugin implements BeforeF7SelectListener {

	/**
	 * Action id tying the leader list opened in beforeF7Select to the handler that receives its
	 * selection in closedCallBack.
	 */
	private final static String CALLBACK_PROLEADER = "callback_proleader";

	@Override
	public void afterCreateNewData(EventObject e) {
		// Pre-fills the apply date with the current moment on every new bill; the user can still
		// change it.
		this.getModel().setValue("projectapplydate", new Date());
	}

	/**
	 * 以查看状态在新页签中打开项目建议书
	 */
	private FormShowParameter buildShowProposal(Object pkId) {
		// When no proposal with this key exists, neither key nor form id is set, so the returned
		// parameter opens without a record.
		boolean existSelf = QueryServiceHelper.exists("pmim_projectproposal", pkId);
		BillShowParameter showParameter = new BillShowParameter();
		if (existSelf) {
			showParameter.setPkId(pkId);
			showParameter.setFormId("pmim_projectproposal");
		}
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.VIEW);
		return showParameter;
	}

	/**
	 * 设置项目类型
	 */
	protected void setProjectKind() {
		// The project kind arrives as a string custom parameter from whoever opened the form; it
		// is parsed to a long before being written to group, so a non-numeric value would throw.
		BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
		String projectKindId = parameter.getCustomParam("group");
		if (StringUtils.isNotEmpty(projectKindId))
			this.getModel().setValue("group", Long.parseLong(projectKindId));

	}

	/**
	 * 绑定数据后
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Proposal, project org, implement org and leader all route their lookups through
		// beforeF7Select on this plugin.
		BasedataEdit proposal = this.getControl("proproposal");
		proposal.addBeforeF7SelectListener(this);
		BasedataEdit projectorg = this.getControl("projectorg");
		projectorg.addBeforeF7SelectListener(this);
		BasedataEdit implementorg = this.getControl("implementorg");
		implementorg.addBeforeF7SelectListener(this);

		BasedataEdit proleader = this.getControl("proleader");
		proleader.addBeforeF7SelectListener(this);

		proposal.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
			// Cancelling the default detail view and opening the proposal bill instead shows the
			// full proposal, read-only, in a new main tab.
			beforeF7ViewDetailEvent.setCancel(true);
			this.getView().showForm(buildShowProposal(beforeF7ViewDetailEvent.getPkId()));
		});
	}

	/**
	 * 绑定数据之前
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Project kind is applied before binding so the proposal lookup can already filter on it.
		setProjectKind();

		String billStatus = (String) getModel().getValue("billstatus");
		// Only temp-saved bills get their company reset; bills in any other status keep their
		// stored company.
		if (billStatus.equals(StatusEnum.TEMPSAVE.getValue())) {
			long orgId = RequestContext.get().getOrgId();
			DynamicObject org = getSuperCompanyOrg(orgId);
			if (null != org) {
				getModel().setValue("company", org.getPkValue());
			} else {
				// Falls back to the login org itself when no superior company is found.
				getModel().setValue("company", orgId);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String key = args.getOperateKey();
		// Row count is read after the operation has run, so on delete it already reflects the
		// removed row.
		int entrySize = this.getModel().getEntryRowCount("sourceentry");
		switch (key) {
		case "newentry":
			// Once rows exist, the header totals are derived from them, so they are locked against
			// manual entry.
			getView().setEnable(false, new String[] { "totalamount", "annualamount" });
			break;
		case "deleteentry":
			if (entrySize == 0) {
				// With the last row gone, the totals are editable again and the recomputations
				// below set them to zero.
				getView().setEnable(true, new String[] { "totalamount", "annualamount" });
			}
			totalAmountChanged();
			AnnualAmountChanged();
			break;
		default:
			break;
		}
	}

	/**
	 * 获取当前用户当前机构对应上级公司对应的组织对象
	 */
	protected DynamicObject getSuperCompanyOrg(long orgId) {
		// Returns null both when the lookup yields an empty map and when the map has no id,
		// letting the caller choose its fallback.
		Map<String, Object> mapOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
		if (!mapOrg.isEmpty()) {
			Object id = mapOrg.get("id");
			if (id != null) {
				return BusinessDataServiceHelper.loadSingle(id, "bos_org",
						"id,name,number");
			}
		}
		return null;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);

		String name = e.getProperty().getName();
		ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
		List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
		switch (name) {
		case "proproposal":
			// 项目建议书参照
			this.addProposalF7QueryFilterAndCallBack(param, this.getModel().getDataEntity());
			break;
		case "projectorg":
		case "implementorg":
			// 项目单位及实施单位参照

			// 取得当前用户拥有的所有部门主键
			List<Long> departments = UserServiceHelper.getUserDepartment(RequestContext.get().getCurrUserId(), false);
			// A user with no departments is scoped to the current login org instead.
			List<Long> orgIdList = new ArrayList<>();
			if (departments.isEmpty()) {
				orgIdList.add(RequestContext.get().getOrgId());
			} else {
				orgIdList.addAll(departments);
			}
			List<Long> corporateOrgList = getCorporateOrgList(orgIdList);
			// An empty result adds no filter, so the lookup then lists every org it would show by
			// default.
			if (!corporateOrgList.isEmpty()) {
				qFilterList.add(new QFilter("id", "in", corporateOrgList));
			}
			break;
		case "proleader":
			param.setF7Style(3);
			long currUserId = RequestContext.get().getCurrUserId();
			// Leaders are limited to users whose department lies in the current user's org ranges;
			// with no ranges the list is unfiltered.
			List<Long> userOrgRanges = UserOrgRangeHelper.getUserOrgRanges(currUserId);
			if (userOrgRanges.size() > 0) {
				qFilterList.add(new QFilter("entryentity.dpt.id", "in", userOrgRanges));
			}
			// The selection comes back through closedCallBack rather than the normal field
			// binding.
			CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACK_PROLEADER);
			param.setCloseCallBack(closeCallBack);
			break;
		default:
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change is read, so a batch change across several rows is handled as if
		// only its first row changed.
		ChangeData changeData = changeSet[0];
		Object newValue = changeData.getNewValue();
		Object oldValue = changeData.getOldValue();
		switch (name) {
		// 立项负责人
		case "proleader":
			if (newValue != null) {
				DynamicObject leader = (DynamicObject) newValue;
				// Copies the chosen user's phone into the contact field whenever a leader is set;
				// clearing the leader leaves the contact as it was.
				getModel().setValue("leaderconttype", leader.getString("phone"));
			}
			break;
		case "proproposal":
			// A first pick, with no previous proposal, loads directly; replacing one needs the
			// user's consent because loading overwrites header fields and rows.
			if (oldValue != null) {
				this.getView().showConfirm(
						ResManager.loadKDString("切换项目建议书将会切换部分字段信息和分录信息。", "ProApprovalApplyEditPlugin_0",
								"pmgt-pmas-formplugin", new Object[] {}),
						MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(name));
				// 备份原来的值
				getPageCache().put(name, ((DynamicObject) oldValue).getPkValue().toString());
				// Returning here also skips the date handling at the end of this method.
				return;
			}
			// With no break after this call, execution continues into the entrytotalamount case,
			// so the header total and row scales are recomputed from the rows just loaded. A
			// proposal without funding rows keeps the approved total it copied.
			this.projectProposalChanged(newValue);
			if (getModel().getEntryRowCount("sourceentry") == 0) {
				break;
			}
		// 融资总金额变化
		case "entrytotalamount":
			totalAmountChanged();
			break;
		case "entryannualamt":
			AnnualAmountChanged();
			break;
		case "projectcurrency":
			DynamicObjectCollection entryEntity = getModel().getEntryEntity("sourceentry");
			DynamicObject currency = (DynamicObject)newValue;
			// Every funding row follows the header currency; clearing the header currency clears
			// it on every row.
			for(DynamicObject entry : entryEntity) {
				entry.set("entrycurrency", (currency != null ? currency.getPkValue() : null));

			}
			getModel().updateEntryCache(entryEntity);
			break;

		default:
			break;
		}
		// Runs after every handled change; only the two plan date fields do anything there.
		this.handleDateEvents(name);
	}

	protected void totalAmountChanged() {
		// 总融资金额发生变化时，计算比例
		final DynamicObjectCollection entryEntity = getModel().getEntryEntity("sourceentry");

		// An empty entry gives zero through orElse, so the total becomes zero rather than null.
		BigDecimal sum = entryEntity.stream().map(obj -> obj.getBigDecimal("entrytotalamount"))
				.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
		getModel().setValue("totalamount", sum);
		for (final DynamicObject entry : entryEntity) {
			final BigDecimal totalAmount = entry.getBigDecimal("entrytotalamount");
			// Scale is each row's share of the total to ten decimals: rows of 300 and 100 give a
			// sum of 400 and scales 0.7500000000 and 0.2500000000. A total of zero or below sets
			// every scale to zero instead of dividing.
			if (sum.compareTo(BigDecimal.ZERO) > 0) {
				entry.set("entryscale", totalAmount.divide(sum, 10, RoundingMode.HALF_UP));
			} else {
				entry.set("entryscale", BigDecimal.ZERO);
			}
		}
		// Rows were changed on the data objects directly, so the entry cache and the grid are
		// refreshed to show the new scales.
		getModel().updateEntryCache(entryEntity);
		getView().updateView("sourceentry");

	}

	protected void AnnualAmountChanged() {
		// 本年度融资金额发生变化时,汇总分录的本年度融资金额
		final DynamicObjectCollection entryEntity = getModel().getEntryEntity("sourceentry");
		// Sums the rows' annual amounts into the header; unlike the total, no per-row scale
		// depends on it.
		BigDecimal amount = entryEntity.stream().map(obj -> obj.getBigDecimal("entryannualamt"))
				.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
		getModel().setValue("annualamount", amount);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String key = event.getCallBackId();
		switch (key) {
		case "proproposal":
			// By now the model already holds the newly picked proposal, so confirming reloads from
			// that value.
			if (event.getResult().equals(MessageBoxResult.Yes)) {
				// 确认,加载最新数据
				Object proposal = this.getModel().getValue(key);
				projectProposalChanged(proposal);
			} else {
				// 恢复原来的值
				doOldValueReback(key);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		switch (actionId) {
		case CALLBACK_PROLEADER:
			proLeaderCloseCallBack(e);
			break;
		default:
			break;
		}
	}

	private void proLeaderCloseCallBack(ClosedCallBackEvent e) {
		// The return data is null when the list closes without a choice; with a multi-row
		// selection only the first row is used.
		ListSelectedRowCollection userObjCollection = (ListSelectedRowCollection) e.getReturnData();
		if (userObjCollection != null) {
			Object userPkValue = userObjCollection.get(0).getPrimaryKeyValue();
			DynamicObject dataEntity = this.getModel().getDataEntity();
			DynamicObject user = BusinessDataServiceHelper.loadSingle(userPkValue, "bos_user", "id,phone");
			// Leader and phone are written straight onto the data entity, and the whole view is
			// refreshed so the form shows them.
			dataEntity.set("proleader", user);
			dataEntity.set("leaderconttype", user.getString("phone"));
			this.getView().updateView();
		}
	}

	// 选择建议书后联动数据加载。
	protected void projectProposalChanged(Object newValue) {
		DynamicObject proposal = (DynamicObject) newValue;
		if (proposal != null) {
			// Reloads the complete proposal by key so its header amounts and funding rows are all
			// available for copying.
			proposal = BusinessDataServiceHelper.loadSingle(proposal.getPkValue(), "pmim_projectproposal");
			getModel().setValue("billname", proposal.getString("billname"));
			getModel().setValue("investdirection", proposal.getString("investdirection"));
			getModel().setValue("investkind", proposal.getString("investkind"));
			// The industry kind field is filled from the proposal's projectstatus field.
			getModel().setValue("industrykind", proposal.getDynamicObject("projectstatus"));
			// 行业 相关字段
			getModel().setValue("industry", proposal.getDynamicObject("industry"));
			getModel().setValue("projectcurrency", proposal.getDynamicObject("currency"));
			getModel().setValue("isplanpro", proposal.get("proinplan"));

			// 总批准投资金额特殊处理
			getModel().setValue("totalamount", proposal.getBigDecimal("proinvestbudappamt"));
			getModel().setValue("annualamount", proposal.getBigDecimal("yearbugapprovalamt"));
			getModel().setValue("proinvestbudappamt", proposal.getBigDecimal("proinvestbudappamt"));
			getModel().setValue("yearbugapprovalamt", proposal.getBigDecimal("yearbugapprovalamt"));
			this.handleProposalEntry(proposal);

		} else {
			getModel().setValue("billname", null);
			getModel().setValue("investdirection", null);
			getModel().setValue("investkind", null);
			getModel().setValue("industry", null);
			getModel().setValue("industrykind", null);
			// Clearing the proposal resets the bill: the currency goes back to the CNY record and
			// all funding rows are removed.
			DynamicObject currency = this.getCNYCurrency();
			// The CNY currency record must exist, since its key is read without a null check.
			getModel().setValue("projectcurrency", currency.getPkValue());
			getModel().setValue("isplanpro", false);
			getModel().setValue("totalamount", null);
			getModel().setValue("annualamount", null);
			getModel().setValue("proinvestbudappamt", null);
			getModel().setValue("yearbugapprovalamt", null);
			getModel().deleteEntryData("sourceentry");
			getView().setEnable(true, new String[] { "totalamount", "annualamount" });
		}
	}

	protected DynamicObject getCNYCurrency() {

		QFilter numberFilter = new QFilter("number", "=", "CNY");
		return BusinessDataServiceHelper.loadSingle("bd_currency", "", new QFilter[] { numberFilter });
	}

	// 取消切换建议书，还原原来的值
	protected void doOldValueReback(String key) {
		// Expects the key saved by propertyChanged; the cached string is parsed back to a long id.
		String oldValue = getPageCache().get(key);
		Long id  = Long.parseLong(oldValue);
		// The restore is wrapped in beginInit and endInit so setting the old value is not handled
		// as a new proposal change that would raise the confirm again.
		getModel().beginInit();
		getModel().setValue(key, id);
		getView().updateView(key);
		getModel().endInit();

	}

	// 处理建议书的融资分录
	protected void handleProposalEntry(DynamicObject proposal) {
		// 先删除原来的分录数据
		DynamicObjectCollection proposalSourceEntry = proposal.getDynamicObjectCollection("sourceentry");
		// Existing rows are always removed first, so an earlier proposal's rows never mix with the
		// new ones.
		getModel().deleteEntryData("sourceentry");
		getView().setEnable(true, new String[] { "totalamount", "annualamount" });
		DynamicObjectCollection sourceEntry = getModel().getEntryEntity("sourceentry");
		// A proposal without funding rows leaves the totals editable and the approved amounts
		// copied earlier unchanged.
		if (proposalSourceEntry.size() > 0) {
			BigDecimal totalAmount = BigDecimal.ZERO;
			BigDecimal annualAmount = BigDecimal.ZERO;
			for (DynamicObject entry : proposalSourceEntry) {
				// Each new row uses the bill entry's own type, mapping the proposal's source
				// fields onto this bill's row fields one by one.
				DynamicObject source = new DynamicObject(sourceEntry.getDynamicObjectType());
				source.set("entryfundresource", entry.getDynamicObject("sourceentry_fundresource"));
				source.set("entrycaptialform", entry.getString("sourceentry_formofinvest"));

                BigDecimal sourceAmount = entry.getBigDecimal("sourceentry_amount");
                source.set("entrytotalamount", sourceAmount);
                totalAmount = totalAmount.add(sourceAmount);

                BigDecimal sourceAnnualAmount = entry.getBigDecimal("currententryamt");
                source.set("entryannualamt", sourceAnnualAmount);
                annualAmount = annualAmount.add(sourceAnnualAmount);

                // The proposal stores percentages; dividing by 100 keeps the source scale, so
                // 25.00 becomes 0.25.
                source.set("entryscale", entry.getBigDecimal("sourceentry_scale").divide(BigDecimal.valueOf(100), RoundingMode.HALF_UP));
                source.set("entryremark", entry.getString("sourceentry_remark"));
				sourceEntry.add(source);
			}
			// Row sums replace the header totals, which are then locked because the rows now drive
			// them.
			updateSpecialAmount(totalAmount, annualAmount, false);
			getModel().updateEntryCache(sourceEntry);
			getView().updateView("sourceentry");
		}
	}

	protected void updateSpecialAmount(BigDecimal totalAmount, BigDecimal annualAmount, boolean isEnable) {
		this.getModel().setValue("totalamount", totalAmount);
		this.getModel().setValue("annualamount", annualAmount);
		// Always locks both totals; the isEnable argument does not change that.
		this.getView().setEnable(false, new String[] { "totalamount", "annualamount" });
	}

	// 处理日期特殊事件的逻辑
	protected void handleDateEvents(String name) {
		Date planBeginDate = (Date) getModel().getValue("planbegindate");
		Date planEndDate = (Date) getModel().getValue("planenddate");
		switch (name) {
		case "planbegindate":
			// A begin date after the end date is rejected: a tip is shown and the date just
			// entered is cleared, leaving the other date as it was.
			if (null != planEndDate && null != planBeginDate && planBeginDate.compareTo(planEndDate) > 0) {
				this.getView().showTipNotification(ResManager.loadKDString("计划完成日期不得早于计划开始日期。",
						"ProApprovalApplyEditPlugin_1", "pmgt-pmas-formplugin", new Object[] {}));
				getModel().setValue("planbegindate", null);
			} else {
				if (null != planBeginDate) {
					// 设置建设期
					if (planEndDate != null) {
						setPeriod(planBeginDate, planEndDate);
					}
				} else {
					// Clearing the begin date clears the period as well.
					getModel().setValue("investperiod", null);
				}
			}
			break;
		case "planenddate":
			if (null != planEndDate && null != planBeginDate && planBeginDate.compareTo(planEndDate) > 0) {
				this.getView().showTipNotification(ResManager.loadKDString("计划完成日期不得早于计划开始日期。",
						"ProApprovalApplyEditPlugin_1", "pmgt-pmas-formplugin", new Object[] {}));
				// Same rule as the begin date, but here the end date just entered is the one
				// cleared.
				getModel().setValue("planenddate", null);
			} else {
				if (null != planEndDate) {
					if (planBeginDate != null) {
						setPeriod(planBeginDate, planEndDate);
					}
				} else {
					getModel().setValue("investperiod", null);
				}
			}
			break;
		default:
			break;
		}
	}

	protected void setPeriod(Date planBeginDate, Date planEndDate) {
		// Only year, month and day-of-month are compared; time of day is ignored.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(planBeginDate);
		int startYear = calendar.get(Calendar.YEAR);
		int startMonth = calendar.get(Calendar.MONTH) + 1;
		int startDay = calendar.get(Calendar.DAY_OF_MONTH);
		calendar.clear();
		calendar.setTime(planEndDate);
		int endYear = calendar.get(Calendar.YEAR);
		int endMonth = calendar.get(Calendar.MONTH) + 1;
		int endDay = calendar.get(Calendar.DAY_OF_MONTH);
		// Finishing in the same calendar month on or after the start day counts one extra month:
		// start on the 10th of March and end two years later on the 15th of March gives endMonth
		// 4, so the period is 2 years 1 month.
		if (endMonth == startMonth && endDay >= startDay) {
			endMonth += 1;
		}
		if (endMonth < startMonth) {
			endYear -= 1;
			endMonth += 12;
		}
		getModel().setValue("investperiod",
				String.format(ResManager.loadKDString("%1$s年%2$s月", "ProApprovalApplyEditPlugin_2",
						"pmgt-pmas-formplugin", new Object[] {}), endYear - startYear, endMonth - startMonth));
	}

	protected LocalDate toLocalDate(Date date) {
		// Converts using the JVM's default time zone, so the local date can differ from the
		// instant's UTC date.
		Instant instant = date.toInstant();
		ZoneId zone = ZoneId.systemDefault();
		LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, zone);
		return localDateTime.toLocalDate();
	}

	protected void addProposalF7QueryFilterAndCallBack(ListShowParameter param, DynamicObject obj) {
		DynamicObject kind = obj.getDynamicObject("group");
		
		// Without a project kind on the bill no filter is added, and the lookup lists proposals
		// unrestricted.
		if (kind != null) {
			// 项目类型过滤
			QFilter kindQFilter = new QFilter("projectkind.id", "=", kind.getPkValue());
			// 单据状态过滤
			List<String> bisStatus = new ArrayList<>();
			bisStatus.add("cancel");
			bisStatus.add("approval");
			QFilter cancelQFilter = new QFilter("bizstatus", "not in", bisStatus);
			cancelQFilter.and("status", "=", StatusEnum.CHECKED.getValue());
			kindQFilter.and(cancelQFilter);
			// 当前组织
			DynamicObject org = obj.getDynamicObject("org");

			Object orgPK = null;
			// When the bill has an org, proposals are limited to that org and the org key is also
			// handed to the list as a custom parameter.
			if (org != null) {
				orgPK = org.getPkValue();
				QFilter orgQFilter = new QFilter("org", "=", orgPK);
				param.setCustomParam("org", orgPK);
				kindQFilter.and(orgQFilter);
			}

			// 计划内的
			QFilter isReserveQFilter = new QFilter("reportbudget", "=", Boolean.TRUE);
			kindQFilter.and(isReserveQFilter);
			// 立项建议书申报通过的项目
			QFilter qFilter = new QFilter("inventry.inventry_approvalcon", "=", "pass");
			qFilter.and("inventry.projecttype", "=", "pmim_proposalbill_f7");
			DynamicObject[] declares = QueryDataServiceUtils.loadDyn("pmim_aunualinvestplan",
					String.join(",", "inventry", "inventry_approvalcon", "projectno", "projecttype"),
					new QFilter[] { qFilter });
			Set<Long> proposals = new HashSet<>(16);
			if (declares.length > 0) {
				for (DynamicObject passDeclare : declares) {
					DynamicObjectCollection invEntry = passDeclare.getDynamicObjectCollection("inventry");
					Set<Long> passIds = invEntry.stream()
							.filter(o -> StringUtils.equals(o.getString("projecttype"), "pmim_proposalbill_f7"))
							.filter(o -> StringUtils.equals(o.getString("inventry_approvalcon"), "pass"))
							.map(o -> Long
									.parseLong(o.getDynamicObject("projectno").getPkValue().toString()))
							.collect(Collectors.toSet());

					if (passIds.size() > 0) {
						proposals.addAll(passIds);
					}
				}
				// When no plan line passes, no id filter is added, so proposals are then narrowed
				// by kind, org and budget flag only.
				if (proposals.size() > 0) {
					kindQFilter.and(new QFilter("id", "in", proposals));
				}
			}
			param.getListFilterParameter().getQFilters().add(kindQFilter);

			// The lookup list receives the project kind and a showproject flag set to false.
			Map<String, Object> customParam = new HashMap<>(16);
			customParam.put("group", kind.getPkValue());
			customParam.put("showproject", Boolean.FALSE);
			param.setCustomParams(customParam);
		}
	}

	private List<Long> getCorporateOrgList(List<Long> orgIdList) {
		List<Long> list = new ArrayList<>();
		// Loads all given orgs in one call as admin orgs.
		DynamicObject[] adminOrgs = QueryDataServiceUtils.loadDyn(orgIdList.toArray(),
				EntityMetadataCache.getDataEntityType("bos_adminorg"));
		for (DynamicObject adminOrg : adminOrgs) {
			DynamicObject orgpattern = adminOrg.getDynamicObject("orgpattern");
			String patterntype = orgpattern != null ? orgpattern.getString("patterntype") : null;
			// Orgs of pattern type 1 or 2 are kept as they are; any other org is swapped for its
			// nearest ancestor of those types, and it is dropped when no such ancestor exists.
			if ("1".equals(patterntype) || "2".equals(patterntype)) {
				list.add(adminOrg.getLong("id"));
			} else {
				Long corporateOrg = getParentCorporateOrg(adminOrg.getLong("id"));
				if (corporateOrg != null) {
					list.add(corporateOrg);
				}
			}
		}
		return list;
	}

	/**
	 * Climbs one superior at a time, recursing until an org of pattern type 1 or 2 is found or the
	 * superior list runs out, which yields null.
	 */
	private Long getParentCorporateOrg(Long orgId) {
		if (orgId == null) {
			return null;
		}
		Long parentId = null;
		DynamicObject adminOrg = BusinessDataServiceHelper.loadSingle(orgId,
				EntityMetadataCache.getDataEntityType("bos_adminorg"));
		DynamicObject orgpattern = adminOrg.getDynamicObject("orgpattern");
		if (orgpattern != null && StringUtils.isNotBlank(orgpattern.getString("patterntype"))
				&& ("1".equals(orgpattern.getString("patterntype"))
						|| "2".equals(orgpattern.getString("patterntype")))) {
			return orgId;
		}
		// Only the first superior returned for view "01" is followed at each step.
		List<Long> parentList = OrgUnitServiceHelper.getSuperiorOrgs("01", adminOrg.getLong("id"));

		parentId = (parentList.isEmpty()) ? null : parentList.get(0);
		return getParentCorporateOrg(parentId);
	}
}
