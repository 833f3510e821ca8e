/*
 * Keeps a budget bill's currency fields consistent, with all state held in the form's data model.
 * projectChange fills any empty original currency, rate table and rate date, then calls
 * updateExChangeRate, which reads those fields back and writes exchangerate.
 * updateOriCurrencyAmount reads that rate and converts the three header amounts and every
 * tree-entry row into their ori- fields. The rate therefore has to be current before the amounts
 * are converted.
 */
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;

/**
 * 预算单据多币别帮助类：原币到本位币的汇率和原币金额
 */
public class BudgetCurrencyHelper {

    /** 按汇率表取原币到本位币在汇率日期生效的汇率，同币别为 1；折算方式 1（间接）取倒数 */
    public static void updateExChangeRate(IDataModel model) {
        DynamicObject oriCurrency = (DynamicObject) model.getValue("oricurrency");
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject table = (DynamicObject) model.getValue("exratetable");
        // Without both currencies no rate can be looked up, so any existing exchangerate is left
        // as it is.
        if (oriCurrency == null || currency == null) {
            return;
        }
        // The lookup runs only when the two currencies share a primary key or a rate table is set.
        // With different currencies and no table, rate stays null and nothing is written. A
        // missing table is passed as a null id, which can only happen in the same-currency case.
        BigDecimal rate = oriCurrency.getPkValue().equals(currency.getPkValue()) || table != null
            ? CurrencyHelper.getExChangeRate((Long) oriCurrency.getPkValue(), (Long) currency.getPkValue(),
                table == null ? null : (Long) table.getPkValue(), (Date) model.getValue("exchangedate"), (String) model.getValue("convertmode"))
            : null;
        // A null lookup result keeps the previous exchangerate instead of clearing it.
        if (rate != null) {
            model.setValue("exchangerate", rate);
        }
    }

    /** 项目变化后：原币默认为本位币，汇率表默认为组织的汇率表，汇率日期默认为当天，重取汇率 */
    public static void projectChange(IDataModel model) {
        // Only empty fields get defaults, so values the user already chose survive a project
        // change.
        if (model.getValue("oricurrency") == null) {
            model.setValue("oricurrency", model.getValue("currency"));
        }
        DynamicObject org = (DynamicObject) model.getValue("org");
        // The default table needs an organization to look it up.
        if (model.getValue("exratetable") == null && org != null) {
            model.setValue("exratetable", CurrencyHelper.getExRateTable((Long) org.getPkValue()));
        }
        if (model.getValue("exchangedate") == null) {
            model.setValue("exchangedate", new Date());
        }
        // The rate is computed last because it reads the three fields defaulted above.
        updateExChangeRate(model);
    }

    /** 原币金额 = 本位币金额 / 汇率；折算方式 1（间接）的汇率已是倒数，原币金额 = 本位币金额 * 汇率 */
    public static void updateOriCurrencyAmount(IFormView view) {
        IDataModel model = view.getModel();
        BigDecimal rate = (BigDecimal) model.getValue("exchangerate");
        // A missing or zero rate returns before any division, and the ori- amounts keep their old
        // values.
        if (rate == null || rate.signum() == 0) {
            return;
        }
        String convertMode = (String) model.getValue("convertmode");
        for (String[] pair : new String[][] {{"totalamount", "oritotalamount"}, {"presamount", "oripresamount"}, {"schangeamount", "orischangeamount"}}) {
            // The values are set straight on the data entity rather than through setValue, so the
            // screen shows them only after the updateView call below.
            model.getDataEntity().set(pair[1], CurrencyHelper.getOriAmount((BigDecimal) model.getValue(pair[0]), rate, convertMode));
        }
        for (DynamicObject row : model.getEntryEntity("treeentryentity")) {
            row.set("oribudgetamount", CurrencyHelper.getOriAmount(row.getBigDecimal("budgetamount"), rate, convertMode));
        }
        // This refresh is needed because every value above bypassed model.setValue.
        view.updateView();
    }
}
