// Stand-in for the platform class kd.bos.servicehelper.TimeServiceHelper: the system clock.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {
    public static Date now() {
        return new Date();
    }

    public static Long getTimeStamp() {
        return now().getTime();
    }

    public static String getDateTimeFormatString() {
        return "yyyy-MM-dd HH:mm:ss";
    }
}
