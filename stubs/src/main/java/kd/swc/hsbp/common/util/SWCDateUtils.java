// Stand-in for the sibling module's SWCDateUtils: null-safe comparison of two instants.
package kd.swc.hsbp.common.util;

import java.util.Date;

public class SWCDateUtils {

    private SWCDateUtils() {
    }

    /** True when both dates are set and the first is after the second. */
    public static boolean after(Date first, Date second) {
        return first != null && second != null && first.after(second);
    }

    /** True when both dates are set and the first is before the second. */
    public static boolean before(Date first, Date second) {
        return first != null && second != null && first.before(second);
    }

    /** True when both dates are the same instant, or both are null. */
    public static boolean isEqual(Date first, Date second) {
        if (first == null || second == null) {
            return first == second;
        }
        return first.getTime() == second.getTime();
    }
}
