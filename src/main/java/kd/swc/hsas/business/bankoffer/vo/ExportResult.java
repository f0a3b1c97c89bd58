/*
 * Shared between export threads: the row count is atomic, and the volatile failue flag makes a
 * flag set by one thread visible to the others.
 */
package kd.swc.hsas.business.bankoffer.vo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 导出的过程结果：已写入行数与失败标识
 */
public class ExportResult {

    private final AtomicInteger count;

    private volatile boolean failue;

    public ExportResult(int count) {
        this.count = new AtomicInteger(count);
    }

    public int incrementAndGet() {
        return count.incrementAndGet();
    }

    public boolean isFailue() {
        return failue;
    }

    public void setFailue(boolean failue) {
        this.failue = failue;
    }
}
