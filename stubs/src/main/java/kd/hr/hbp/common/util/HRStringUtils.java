// Stand-in for the HR base module's HRStringUtils: null-safe string checks.
package kd.hr.hbp.common.util;

import org.apache.commons.lang3.StringUtils;

public class HRStringUtils {

    private HRStringUtils() {
    }

    public static boolean isEmpty(String value) {
        return StringUtils.isEmpty(value);
    }

    public static boolean equals(String first, String second) {
        return StringUtils.equals(first, second);
    }
}
