package kd.scmc.ccm.common.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类。Months are 1-based here, as the date is read and written.
 */
public class DateUtil {

    private DateUtil() {
    }

    /**
     * @return 00:00:00.000 of the given day
     */
    public static Date getStartOfDay(Date date) {
        // Calendar.getInstance uses the JVM's default time zone, as toLocalDate does.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * @return 23:59:59.999 of the given day
     */
    public static Date getEndOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        // Comparing with <= against this value includes the whole last millisecond of the day.
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * Whole calendar days from begin to end, e.g. a date ten days ago and today give 10; negative
     * when end is before begin.
     */
    public static int getDiffDays(Date begin, Date end) {
        // Both dates are reduced to days in the system zone, so time of day is ignored: 23:59 one
        // day to 00:01 the next gives 1.
        return (int) ChronoUnit.DAYS.between(toLocalDate(begin), toLocalDate(end));
    }

    public static Date getYearsLaterDate(Date date, int years) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.add keeps the date valid: the 29th of February plus one year gives the 28th.
        calendar.add(Calendar.YEAR, years);
        return calendar.getTime();
    }

    /**
     * @return the start of the day with the given year, month (1-12) and day
     */
    public static Date getSpecialDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time, so the result is at 00:00:00.000 and not at the current
        // hour.
        calendar.clear();
        // Calendar months are 0-based, so month 3 is passed as 2. The default calendar is lenient:
        // day 32 of month 1 rolls over to day 1 of month 2.
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }

    public static int getDateYear(Date date) {
        return toLocalDate(date).getYear();
    }

    public static int getDateMonth(Date date) {
        return toLocalDate(date).getMonthValue();
    }

    public static int getDateDay(Date date) {
        return toLocalDate(date).getDayOfMonth();
    }

    private static LocalDate toLocalDate(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
