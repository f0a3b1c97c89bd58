// Stand-in for the sibling module's proration helper: date range keys and time-of-day replacement.
package kd.swc.hsbp.business.proration;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HandleProrationHelper {

    private HandleProrationHelper() {
    }

    // "yyyy-MM-dd~yyyy-MM-dd"; a missing end is left empty.
    public static String getDataRange(Date startDate, Date endDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return (startDate == null ? "" : format.format(startDate)) + "~" + (endDate == null ? "" : format.format(endDate));
    }

    // The same day at the given time "HH:mm:ss"; null stays null.
    public static Date replaceDateTime(Date date, String time) {
        if (date == null) {
            return null;
        }
        String[] parts = time.split(":");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        calendar.set(Calendar.SECOND, parts.length > 2 ? Integer.parseInt(parts[2]) : 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
