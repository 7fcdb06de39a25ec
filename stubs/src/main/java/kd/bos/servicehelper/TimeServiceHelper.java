package kd.bos.servicehelper;

import java.util.Date;

/**
 * Stand-in for the platform class: the system clock, unless the host sets a fixed time.
 */
public class TimeServiceHelper {
    private static volatile Date fixedNow;

    /** Host setter: a fixed current time, or null for the system clock. */
    public static void setNow(Date now) {
        fixedNow = now;
    }

    public static Date now() {
        Date now = fixedNow;
        return now == null ? new Date() : new Date(now.getTime());
    }

    public static Long getTimeStamp() {
        return now().getTime();
    }

    public static String getDateTimeFormatString() {
        return "yyyy-MM-dd HH:mm:ss";
    }
}
