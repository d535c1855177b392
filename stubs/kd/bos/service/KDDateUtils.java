package kd.bos.service;

import java.util.Calendar;
import java.util.Date;

/**
 * Stand-in for the host platform: date helpers.
 */
public class KDDateUtils {
    /** Today at 00:00. */
    public static Date today() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
