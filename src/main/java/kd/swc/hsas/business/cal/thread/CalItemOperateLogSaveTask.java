/*
 * Saves a batch of calculation-item operation log records on a worker thread. The constructor
 * holds the collection, and run writes it in one save call to the hsas_calitemoperatelog entity.
 * It logs the record count before the save and the number of returned results after it.
 */
package kd.swc.hsas.business.cal.thread;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 批量保存薪酬核算项目操作日志
 *
 */
public class CalItemOperateLogSaveTask implements Runnable {

    private static final Log log = LogFactory.getLog(CalItemOperateLogSaveTask.class);
    private DynamicObjectCollection logs;

    public CalItemOperateLogSaveTask(DynamicObjectCollection logs) {
        this.logs = logs;
    }

    @Override
    public void run() {
        // The collection must be non-null, because its size is read here, outside the try block.
        log.info("CalItemOperateLogSaveTask.run start, logs.size={}", logs.size());
        // Stays 0 when the save throws, so the closing log line reports 0 instead of a result
        // count.
        Object save = 0;
        try {
            SWCDataServiceHelper logServiceHelper = new SWCDataServiceHelper("hsas_calitemoperatelog");
            Object[] saveResult = logServiceHelper.save(logs);
           save = saveResult.length;
        } catch (Exception e) {
           // The exception is only logged and not rethrown, so a failed save ends the task quietly
           // and the end line still runs.
           log.error("CalItemOperateLogSaveTask.run, error=", e);
        }

        log.info("CalItemOperateLogSaveTask.run end, save.size={}", save);
    }

}
