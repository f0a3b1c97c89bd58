// Stand-in for the host platform's array helpers; the work is commons-lang3's.
package kd.bos.dataentity.utils;

public class ArrayUtils {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }

    @SafeVarargs
    public static <T> T[] addAll(T[] first, T... second) {
        return org.apache.commons.lang3.ArrayUtils.addAll(first, second);
    }
}
