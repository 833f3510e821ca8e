/*
 * Controls the fund source bill list: it keeps the new, edit and delete buttons hidden, checks the
 * adjust, new and unaudit operations before they run, opens the project approval bill from the
 * project name link, and refreshes the list when a form closes with the add-new callback id.
 * Adjust needs exactly one selected row. It then loads that bill, requires a project, and, for a
 * valid bill, requires that no unaudited bill exists for the same project and year. After that it
 * opens a new form seeded with the newest audited valid version. New is blocked when any fund
 * source bill exists for the projects cached under click_project_cache, and unaudit is blocked for
 * system-generated bills.
 */
package kd.pmgt.pmas.formplugin.fund;

import java.time.ZoneId;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmas.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmas.formplugin.base.AbstractPmasListPlugin;

/**
 * 资金来源-列表插件
 * 
 */
public class FundSourceListPlugin extends AbstractPmasListPlugin {
	/**
	 * Operation key handled in beforeDoOperation; it is compared with the key of the FormOperate
	 * that raised the event.
	 */
	private static final String ADJUST_OP = "adjust";
	private static final String NEW = "NEW";
	private static final String ORGCACHE = "ORGCACHE";
	private static final String PROJECTCACHE = "PROJECTCACHE";
	private static final String OPERATE_REFRESH = "refresh";
	/**
	 * Action id that closedCallBack matches; closing forms with any other id do not trigger a
	 * refresh.
	 */
	private static final String CALLBACKKEY_ADDNEW = "project_addnew";

	@Override
	public void beforeBindData(EventObject e) {
		// The same three buttons are hidden again in listRowClick, so both first binding and every
		// row click leave them hidden.
		this.getView().setVisible(Boolean.FALSE, new String[] { "btnnew", "btnedit", "btndel" });
	}
	
	public void listRowClick(ListRowClickEvent evt) {
		this.getView().setVisible(Boolean.FALSE, new String[] { "btnnew", "btnedit", "btndel" });
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// Organization id read from the page cache; it is null when nothing was stored and is
		// passed unchanged as orgId to the adjust form.
		String orgId = this.getPageCache().get(ORGCACHE);
		ListView listView = (ListView) this.getView();
		// Bill rows selected in the list; shared by the adjust and unaudit branches, which both
		// demand exactly one row.
		ListSelectedRowCollection listSelectedData = listView.getSelectedRows().getBillListSelectedRowCollection();
		switch (operateKey) {
			case ADJUST_OP:
				// Null, zero or several rows all cancel; for example 2 selected rows gives size 2,
				// which is not 1, so a tip is shown and the operation stops.
				if (listSelectedData == null || listSelectedData.size() != 1) {
					this.getView().showTipNotification(ResManager.loadKDString("只能选择列表中的一条记录进行调整。", "FundSourceListPlugin_0",
							"pmgt-pmas-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				ListSelectedRow curRow = listSelectedData.get(0);
				Object pkValue = curRow.getPrimaryKeyValue();
				// Full bill is loaded because project, year and isvalid are all read from it.
				DynamicObject fundSourceObj = BusinessDataServiceHelper.loadSingle(pkValue, "pmas_projfundsource");
				DynamicObject project = fundSourceObj.getDynamicObject("project");
				if (project == null) {
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的数据未设置项目。", "FundSourceListPlugin_1",
							"pmgt-pmas-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				Date billYear = fundSourceObj.getDate("year");
				// Reduces the bill date to a calendar year in the system time zone, so a date
				// anywhere in 2023 gives 2023, matching YEAR(year) in the filter below.
				int year = billYear.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
				QFilter projFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
				// Any status other than C counts as not yet audited.
				QFilter statusFilter = new QFilter("billstatus", "!=", BillStatus.C.name());
				QFilter yearFilter = new QFilter("YEAR(year)", "=", year);
				boolean isValid = fundSourceObj.getBoolean("isvalid");
				// Only a bill flagged isvalid may be adjusted; otherwise control falls through to
				// the latest-version tip and the operation is cancelled.
				if (isValid) {
					// Any bill of the same project and year not in status C blocks the adjustment,
					// including the selected bill itself when it is unaudited.
					DynamicObjectCollection unAuditFunds = QueryServiceHelper.query("pmas_projfundsource",
							"id,billname,billno,billstatus", new QFilter[] { projFilter, statusFilter, yearFilter });
					if (unAuditFunds.size() > 0) {
						this.getView().showTipNotification(ResManager.loadKDString("该项目存在未审核的资金来源单据。",
								"FundSourceListPlugin_2", "pmgt-pmas-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}
					// Reuses the variable to select only audited bills for the version lookup.
					statusFilter = new QFilter("billstatus", "=", BillStatus.C.name());
					QFilter validQFilter = new QFilter("isvalid", "=", Boolean.TRUE);
					// Sorting by version descending puts the highest audited, valid version of
					// this project and year at index 0.
					DynamicObject[] auditedFundSources = QueryDataServiceUtils.loadDyn("pmas_projfundsource",
							"id,billname,billno,billstatus",
							new QFilter[] { projFilter, statusFilter, yearFilter, validQFilter }, "version desc");
					// The adjust form is seeded from this newest version, which may differ from
					// the selected row.
					Object pk = auditedFundSources[0].getPkValue();
					HashMap<String, Object> param = new HashMap<>();
					param.put("formId", "pmas_projfundsource");
					param.put("adjustId", pk);
					param.put("projectId", project.getPkValue().toString());
					param.put("orgId", orgId);
					// Opens the form named by formId in add-new status on a new main tab; the
					// branch returns without cancelling, so the adjust operation itself continues.
					final FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
					showParameter.setStatus(OperationStatus.ADDNEW);
					showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					this.getView().showForm(showParameter);
					return;
				}
				this.getView().showTipNotification(ResManager.loadKDString("请选择最新版本的数据进行调整。",
						"FundSourceListPlugin_3", "pmgt-pmas-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			case "new":
				// JSON list of project ids cached by the page; when absent or empty the check is
				// skipped and new proceeds.
				String clickProjectList = this.getPageCache().get("click_project_cache");
				if (StringUtils.isNotEmpty(clickProjectList)) {
					List<Long> projectIds = SerializationUtils.fromJsonStringToList(clickProjectList, Long.class);
					if (projectIds.size() > 0) {
						QFilter projectFilter = new QFilter("project", "in", projectIds);
						// No fields are selected because only whether any bill exists matters.
						DynamicObject[] fundBills = QueryDataServiceUtils.loadDyn("pmas_projfundsource", "",
								new QFilter[] { projectFilter });
						// One existing bill for any listed project is enough to cancel; for ids
						// [1, 2] with a bill only on project 2, new is still cancelled.
						if (fundBills.length != 0) {
							this.getView().showTipNotification(ResManager.loadKDString("当前项目已存在资金来源单据，请查看资金来源列表。",
									"FundSourceListPlugin_4", "pmgt-pmas-formplugin", new Object[0]));
							args.setCancel(true);
						}
					}
				}
				return;
			case "unaudit":
				if (listSelectedData == null || listSelectedData.size() != 1) {
					this.getView().showTipNotification(ResManager.loadKDString("只能选择列表中的一条记录进行反审核。", "FundSourceListPlugin_6",
							"pmgt-pmas-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				curRow = listSelectedData.get(0);
				pkValue = curRow.getPrimaryKeyValue();
				fundSourceObj = BusinessDataServiceHelper.loadSingle(pkValue, "pmas_projfundsource");
				// System-generated bills (issys) may not be unaudited; all others pass through
				// unchanged.
				if (fundSourceObj.getBoolean("issys")) {
					this.getView().showTipNotification(ResManager.loadKDString("自动生成的资金来源，不允许反审核。",
							"FundSourceListPlugin_5", "pmgt-pmas-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
		}
	}

	/**
	 * 数据列表 超链接 事件
	 */
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
		Object billId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
		String billFormId = billList.getBillFormId();
		String fieldName = args.getFieldName();
		// Only the project_name column is redirected; other links keep the default handling from
		// the parent.
		if ("project_name".equals(fieldName)) {
			// Default navigation is cancelled before the lookup, so when no approval bill matches,
			// the click opens nothing.
			args.setCancel(true);
			DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, billFormId);
			// Approval bills whose pro equals the clicked bill's project, excluding status A.
			QFilter qFilter = new QFilter("pro", "=", bill.getDynamicObject("project").getPkValue());
			qFilter.and(new QFilter("billstatus", "!=", BillStatus.A.name()));
			DynamicObject[] projectApprovals = QueryDataServiceUtils.loadDyn("pmas_pro_approval", "id",
					new QFilter[] { qFilter });
			if (projectApprovals != null && projectApprovals.length > 0) {
				BillShowParameter showParameter = new BillShowParameter();
				// The first returned approval is opened read-only in a new main tab.
				showParameter.setPkId(projectApprovals[0].getPkValue());
				showParameter.setFormId("pmas_pro_approval");
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				showParameter.setStatus(OperationStatus.VIEW);
				this.getView().showForm(showParameter);
			}

		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String key = closedCallBackEvent.getActionId();
		if (StringUtils.equals(CALLBACKKEY_ADDNEW, key)) {
			// Re-runs the list's refresh operation so rows added in the closed form appear.
			this.getView().invokeOperation(OPERATE_REFRESH);
		}
	}
}
