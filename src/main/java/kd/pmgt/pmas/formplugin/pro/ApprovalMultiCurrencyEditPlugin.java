/*
 * Keeps a project approval adjustment bill's exchange rate and original-currency budget amounts in
 * step with its currency settings. Before binding, it stores the multi-currency system parameter
 * on the model and refreshes the rate for records not loaded from the database. After binding,
 * when multi-currency is on, new records first take their currency and rate table from the
 * accounting org, then get a fresh rate. Every record then has all four original-currency amounts
 * recalculated. Later edits to currency fields refresh the rate, and edits to each amount field
 * recalculate only its own original-currency counterpart.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.pmgt.pmas.business.helper.ApprovalCurrencyHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.helper.project.ProjectPermFilterHelper;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;

/**
 * 多币种框架-立项调整调整金额处理
 */
public class ApprovalMultiCurrencyEditPlugin extends AbstractPmasBillPlugin {
	/**
	 * Budget direction and scope keys passed to ApprovalCurrencyHelper; the four combinations
	 * cover expense and income, each as total and current-year amounts.
	 */
	private static final String BUDGET_TYPE_OUT = "out";
	private static final String BUDGET_TYPE_IN = "in";
	private static final String TOTAL = "total";
	private static final String YEAR = "year";
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 多币种参数
		boolean multiCurrency = ProjectPermFilterHelper.getMultiCurrencySysParam();
		getModel().setValue("multicurrency", multiCurrency);
		// 非数据库中的记录时，刷新汇率
		boolean fromDatabase = getModel().getDataEntity().getDataEntityState().getFromDatabase();
		// Only new, unsaved records get a fresh rate, so a saved bill keeps the rate it was stored
		// with.
		if (!fromDatabase) {
			ApprovalCurrencyHelper.updateExChangeRate(getModel());
		}
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// 关闭时不用提示保存数据
		e.setSkipNoField(true);
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 多币种参数
		boolean multiCurrency = ProjectPermFilterHelper.getMultiCurrencySysParam();
		// With the parameter off, nothing here runs, so no original-currency amounts are derived
		// on open.
		if (multiCurrency) {
			// 非数据库中的记录时，根据核算主体刷新币种和汇率表
			boolean fromDatabase = getModel().getDataEntity().getDataEntityState().getFromDatabase();
			if (!fromDatabase) {
				DynamicObject org = (DynamicObject) getModel().getValue("accountorg");
				if (org != null) {
					// The map is keyed "baseCurrencyID" and "exchangeRateTableID"; a null or empty
					// map leaves the bill's currency and rate table as they were.
					Map<String, Long> currencyAndExRateTable = CurrencyHelper.getCurrencyAndExRateTable(org.getLong("id"));
					if (currencyAndExRateTable != null && !currencyAndExRateTable.isEmpty()) {
						Long baseCurrencyID = currencyAndExRateTable.get("baseCurrencyID");
						Long exchangeRateTableID = currencyAndExRateTable.get("exchangeRateTableID");
						getModel().setValue("oricurrency", baseCurrencyID);
						getModel().setValue("exratetable", exchangeRateTableID);
					}
				}
				// Runs after the currency and rate table are set, so the refreshed rate uses the
				// org's values rather than the defaults.
				ApprovalCurrencyHelper.updateExChangeRate(getModel());
			}
			// Unlike the rate refresh, these recalculations run for saved records too.
			ApprovalCurrencyHelper.updateOriCurrencyAmount(getView(), BUDGET_TYPE_OUT, TOTAL);
			ApprovalCurrencyHelper.updateOriCurrencyAmount(getView(), BUDGET_TYPE_OUT, YEAR);
			ApprovalCurrencyHelper.updateOriCurrencyAmount(getView(), BUDGET_TYPE_IN, TOTAL);
			ApprovalCurrencyHelper.updateOriCurrencyAmount(getView(), BUDGET_TYPE_IN, YEAR);
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		// 核心是对原币币种/支出本币金额/收入本币金额的监听，其他的属性上的事件主要用于刷新字段显示
		switch (propertyName) {
			case "currencyfield":
			case "oricurrency": 		// 原币币种修改
			case "exratetable": 		// 汇率表修改
			case "exchangedate": 	// 汇率日期修改
			case "convertmode": 	// 转换模式修改
				ApprovalCurrencyHelper.updateExChangeRate(getModel());
				break;
			case "outbudsumamount": 	// 支出预算总金额
				ApprovalCurrencyHelper.updateOriCurrencyAmount(getView(), BUDGET_TYPE_OUT, TOTAL);
				break;
			case "bdoutamount": 		// 本次申报金额-支出预算
				ApprovalCurrencyHelper.updateOriCurrencyAmount(getView(), BUDGET_TYPE_OUT, YEAR);
				break;
			case "inbudsumamount": 		// 收入预算总金额
				ApprovalCurrencyHelper.updateOriCurrencyAmount(getView(), BUDGET_TYPE_IN, TOTAL);
				break;
			case "bdinamount": 		// 本次申报金额-收入预算
				ApprovalCurrencyHelper.updateOriCurrencyAmount(getView(), BUDGET_TYPE_IN, YEAR);
				break;
		}		
	}
}
