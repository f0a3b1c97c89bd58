// Stand-in for the sibling module's FormulaCacheUtils: adds counts to a progress map kept in an app cache.
package kd.swc.hsbp.business.formula.utils;

import java.util.HashMap;
import java.util.Map;

import kd.swc.hsbp.common.cache.ISWCAppCache;

public class FormulaCacheUtils {

    private FormulaCacheUtils() {
    }

    /**
     * Adds the counts to the map under the key ({"success": n, "fail": n, "stop": n}); the map is
     * read, updated and put back under a lock on the cache so concurrent batches do not lose counts.
     */
    @SuppressWarnings("unchecked")
    public static void updateProgress(ISWCAppCache cache, int successCount, int failCount, int stopCount,
        String key) {
        synchronized (cache) {
            Map<String, Integer> progress = cache.get(key, Map.class);
            Map<String, Integer> updated = progress == null ? new HashMap<>(4) : new HashMap<>(progress);
            add(updated, "success", successCount);
            add(updated, "fail", failCount);
            add(updated, "stop", stopCount);
            cache.put(key, updated);
        }
    }

    private static void add(Map<String, Integer> progress, String name, int count) {
        Integer current = progress.get(name);
        progress.put(name, (current == null ? 0 : current) + count);
    }
}
