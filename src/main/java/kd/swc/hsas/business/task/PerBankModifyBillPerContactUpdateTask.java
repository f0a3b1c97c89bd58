/*
 * Backfills the contact id on personnel bank change bill rows whose fpercontactid is 0 or null, as
 * a scheduled task meant to run once. execute keeps calling the batch method. Each call reads up
 * to 5000 person ids from a DataSet held in the rows field across calls, looks up their contact
 * ids through BankAccountModifyHelper and writes them back in one batch update. The loop ends when
 * the DataSet has no more rows or an exception is thrown, and in both cases the task's job and
 * schedule are then disabled.
 */
package kd.swc.hsas.business.task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hsas.business.modifybankaccount.helper.BankAccountModifyHelper;
import kd.swc.hsbp.common.constants.SWCConstants;

/**
 * 人员银行变更单更新联系人ID
 *
 */
public class PerBankModifyBillPerContactUpdateTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(PerBankModifyBillPerContactUpdateTask.class);

    /**
     * Upper bound on rows read per batch; the person id set can be smaller because repeated person
     * ids collapse into one entry.
     */
    private static final int batchSize = 5000;

    private static final String tableName = "t_hsas_perbceditbill";

    private static final String sql = "select fpersonid from t_hsas_perbceditbill where fpercontactid = 0 or fpercontactid is null";

    /**
     * Open result set shared by successive batch calls, so each call continues where the previous
     * one stopped; it is created lazily on the first call.
     */
    private DataSet rows = null;

    /**
     * Counts full batches read from the current DataSet and is reset to 0 whenever the DataSet is
     * re-queried.
     */
    private int queryBatch = 0;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        long startTime = System.currentTimeMillis();
        try {
            boolean flag = true;
            // Each pass handles one batch; the method returns false only when no row is left to
            // read.
            while(flag){
                flag = updatePerBankPerContactId();
            }
        } catch (Exception e) {
            LOG.error("PerBankModifyBillPerContactUpdateTask execute error:", e);
        } finally {
            // Runs even after an exception, so the task does not run again on its schedule after a
            // failed run.
            disableTask();
        }
        LOG.info("PerBankModifyBillPerContactUpdateTask total use time:{}", System.currentTimeMillis() - startTime);

    }

    private boolean updatePerBankPerContactId() {
        LOG.info("start to deal {} ：{}",tableName,tableName);
        long startTimeMillis = System.currentTimeMillis();
        if(rows == null){
            rows = DB.queryDataSet("queryPerBankModifyBillEntSQl", SWCConstants.SWC_ROUETE, sql);
        }
        // After 1000 full batches (1000 × 5000 = 5,000,000 rows) the DataSet is closed and the
        // query is run again. The new query returns only rows still at 0 or null, because earlier
        // batches set each processed person's rows to a contact id or -1.
        if(queryBatch >= 1000){
            rows.close();
            rows = DB.queryDataSet("queryPerBankModifyBillEntSQl", SWCConstants.SWC_ROUETE, sql);
            queryBatch = 0;
            LOG.info("完成1000批次查询后,dataset进行重置,防止超时!");
        }

        if(!rows.hasNext()){
            return false;
        }
        Set<Long> personIdSet = new HashSet<>(batchSize);
        int count = 0;
        while(rows.hasNext()) {
            Row row = rows.next();
            Long personId = row.getLong("fpersonid");
            personIdSet.add(personId);
            count++;
            // queryBatch rises only when a batch fills up; a final short batch leaves it
            // unchanged.
            if(count >= batchSize){
                queryBatch++;
                break;
            }
        }

        long endTimeMillis = System.currentTimeMillis();
        LOG.info(" execute query {} used : {}",tableName, endTimeMillis - startTimeMillis);
        Map<Long, Long> perContactMap = BankAccountModifyHelper
                .getPerContactMapByPersonIds(new ArrayList<>(personIdSet));
        updatePerBankPerContactId(personIdSet,perContactMap);
        return true;
    }

    /**
     * 批量更新联系人id，无联系人时置为-1
     * @param personIdSet
     * @param perContactMap
     */
    private void updatePerBankPerContactId(Set<Long> personIdSet,Map<Long, Long> perContactMap) {
        String updateSql = "update t_hsas_perbceditbill set fpercontactid = ? where fpersonid = ?";
        List<Object[]> updateList = new ArrayList<>(10);
        // The update matches on fpersonid, so every bill row of that person gets the same value,
        // including rows not yet read from the DataSet.
        for(Long personId : personIdSet){
            Long perContactId = perContactMap.get(personId);
            Object[] obj;
            // A missing or zero contact id is written as -1, which keeps the row out of the
            // 0-or-null query. For example, ids {8, 9} with map {8→42} yield the pairs (42, 8) and
            // (-1, 9).
            if(perContactId == null || perContactId == 0){
                obj = new Object[] {-1 , personId };
            } else {
                obj = new Object[] {perContactId , personId };
            }
             updateList.add(obj);
        }
        DB.executeBatch(SWCConstants.SWC_ROUETE, updateSql, updateList);
    }

    private void disableTask() {

        ScheduleManager service = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        // taskId is the inherited id of the running task and is used to find its job and schedule
        // ids.
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }
}
