/*
 * Keeps the exchange rate on an approval amount adjustment bill in step with its currencies. When
 * the project changes, the original currency, rate table and conversion mode are copied from the
 * project's approval, and an empty rate date is set to now. The rate is then looked up through
 * CurrencyHelper from the currency pair, the table, the date and the mode.
 */
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;

/**
 * 立项金额调整单多币别帮助类
 */
public class ApprovalAmtModifyCurrencyHelper {

    /**
     * 按汇率表、汇率日期和换算方式重算币别到本位币的汇率
     */
    public static void updateExChangeRate(IDataModel model) {
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject oriCurrency = (DynamicObject) model.getValue("oricurrency");
        // Without both currencies no rate can be looked up, so the current rate is left as it is.
        if (currency == null || oriCurrency == null) {
            return;
        }
        DynamicObject exRateTable = (DynamicObject) model.getValue("exratetable");
        // An empty rate table is passed as id 0 instead of null, so the lookup still runs with the
        // other arguments.
        model.setValue("exchangerate", CurrencyHelper.getExChangeRate((Long) currency.getPkValue(), (Long) oriCurrency.getPkValue(),
            exRateTable == null ? 0L : (Long) exRateTable.getPkValue(), (Date) model.getValue("exchangedate"), (String) model.getValue("convertmode")));
    }

    /**
     * 切换项目：取项目立项的本位币、汇率表和换算方式，再重算汇率
     */
    public static void projectChange(IDataModel model) {
        DynamicObject project = (DynamicObject) model.getValue("project");
        if (project == null) {
            return;
        }
        // Only the first approval matching the project is used; when there is none, the adjustment
        // keeps its current currency fields and rate.
        DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
            new QFilter[] {new QFilter("pro", "=", project.getPkValue())});
        if (approval == null) {
            return;
        }
        model.setValue("oricurrency", approval.get("oricurrency"));
        model.setValue("exratetable", approval.get("exratetable"));
        model.setValue("convertmode", approval.get("convertmode"));
        // An existing rate date is kept, and only an empty one is filled, so the rate lookup below
        // receives a date.
        if (model.getValue("exchangedate") == null) {
            model.setValue("exchangedate", new Date());
        }
        updateExChangeRate(model);
    }
}
