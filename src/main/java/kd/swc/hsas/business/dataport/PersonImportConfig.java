/*
 * Shared state between the file-parsing side and the import threads. Parsers put ImportBillData on
 * billQueue and mark each URL complete, and import tasks poll the queue and stop once
 * isAllUrlComplete holds and the queue is empty. The constructor creates one logger per file URL.
 * feedbackProgress is synchronized so that concurrent callers do not interleave the read-add-write
 * of the imported count in the page cache.
 */
package kd.swc.hsas.business.dataport;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.sdk.swc.hsas.common.entity.ImportEntityRel;

/**
 * 一次人员类数据导入的配置与共享状态：导入实体关系、各实体的操作、导入插件、
 * 每个文件的日志、解析线程交给导入线程的单据队列与进度
 */
public class PersonImportConfig {

    private final IFormView formView;

    private final ImportEntityRel importEntityRel;

    /**
     * 实体 -> 保存所用的操作
     */
    private final Map<String, String> entityOpRel;

    private final IPersonImportPlugin importPlugin;

    /**
     * Insertion order follows the URL list. A duplicate URL keeps a single entry, holding the
     * logger created last.
     */
    private final Map<String, PersonImportLogger> urlLoggers = new LinkedHashMap<>(4);

    /**
     * Backed by a ConcurrentHashMap so that adds and containsAll can run on different threads.
     */
    private final Set<String> completeUrls = Collections.newSetFromMap(new ConcurrentHashMap<>(4));

    /**
     * Holds at most 10000 bills.
     */
    private final LinkedBlockingQueue<ImportBillData> billQueue = new LinkedBlockingQueue<>(10000);

    public PersonImportConfig(IFormView formView, ImportEntityRel importEntityRel, Map<String, String> entityOpRel,
            IPersonImportPlugin importPlugin, List<String> urls) {
        this.formView = formView;
        this.importEntityRel = importEntityRel;
        this.entityOpRel = entityOpRel;
        this.importPlugin = importPlugin;
        for (String url : urls) {
            urlLoggers.put(url, new PersonImportLogger());
        }
    }

    public IFormView getFormView() {
        return formView;
    }

    public ImportEntityRel getImportEntityRel() {
        return importEntityRel;
    }

    public Map<String, String> getEntityOpRel() {
        return entityOpRel;
    }

    public IPersonImportPlugin getImportPlugin() {
        return importPlugin;
    }

    public Map<String, PersonImportLogger> getUrlLoggers() {
        return urlLoggers;
    }

    public LinkedBlockingQueue<ImportBillData> getBillQueue() {
        return billQueue;
    }

    /**
     * 文件解析完成
     */
    public void addCompleteUrl(String url) {
        completeUrls.add(url);
    }

    /**
     * True once every URL given to the constructor has been added. With an empty URL list, it is
     * true from the start.
     */
    public boolean isAllUrlComplete() {
        return completeUrls.containsAll(urlLoggers.keySet());
    }

    /**
     * 反馈进度到页面缓存：已解析行数（行号从 0 起，故加 1）占总行数的百分比、已导入数与出错行数
     */
    public synchronized void feedbackProgress(int importedCount, PersonImportLogger logger, String message) {
        IPageCache pageCache = formView.getPageCache();
        // A last row index of 0 becomes 1, so the division below cannot be by zero.
        int total = Math.max(logger.getLastRowIndex(), 1);
        // A negative row index counts as 0, and the result is capped at 100. For example, row
        // index 49 of 200 gives 50 * 100 / 200 = 25.
        int percent = Math.min(100, (Math.max(0, logger.getRowIndex()) + 1) * 100 / total);
        String imported = pageCache.get("importedcount");
        // The imported count accumulates across calls and starts from 0 when the cache has no
        // value yet.
        int totalImported = (imported == null ? 0 : Integer.parseInt(imported)) + importedCount;
        pageCache.put("importprogress", String.valueOf(percent));
        pageCache.put("importedcount", String.valueOf(totalImported));
        // Counts rows that have errors, since the log cache is keyed by row index, not individual
        // messages.
        pageCache.put("importerrorcount", String.valueOf(logger.getLogCache().size()));
        // A null message leaves the previous message in the cache.
        if (message != null) {
            pageCache.put("importmessage", message);
        }
    }
}
