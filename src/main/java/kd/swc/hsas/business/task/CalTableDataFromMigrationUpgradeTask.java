/*
 * Upgrade job that back-fills organization, payroll task and period onto calculation-table rows
 * whose fcaltaskid is 0, taking the values from the calculation person each row points to, and
 * deletes rows that no qualifying person links back to. execute drives updateCalTableData in a
 * loop, and each call pulls up to 5000 rows from a cursor kept in the rows field across calls.
 * Each batch runs in its own new transaction: referenced ids go through updateUsedCalTable and the
 * rest, with their entry tables, through deleteUnUsedCalTable. After the loop, whether it
 * succeeded or not, the job and its schedule are disabled.
 */
package kd.swc.hsas.business.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.swc.hsbp.common.constants.SWCConstants;

public class CalTableDataFromMigrationUpgradeTask extends AbstractTask {

    private static final String codePrefix =  "HSAS";
    private static final Log LOGGER = LogFactory.getLog(CalTableDataFromMigrationUpgradeTask.class);
    private static final int BATCH_SIZE = 5000;
    private static final String SELECT_CALTABLE_SQL = "select fid,fcalpersonid from t_hsas_caltable where fcaltaskid = 0";
    private static final String SELECT_CALPERSON_SQL = "select fid,fcalresultid,forgid,fcaltaskid,fcalperiodid from t_hsas_calperson where fcaltaskid > 0 and fid in ";
    private static final String DELETE_CALTABLE_SQL = "delete from t_hsas_caltable where fid in ";
    private static final String DELETE_CALTABLE_ENTRY_SQL = "delete from t_hsas_caltableentry where fid in ";
    private static final String DELETE_CAL_BS_ENTRY_SQL = "delete from t_hsas_calbsentry where fid in ";
    private static final String DELETE_CAL_SP_ENTRY_SQL = "delete from t_hsas_calspentry where fid in ";
    private static final String DELETE_CAL_BC_ENTRY_SQL = "delete from t_hsas_calbcentry where fid in ";
    private static final String UPDATE_CALTABLE_SQL = "update t_hsas_caltable set forgid = ?,fcaltaskid = ?,fcalperiodid = ? where fid = ?";
    /**
     * Cursor over every calculation table still at fcaltaskid 0, opened lazily and kept open
     * between calls so each batch resumes where the previous one stopped.
     */
    private DataSet rows = null;
    /**
     * Number of full 5000-row batches read from the current cursor; reset to 0 whenever the cursor
     * is reopened.
     */
    private int queryBatch = 0;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        long startTime = System.currentTimeMillis();
        try {
            // 逐批处理，直到没有待处理数据
            boolean handleFinished = true;
            // The loop continues while updateCalTableData reports a batch and ends once the cursor
            // is exhausted; an exception escaping a call stops the whole run.
            while (handleFinished) {
                handleFinished = this.updateCalTableData();
            }
        } catch (Exception e) {
            LOGGER.error("CalTableDataFromMigrationUpgradeTask execute error:", e);
        } finally {
            // Runs in finally so the schedule is turned off even when the loop fails part way.
            this.disableTask();
        }
        LOGGER.info("CalTableDataFromMigrationUpgradeTask total use time:{}", System.currentTimeMillis() - startTime);
    }

    /**
     * Handles one batch and returns false only when the cursor has no rows left; a failed batch
     * still returns true so the loop moves on.
     */
    private boolean updateCalTableData() {
        if (this.rows == null) {
            this.rows = DB.queryDataSet("queryCalTableInfo", SWCConstants.SWC_ROUETE, SELECT_CALTABLE_SQL);
        }
        // 每1000批次重新查询一次数据集
        if (this.queryBatch >= 1000) {
            // Reopening works as a resume point because handled rows either receive a nonzero
            // fcaltaskid or are deleted, so the fresh query returns only rows not yet handled;
            // 1000 full batches is 5,000,000 rows.
            this.rows.close();
            this.rows = DB.queryDataSet("queryCalTableInfo", SWCConstants.SWC_ROUETE, SELECT_CALTABLE_SQL);
            this.queryBatch = 0;
            LOGGER.info("\u5b8c\u62101000\u6279\u6b21\u67e5\u8be2\u540e,dataset\u8fdb\u884c\u91cd\u7f6e,\u9632\u6b62\u8d85\u65f6!");
        }
        if (!this.rows.hasNext()) {
            return false;
        }
        Set<Long> calTableIdSet = new HashSet<>(BATCH_SIZE);
        Set<Long> calPersonIdSet = new HashSet<>(BATCH_SIZE);
        // 读取一批核算表id及对应的核算人员id
        int count = 0;
        while (this.rows.hasNext()) {
            Row row = this.rows.next();
            Long id = row.getLong("fid");
            calTableIdSet.add(id);
            // A person id shared by several tables is stored once, so the person set can be
            // smaller than the table set.
            calPersonIdSet.add(row.getLong("fcalpersonid"));
            // Only a full batch increments queryBatch; a final partial batch ends because the
            // cursor runs out.
            if (++count >= BATCH_SIZE) {
                this.queryBatch++;
                break;
            }
        }
        if (calTableIdSet.size() > 0) {
            // A new transaction per batch makes that batch's update and deletes commit or roll
            // back together, independent of earlier batches.
            TXHandle txHandle = TX.requiresNew();
            try {
                // 查询核算人员的组织、核算任务和期间
                String selectCalPersonSql = SELECT_CALPERSON_SQL + this.getPlaceHolderConditionSql(calPersonIdSet.size());
                Map<Long, Map<String, Object>> calPersonInfoMap = new HashMap<>(calTableIdSet.size());
                Set<Long> usedCalTableIdSet = new HashSet<>(calTableIdSet.size());
                Set<Long> unUsedCalTableIdSet = new HashSet<>(calTableIdSet.size());
                // The IN list gets one placeholder per distinct person id, and only persons with
                // fcaltaskid above 0 are returned, so a table whose person is missing or still
                // unassigned counts as unused.
                try (DataSet dataSet = HRDBUtil.queryDataSet("queryCalPersonDataService", SWCConstants.SWC_ROUETE, selectCalPersonSql, calPersonIdSet.toArray())) {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        Map<String, Object> calPersonInfo = new HashMap<>(3);
                        calPersonInfo.put("forgid", row.getLong("forgid"));
                        calPersonInfo.put("fcaltaskid", row.getLong("fcaltaskid"));
                        calPersonInfo.put("fcalperiodid", row.getLong("fcalperiodid"));
                        // Keyed by fcalresultid, the calculation-table id the person refers to; if
                        // two persons name the same table, the later row's values win.
                        calPersonInfoMap.put(row.getLong("fcalresultid"), calPersonInfo);
                        usedCalTableIdSet.add(row.getLong("fcalresultid"));
                    }
                }
                // 未被核算人员引用的核算表id
                unUsedCalTableIdSet.addAll(calTableIdSet);
                // Example: batch tables {1,2,3} with persons linking back to 1 and 3 give used
                // {1,3} and unused {2}, so table 2 is deleted.
                unUsedCalTableIdSet.removeAll(usedCalTableIdSet);
                this.updateUsedCalTable(usedCalTableIdSet, calPersonInfoMap);
                this.deleteUnUsedCalTable(unUsedCalTableIdSet);
            } catch (Exception e) {
                // The exception is logged and the batch rolled back. The batch's rows stay at fcaltaskid =
                // 0 and are picked up again after the next cursor reset.
                LOGGER.error("CalTableDataFromMigrationUpgradeTask updateCalTableData error:", e);
                txHandle.markRollback();
                return true;
            } finally {
                txHandle.close();
            }
        }
        return true;
    }

    /**
     * Writes each referenced table's organization, task and period from its person's info as one
     * batch statement.
     */
    private void updateUsedCalTable(Set<Long> usedCalTableIdSet, Map<Long, Map<String, Object>> calPersonInfoMap) {
        if (CollectionUtils.isEmpty(usedCalTableIdSet)) {
            return;
        }
        List<Object[]> paramsList = new ArrayList<>(usedCalTableIdSet.size());
        for (Long usedCalTableId : usedCalTableIdSet) {
            Map<String, Object> calPersonInfo = calPersonInfoMap.get(usedCalTableId);
            if (calPersonInfo == null) {
                continue;
            }
            // Parameter order matches the placeholders of UPDATE_CALTABLE_SQL: forgid, fcaltaskid,
            // fcalperiodid, then fid in the where clause.
            Object[] params = new Object[4];
            params[0] = calPersonInfo.get("forgid");
            params[1] = calPersonInfo.get("fcaltaskid");
            params[2] = calPersonInfo.get("fcalperiodid");
            params[3] = usedCalTableId;
            paramsList.add(params);
        }
        HRDBUtil.executeBatch(SWCConstants.SWC_ROUETE, UPDATE_CALTABLE_SQL, paramsList);
    }

    private void deleteUnUsedCalTable(Set<Long> unUsedCalTableIdSet) {
        if (CollectionUtils.isEmpty(unUsedCalTableIdSet)) {
            return;
        }
        // One placeholder string serves all five statements because each binds the same id array.
        String placeHolderConditionSql = this.getPlaceHolderConditionSql(unUsedCalTableIdSet.size());
        String deleteCalTableSql = DELETE_CALTABLE_SQL + placeHolderConditionSql;
        String deleteCalBcEntrySql = DELETE_CAL_BC_ENTRY_SQL + placeHolderConditionSql;
        String deleteCalBsEntrySql = DELETE_CAL_BS_ENTRY_SQL + placeHolderConditionSql;
        String deleteCalSpEntrySql = DELETE_CAL_SP_ENTRY_SQL + placeHolderConditionSql;
        String deleteCalTableEntrySql = DELETE_CALTABLE_ENTRY_SQL + placeHolderConditionSql;
        HRDBUtil.execute(SWCConstants.SWC_ROUETE, deleteCalTableSql, unUsedCalTableIdSet.toArray());
        HRDBUtil.execute(SWCConstants.SWC_ROUETE, deleteCalBcEntrySql, unUsedCalTableIdSet.toArray());
        HRDBUtil.execute(SWCConstants.SWC_ROUETE, deleteCalBsEntrySql, unUsedCalTableIdSet.toArray());
        HRDBUtil.execute(SWCConstants.SWC_ROUETE, deleteCalSpEntrySql, unUsedCalTableIdSet.toArray());
        HRDBUtil.execute(SWCConstants.SWC_ROUETE, deleteCalTableEntrySql, unUsedCalTableIdSet.toArray());
    }

    /**
     * Looks up this run's task by the inherited taskId and disables both its job and its schedule.
     */
    private void disableTask() {
        ScheduleManager service = ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(this.taskId);
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }

    /**
     * Builds a parenthesised IN list of count placeholders, e.g. 3 gives "(?,?,?)"; both callers
     * pass only non-empty sizes.
     */
    private String getPlaceHolderConditionSql(int count) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append('(');
        for (int index = 0; index < count; index++) {
            if (index > 0) {
                stringBuilder.append(',');
            }
            stringBuilder.append('?');
        }
        stringBuilder.append(')');
        return stringBuilder.toString();
    }

}
