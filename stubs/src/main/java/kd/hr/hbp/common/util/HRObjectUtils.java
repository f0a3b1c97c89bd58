// Stand-in for the HR base module's HRObjectUtils: emptiness of any value.
package kd.hr.hbp.common.util;

import org.apache.commons.lang3.ObjectUtils;

public class HRObjectUtils {

    private HRObjectUtils() {
    }

    /** Null, an empty text, array, collection or map. */
    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }
}
