// Stand-in for the sibling module's SWCInteDateTimeUtil: formats dates the way their field (or a plain date) shows them.
package kd.swc.hsbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.entity.property.DateTimeProp;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;

public class SWCInteDateTimeUtil {

    private SWCInteDateTimeUtil() {
    }

    public static String formatDate(String entityName, String fieldName, Date date) {
        return HRInteDateTimeUtil.formatDate(entityName, fieldName, date);
    }

    public static String formatDateByFieldProp(Date date, DateTimeProp property) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(HRInteDateTimeUtil.pattern(property)).format(date);
    }

    /** The day of the date as yyyy-MM-dd. */
    public static String formateDate(Date date) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
