// Stand-in for the HR base module's HRInteDateTimeUtil: formats a date the way its entity field shows it
// (a date-time field with time, a date field as yyyy-MM-dd).
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;

public class HRInteDateTimeUtil {

    private static final String DATE = "yyyy-MM-dd";
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private HRInteDateTimeUtil() {
    }

    public static String formatDate(String entityName, String fieldName, Date date) {
        if (date == null) {
            return null;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        IDataEntityProperty property = type == null ? null : type.getProperty(fieldName);
        return new SimpleDateFormat(pattern(property)).format(date);
    }

    /** The display pattern of a date field: plain date fields show no time. */
    public static String pattern(IDataEntityProperty property) {
        if (property == null || property.getClass() == DateProp.class) {
            return DATE;
        }
        return property instanceof DateTimeProp && !(property instanceof DateProp) ? DATE_TIME : DATE;
    }
}
