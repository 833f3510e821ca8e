/*
 * Compares two dates by calendar year and month in the JVM's default time zone.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 时间工具类
 */
public class TimeUtils {

    /**
     * 两个日期是否同年同月
     */
    public static boolean isSameMonth(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            // Two nulls count as the same month; a null against a real date does not.
            return date1 == date2;
        }
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);
        // The year must also match, so the same month in different years gives false.
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
            && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH);
    }
}
