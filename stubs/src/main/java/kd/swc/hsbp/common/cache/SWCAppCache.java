// Stand-in for the sibling module's SWCAppCache: in-process application cache, one map per region; it notes
// the keys written, so that the runner prints what a job left there.
package kd.swc.hsbp.common.cache;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

public class SWCAppCache implements ISWCAppCache {

    private static final Map<String, SWCAppCache> REGIONS = new ConcurrentHashMap<>();

    private final Map<String, Object> values = new ConcurrentHashMap<>();
    /** The keys put or removed since the last clear or forgetWritten. */
    private final Set<String> written = ConcurrentHashMap.newKeySet();

    private SWCAppCache() {
    }

    /** The cache region of that name; the same region for every caller of the process. */
    public static ISWCAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, name -> new SWCAppCache());
    }

    /** Empties every region (callers may hold a region), as a fresh start of the host does. */
    public static void clear() {
        for (SWCAppCache region : REGIONS.values()) {
            region.values.clear();
        }
        forgetWritten();
    }

    /** Forgets which keys were written (what the host's pages put there before the job); used by the runner. */
    public static void forgetWritten() {
        for (SWCAppCache region : REGIONS.values()) {
            region.written.clear();
        }
    }

    /** The entries written since then, by region and key, as they are now (null where removed). */
    public static Map<String, Map<String, Object>> written() {
        Map<String, Map<String, Object>> regions = new TreeMap<>();
        for (Map.Entry<String, SWCAppCache> region : REGIONS.entrySet()) {
            for (String key : region.getValue().written) {
                regions.computeIfAbsent(region.getKey(), name -> new TreeMap<>()).put(key,
                    region.getValue().values.get(key));
            }
        }
        return regions;
    }

    @Override
    public void put(String key, Object value) {
        written.add(key);
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        Object value = values.get(key);
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        // A value put as another type (e.g. JSON text, or a number for a String) is converted.
        if (value instanceof String && !isSimple(type)) {
            return JSON.parseObject((String) value, type);
        }
        return TypeUtils.cast(value, type, ParserConfig.getGlobalInstance());
    }

    private static boolean isSimple(Class<?> type) {
        return type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Boolean.class
            || type == Character.class;
    }

    @Override
    public void remove(String key) {
        written.add(key);
        values.remove(key);
    }
}
