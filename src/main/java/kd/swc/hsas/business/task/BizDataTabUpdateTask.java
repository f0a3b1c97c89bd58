/*
 * Fills the org, payroll region, payroll group, admin org and employee group columns of
 * non-recurring business data rows whose org id is 0 or null. The values are copied from each
 * row's salary file. execute calls updateBizData repeatedly, and each call reads up to 5000 rows
 * from one dataset held in the rows field across calls. It groups the ids by salary file, loads
 * those salary files and hands both maps to updateBizDataOfSalaryFile for one batch update. When
 * the dataset runs out, the task disables its own job and schedule.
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
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;

/**
 * <p>
 * 用于给非周期核算异动中的历史数据更新算薪档案相关数据
 *
 */
public class BizDataTabUpdateTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(BizDataTabUpdateTask.class);
    /**
     * Number of rows read per call of updateBizData, and the expected size of its grouping map.
     */
    private static final int batchSize  = 5000;
    private static final String tableName = "t_hsas_nonrecurbizdata";
    private static final String sql = "select fid, fsalaryfileid from t_hsas_nonrecurbizdata where forgid = 0 OR forgid is null";
    /**
     * Streamed query result shared across calls, so each call continues where the last one
     * stopped; it is created on the first call and replaced after 1000 full batches.
     */
    private DataSet rows = null;
    /**
     * Counts full 5000-row batches read from the current dataset; a final partial batch is not
     * counted.
     */
    private int queryBatch = 0;
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Long startTime = System.currentTimeMillis();
        try {
            boolean flag = true;
            while (flag) {
                // updateBizData returns false only when the dataset is already exhausted at the
                // start of a call, so the last partial batch is still processed and the following
                // call ends the loop.
                flag = updateBizData();
            }
        } catch (Exception e) {
            BizDataTabUpdateTask.logger.error("BizDataTabUpdateTask execute error:", e);
        } finally {
            // Runs after success and after an error alike, and the error is only logged and not
            // rethrown, so a failed run also leaves the job and schedule disabled.
            this.disableTask();
        }
        BizDataTabUpdateTask.logger.info("BizDataTabUpdateTask total use time:{}", System.currentTimeMillis() - startTime);
    }

    private boolean updateBizData() {
        logger.info("start to deal bizdata ：{}", tableName);
        long startTimeMillis = System.currentTimeMillis();
        if(rows == null){
            rows = DB.queryDataSet("queryBizDataSQl", SWCConstants.SWC_ROUETE, sql);
        }

        // After 1000 batches (5,000,000 rows at 5000 per batch) the query is run again. Rows
        // already given an org id other than 0 no longer match the filter, so the new dataset
        // holds only the rows still to do.
        if (queryBatch >= 1000){
            rows.close();
            rows = DB.queryDataSet("queryBizDataSQl", SWCConstants.SWC_ROUETE, sql);
            queryBatch = 0;
            logger.info("完成1000批次查询后,dataset进行重置,防止超时!");
        }
        if (!rows.hasNext()) {
            return false;
        }

        Set<Long> salaryFileSet = new HashSet<>(10);
        List<Long> bizDataIds = null;

        Map<Long, List<Long>> salaryFileToBizDataMap = Maps.newHashMapWithExpectedSize(batchSize);
        int count = 0;
        while (rows.hasNext()) {
            Row row = rows.next();
            Long id = row.getLong("fid");
            Long salaryFileId = row.getLong("fsalaryfileid");
            salaryFileSet.add(salaryFileId);
            // Groups business data ids by salary file id, so one salary file lookup serves every
            // row that refers to it.
            bizDataIds = salaryFileToBizDataMap.getOrDefault(salaryFileId, new ArrayList<>());
            bizDataIds.add(id);
            salaryFileToBizDataMap.put(salaryFileId, bizDataIds);
            ++count;
            // Stops at exactly batchSize rows and counts the batch; the remaining rows stay in the
            // dataset for the next call.
            if (count >= batchSize) {
                queryBatch++;
                break;
            }
        }
        long endTimeMillis = System.currentTimeMillis();
        logger.info(" execute query bizdata used : {}", endTimeMillis - startTimeMillis);
        logger.info(" salaryFileToBizDataMap is : {}", salaryFileToBizDataMap.toString());

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        String selectProperties = "id, org.id, payrollregion.id, payrollgroup.id, adminorg.id, empgroup.id ";
        // Loads the salary files for the whole batch with one IN query, reading only the id
        // columns needed for the update.
        DynamicObject[] salaryFileColl = helper.queryOriginalArray(selectProperties, new QFilter[]{new QFilter("id", "in", salaryFileSet)});
        Map<Long, DynamicObject> salaryFileIdToObjMap = new HashMap<>(16);

        for (DynamicObject salaryFile:salaryFileColl){
            salaryFileIdToObjMap.put(salaryFile.getLong("id"), salaryFile);
        }
        long queryFileEndTime = System.currentTimeMillis();
        logger.info(" execute query salaryFile used : {}", queryFileEndTime - endTimeMillis);

        updateBizDataOfSalaryFile(tableName, salaryFileIdToObjMap, salaryFileToBizDataMap);
        logger.info(" execute update bizdata used : {}",System.currentTimeMillis() - queryFileEndTime);
        return true;
    }

    /**
     * Builds one parameter row per business data id, holding the five ids from its salary file,
     * and runs them all as one batch update. If none of the batch's salary files were found, every
     * row gets -1 in all five columns. That value is neither 0 nor null, so those rows leave the
     * filter and are not read again after a dataset reset.
     */
    private void updateBizDataOfSalaryFile(String tableName, Map<Long, DynamicObject> salaryFileIdToObjMap, Map<Long, List<Long>> salaryFileToBizDataMap) {
        String updateSql = "update " + tableName + " set forgid = ?, fpayrollregionid = ?, fpayrollgroupid = ?, fadminorgid = ?, fempgroupid = ? where fid = ?";
        List<Object[]> updateList = new ArrayList<>(10);
        // Only salary files returned by the query are iterated here, so business data whose salary
        // file was not found gets no parameter row in this branch.
        if (salaryFileIdToObjMap != null && salaryFileIdToObjMap.size() > 0) {
            logger.info("salaryFileIdToObjMap size：{}", salaryFileIdToObjMap.size());
            for (Map.Entry<Long, DynamicObject> entry : salaryFileIdToObjMap.entrySet()) {
                Long id = entry.getKey();
                DynamicObject salaryFile = entry.getValue();
                Long orgId = salaryFile.getLong("org.id");
                Long payrollRegionId = salaryFile.getLong("payrollregion.id");
                Long payrollGroupId = salaryFile.getLong("payrollgroup.id");
                Long adminOrgId = salaryFile.getLong("adminorg.id");
                Long empGroupId = salaryFile.getLong("empgroup.id");
                List<Long> bizDataIds = salaryFileToBizDataMap.get(id);

                for (Long bizDataId : bizDataIds) {
                    // Parameter order matches the placeholders: the five ids for the SET clause,
                    // then fid for the WHERE clause.
                    Object[] obj = {orgId, payrollRegionId, payrollGroupId, adminOrgId, empGroupId, bizDataId};
                    updateList.add(obj);
                }
            }
        } else {
            logger.info("salaryFileIdToObjMap is empty!");
            for (Map.Entry<Long, List<Long>> entry : salaryFileToBizDataMap.entrySet()) {
                List<Long> bizDataIds = entry.getValue();
                for (Long bizDataId : bizDataIds) {
                    Object[] obj = {-1L, -1L, -1L, -1L, -1L, bizDataId};
                    updateList.add(obj);
                }
            }
        }
        DB.executeBatch(SWCConstants.SWC_ROUETE, updateSql, updateList);
    }

    /**
     * Looks up this task's TaskInfo through the inherited taskId, then disables both the job and
     * the schedule that start it.
     */
    private void disableTask() {
        ScheduleManager service = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }

}
