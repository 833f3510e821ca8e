package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 立项金额调整单多币别帮助类
 */
public class ApprovalAmtModifyCurrencyHelper {

    /** 换算方式：间接汇率 */
    private static final String CONVERT_MODE_INDIRECT = "1";

    /**
     * 按汇率表、汇率日期和换算方式重算币别到本位币的汇率
     */
    public static void updateExChangeRate(IDataModel model) {
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject oriCurrency = (DynamicObject) model.getValue("oricurrency");
        if (currency == null || oriCurrency == null) {
            return;
        }
        if (currency.getPkValue().equals(oriCurrency.getPkValue())) {
            model.setValue("exchangerate", BigDecimal.ONE);
            return;
        }
        DynamicObject exRateTable = (DynamicObject) model.getValue("exratetable");
        Date exchangeDate = (Date) model.getValue("exchangedate");
        QFilter filter = new QFilter("exratetable", "=", exRateTable == null ? 0L : exRateTable.getPkValue());
        filter.and(new QFilter("orgcur", "=", currency.getPkValue()));
        filter.and(new QFilter("cur", "=", oriCurrency.getPkValue()));
        filter.and(new QFilter("effectdate", "<=", exchangeDate == null ? new Date() : exchangeDate));
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate_tree", "excval,indirectexrate,effectdate",
            new QFilter[] {filter}, "effectdate desc", 1);
        BigDecimal rate = null;
        if (!rates.isEmpty()) {
            boolean indirect = CONVERT_MODE_INDIRECT.equals(model.getValue("convertmode"));
            rate = rates.get(0).getBigDecimal(indirect ? "indirectexrate" : "excval");
        }
        model.setValue("exchangerate", rate);
    }

    /**
     * 切换项目：取项目立项的本位币、汇率表和换算方式，再重算汇率
     */
    public static void projectChange(IDataModel model) {
        DynamicObject project = (DynamicObject) model.getValue("project");
        if (project == null) {
            return;
        }
        DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
            new QFilter[] {new QFilter("pro", "=", project.getPkValue())});
        if (approval == null) {
            return;
        }
        model.setValue("oricurrency", approval.get("oricurrency"));
        model.setValue("exratetable", approval.get("exratetable"));
        model.setValue("convertmode", approval.get("convertmode"));
        if (model.getValue("exchangedate") == null) {
            model.setValue("exchangedate", new Date());
        }
        updateExChangeRate(model);
    }
}
