/*
 * Fills in the personal contact id on account-change bill entry rows where it is zero or null, as
 * a one-shot scheduled task. execute calls updatePayDetailPerContactId repeatedly; each call reads
 * up to 5000 entries from a shared DataSet cursor. It maps each salary file version to a person
 * through hsas_salaryfile, then maps the person to a contact id through BankAccountModifyHelper,
 * and batch-updates by salary file id. The cursor and the chunk counter are instance fields, so
 * reading resumes between calls. When the loop ends or throws, the task disables its own job and
 * schedule.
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
import kd.swc.hsas.business.modifybankaccount.helper.BankAccountModifyHelper;
import kd.swc.hsbp.common.constants.SWCConstants;

/**
 * 更新账户更改单分录中的个人联系信息id，存量数据一次性定时任务
 */
public class AcctModifyBillPerContactUpdateTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(AcctModifyBillPerContactUpdateTask.class);
    /**
     * Cap on entry rows read per chunk; also used to presize the per-chunk collections.
     */
    private static final int batchSize = 5000;
    private static final String tableName = "t_hsas_acctmodifybillent";
    private static final String sql = "select fentryid, fsalaryfilevid from t_hsas_acctmodifybillent where fpercontactid = 0 or fpercontactid is null";
    /**
     * Open cursor kept across calls so that each chunk continues where the previous one stopped.
     */
    private DataSet rows = null;
    /**
     * Number of full chunks read since the cursor was last opened.
     */
    private int queryBatch = 0;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        long startTime = System.currentTimeMillis();
        try {
            boolean flag = true;
            // The loop runs until a call finds the cursor empty; an exception ends it and is only
            // logged, not rethrown.
            while (flag) {
                flag = updatePayDetailPerContactId();
            }
        } catch (Exception e) {
            LOG.error("AcctModifyBillPerContactUpdateTask execute error:", e);
        } finally {
            // Runs even after an error, so the task is disabled whether or not every row was
            // updated.
            disableTask();
        }

        LOG.info("AcctModifyBillPerContactUpdateTask total use time:{}", System.currentTimeMillis() - startTime);
    }

    private boolean updatePayDetailPerContactId() {
        LOG.info("start to deal t_hsas_acctmodifybillent ：{}", tableName);
        long startTimeMillis = System.currentTimeMillis();
        // Opened lazily on the first call only.
        if (rows == null) {
            rows = DB.queryDataSet("queryAcctModifyBillEntSQl", SWCConstants.SWC_ROUETE, sql);
        }
        // After 1000 full chunks, or 5,000,000 rows read, the cursor is reopened; rows already
        // updated no longer match the where clause, so the new query returns only the remaining
        // ones.
        if (queryBatch >= 1000) {
            rows.close();
            rows = DB.queryDataSet("queryAcctModifyBillEntSQl", SWCConstants.SWC_ROUETE, sql);
            queryBatch = 0;
            LOG.info("完成1000批次查询后,dataset进行重置,防止超时!");
        }

        // Returning false is the only way the execute loop stops normally, so a last partial chunk
        // returns true and the following call returns false.
        if (!rows.hasNext()) {
            return false;
        }

        // The set removes duplicates, since several entries can share one salary file version.
        Set<Long> salaryFileSet = new HashSet<>(batchSize);
        int count = 0;
        while (rows.hasNext()) {
            Row row = rows.next();
            Long salaryFileId = row.getLong("fsalaryfilevid");
            salaryFileSet.add(salaryFileId);
            // The counter grows only on a full chunk; a partial chunk ends when the cursor runs
            // out.
            if (++count >= batchSize) {
                queryBatch += 1;
                break;
            }
        }

        long endTimeMillis = System.currentTimeMillis();
        LOG.info(" execute query {} used : {}", tableName, (endTimeMillis - startTimeMillis));
        // 1. 根据薪资档案id批量获取对应个人id
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hsas_salaryfile");
        String selectProperties = "id,person.id";
        // Salary file ids not found here get no map entry, so their entries are not updated in
        // this call.
        DynamicObject[] salaryFileCol = helper.queryOriginalArray(selectProperties, new QFilter[] {new QFilter("id", "in", salaryFileSet)});
        Map<Long, Long> salaryFileToPersonMap = new HashMap<>(16);
        for (DynamicObject salaryFile : salaryFileCol) {
            salaryFileToPersonMap.put(salaryFile.getLong("id"), salaryFile.getLong("person.id"));
        }

        // 2. 根据人员id批量获取对应个人信息id键值对
        Map<Long, Long> perContactMap = BankAccountModifyHelper.getPerContactMapByPersonIds(new ArrayList<>(salaryFileToPersonMap.values()));

        // 3. 根据薪资档案id获取对应个人信息id键值对，取不到时记为-1
        Map<Long, Long> salaryFileToPerContactMap = Maps.newHashMapWithExpectedSize(batchSize);
        salaryFileToPersonMap.forEach((salaryFileId, personId) -> {
            // An unmatched person gets -1, which still takes the row out of the query's
            // zero-or-null filter; e.g. file 10 maps to person 20, and with no contact for 20 its
            // entries get -1.
            Long perContactId = perContactMap.getOrDefault(personId, -1L);
            salaryFileToPerContactMap.put(salaryFileId, perContactId);
        });

        // 4. 根据薪资档案id对个人信息id进行更新
        updatePayDetailPerContactId(salaryFileToPerContactMap);
        return true;
    }

    private void updatePayDetailPerContactId(Map<Long, Long> salaryFileToPerContactMap) {
        // Keyed by salary file id, so every entry with that file is set, including entries beyond
        // the current chunk.
        String updateSql = "update t_hsas_acctmodifybillent set fpercontactid = ? where fsalaryfilevid = ?";
        List<Object[]> updateList = new ArrayList<>(10);
        for (Map.Entry<Long, Long> entry : salaryFileToPerContactMap.entrySet()) {
            Long salaryFileId = entry.getKey();
            Long perContactId = entry.getValue();
            Object[] obj = new Object[] {perContactId, salaryFileId};
            updateList.add(obj);
        }
        DB.executeBatch(SWCConstants.SWC_ROUETE, updateSql, updateList);
    }

    // 禁用定时任务
    private void disableTask() {
        ScheduleManager service = ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }
}
