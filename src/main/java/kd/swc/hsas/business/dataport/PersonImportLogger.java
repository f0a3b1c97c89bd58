/*
 * Collects import error messages per row in a concurrent map sorted by row number, and holds two
 * row positions that callers set and read. putRowError is synchronized so that creating a row's
 * set and adding to it happen together. The row fields are volatile, so reads see the latest write
 * from any thread.
 */
package kd.swc.hsas.business.dataport;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * 导入日志：按行记录错误信息，并记录解析到的行位置
 */
public class PersonImportLogger {

    /**
     * 行号 -> 错误信息，按行号排序
     */
    private final Map<Integer, Set<String>> logCache = new ConcurrentSkipListMap<>();

    private volatile int rowIndex;

    private volatile int lastRowIndex;

    public synchronized void putRowError(int rowIndex, String errorMsg) {
        // The set drops duplicate messages for a row and keeps the order they arrived in.
        logCache.computeIfAbsent(rowIndex, key -> new LinkedHashSet<>(2)).add(errorMsg);
    }

    public synchronized void putRowError(int rowIndex, Set<String> errorMsgs) {
        logCache.computeIfAbsent(rowIndex, key -> new LinkedHashSet<>(errorMsgs.size())).addAll(errorMsgs);
    }

    public Map<Integer, Set<String>> getLogCache() {
        // Returns the map itself, not a copy, so later putRowError calls show up in what the
        // caller holds.
        return logCache;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getLastRowIndex() {
        return lastRowIndex;
    }

    public void setLastRowIndex(int lastRowIndex) {
        this.lastRowIndex = lastRowIndex;
    }
}
