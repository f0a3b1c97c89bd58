// Stand-in for the sibling module's SWCArrayUtils: array checks.
package kd.swc.hsbp.common.util;

import org.apache.commons.lang3.ArrayUtils;

public class SWCArrayUtils {

    private SWCArrayUtils() {
    }

    public static <T> boolean isEmpty(T[] array) {
        return ArrayUtils.isEmpty(array);
    }
}
