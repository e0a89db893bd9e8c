package kd.bd.mpdm.common.utils;

import java.util.Calendar;
import java.util.Date;

/** Stand-in: date helpers (master data module). */
public class DateUtils {
    /** The last millisecond of the date's day. */
    public static Date getEndOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }
}
