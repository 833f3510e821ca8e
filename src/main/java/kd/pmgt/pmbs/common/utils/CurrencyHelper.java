package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 币别帮助类
 */
public class CurrencyHelper {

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

    /**
     * 汇率表中原币到目标币在该日期生效的汇率；同币别为1，无汇率时为空
     */
    public static BigDecimal getExChangeRate(Long srcCurId, Long targetCurId, Long exRateTableId, Date date) {
        if (srcCurId == null || targetCurId == null) {
            return null;
        }
        if (srcCurId.equals(targetCurId)) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("exratetable", "=", exRateTableId);
        filter.and(new QFilter("orgcur", "=", srcCurId)).and(new QFilter("cur", "=", targetCurId));
        filter.and(new QFilter("effectdate", "<=", date == null ? new Date() : date));
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "excval,effectdate", new QFilter[] {filter}, "effectdate desc", 1);
        return rates.isEmpty() ? null : rates.get(0).getBigDecimal("excval");
    }
}
