// Stand-in for the host platform's kd.bos.orm.util.StringUtils: empty check on strings.
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
