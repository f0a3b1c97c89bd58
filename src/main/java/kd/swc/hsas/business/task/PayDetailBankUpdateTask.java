/*
 * Backfills the bank deposit id on pay detail rows that have a personal bank card but no deposit,
 * then disables the task's job and schedule. execute calls updatePayDetailBankId repeatedly. Each
 * call reads up to 5000 rows from one shared DataSet cursor, groups detail ids by bank card id,
 * loads those cards with their deposit id and writes the deposit ids back in one batch SQL update.
 * The loop ends when the cursor has no rows left or when an error is caught and logged, and the
 * finally block disables the task in both cases.
 */
package kd.swc.hsas.business.task;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;

public class PayDetailBankUpdateTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(PayDetailBankUpdateTask.class);

    private static final int batchSize = 5000;

    private static final String tableName = "t_hsas_paydetail_a";

    private static final String sql = "select fid, fperbankcardid from "+tableName+" where fperbankcardid != 0 and (fbankdepositid = 0 or fbankdepositid is null)";

    /**
     * This is the open cursor over the rows matching sql. It is created lazily on the first call
     * and kept across calls, so each batch continues where the last one stopped.
     */
    private DataSet rows = null;

    /**
     * Counts the full 5000-row batches read from the current cursor; it is reset together with the
     * cursor.
     */
    private int queryBatch = 0;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {

        long startTime = System.currentTimeMillis();
        try {
            boolean flag = true;
            while (flag) {
                // Returns false once the cursor is exhausted, which ends the loop.
                flag = updatePayDetailBankId();
            }
        } catch (Exception e) {
            LOG.error("PayDetailBankUpdateTask execute error:", e);
        } finally {
            // Runs even after an error, so the task does not run again on its schedule.
            disableTask();
        }
        LOG.info("PayDetailBankUpdateTask total use time:{}", (System.currentTimeMillis() - startTime));
    }

    private boolean updatePayDetailBankId() {

        LOG.info("start to deal payDetail ：{}", tableName);
        long startTimeMillis = System.currentTimeMillis();
        if (rows == null){
            rows = DB.queryDataSet("queryPayDetailSQl", SWCConstants.SWC_ROUETE, sql);
        }

        // After 1000 full batches, that is 5,000,000 rows, the cursor is closed and the query
        // reopened. Rows already updated to a nonzero deposit id no longer match the where clause,
        // so the new cursor starts with the rows that are left.
        if (queryBatch >= 1000) {
            rows.close();
            rows = DB.queryDataSet("queryPayDetailSQl", SWCConstants.SWC_ROUETE, sql);
            queryBatch = 0;
            LOG.info("完成1000批次查询后,dataset进行重置,防止超时!");
        }

        if (!rows.hasNext()) {
            return false;
        }

        Set<Long> perBankCardSet = new HashSet<>(16);
        Map<Long, List<Long>> bankCardToPayDetailMap = Maps.newHashMapWithExpectedSize(batchSize);

        int count = 0;


        // Reads until 5000 rows are collected. A shorter last batch ends when the cursor runs out
        // and does not count toward queryBatch.
        while (rows.hasNext()) {
            Row row = rows.next();
            Long id = row.getLong("fid");
            Long perBankCardId = row.getLong("fperbankcardid");
            perBankCardSet.add(perBankCardId);
            // Several pay detail rows can share one card, so ids are grouped per card; for
            // example, rows 1 and 2 on card A and row 3 on card B give A to [1,2] and B to [3].
            List<Long> patDetailId = bankCardToPayDetailMap.getOrDefault(perBankCardId, new ArrayList<>());
            patDetailId.add(id);
            bankCardToPayDetailMap.put(perBankCardId, patDetailId);
            count++;
            if (count >= batchSize) {
                queryBatch++;
                break;
            }
        }

        long endTimeMillis = System.currentTimeMillis();
        LOG.info(" execute query payDetail used : {}", (endTimeMillis - startTimeMillis));

        HRBaseServiceHelper perBankCardHelper = new HRBaseServiceHelper("hrpi_perbankcard");
        String selectProperties = "id,bankdeposit.id";
        // Loads only the cards of this batch, with just their id and deposit id.
        DynamicObject[] perBankCardColl =  perBankCardHelper.queryOriginalArray(selectProperties, new QFilter[] {
                new QFilter("id", "in", perBankCardSet)
        });
        Map<Long, DynamicObject> perBankCardToObjMap = new HashMap<>(16);
        for (DynamicObject perBankCard : perBankCardColl) {
            perBankCardToObjMap.put(perBankCard.getLong("id"), perBankCard);
        }

        long queryPerBankCardEndTime = System.currentTimeMillis();
        LOG.info(" execute query PayDetail used : {}", (queryPerBankCardEndTime - endTimeMillis));

        updatePayDetailBankId(bankCardToPayDetailMap, perBankCardToObjMap);
        LOG.info(" execute update PayDetail used : {}", (System.currentTimeMillis() - queryPerBankCardEndTime));
        return true;
    }

    private void updatePayDetailBankId(Map<Long, List<Long>> bankCardToPayDetailMap,
                                       Map<Long, DynamicObject> perBankCardToObjMap) {
        String updateSql = "update "+tableName+" set fbankdepositid = ? where fid = ?";

        List<Object[]> updateList = new ArrayList<>(10);

        for(Map.Entry<Long, List<Long>> entry: bankCardToPayDetailMap.entrySet()){
            Long perBankCardId = entry.getKey();
            List<Long> payDetailIds = entry.getValue();
            DynamicObject perBankCard = perBankCardToObjMap.get(perBankCardId);
            Object[] obj;
            // A card that is not found gets -1 as its deposit id. Its rows then no longer match
            // the where clause of sql and are not read again after a cursor reset.
            if (perBankCard == null){
                LOG.error("person id {} not query", perBankCardId);
                for (Long payDetailId : payDetailIds) {
                    obj = new Object[]{-1L, payDetailId};
                    updateList.add(obj);
                }
                continue;
            }
            for (Long payDetailId : payDetailIds) {
                obj = new Object[]{perBankCard.getLong("bankdeposit.id"), payDetailId};
                updateList.add(obj);
            }
        }
        // All updates of the batch go to the SWC route in one executeBatch call.
        DB.executeBatch(SWCConstants.SWC_ROUETE, updateSql, updateList);
    }

    private void disableTask() {
        ScheduleManager service = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        // Both the job and its schedule are disabled, so neither triggers the task again.
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }
}
