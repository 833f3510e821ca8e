/*
 * Looks up currency data for organizations: an org's rate table and base currency, the accounting
 * org above an org, and the rate in force between two currencies on a date. The five-argument rate
 * lookup first finds the latest effective direct rate and then, for convert mode 1, inverts it.
 * getOriAmount expects a rate prepared that way, so both must be called with the same mode. Every
 * lookup reads through the platform's data services and the class keeps no state.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
        // The same currency on both sides, including both null, returns one without querying the
        // table.
        if (Objects.equals(srcCurId, targetCurId)) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("exratetable", "=", exRateTableId);
        // A null date means now; only rates effective on or before the date qualify, and sorting
        // by effectdate descending puts the most recent first.
        filter.and("sourcecurrency", "=", srcCurId).and("targetcurrency", "=", targetCurId).and("effectdate", "<=", date == null ? new Date() : date);
        DynamicObject[] rates = BusinessDataServiceHelper.load("bd_exrate", "rate", new QFilter[] {filter}, "effectdate desc");
        return rates.length == 0 ? null : rates[0].getBigDecimal("rate");
    }

    /**
     * 按折算方式取汇率：直接汇率为原币到目标币的汇率，间接汇率（折算方式 1）为其倒数；无汇率时为空
     */
    public static BigDecimal getExChangeRate(Long srcCurId, Long targetCurId, Long exRateTableId, Date date, String convertMode) {
        BigDecimal rate = getExChangeRate(srcCurId, targetCurId, exRateTableId, date);
        // A zero rate is returned as it is rather than inverted, which avoids dividing by zero.
        // Example: rate 7 in mode 1 becomes 0.1428571429 (ten places, half-up).
        if (rate != null && rate.signum() != 0 && "1".equals(convertMode)) {
            rate = BigDecimal.ONE.divide(rate, 10, RoundingMode.HALF_UP);
        }
        return rate;
    }

    /**
     * 本位币金额折为原币金额：直接汇率相除；间接汇率（折算方式 1）已是倒数，相乘
     */
    public static BigDecimal getOriAmount(BigDecimal amount, BigDecimal rate, String convertMode) {
        // The rate must be non-null, and non-zero in direct mode. Both modes agree for the same
        // direct rate: 270 / 7 and 270 × 0.1428571429 both round to 38.57.
        return "1".equals(convertMode) ? amount.multiply(rate).setScale(2, RoundingMode.HALF_UP) : amount.divide(rate, 2, RoundingMode.HALF_UP);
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

    /**
     * 组织所属的核算组织（键 id）：组织自身或最近的上级核算组织
     */
    public static Map<String, Object> getAccountOrg(Long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        // Climbs the parent chain until it reaches an org flagged isaccounting; if it passes the
        // top without finding one, the map stays empty.
        while (org != null && !org.getBoolean("isaccounting")) {
            org = org.getDynamicObject("parent");
        }
        Map<String, Object> map = new HashMap<>();
        if (org != null) {
            map.put("id", org.getPkValue());
        }
        return map;
    }

    /**
     * 核算组织的本位币
     */
    public static DynamicObject getCurrency(Long accountOrgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(accountOrgId, "bos_org");
        return org == null ? null : org.getDynamicObject("basecurrency");
    }
}
