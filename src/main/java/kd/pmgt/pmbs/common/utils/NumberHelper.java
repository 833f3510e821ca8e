/*
 * Converts loosely typed values to BigDecimal, treating null and the empty string as zero and
 * parsing anything else from its text.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;

/**
 * 数值帮助类
 */
public class NumberHelper {

    public static BigDecimal toBigDecimal(Object value) {
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}
