/*
 * Year-based date arithmetic using Calendar in the JVM's default time zone.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtil {

    /**
     * 所在年度的第一天零点
     */
    public static Date getYearStartTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Only the year is kept from the input. Milliseconds are cleared separately because this
        // six-field set leaves them as they were.
        calendar.set(calendar.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 前后若干年的日期：isNext为true向后，为false向前
     */
    public static Date getBeforeOrNextYearDate(Date date, boolean isNext, int years) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar clamps the day, so 29 February plus one year lands on 28 February.
        calendar.add(Calendar.YEAR, isNext ? years : -years);
        return calendar.getTime();
    }
}
