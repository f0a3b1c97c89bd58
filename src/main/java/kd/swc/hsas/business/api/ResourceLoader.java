/*
 * Gathers implementations registered through java.util.ServiceLoader. They are collected either
 * straight into a list, or into a map keyed by code that is built from what each loader's
 * support() returns.
 */
package kd.swc.hsas.business.api;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.orm.util.CollectionUtils;

/**
 * 通过SPI加载资源
 *
 */
public interface ResourceLoader<T> {

    /**
     * 支持的操作
     */
    List<T> support();

    /**
     * Appends every provider found for clazz in ServiceLoader iteration order. Whatever the list
     * already held is kept.
     */
    static <T> void load(Class<T> clazz, List<T> list) {
        ServiceLoader<T> loader = ServiceLoader.load(clazz);
        Iterator<T> iterator = loader.iterator();
        while (iterator.hasNext()) {
            T next = iterator.next();
            list.add(next);
        }
    }

    /**
     * Each loader's support() entries are put into the map under getCode(). When two entries share
     * a code, the one seen later replaces the earlier one, and loaders with an empty list are
     * skipped.
     */
    static <K, R extends CodeEntity<K>, L extends ResourceLoader<R>> void load(Class<L> clazz, Map<K, R> map) {
        ServiceLoader<L> loader = ServiceLoader.load(clazz);
        Iterator<L> iterator = loader.iterator();
        while (iterator.hasNext()) {
            L next = iterator.next();
            List<R> support = next.support();
            if (CollectionUtils.isEmpty(support)) {
                continue;
            }
            for (R r : support) {
                map.put(r.getCode(), r);
            }
        }
    }

}
