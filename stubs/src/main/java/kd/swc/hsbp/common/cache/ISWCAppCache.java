// Stand-in for the sibling module's ISWCAppCache: one named region of the application cache.
package kd.swc.hsbp.common.cache;

public interface ISWCAppCache {

    void put(String key, Object value);

    /** The value under the key as the given type, or null when there is none. */
    <T> T get(String key, Class<T> type);

    void remove(String key);
}
