/*
 * Brings hpdi business data in line with payroll business data rows whose data source is 3:
 * recurring rows first, then non-recurring ones, and then the scheduled task disables itself. For
 * each kind, a record in hsas_upgraderecord keyed by a fixed number holds the last processed fid
 * and a success flag, and a successful record makes later runs skip that kind. Rows are read in
 * fid order into batches of 5000. Each batch is matched by identify number against hpdi_bizdata,
 * and also against hpdi_bizdatarecord for non-recurring rows that carry a record id. Statuses and
 * expiry dates are adjusted, operate logs and change history are built, and all of it is saved in
 * one new transaction per batch. The queryCount field is shared by the read loop and the batch
 * saver and decides when the checkpoint is written and the query reopened.
 */
package kd.swc.hsas.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hsas.common.enums.BizDataStatusEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * <p>BizDataSyncTask 业务数据补数据到hpdi中</p>
 */
public class BizDataSyncTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(BizDataSyncTask.class);
    /**
     * Codes written to and matched against the updatefield of operate logs: this one marks a
     * status change, the next one an expiry-date change.
     */
    private static final String FIELD_BIZDATASTATUS = "1";
    private static final String FIELD_EXPIRYDATE = "2";
    /**
     * Numbers of the checkpoint records in hsas_upgraderecord for recurring and non-recurring
     * data; each kind keeps its own last fid and success flag.
     */
    private static final String TASK_RECUR_BIZDATA_SYNC_HPDI = "recur_bizdata_sync_hpdi";
    private static final String TASK_NONRECUR_BIZDATA_SYNC_HPDI = "nonrecur_bizdata_sync_hpdi";
    /**
     * The fid > ? bound with ascending order pages by key, so the fid of the last handled row is
     * enough to resume, whether after a reopen in one run or in a later run. Recurring rows carry
     * fbsled, which is compared with expiry dates later.
     */
    private static final String recurSqlStr = "select fid, fidentifynumber, fbizitemid, fsalaryfileid, fbsled, fauditstatus from t_hsas_recurbizdata"
            + " where fid > ?"
            + " and fdatasources = '3'"
            + " order by fid asc";
    /**
     * Non-recurring rows are limited to audit status F here, so the F check in the batch step
     * always passes for them; a positive fbizdatarecordid sends a row to the hpdi_bizdatarecord
     * lookup.
     */
    private static final String nonRecurSqlStr = "select fid, fidentifynumber, fbizdatarecordid, fbizitemid, fsalaryfileid, fauditstatus from t_hsas_nonrecurbizdata"
            + " where fid > ?"
            + " and fdatasources = '3'"
            + " and fauditstatus = 'F'"
            + " order by fid asc";

    /**
     * Used for both the hpdi_bizdata and the hpdi_bizdatarecord queries; the reference fields feed
     * the operate logs, and billtype selects which recurring data get the expiry check.
     */
    private static final String SELECT_FIELDS = "id, bizdatacode, bizdatastatus, expirydate, empposorgrel, "
            + "empposorgrel.adminorg, bizitemgroup, bizdatadim, billtype";
    private static final String ALGO_KEY = "BizDataSyncTask.queryBizDataSQl";
    /**
     * Rows per batch; with the limit of 1000 batches in the read loop, a mid-run checkpoint is
     * written at most once every 5,000,000 rows.
     */
    private static final int BATCH_SIZE = 5000;

    /**
     * Batches saved since the last checkpoint. Only validateAndSaveBizData raises it, after a
     * commit, and empty batches do not count; bizDataUpgrade resets it whenever it writes a
     * checkpoint.
     */
    private int queryCount = 0;
    // 隐式升级记录表
    private SWCDataServiceHelper upgradeHelper = new SWCDataServiceHelper("hsas_upgraderecord");
    // 薪酬实体业务数据表
    private SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hpdi_bizdata");
    // 薪酬实体业务数据历史表
    private SWCDataServiceHelper bizDataRecordHelper = new SWCDataServiceHelper("hpdi_bizdatarecord");
    // 操作日志表
    private SWCDataServiceHelper logHelper = new SWCDataServiceHelper("hpdi_bizdataoperatelog");
    // 异动历史表
    private SWCDataServiceHelper hisHelper = new SWCDataServiceHelper("hpdi_bizdataoperatehis");

    /**
     * Runs both upgrades in sequence and then disables its own job and schedule. An exception in
     * either pass ends the run before the task is disabled, so the next scheduled run resumes from
     * the stored checkpoints.
     */
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Long startTime = System.currentTimeMillis();
        logger.info("... BizDataSyncTask start execution!");
        //周期业务数据升级
        bizDataUpgrade(true);
        logger.info("RecurBizData upgrade finish!");
        //非周期业务数据升级
        bizDataUpgrade(false);
        logger.info("NonRecurBizData upgrade finish!");
        // 禁用本任务
        disableTask();
        logger.info("... BizDataSyncTask execute finish, total time spen:{}", System.currentTimeMillis() - startTime);
    }

    /**
     * 业务数据升级方法
     *
     * @param isCycle 是否周期
     */
    private void bizDataUpgrade(boolean isCycle) {
        String upgradeNum = isCycle ? TASK_RECUR_BIZDATA_SYNC_HPDI : TASK_NONRECUR_BIZDATA_SYNC_HPDI;
        // Reused for every batch; validateAndSaveBizData clears it after a successful save.
        List<Map<String, Object>> waitDealList = new ArrayList<>(BATCH_SIZE);
        QFilter filter = new QFilter("number", QCP.equals, upgradeNum);
        DynamicObject upgradeRecord = upgradeHelper.queryOne("id, number, issuccess, lastdataid, upgradetime", new QFilter[]{filter});
        // A finished kind is never redone, so rerunning the task after full success reads no rows
        // for it.
        if (!SWCObjectUtils.isEmpty(upgradeRecord) && upgradeRecord.getBoolean("issuccess")) {
            logger.info("BizData had been upgrade! Upgrade number: {}", upgradeNum);
            return;
        }

        // With no record the scan starts after fid 0; otherwise it resumes after the checkpointed
        // fid, which re-reads any batches committed after that checkpoint but before a failure.
        Long lastDataId = SWCObjectUtils.isEmpty(upgradeRecord) ? 0L : upgradeRecord.getLong("lastdataid");
        String sql = isCycle ? recurSqlStr : nonRecurSqlStr;
        DataSet dataSet = DB.queryDataSet(ALGO_KEY, SWCConstants.SWC_ROUETE, sql, new Object[]{lastDataId});

        try {
            while (dataSet.hasNext()) {
                // When the batch is full, the current row is left unread: the list is flushed
                // first and that row is read on the next pass. Example: with 5001 rows, 5000 are
                // flushed inside the loop, then row 5001 is read and flushed after the loop.
                if (waitDealList.size() < BATCH_SIZE) {
                    Row row = dataSet.next();
                    Map<String, Object> rowMap = new HashMap<>(16);
                    rowMap.put("fid", row.getLong("fid"));
                    rowMap.put("fidentifynumber", row.getString("fidentifynumber"));
                    rowMap.put("fbizitemid", row.getLong("fbizitemid"));
                    rowMap.put("fsalaryfileid", row.getLong("fsalaryfileid"));
                    rowMap.put("fauditstatus", row.getString("fauditstatus"));

                    if (isCycle) {
                        rowMap.put("fbsled", row.getDate("fbsled"));
                    } else {
                        rowMap.put("fbizdatarecordid", row.getLong("fbizdatarecordid"));
                    }
                    waitDealList.add(rowMap);
                } else {
                    // Taken before the flush, because validateAndSaveBizData clears the list.
                    lastDataId = MapUtils.getLong(waitDealList.get(waitDealList.size() - 1), "fid");
                    validateAndSaveBizData(isCycle, waitDealList);
                    //不能每次新开一个事务，频繁的开关事务很耗时间
                    //无法保存，把预保存的信息分割成多个事务。不然辛辛苦苦的数据积攒在dataset中，很耗内存，而且很有可能第一个事务后面的
                    //事务在很多数据一次处理时，由于时间等原因无法提交。
                    if (queryCount >= 1000) {
                        // Stores progress as unfinished and reopens the query after lastDataId;
                        // the row left unread above has a larger fid, so the new query returns it
                        // again.
                        saveUpgradeRecord(upgradeRecord, upgradeNum, Boolean.FALSE, lastDataId);
                        //清空，重新来过
                        queryCount = 0;
                        dataSet.close();
                        dataSet = getDbConnecton(sql, lastDataId);
                    }
                }
            }

            // The list can be empty here only when the query returned no rows; lastDataId then
            // keeps its starting value and the validate call returns at once.
            if (!CollectionUtils.isEmpty(waitDealList)) {
                lastDataId = MapUtils.getLong(waitDealList.get(waitDealList.size() - 1), "fid");
            }
            validateAndSaveBizData(isCycle, waitDealList);

            queryCount = 0;
            // Marks the kind done with the last fid, so later runs return early for this number.
            saveUpgradeRecord(upgradeRecord, upgradeNum, Boolean.TRUE, lastDataId);
        } catch (Exception exp) {
            logger.error("bizDataUpgrade execute error: ", exp);
            throw new KDBizException(exp, new ErrorCode("", exp.getMessage()));
        } finally {
            // Closes whichever dataset is current, including one reopened at a checkpoint.
            dataSet.close();
        }
    }

    /**
     * Runs the same keyed query again with a new lower bound.
     */
    private DataSet getDbConnecton(String sql, Long lastDataId) {
        DataSet dataSet = DB.queryDataSet(ALGO_KEY, SWCConstants.SWC_ROUETE, sql, new Object[]{lastDataId});
        return dataSet;
    }

    /**
     * Updates status and expiry date in memory, builds logs and history only for changes not
     * logged yet, and saves everything in one transaction. An empty batch returns without clearing
     * the list or counting.
     */
    private void validateAndSaveBizData(boolean isCycle, List<Map<String, Object>> waitDealList) {
        if (CollectionUtils.isEmpty(waitDealList)) {
            return;
        }
        List<DynamicObject> operateLogs = new ArrayList<>(waitDealList.size());
        List<DynamicObject> operateHiss = new ArrayList<>(waitDealList.size());
        Set<String> bizDataCodes = new HashSet<>(waitDealList.size());
        Set<String> hBizDataCodes = new HashSet<>(16);
        Map<String, Map<String, Object>> rowMap = new HashMap<>(waitDealList.size());
        for (Map<String, Object> row : waitDealList) {
            String bizDataCode = MapUtils.getString(row, "fidentifynumber");
            bizDataCodes.add(bizDataCode);
            // 横表数据
            Long bizDataRecordId = MapUtils.getLong(row, "fbizdatarecordid");
            // Recurring rows have no fbizdatarecordid, so MapUtils yields null and they never join
            // the hpdi_bizdatarecord lookup.
            if (!isCycle && bizDataRecordId != null && bizDataRecordId > 0L) {
                hBizDataCodes.add(bizDataCode);
            }
            // When several rows share an identify number, the first one in fid order decides the
            // checks for that code.
            rowMap.putIfAbsent(bizDataCode, row);
        }
        QFilter filter1 = new QFilter("bizdatacode", QCP.in, bizDataCodes);
        // Every fetched object is saved later, whether or not it changed.
        DynamicObject[] bizDataArr = bizDataHelper.query(SELECT_FIELDS, new QFilter[]{filter1});
        Map<String, DynamicObject> hMap = new HashMap<>(16);
        DynamicObject[] bizDataRecordArr = null;
        if (!isCycle && !CollectionUtils.isEmpty(hBizDataCodes)) {
            QFilter filter2 = new QFilter("bizdatacode", QCP.in, hBizDataCodes);
            bizDataRecordArr = bizDataRecordHelper.query(SELECT_FIELDS, new QFilter[]{filter2});
            // For duplicate codes the first record is kept; a code with no record stays absent,
            // which makes isHorizontal false below.
            hMap = Arrays.stream(bizDataRecordArr).collect(Collectors.toMap(dy -> dy.getString("bizdatacode"), dy -> dy, (k1, k2) -> k1));
        }

        QFilter bizDataCodeFilter = new QFilter("bizdatacode", QCP.in, bizDataCodes);
        QFilter opTypeFilter = new QFilter("operatetype", QCP.equals, BizDataOperateEnum.OPERATE_UPGRADE.getCode());
        // Upgrade logs already stored for these codes, split by updatefield, stop a rerun or a
        // repeated code from writing a second log for the same code and field.
        DynamicObject[] operateLogsInDB = logHelper.query("bizdatacode, updatefield", new QFilter[]{bizDataCodeFilter, opTypeFilter});
        Set<String> existsStatusCodes = new HashSet<>(waitDealList.size());
        Set<String> existsExpiryDateCodes = new HashSet<>(waitDealList.size());
        for (DynamicObject log : operateLogsInDB) {
            if (FIELD_BIZDATASTATUS.equals(log.getString("updatefield"))) {
                existsStatusCodes.add(log.getString("bizdatacode"));
            } else if (FIELD_EXPIRYDATE.equals(log.getString("updatefield"))) {
                existsExpiryDateCodes.add(log.getString("bizdatacode"));
            }
        }
        for (DynamicObject dy : bizDataArr) {

            String bizDataCode = dy.getString("bizdatacode");
            Map<String, Object> row = rowMap.get(bizDataCode);
            // 仅需要升级(HSAS_AUTHORIZED)状态数据
            if (null != row) {
                // Recurring rows need audit status F here, and data already in the DISABLED code
                // or in status 8 are left alone. Example: audit F with any other status sets
                // status 8 on the bizdata and, for horizontal data, on its record.
                if ("F".equals(MapUtils.getString(row, "fauditstatus"))
                        && !BizDataStatusEnum.DISABLED.getCode().equals(dy.getString("bizdatastatus"))
                        && !"8".equals(dy.getString("bizdatastatus"))) {
                    // HSAS_AUTHORIZED -> HSAS_DISABLED
                    DynamicObject bizDataRecord = hMap.get(bizDataCode);
                    boolean isHorizontal = !SWCObjectUtils.isEmpty(bizDataRecord);
                    // Set.add returns false when the code already has a status log, whether stored
                    // or built earlier in this batch, so at most one log is written per code while
                    // the status is still set. The log is built first so that it holds the old
                    // status.
                    if (existsStatusCodes.add(bizDataCode)) {
                        operateLogs.add(initBizDataOperateLog(row, dy, FIELD_BIZDATASTATUS, isHorizontal));
                    }

                    dy.set("bizdatastatus", "8");
                    if (isHorizontal) {
                        bizDataRecord.set("bizdatastatus", "8");
                    }
                }

                // Only recurring data with bill type 1 compare expiry dates, and
                // dayEqualsWithoutTime ignores the time of day.
                if (isCycle && "1".equals(dy.getString("billtype"))) {
                    Date bsled = null == row.get("fbsled") ? null : (Date) row.get("fbsled");
                    if (!SWCDateTimeUtils.dayEqualsWithoutTime(bsled, dy.getDate("expirydate"))) {
                        // 到期日期不一致
                        if (existsExpiryDateCodes.add(bizDataCode)) {
                            operateLogs.add(initBizDataOperateLog(row, dy, FIELD_EXPIRYDATE, false));
                            operateHiss.add(initBizDataOperateHis(row, dy));
                            dy.set("expirydate", bsled);
                        }
                    }
                }
            }
        }
        // All saves for one batch share a new transaction, so business data, history records, logs
        // and change history commit or roll back together. An exception is logged, the batch is
        // rolled back and the error is passed on to the caller, so the checkpoint does not advance.
        TXHandle txHandle = TX.requiresNew();
        try {
            bizDataHelper.save(bizDataArr);

            // Stays null for recurring batches and when the batch has no horizontal codes.
            if (!SWCArrayUtils.isEmpty(bizDataRecordArr)) {
                bizDataRecordHelper.save(bizDataRecordArr);
            }
            if (!CollectionUtils.isEmpty(operateLogs)) {
                logHelper.save(operateLogs.toArray(new DynamicObject[]{}));
            }
            if (!CollectionUtils.isEmpty(operateHiss)) {
                hisHelper.save(operateHiss.toArray(new DynamicObject[]{}));
            }
            txHandle.commit();
        } catch (Exception exp) {
            logger.error("validateAndSaveBizData() execute error: ", exp);
            txHandle.markRollback();
            throw new KDBizException(exp, new ErrorCode("", exp.getMessage()));
        } finally {
            txHandle.close();
        }
        // Cleared and counted only after a commit; on failure the exception leaves the list as it
        // is and the caller stops.
        waitDealList.clear();
        queryCount++;
    }


    /**
     * 保存至hsas_upgraderecord
     *
     * @param upgradeRecord 维护记录表
     * @param upgradeNum    任务编号
     * @param isSuccess     是否执行成功
     * @param lastDataId    最新id
     */
    private void saveUpgradeRecord(DynamicObject upgradeRecord, String upgradeNum, Boolean isSuccess, Long lastDataId) {
        logger.info("... saveUpgradeRecord.lastDataId is: {}", lastDataId);
        // When no record exists, a new one is built carrying the number; otherwise the loaded
        // record is updated in place.
        if (SWCObjectUtils.isEmpty(upgradeRecord)) {
            upgradeRecord = upgradeHelper.generateEmptyDynamicObject();
            upgradeRecord.set("number", upgradeNum);
        }
        upgradeRecord.set("issuccess", isSuccess);
        upgradeRecord.set("lastdataid", lastDataId);
        upgradeRecord.set("upgradetime", new Date());
        // Saved on its own after the batch transactions, so the checkpoint covers only batches
        // already committed.
        upgradeHelper.saveOne(upgradeRecord);
    }

    /**
     * 禁用本任务
     */
    private void disableTask() {
        ScheduleManager service = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        // taskId is inherited from AbstractTask; disabling both the job and its schedule stops
        // further triggers.
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        //禁用任务
        service.disableJob(taskInfo.getJobId());
        //禁用触发器
        service.disableSchedule(taskInfo.getScheduleId());
    }

    /**
     * 组装操作日志数据。
     *
     * @param row          当前行数据
     * @param bizData      业务数据
     * @param updateField  变更字段
     * @param isHorizontal 是否横表数据
     * @return 操作日志
     */
    private DynamicObject initBizDataOperateLog(Map<String, Object> row, DynamicObject bizData, String updateField, boolean isHorizontal) {
        // Horizontal data log model type 2 without a business item; other data log type 1 with the
        // row's item id.
        String modelType = isHorizontal ? "2" : "1";

        DynamicObject operateLog = logHelper.generateEmptyDynamicObject();
        operateLog.set("dataid", bizData.getLong("id"));
        operateLog.set("modeltype", modelType);//业务数据类型
        operateLog.set("empposorgrel", bizData.getDynamicObject("empposorgrel"));
        operateLog.set("salaryfile", MapUtils.getLong(row, "fsalaryfileid"));//薪资档案ID
        operateLog.set("adminorg", bizData.getDynamicObject("empposorgrel.adminorg"));
        operateLog.set("bizitemgroup", bizData.getDynamicObject("bizitemgroup"));
        operateLog.set("bizdatacode", MapUtils.getString(row, "fidentifynumber"));
        // 横表业务数据不用保存业务项
        if ("1".equals(modelType)) {
            operateLog.set("bizitem", MapUtils.getLong(row, "fbizitemid"));
        }
        operateLog.set("bizdatadim", bizData.getDynamicObject("bizdatadim"));
        operateLog.set("operatetype", BizDataOperateEnum.OPERATE_UPGRADE.getCode());
        operateLog.set("updatefield", updateField);
        String beforeUpdate = null;
        String afterUpdate = null;
        // A status log records the description of the current status and that of HSAS_DISABLED; an
        // expiry log formats both dates and keeps null as null. The caller must build it before
        // changing the data.
        if (FIELD_BIZDATASTATUS.equals(updateField)) {
            beforeUpdate = BizDataStatusEnum.getDesc(bizData.getString("bizdatastatus"));
            afterUpdate = BizDataStatusEnum.HSAS_DISABLED.getDesc();
        } else if (FIELD_EXPIRYDATE.equals(updateField)) {
            beforeUpdate = null == bizData.getDate("expirydate") ? null : SWCDateTimeUtils.formatDate(bizData.getDate("expirydate"));
            afterUpdate = null == row.get("fbsled") ? null : SWCDateTimeUtils.formatDate((Date) row.get("fbsled"));
        }
        operateLog.set("beforeupdate", beforeUpdate);
        operateLog.set("afterupdate", afterUpdate);
        operateLog.set("modifier", RequestContext.get().getCurrUserId());
        return operateLog;
    }

    /**
     * 组装异动历史数据。
     *
     * @param row     当前行数据
     * @param bizData 业务数据
     * @return 异动历史数据
     */
    private DynamicObject initBizDataOperateHis(Map<String, Object> row, DynamicObject bizData) {
        // Expects expirydate not yet overwritten, because it becomes the before date; the after
        // date is the row's fbsled as read, possibly null.
        DynamicObject operateHis = hisHelper.generateEmptyDynamicObject();
        operateHis.set("empposorgrel", bizData.getDynamicObject("empposorgrel"));
        operateHis.set("bizitem", MapUtils.getLong(row, "fbizitemid"));
        operateHis.set("currentbizdatacode", MapUtils.getString(row, "fidentifynumber"));
        operateHis.set("beforupdatedate", bizData.getDate("expirydate"));
        operateHis.set("afterupdatedate", row.get("fbsled"));
        operateHis.set("operatetype", BizDataOperateEnum.OPERATE_UPGRADE.getCode());//变更原因
        operateHis.set("operater", RequestContext.get().getCurrUserId());
        operateHis.set("operatetime", new Date());
        operateHis.set("bizdata", bizData.getLong("id"));
        return operateHis;
    }
}
