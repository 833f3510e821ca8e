/*
 * Keeps a project approval's exchange rate and its original-currency amounts consistent.
 * Refreshing the rate looks it up through CurrencyHelper from the original and local currencies,
 * the rate table, the date and the conversion mode. It then recomputes the original-currency
 * copies of the total and year amounts for both the budgetout and budgetin entries. The public
 * per-scope method recomputes one such column from a form view.
 */
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;

/**
 * 项目立项多币种帮助类
 */
public class ApprovalCurrencyHelper {

    /**
     * 按原币、本币、汇率表、汇率日期和折算方式刷新汇率，并按新汇率重算四列原币金额
     */
    public static void updateExChangeRate(IDataModel model) {
        DynamicObject oriCurrency = (DynamicObject) model.getValue("oricurrency");
        DynamicObject currency = (DynamicObject) model.getValue("currencyfield");
        DynamicObject exRateTable = (DynamicObject) model.getValue("exratetable");
        // All three must be set; otherwise neither the rate nor any amount is changed.
        if (oriCurrency == null || currency == null || exRateTable == null) {
            return;
        }
        model.setValue("exchangerate", CurrencyHelper.getExChangeRate((Long) oriCurrency.getPkValue(), (Long) currency.getPkValue(),
            (Long) exRateTable.getPkValue(), (Date) model.getValue("exchangedate"), (String) model.getValue("convertmode")));
        for (String budgetType : new String[] {"out", "in"}) {
            updateOriCurrencyAmount(model, budgetType, "total");
            updateOriCurrencyAmount(model, budgetType, "year");
        }
    }

    /**
     * 按汇率由本币金额计算原币金额
     * @param budgetType out 支出 / in 收入
     * @param scope total 总金额 / year 本次申报金额
     */
    public static void updateOriCurrencyAmount(IFormView view, String budgetType, String scope) {
        updateOriCurrencyAmount(view.getModel(), budgetType, scope);
    }

    private static void updateOriCurrencyAmount(IDataModel model, String budgetType, String scope) {
        // Field names are built from the arguments: out with total gives outbudsumamount, and in
        // with year gives bdinamount. The result goes to the same name with the prefix ori, for
        // example orioutbudsumamount.
        String field = "total".equals(scope) ? budgetType + "budsumamount" : "bd" + budgetType + "amount";
        String entry = "budget" + budgetType;
        BigDecimal rate = (BigDecimal) model.getValue("exchangerate");
        for (int i = 0; i < model.getEntryRowCount(entry); i++) {
            BigDecimal amount = (BigDecimal) model.getValue(field, i);
            BigDecimal oriAmount = BigDecimal.ZERO;
            // An empty or zero rate, or an empty amount, writes zero instead of converting, so
            // every row gets a value.
            if (rate != null && rate.signum() != 0 && amount != null) {
                oriAmount = CurrencyHelper.getOriAmount(amount, rate, (String) model.getValue("convertmode"));
            }
            model.setValue("ori" + field, oriAmount, i);
        }
    }
}
