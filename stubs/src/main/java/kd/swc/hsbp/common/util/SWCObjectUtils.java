// Stand-in for the sibling module's SWCObjectUtils: emptiness and equality of any value.
package kd.swc.hsbp.common.util;

import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;

public class SWCObjectUtils {

    private SWCObjectUtils() {
    }

    /** Null, an empty text, array, collection or map. */
    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }

    public static boolean equals(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
