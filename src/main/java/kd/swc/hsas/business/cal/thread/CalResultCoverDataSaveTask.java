/*
 * Runnable that saves imported override rows to one of two entities in batches, inside a new
 * transaction of its own. Any exception rolls back every batch written so far and is logged, not
 * rethrown, so the thread that runs it sees no failure.
 */
package kd.swc.hsas.business.cal.thread;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;

/**
 * 保存导入的覆盖数据：覆盖类型 2 为计算结果覆盖，其它为分段结果覆盖
 */
public class CalResultCoverDataSaveTask implements Runnable {

    private static final Log LOGGER = LogFactory.getLog(CalResultCoverDataSaveTask.class);

    /**
     * Rows per save call. For example, 2500 rows are saved as 1000, 1000 and 500.
     */
    private static final int BATCH_SIZE = 1000;

    private final List<DynamicObject> dataQueue;

    private final String coverType;

    public CalResultCoverDataSaveTask(List<DynamicObject> dataQueue, String coverType) {
        this.dataQueue = dataQueue;
        this.coverType = coverType;
    }

    @Override
    public void run() {
        if (dataQueue == null || dataQueue.isEmpty()) {
            return;
        }
        // Any coverType other than "2", including null, goes to the prorate override entity.
        String entityName = "2".equals(coverType) ? "hsas_calresultcoverdata" : "hsas_proratecoverdata";
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
        // requiresNew lets this save commit or roll back separately from any transaction on the
        // calling thread.
        TXHandle txHandle = TX.requiresNew();
        try {
            for (List<DynamicObject> batch : SWCListUtils.split(dataQueue, BATCH_SIZE)) {
                helper.save(batch.toArray(new DynamicObject[0]));
            }
            LOGGER.info("CalResultCoverDataSaveTask saved {} rows of {}", dataQueue.size(), entityName);
        } catch (Exception e) {
            // The rollback undoes batches already saved too, since all of them share this handle,
            // which is closed in the finally block.
            txHandle.markRollback();
            LOGGER.error("CalResultCoverDataSaveTask save error", e);
        } finally {
            txHandle.close();
        }
    }
}
