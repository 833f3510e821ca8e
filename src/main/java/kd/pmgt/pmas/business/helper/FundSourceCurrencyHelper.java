/*
 * Fills a fund-source bill's currency fields from the chosen project and its organization, then
 * recomputes exchangerate. projectChange takes the currency from the project's approval bill, and
 * the base currency and rate table from the org. It then calls updateExChangeRate, which reads
 * those values back from the model, so they must be set before it runs.
 */
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;

/**
 * 资金来源多币种帮助类
 */
public class FundSourceCurrencyHelper {

    /**
     * 按汇率表、汇率日期和折算方式重算单据币到本位币的汇率
     */
    public static void updateExChangeRate(IDataModel model) {
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject oriCurrency = (DynamicObject) model.getValue("oricurrency");
        DynamicObject exRateTable = (DynamicObject) model.getValue("exratetable");
        // All three values are required. If any is missing, exchangerate keeps whatever value it
        // had.
        if (currency == null || oriCurrency == null || exRateTable == null) {
            return;
        }
        Date date = (Date) model.getValue("exchangedate");
        // Today's date is used only for the lookup; the exchangedate field itself stays empty.
        date = date == null ? new Date() : date;
        Long curId = (Long) currency.getPkValue();
        Long oriCurId = (Long) oriCurrency.getPkValue();
        model.setValue("exchangerate", CurrencyHelper.getExChangeRate(curId, oriCurId, (Long) exRateTable.getPkValue(), date,
            (String) model.getValue("convertmode")));
    }

    /**
     * 项目变化时带出项目立项的币别、组织的本位币和汇率表，再重算汇率
     */
    public static void projectChange(IDataModel model) {
        DynamicObject project = (DynamicObject) model.getValue("project");
        if (project != null) {
            // Reads only currencyfield from the project's approval bill whose billstatus is C.
            // When no such bill exists, the current currency is kept.
            DynamicObject approval = QueryServiceHelper.queryOne("pmas_pro_approval", "currencyfield",
                new QFilter[] {new QFilter("pro", "=", project.getPkValue()), new QFilter("billstatus", "=", "C")});
            if (approval != null && approval.get("currencyfield") != null) {
                model.setValue("currency", approval.get("currencyfield"));
            }
        }
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org != null) {
            // Unlike the fields above, these two are overwritten on every call, even if they were
            // already set.
            model.setValue("oricurrency", org.getDynamicObject("basecurrency"));
            model.setValue("exratetable", CurrencyHelper.getExRateTable((Long) org.getPkValue()));
        }
        updateExChangeRate(model);
    }
}
