/*
 * Formats an amount as text with a currency's symbol and amount precision, falling back to two
 * decimals and no symbol when no currency is given.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 金额格式化工具类
 */
public class CurrencyFormatUtil {

    /**
     * 按币别的符号和金额精度格式化金额，如 ¥1,234.50
     */
    public static String getAfterFormatString(DynamicObject currency, Object amount) {
        // A null amount formats as zero; any other value is parsed from its toString, so
        // non-numeric text throws NumberFormatException.
        BigDecimal value = amount == null ? BigDecimal.ZERO : new BigDecimal(amount.toString());
        int precision = currency == null ? 2 : currency.getInt("amtprecision");
        String sign = currency == null ? "" : currency.getString("sign");
        // Precision 2 gives the pattern #,##0.00, so 1234.567 rounds half-up to 1,234.57;
        // precision 0 leaves out the decimal point entirely.
        StringBuilder pattern = new StringBuilder("#,##0");
        if (precision > 0) {
            pattern.append('.').append("0".repeat(precision));
        }
        return (sign == null ? "" : sign) + new DecimalFormat(pattern.toString()).format(value.setScale(precision, RoundingMode.HALF_UP));
    }
}
