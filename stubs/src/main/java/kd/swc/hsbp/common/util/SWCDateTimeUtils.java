// Stand-in for the sibling module's SWCDateTimeUtils: date formatting, parsing and day arithmetic.
package kd.swc.hsbp.common.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DateUtils;

public class SWCDateTimeUtils {

    private static final String YYYY_MM_DD = "yyyy-MM-dd";
    private static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

    /** Patterns tried, in this order, by parseDate(String). */
    private static final String[] PARSE_PATTERNS = {YYYY_MM_DD_HH_MM_SS, "yyyy-MM-dd HH:mm", YYYY_MM_DD,
        "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMdd", "EEE MMM dd HH:mm:ss zzz yyyy"};

    private SWCDateTimeUtils() {
    }

    public static String format(Date date) {
        return format(date, YYYY_MM_DD_HH_MM_SS);
    }

    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    /** The day of the date as yyyy-MM-dd text. */
    public static String formatDate(Date date) {
        return format(date, YYYY_MM_DD);
    }

    /** The date cut down to what the pattern shows (e.g. "yyyy-MM-dd" drops the time). */
    public static Date formatDateToDate(Date date, String pattern) throws ParseException {
        if (date == null) {
            return null;
        }
        return parseDate(format(date, pattern), pattern);
    }

    /** Parses the whole text with the first matching one of the usual date and date-time patterns. */
    public static Date parseDate(String text) throws ParseException {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        for (String pattern : PARSE_PATTERNS) {
            Date date = parse(value, pattern, true);
            if (date != null) {
                return date;
            }
        }
        throw new ParseException("Unparseable date: \"" + text + "\"", 0);
    }

    /** Parses the text with the pattern; text after the date is ignored, an impossible date is an error. */
    public static Date parseDate(String text, String pattern) throws ParseException {
        if (text == null) {
            return null;
        }
        Date date = parse(text.trim(), pattern, false);
        if (date == null) {
            throw new ParseException("Unparseable date: \"" + text + "\" (" + pattern + ")", 0);
        }
        return date;
    }

    private static Date parse(String text, String pattern, boolean whole) {
        SimpleDateFormat fmt = new SimpleDateFormat(pattern, Locale.ENGLISH);
        fmt.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = fmt.parse(text, pos);
        if (date == null || (whole && pos.getIndex() != text.length())) {
            return null;
        }
        return date;
    }

    /** True when the text is a real calendar date in the form yyyy-MM-dd. */
    public static boolean validDateEffecitive(String text) {
        if (text == null || !text.trim().matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
            return false;
        }
        return parse(text.trim(), YYYY_MM_DD, true) != null;
    }

    /** The date at 00:00:00.000 of its day. */
    public static Date getDateWithoutMinTs(Date date) {
        if (date == null) {
            return null;
        }
        return DateUtils.truncate(date, Calendar.DAY_OF_MONTH);
    }

    public static Date addDay(Date date, int days) {
        return DateUtils.addDays(date, days);
    }

    /** True when the first date's day is before the second date's day (time of day ignored). */
    public static boolean dayBefore(Date first, Date second) {
        return getDateWithoutMinTs(first).before(getDateWithoutMinTs(second));
    }

    /** True when both dates fall on the same day, or both are null. */
    public static boolean dayEqualsWithoutTime(Date first, Date second) {
        if (first == null || second == null) {
            return first == second;
        }
        return DateUtils.isSameDay(first, second);
    }

    /** Whole calendar days from start to end (negative when end is earlier). */
    public static long getTwoDateBetweenDays(Date start, Date end) {
        long startDay = getDateWithoutMinTs(start).getTime();
        long endDay = getDateWithoutMinTs(end).getTime();
        // round to absorb daylight-saving shifts
        return Math.round((endDay - startDay) / (double) TimeUnit.DAYS.toMillis(1));
    }

    /** The last day of the date's month, at 00:00:00. */
    public static Date lastDayOfMonth(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getDateWithoutMinTs(date));
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }

    public static int getYear(Date date) {
        return field(date, Calendar.YEAR);
    }

    /** Month of the year, 1 to 12. */
    public static int getMonth(Date date) {
        return field(date, Calendar.MONTH) + 1;
    }

    public static int getDay(Date date) {
        return field(date, Calendar.DAY_OF_MONTH);
    }

    private static int field(Date date, int field) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(field);
    }
}
