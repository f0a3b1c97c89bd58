// Stand-in for the host platform's page cache: one in-memory map per page id, shared by every PageCache of that page.
package kd.bos.mvc.cache;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {

    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();

    /** Forgets what an earlier run left; used by the runner. */
    public static void clear() {
        PAGES.clear();
    }

    private final Map<String, String> values;

    public PageCache(String pageId) {
        this.values = PAGES.computeIfAbsent(String.valueOf(pageId), k -> new LinkedHashMap<>());
    }

    @Override
    public String get(String key) {
        synchronized (values) {
            return values.get(key);
        }
    }

    @Override
    public void put(String key, String value) {
        synchronized (values) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }
    }

    @Override
    public void put(Map<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void remove(String key) {
        synchronized (values) {
            values.remove(key);
        }
    }

    @Override
    public Map<String, String> getAll() {
        synchronized (values) {
            return new HashMap<>(values);
        }
    }

    @Override
    public void saveChanges() {
        // values are written through at once; nothing is pending
    }
}
