package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 币别及汇率帮助类
 */
public class CurrencyHelper {

    /**
     * 组织使用的汇率表
     */
    public static DynamicObject getExRateTable(Long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        return org == null ? null : org.getDynamicObject("exratetable");
    }

    /**
     * 汇率表中原币到目标币在该日期生效的汇率，无则为空
     */
    public static BigDecimal getExChangeRate(Long srcCurId, Long targetCurId, Long exRateTableId, Date date) {
        if (Objects.equals(srcCurId, targetCurId)) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("exratetable", "=", exRateTableId);
        filter.and("sourcecurrency", "=", srcCurId).and("targetcurrency", "=", targetCurId).and("effectdate", "<=", date == null ? new Date() : date);
        DynamicObject[] rates = BusinessDataServiceHelper.load("bd_exrate", "rate", new QFilter[] {filter}, "effectdate desc");
        return rates.length == 0 ? null : rates[0].getBigDecimal("rate");
    }

    /**
     * 核算组织的本位币和汇率表，键 baseCurrencyID、exchangeRateTableID；组织不存在时为空
     */
    public static Map<String, Long> getCurrencyAndExRateTable(long orgId) {
        Map<String, Long> result = new HashMap<>(2);
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "basecurrency,exratetable",
            new QFilter[] {new QFilter("id", "=", orgId)});
        if (org != null) {
            result.put("baseCurrencyID", org.getLong("basecurrency"));
            result.put("exchangeRateTableID", org.getLong("exratetable"));
        }
        return result;
    }
}
