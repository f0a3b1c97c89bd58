// Stand-in for the sibling module's SWCListUtils: collection checks, joining and batching.
package kd.swc.hsbp.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import com.google.common.collect.Lists;

public class SWCListUtils {

    private SWCListUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /** The elements' text joined by the separator; null elements give empty text. */
    public static String join(Collection<?> collection, String separator) {
        if (collection == null) {
            return null;
        }
        return StringUtils.join(collection, separator);
    }

    /** Consecutive batches of at most size elements, each a list of its own. */
    public static <T> List<List<T>> split(List<T> list, int size) {
        List<List<T>> batches = new ArrayList<>();
        if (list == null || list.isEmpty()) {
            return batches;
        }
        for (List<T> part : Lists.partition(list, Math.max(size, 1))) {
            batches.add(new ArrayList<>(part));
        }
        return batches;
    }
}
