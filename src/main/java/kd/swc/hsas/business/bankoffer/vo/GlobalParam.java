/*
 * Keeps one map per thread; remove drops the current thread's map, so a pooled thread starts again
 * with an empty one.
 */
package kd.swc.hsas.business.bankoffer.vo;

import java.util.HashMap;
import java.util.Map;

/**
 * 导出过程中的线程内参数，导出结束时清理
 */
public class GlobalParam {

    private static final ThreadLocal<Map<String, Object>> PARAM = ThreadLocal.withInitial(HashMap::new);

    private GlobalParam() {
    }

    public static void remove() {
        PARAM.remove();
    }
}
