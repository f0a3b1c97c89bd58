/*
 * Runs payroll calculation requests for a payroll task and stops running ones. The cal method
 * selects calculation persons whose status matches the chosen modes and runs the pre-tax check. It
 * then saves the calculation record, request, batches and details in one new transaction and
 * caches per-record state under "SWC_CAL_<recordId>". After that it calls the remote hscs
 * calculate service and undoes the committed rows if that call fails. The cancelCal method reads
 * the person ids that cal cached under the same key and checks rollback order and tax data before
 * marking details, records and requests as stopped. The remaining public methods gather formula
 * and data-grade version ids so a saved calculation version can be compared with the current rule.
 */
package kd.swc.hsas.business.cal.service;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ConfigurationUtil;
import kd.swc.hsas.business.api.CalPersonSplit;
import kd.swc.hsas.business.cal.check.PreCalCheckService;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsas.business.cal.helper.CalTableCalHelper;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 
 * 计算核算表核算
 */

public class CalTableCalService {
    private static final Log logger = LogFactory.getLog(CalTableCalService.class);

    /**
     * Operation type written by assembleOperationObj on the hsas_caloperation row for a stop;
     * saveCalOperationData writes "1" for a normal calculation instead.
     */
    private static final String OPERATIONTYPE_CANCEL = "7";

    /**
     *
     * @param calPersonIdList 核算人员
     * @param calTaskId 核算任务
     * @param salaryItemCount 核算工资项
     * @param calVersionNo 核算版本号
     * @param calModeMap 核算方式
     * @param taxItemSchemeVid 扣税方案
     * @param resultCheck 是否进行结果校验
     * @throws Exception
     */
    public Map<String, Object> cal(List<Long> calPersonIdList, Long calTaskId, String calType,
            Integer salaryItemCount, String calVersionNo, Map<String, String> calModeMap,
            Long taxItemSchemeVid, boolean resultCheck, CalPersonSplit split, String batchnum,
            String cacheUUID, boolean isSyncCal) throws Exception {
        // The work happens in two phases: a transaction that persists all records and fills the
        // cache, then the remote calculate call outside it. The remote service therefore only runs
        // after the data is committed, and a failed call has to be undone by deleting rows rather
        // than by rollback.
        logger.info("CalTableCalService.cal begin,calTaskId = {}", calTaskId);
        Map<String, Object> calMap = new HashMap<>(6);
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        // The id filter is narrowed by addQFilter to the status groups enabled in calModeMap.
        // Persons outside those groups never reach calPersonArray, so every count and id list
        // below covers only the matching persons.
        QFilter qFilter = new QFilter("id", "in", calPersonIdList);
        addQFilter(qFilter, calModeMap);
        DynamicObject[] calPersonArray =
                calPersonHelper.query("id,calstatus,salaryfile.id", new QFilter[] {qFilter});
        // Loaded before the transaction opens; the same object gets the new version number and is
        // saved inside it, and its country id is cached.
        DynamicObject calTaskInfo = getCalTaskInfo(calTaskId);

        // A single record id is allocated up front so the record row, requests, batches, details,
        // progress keys and cache keys all share it.
        Long recordId = CalHelper.getCalRecordPkId();
        // cancelCal opens this same cache name with its record id to find the person ids stored at
        // the end of the transaction.
        ISWCAppCache appCache =
                SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", recordId));
        ISWCAppCache calProgressAppCache =
                SWCAppCache.get(String.format(Locale.ROOT, "CACHE_SWC_CAL_PROGRESS_KEY_%s", recordId));

        // Each map is keyed by the person id as a string. For example, person 1001 with status "1"
        // and salary file 55 gives oldCalStatusMap {"1001":"1"}, calPersonFileRelMap {"1001":55}
        // and canCalPersonIdList [1001]. oldCalStatusMap is what handExceptionData uses to put the
        // statuses back.
        Map<String, String> oldCalStatusMap = new HashMap<>(calPersonArray.length);
        Map<String, Long> calPersonFileRelMap = new HashMap<>(calPersonArray.length);
        List<Long> canCalPersonIdList = new ArrayList<>(calPersonArray.length);
        for (DynamicObject obj : calPersonArray) {
            oldCalStatusMap.put(String.valueOf(obj.getLong("id")), obj.getString("calstatus"));
            calPersonFileRelMap.put(String.valueOf(obj.getLong("id")),
                    obj.getLong("salaryfile.id"));
            canCalPersonIdList.add(obj.getLong("id"));
        }
        boolean openTaxCal = TaxCalServiceHelper.getTaxCalEnableStatusByTask(calTaskInfo);

        // The pre-check works on the queried person objects and returns the batch rows, batch ids
        // and detail rows that are saved below.
        PreCalCheckService checkService = new PreCalCheckService(calTaskId, recordId);
        Map<String, Object> resultMap =
                checkService.handlePreTaxCal(calPersonArray, calModeMap, openTaxCal, split);
        // 错误处理结果
        DynamicObjectCollection calBatchDataList =
                (DynamicObjectCollection) resultMap.get("calBatchDataList");
        List<String> calBatchIdList = (List<String>) resultMap.get("calBatchIdList");
        DynamicObjectCollection calDetailList =
                (DynamicObjectCollection) resultMap.get("calDetailList");
        // The number of detail rows from the pre-check counts as the failed count.
        // saveCalRecordData compares it with the total to decide whether nothing is left to
        // calculate.
        int failCount = calDetailList.size();

        // 进度条
        FormulaCacheUtils.updateProgress(calProgressAppCache, 0, failCount, 0,
                String.format(Locale.ROOT, "pretax_cal_progress_%s", recordId));
        if (openTaxCal) {
            FormulaCacheUtils.updateProgress(calProgressAppCache, 0, failCount, 0,
                    String.format(Locale.ROOT, "tax_cal_progress_%s", recordId));
        }
        FormulaCacheUtils.updateProgress(calProgressAppCache, 0, failCount, 0,
                String.format(Locale.ROOT, "calrecord_progress_%s", recordId));

        // These entries are set before any saving, so the caller gets the record id and counts
        // even on the early-finish return.
        calMap.put("calpersonidList", canCalPersonIdList);
        calMap.put("calCount", calPersonArray.length);
        calMap.put("calRecordId", recordId);

        // A new transaction keeps these writes independent of any caller transaction: they commit
        // together when the handle closes, or are all dropped after markRollback.
        TXHandle txHandle = TX.requiresNew();
        try {
            logger.info("begin save data");

            // Besides writing the record and request rows, this releases the task lock itself when
            // the run finishes at once.
            boolean isFinish = saveCalRecordData(calTaskId, recordId, calPersonArray.length,
                    salaryItemCount, failCount, calVersionNo, batchnum);
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calbatch");
            // Batch rows are saved before the helper is switched to the detail entity. The same
            // helper is reused by changing its entity name, so the order of these calls decides
            // which table each save hits.
            if (calBatchDataList.size() > 0) {
                helper.save(calBatchDataList);
            }
            if (calDetailList.size() > 0) {
                helper.setEntityName("hsas_caldetail");
                helper.save(calDetailList);
            }
            calMap.put("isFinish", isFinish);
            // The early finish happens when total equals failed count. For example, 3 persons with
            // 3 detail rows, or 0 matching persons (0 equals 0), skip the person update, the cache
            // fill and the remote call. The finally block still closes the transaction and
            // releases the lock.
            if (isFinish) {
                cacheFinishPerson(cacheUUID, calPersonArray.length);
                return calMap;
            }

            // Writes back the person objects exactly as they stand after handlePreTaxCal has used
            // them.
            calPersonHelper.update(calPersonArray);
            helper.setEntityName("hsas_calpayrolltask");

            /*
             * 更新核算版本。
             */
            calTaskInfo.set("calversionno", calVersionNo);
            // A null scheme leaves the task's existing tax item scheme in place; only the version
            // number is always overwritten.
            if (taxItemSchemeVid != null) {
                calTaskInfo.set("taxitemschemev", taxItemSchemeVid);
            }
            helper.updateOne(calTaskInfo);

            saveCalOperationData(recordId);

            // These six keys are exactly the ones clearCache removes. A key added here must also
            // be added there, or it outlives a failed run.
            appCache.put("calversionno", calVersionNo);
            appCache.put("calPersonFileRelMap", calPersonFileRelMap);
            appCache.put("oldCalStatusMap", oldCalStatusMap);
            appCache.put("calBatchIdList", calBatchIdList);
            appCache.put("countryId", String.valueOf(calTaskInfo.getLong("country.id")));
            appCache.put(String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", recordId),
                    canCalPersonIdList);
            logger.info("end save data");
        } catch (Exception e) {
            logger.error("cal fail", e);
            txHandle.markRollback();
            clearCache(recordId, appCache);
            throw new Exception(e);
        } finally {
            // Runs on success, failure and the early return alike. It commits unless rollback was
            // marked, and always frees the OP_CAL lock on the task so later operations can lock
            // it.
            txHandle.close();
            /*
             * 释放任务锁。
             */
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
                    CalPersonOperationEnum.OP_CAL.getOperationKey());
        }
        // isFail tells the finally block whether the already committed data must be removed.
        boolean isFail = false;
        try {
            // With isSyncCal true the remote call is skipped here, but the finished-person count
            // is still added to the cache.
            if (!isSyncCal) {
                SWCMServiceUtils.invokeSWCService("hscs", "IHSCSService", "calculate",
                        new Object[] {calTaskId, recordId, calType, resultCheck});
            }
            cacheFinishPerson(cacheUUID, calPersonArray.length);
        } catch (Exception ex) {
            isFail = true;
            logger.error("invoke IHSCSService.calculate fail", ex);
            throw new Exception(ex);
        } finally {
            // The transaction has already committed at this point, so a failed remote call is
            // cleaned up by handExceptionData instead of by rollback.
            if (isFail) {
                handExceptionData(appCache, canCalPersonIdList, recordId, oldCalStatusMap);
            }
        }
        logger.info("CalTableCalService.cal end,calTaskId = {}", calTaskId);
        return calMap;
    }

    /**
     * Reloads the persons and resets each one's status to the value saved in oldCalStatusMap; a
     * person missing from the map gets null. It then deletes the record, its requests, batches and
     * details by record id and clears the per-record cache. Batches and details share one filter
     * because both link to the record through "record.id".
     */
    private void handExceptionData(ISWCAppCache appCache, List<Long> calPersonIdList, Long recordId,
            Map<String, String> oldCalStatusMap) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIdList);
        DynamicObject[] calPersonArray = calPersonHelper.query("id,calstatus,modifytime",
                new QFilter[] {filter});
        for (DynamicObject obj : calPersonArray) {
            obj.set("calstatus", oldCalStatusMap.get(String.valueOf(obj.getLong("id"))));
            obj.set("modifytime", new Date());
        }
        calPersonHelper.update(calPersonArray);

        SWCDataServiceHelper calHelper = new SWCDataServiceHelper("hsas_calrecord");
        calHelper.deleteOne(recordId);

        QFilter requestFilter = new QFilter("calrecord.id", "=", recordId);
        calHelper.setEntityName("hsas_calrequest");
        calHelper.deleteByFilter(new QFilter[] {requestFilter});

        calHelper.setEntityName("hsas_calbatch");
        QFilter batchFilter = new QFilter("record.id", "=", recordId);
        calHelper.deleteByFilter(new QFilter[] {batchFilter});

        calHelper.setEntityName("hsas_caldetail");
        calHelper.deleteByFilter(new QFilter[] {batchFilter});

        clearCache(recordId, appCache);
    }

    /**
     * Removes the per-record keys written at the end of cal's transaction; used both after a
     * rolled-back save and after a failed remote call.
     */
    private void clearCache(Long recordId, ISWCAppCache appCache) {
        appCache.remove("calBatchIdList");
        appCache.remove("calversionno");
        appCache.remove("countryId");
        appCache.remove("calPersonFileRelMap");
        appCache.remove("oldCalStatusMap");
        appCache.remove(String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", recordId));
    }

    /**
     * Adds finishCount to a running total per current user and cacheUUID. For example, two calls
     * with 200 and 300 leave 500 under "finish_cal_check_<uuid>". A null cacheUUID leaves the
     * cache untouched.
     */
    private void cacheFinishPerson(String cacheUUID, int finishCount) {
        if (cacheUUID == null) {
            return;
        }
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALCHECK_%s",
                RequestContext.get().getCurrUserId()));
        String cacheKey = String.format(Locale.ROOT, "finish_cal_check_%s", cacheUUID);
        Integer totalFinishCount = appCache.get(cacheKey, Integer.class);
        if (totalFinishCount == null) {
            totalFinishCount = 0;
        }
        totalFinishCount += finishCount;
        appCache.put(cacheKey, totalFinishCount);
    }

    /**
     * The field list covers what later code reads: country.id for the cache, calversionno and
     * taxitemschemev for the update, and calrulev.opentaxcal for checkTaxDataStatus.
     */
    private DynamicObject getCalTaskInfo(Long calTaskId) {
        SWCDataServiceHelper calPayrollHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String fields =
                "id,number,name,startdate,enddate,country.id,paydate,payrollgroupv.currency.id,taxitemschemev,calversionno,calrulev.opentaxcal";
        return calPayrollHelper.queryOne(fields, calTaskId);
    }

    /**
     * Each mode flag other than "0" adds its status codes to an "in" condition on calstatus. For
     * example, uncalstate "1", errorstate "1" and the other two "0" select UNCAL plus the five
     * error statuses (pre-calc, push tax, tax calc, pull tax, after-calc).
     */
    private void addQFilter(QFilter qFilter, Map<String, String> calModeMap) {
        List<String> calStatusList = new ArrayList<>(10);
        if (!SWCStringUtils.equals("0", calModeMap.get("uncalstate"))) {
            calStatusList.add(CalStateEnum.UNCAL.getCode());
        }

        if (!SWCStringUtils.equals("0", calModeMap.get("partialcaledstate"))) {
            calStatusList.add(CalStateEnum.PARTIAL_CALED.getCode());
        }

        if (!SWCStringUtils.equals("0", calModeMap.get("errorstate"))) {
            calStatusList.add(CalStateEnum.PRECAL_ERROR.getCode());
            calStatusList.add(CalStateEnum.PUSHTAX_ERROR.getCode());
            calStatusList.add(CalStateEnum.TAXCAL_ERROR.getCode());
            calStatusList.add(CalStateEnum.PULLTAX_ERROR.getCode());
            calStatusList.add(CalStateEnum.AFTERCAL_ERROR.getCode());
        }

        if (!SWCStringUtils.equals("0", calModeMap.get("caledstate"))) {
            calStatusList.add(CalStateEnum.ALL_CALED.getCode());
        }
        qFilter.and("calstatus", "in", calStatusList);
    }

    /**
     * Record status "2" with a FINISHED request is written when every person is counted as failed;
     * otherwise status "1" with a QUEUING request. optype "1" marks this record as a calculation,
     * which getCalPersonIdListByRecord and batchCheck branch on later.
     */
    private boolean saveCalRecordData(Long calTaskId, Long calRecordId, int totalCount,
            Integer salaryItemCount, int failCount, String calVersionNo, String batchnum) {
        SWCDataServiceHelper calRecordHelper = new SWCDataServiceHelper("hsas_calrecord");
        Date nowDate = new Date();
        long userId = RequestContext.get().getCurrUserId();

        // 插入核算记录表
        DynamicObject calRecord = calRecordHelper.generateEmptyDynamicObject();
        calRecord.set("id", calRecordId);
        calRecord.set("caltask", calTaskId);
        calRecord.set("totalcount", totalCount);
        calRecord.set("failcount", failCount);
        calRecord.set("starttime", nowDate);
        boolean isFinish = false;
        if (totalCount == failCount) {
            calRecord.set("calstatus", "2");
            isFinish = true;
        } else {
            calRecord.set("calstatus", "1");
        }
        calRecord.set("salaryitemcount", salaryItemCount);
        calRecord.set("createtime", nowDate);
        calRecord.set("modifytime", nowDate);
        calRecord.set("creator", userId);
        calRecord.set("modifier", userId);
        calRecord.set("reportnum", CalHelper.getReportNum());
        calRecord.set("optype", "1");
        calRecord.set("calversionno", calVersionNo);
        calRecordHelper.saveOne(calRecord);

        // 插入核算请求表
        CalRequestHelper.saveCalRequest(calTaskId, totalCount, "cal",
                isFinish ? CalRequestStatusEnum.FINISHED.getCode()
                        : CalRequestStatusEnum.QUEUING.getCode(),
                calRecordId, batchnum);

        // The task lock is released early here because cal returns right after the early finish;
        // its finally block releases it once more.
        if (isFinish) {
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
                    CalPersonOperationEnum.OP_CAL.getOperationKey());
        }
        return isFinish;
    }

    /**
     * Stores a type "1" operation row for the record with start and end set to the current time.
     */
    private void saveCalOperationData(Long recordId) {
        // 插入核算操作表
        SWCDataServiceHelper calOperationHelper = new SWCDataServiceHelper("hsas_caloperation");
        long userId = RequestContext.get().getCurrUserId();

        DynamicObject operationObj = calOperationHelper.generateEmptyDynamicObject();
        operationObj.set("record", recordId);
        operationObj.set("optype", "1");
        operationObj.set("endtime", new Date());
        operationObj.set("starttime", new Date());
        operationObj.set("createtime", new Date());
        operationObj.set("modifytime", new Date());
        operationObj.set("creator", userId);
        operationObj.set("modifier", userId);
        calOperationHelper.saveOne(operationObj);
    }

    /**
     * For records with optype "2", the persons come from the task's persons currently in
     * CANCELCALING status. For any other record they come from the detail rows linked to the
     * record. This is only used when the cache holds no id list.
     */
    private List<Long> getCalPersonIdListByRecord(Long calTaskId, DynamicObject calRecord) {
        List<Long> calPersonIdList = null;
        if ("2".equals(calRecord.getString("optype"))) {
            QFilter qFilter = new QFilter("caltask.id", "=", calTaskId);
            qFilter.and("calstatus", "=", CalStateEnum.CANCELCALING.getCode());
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
            DynamicObjectCollection calPersonData =
                    helper.queryOriginalCollection("id", new QFilter[] {qFilter});
            calPersonIdList =
                    calPersonData.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        } else {
            calPersonIdList = getCaPersonIdListFromCalDetail(calTaskId, calRecord.getLong("id"));
        }
        return calPersonIdList;
    }

    /**
     * One id is returned per detail row, with no de-duplication, so a person with several rows
     * appears several times.
     */
    @NotNull
    private List<Long> getCaPersonIdListFromCalDetail(Long calTaskId, Long calRecordId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caldetail");
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        filter.and("record.id", "=", calRecordId);
        DynamicObjectCollection calDetailList =
                helper.queryOriginalCollection("id,calpersonid", new QFilter[] {filter});
        return calDetailList.stream().map(obj -> obj.getLong("calpersonid"))
                .collect(Collectors.toList());
    }

    /**
     * The tax rollback check runs only when the rule's opentaxcal is non-empty and not "0".
     * Otherwise an empty map is returned, which batchCheck treats as passing.
     */
    private Map<String, String> checkTaxDataStatus(List<Long> calPersonIdList,
            DynamicObject calTaskInfo, Long calRecordId) {
        Map<String, String> resultMap = new HashMap<>(16);
        String openTaxCal = calTaskInfo.getString("calrulev.opentaxcal");
        if (!SWCStringUtils.isEmpty(openTaxCal) && !SWCStringUtils.equals("0", openTaxCal)) {
            return CalTableCalHelper.rollBackCalCheck(calPersonIdList, calTaskInfo, calRecordId);
        }
        return resultMap;
    }

    /**
     * Guards against stopping the same record twice within 300000 ms (5 minutes), using a
     * distributed lock held up to 60 s. The first stop stores the time and returns false. A second
     * stop 120000 ms later returns true. One 400000 ms later, or with an earlier clock, stores the
     * new time and returns false. If the lock is not acquired or an error occurs, false is
     * returned.
     */
    private boolean checkIsRepeatClick(Long calRecordId, ISWCAppCache appCache) {
        String lockKey = "_checkIsRepeatClick_" + calRecordId;
        Date nowDate = new Date();
        try (DLock lock = DLock.create(lockKey)) {
            if (lock.tryLock(60000)) {
                Long cacheStopTime =
                        (Long) appCache.get("firstOperateStopCal", Long.class);
                if (cacheStopTime == null) {
                    appCache.put("firstOperateStopCal", nowDate.getTime());
                    return false;
                } else {
                    long differTime = nowDate.getTime() - cacheStopTime;
                    if (differTime > 300000 || differTime < 0) {
                        appCache.put("firstOperateStopCal", nowDate.getTime());
                    } else {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("batchExtractTask create dlock error", ex);
        }
        return false;
    }

    /**
     * Never throws for calculation errors: every outcome goes back as "msg" and "level" in the
     * result map, and an empty map means the stop was handed to the remote service.
     */
    public Map<String, String> cancelCal(Long calRecordId, Long calTaskId) {
        logger.info("CalTableCalService.cancelCal start,calRecordId = {}", calRecordId);
        Date startDate = new Date();
        Map<String, String> resultMap = new HashMap<>(16);
        DynamicObject calRecord = getCalRecordObj(calRecordId);

        ISWCAppCache appCache =
                SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId));

        if (checkIsRepeatClick(calRecordId, appCache)) {
            resultMap.put("msg", ResManager.loadKDString("终止失败，对于同一个计算请求5分钟内仅允许终止一次。",
                    "CalTableCalService_0", "swc-hsas-business", new Object[0]));
            resultMap.put("level", String.valueOf(ErrorLevel.Warning.getValue()));
            return resultMap;
        }

        // Reads the id list that cal cached for this record. When it is missing or empty, the ids
        // are rebuilt from the database, and isFromCache later decides whether the record's counts
        // are reset.
        List<Long> calPersonIdList = (List<Long>) appCache.get(
                String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", calRecordId), List.class);

        boolean isFromCache = true;
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            calPersonIdList = getCalPersonIdListByRecord(calTaskId, calRecord);
            isFromCache = false;
        }
        DynamicObject calTaskInfo = getCalTaskInfo(calTaskId);
        // Checks run in chunks of 5000 persons. The first failing chunk ends the stop and removes
        // the repeat-click time so the user can retry at once instead of waiting 5 minutes.
        List<List<Long>> allBatchIdList = SWCListUtils.split(calPersonIdList, 5000);
        for (List<Long> currentBatchIdList : allBatchIdList) {
            if (!batchCheck(resultMap, currentBatchIdList, calTaskInfo, calRecord)) {
                appCache.remove("firstOperateStopCal");
                return resultMap;
            }
        }

        // The task's OP_CAL lock is exchanged for a CANCEL_CAL lock only after all checks pass.
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
                CalPersonOperationEnum.OP_CAL.getOperationKey());
        PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(calTaskId),
                CalPersonOperationEnum.CANCEL_CAL.getOperationKey());

        SWCDataServiceHelper calOperationHelper = new SWCDataServiceHelper("hsas_caloperation");
        // Built before the transaction so its start time is the moment cancelCal was entered.
        DynamicObject operationObj =
                assembleOperationObj(calRecordId, calOperationHelper, startDate);

        // Detail updates run in chunks of 30000 ids to limit the size of each SQL "IN" list.
        List<List<Long>> spliteCalPersonList = SWCListUtils.split(calPersonIdList, 30000);
        TXHandle txHandle = TX.requiresNew();
        try {
            // The isCancel flag is set before any row changes and removed again if the transaction
            // fails.
            appCache.put(String.format(Locale.ROOT, "isCancel_%s", calRecordId), Boolean.TRUE);

            for (List<Long> tempIdList : spliteCalPersonList) {
                batchUpdateCalDetail(tempIdList, calRecordId);
            }

            // 更新核算请求表
            CalRequestHelper.updateCalRequest(calRecordId, CalRequestStatusEnum.STOPPED.getCode());

            // 更新核算记录表
            updateCalRecordData(calRecordId, isFromCache, calPersonIdList);

            // 保存核算操作表
            calOperationHelper.saveOne(operationObj);

            // With persons to stop, the remote cancelCal gets the ids and the "stopcal" marker.
            // With none, the CANCEL_CAL lock is released here because no remote call follows.
            if (!SWCListUtils.isEmpty(calPersonIdList)) {
                logger.info("invokeSWCService  IHSCSService cancelCal");
                SWCMServiceUtils.invokeSWCService("hscs", "IHSCSService", "cancelCal",
                        new Object[] {calTaskId, calRecordId, calPersonIdList, "stopcal"});
            } else {
                logger.info("calpersonidlist is empty");
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
                        CalPersonOperationEnum.CANCEL_CAL.getOperationKey());
            }
        } catch (Exception e) {
            // Undoes the cache flags, rolls back the transaction and frees the CANCEL_CAL lock,
            // then reports the exception message as an error-level result.
            logger.error("cancelCal error", e);
            appCache.remove(String.format(Locale.ROOT, "isCancel_%s", calRecordId));
            appCache.remove("firstOperateStopCal");
            txHandle.markRollback();
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
                    CalPersonOperationEnum.CANCEL_CAL.getOperationKey());
            resultMap
                    .put("msg", String.format(
                            Locale.ROOT, ResManager
                                    .loadKDString("终止计算失败，错误原因为%s。", "CalTableCalService_3",
                                            "swc-hsas-business", new Object[0]),
                            e.getMessage()));
            resultMap.put("level", String.valueOf(ErrorLevel.Error.getValue()));
        } finally {
            txHandle.close();
        }
        logger.info("CalTableCalService.cancelCal end,calRecordId = {}", calRecordId);
        return resultMap;
    }

    /**
     * Takes a per-record distributed lock for up to 120000 ms and reloads the record inside it, so
     * the update starts from the current row. If the lock is not obtained, the update is skipped
     * and only logged. unlock runs in every case.
     */
    private void updateCalRecordData(Long calRecordId, boolean isFromCache,
            List<Long> calPersonIdList) {
        logger.info("updateCalRecordData start");
        String lockKey = "_updateCalRecordCount_" + calRecordId;
        DLock lock = DLock.create(lockKey);
        try {
            if (lock.tryLock(120000)) {
                DynamicObject calRecord = getCalRecordObj(calRecordId);
                assembleRecordObj(calRecord, isFromCache, calPersonIdList);
                SWCDataServiceHelper calRecordHelper =
                        new SWCDataServiceHelper("hsas_calrecord");
                calRecordHelper.updateOne(calRecord);
            } else {
                logger.error("updateCalRecord tryLock fail,recordId={}", calRecordId);
            }
        } finally {
            lock.unlock();
        }
        logger.info("updateCalRecordData end");
    }

    /**
     * Returns false and fills resultMap with the first failing rule. Accumulation order is checked
     * first for every record type. The tax data check follows only for calculation records (optype
     * "1") with a non-empty chunk, and any entry it adds counts as failure.
     */
    private boolean batchCheck(Map<String, String> resultMap, List<Long> currentBatchIdList,
            DynamicObject calTaskInfo, DynamicObject calRecord) {
        logger.info("batchCheck start");
        long calTaskId = calTaskInfo.getLong("id");
        long calRecordId = calRecord.getLong("id");
        Set<String> calTaskNameSet = checkAccIndexIsMax(currentBatchIdList, calTaskId);
        if (calTaskNameSet.size() > 0) {
            resultMap.put("msg", ResManager.loadKDString(
                    "终止计算时触发的计算回滚校验失败，请按计算的倒序回滚，上次计算的核算任务为{0}。",
                    "CalTableCalService_4",
                    "swc-hsas-business", new Object[] {SWCListUtils.join(calTaskNameSet, ",")}));
            resultMap.put("level", String.valueOf(ErrorLevel.Error.getValue()));
            return false;
        }
        if ("1".equals(calRecord.getString("optype")) && currentBatchIdList.size() > 0) {
            resultMap.putAll(checkTaxDataStatus(currentBatchIdList, calTaskInfo, calRecordId));
            if (resultMap.size() > 0) {
                return false;
            }
        }
        logger.info("batchCheck end");
        return true;
    }

    /**
     * Resets the record's detail rows for these persons to status '4' and blanks the failure
     * fields. The record id is concatenated into the SQL as a number, while person ids are bound
     * through placeholders. An empty list still yields "IN (?)" bound to 0L, so the statement
     * stays valid.
     */
    private void batchUpdateCalDetail(List<Long> calPersonIdList, Long calRecordId) {
        String calDetailSql = "UPDATE T_HSAS_CALDETAIL SET FCALSTATUS = '4',FFAILTYPE = ' ',"
                + "FFAILMSG = ' ',FERRORELEMENT = ' ' WHERE  FRECORDID = " + calRecordId
                + " AND FCALPERSONID IN (" + buildSqlParamReplaceChar(calPersonIdList) + ")";
        Object[] params = null;
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            params = new Object[] {0L};
        } else {
            params = new Object[calPersonIdList.size()];
            calPersonIdList.toArray(params);
        }
        SWCDbUtil.execute(SWCConstants.SWC_ROUETE, calDetailSql, params);
    }

    /**
     * Builds one placeholder per id, joined by commas. For example, 3 ids give "?,?,?" after the
     * trailing comma is cut. An empty list gives a single "?" to match the 0L parameter in
     * batchUpdateCalDetail.
     */
    private String buildSqlParamReplaceChar(List<Long> calPersonIdList) {
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            return "?";
        }
        StringBuilder param = new StringBuilder();
        for (Long id : calPersonIdList) {
            param.append('?').append(',');
        }
        return param.substring(0, param.length() - 1);
    }

    /**
     * Makes sure stopping this task does not undo accumulations that later tasks built on. For
     * each person's accumulation row in this task, the highest-index row of the same accresult in
     * another task is looked up. For example, this task at index 2 and another task at index 3
     * adds that task's name. break only leaves the current person's inner loop, so other persons
     * are still checked.
     */
    private Set<String> checkAccIndexIsMax(List<Long> calPersonIdList, Long calTaskId) {
        Set<String> calTaskNameSet = new HashSet<>(16);
        if (calPersonIdList.size() == 0) {
            return calTaskNameSet;
        }
        DynamicObjectCollection accDetailsList = getAccDetailsData(calPersonIdList, calTaskId);
        if (accDetailsList.size() == 0) {
            return calTaskNameSet;
        }
        List<Long> accResultIdList = accDetailsList.stream()
                .map(obj -> obj.getLong("accresult.id")).collect(Collectors.toList());
        Map<Long, DynamicObject> maxIndexAccMap = getMaxIndexAccMap(accResultIdList, calTaskId);
        Map<Long, Map<Long, DynamicObject>> accDetailMap = getAccDetailMap(accDetailsList);
        DynamicObject tempAcc = null;
        for (Map.Entry<Long, Map<Long, DynamicObject>> entry : accDetailMap.entrySet()) {
            for (Map.Entry<Long, DynamicObject> accEntry : entry.getValue().entrySet()) {
                tempAcc = maxIndexAccMap.get(accEntry.getKey());
                if (tempAcc != null && tempAcc.getInt("index") > accEntry.getValue().getInt("index")
                        && tempAcc.getLong("caltask.id") != accEntry.getValue()
                                .getLong("caltask.id")) {
                    calTaskNameSet.add(tempAcc.getString("caltask.name"));
                    break;
                }
            }
        }

        return calTaskNameSet;
    }

    /**
     * Groups rows by person id and then by accresult id; a later row for the same pair replaces
     * the earlier one.
     */
    private Map<Long, Map<Long, DynamicObject>>
            getAccDetailMap(DynamicObjectCollection accDetailsList) {
        Map<Long, Map<Long, DynamicObject>> accDetailMap = new HashMap<>(16);
        Map<Long, DynamicObject> tempMap = null;
        for (DynamicObject obj : accDetailsList) {
            tempMap = accDetailMap.getOrDefault(obj.getLong("calpersonid"), new HashMap<>(16));
            tempMap.put(obj.getLong("accresult.id"), obj);
            accDetailMap.put(obj.getLong("calpersonid"), tempMap);
        }
        return accDetailMap;
    }

    /**
     * The accresult ids are queried in batches of the configured "orm.opt.in.maxsize", or in a
     * single batch when it is unset or 0. Because rows come sorted by accresult ascending and
     * index descending, the first row seen for each accresult is its highest index, and
     * containsKey keeps only that one.
     */
    private Map<Long, DynamicObject> getMaxIndexAccMap(List<Long> accResultIdList, Long calTaskId) {
        logger.info("getMaxIndexAccMap start");
        Integer size = ConfigurationUtil.getInteger("orm.opt.in.maxsize");
        if (size == null || size == 0) {
            size = accResultIdList.size();
        }
        List<List<Long>> batchAccResultIdList = SWCListUtils.split(accResultIdList, size);
        Map<Long, DynamicObject> maxIndexAccMap = new HashMap<>(accResultIdList.size());
        for (List<Long> tempIdList : batchAccResultIdList) {
            DynamicObjectCollection list = getMaxIndexAccDetailsData(tempIdList, calTaskId);
            for (DynamicObject obj : list) {
                if (!maxIndexAccMap.containsKey(obj.getLong("accresult.id"))) {
                    maxIndexAccMap.put(obj.getLong("accresult.id"), obj);
                }
            }
        }
        logger.info("getMaxIndexAccMap end,maxIndexAccMap size is {}", maxIndexAccMap.size());
        return maxIndexAccMap;
    }

    /**
     * Only rows from other tasks with index above 1 can block the stop; the sort order is what
     * getMaxIndexAccMap relies on.
     */
    private DynamicObjectCollection getMaxIndexAccDetailsData(List<Long> accResultIdList,
            Long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accdetails");
        QFilter qFilter = new QFilter("accresult", "in", accResultIdList);
        qFilter.and("caltask", "!=", calTaskId);
        qFilter.and("index", ">", 1);
        String fields = "id,caltask.id,caltask.name,accresult.id,index";
        return helper.queryOriginalCollection(fields, new QFilter[] {qFilter},
                "accresult.id asc,index desc");
    }

    /**
     * Loads this task's accumulation rows for the given persons, including the index and task name
     * that checkAccIndexIsMax compares.
     */
    private DynamicObjectCollection getAccDetailsData(List<Long> calPersonIdList, Long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accdetails");
        QFilter qFilter = new QFilter("caltask", "=", calTaskId);
        qFilter.and("calpersonid", "in", calPersonIdList);
        String fields = "id,caltask.id,caltask.name,accresult.id,calpersonid,index";
        return helper.queryOriginalCollection(fields, new QFilter[] {qFilter});
    }

    /**
     * With isCache true, the two maps are read with String keys that are parsed to Long. With
     * false, the keys are already Long. The three id lists and the version number are put into
     * versionData under "formula_grade_verion", and the same versionData map is returned.
     */
    public Map<String, Object> cacheVersionData(Map<String, Object> versionData,
            Map<String, Object> formulaAndGradeMap, boolean isCache) {
        Map<String, Object> data = new HashMap<>(4);
        List<Long> formulaBaseIdList = new ArrayList<>(10);
        List<Long> dataGradeVidList = new ArrayList<>(10);
        if (isCache) {
            Map<String, Integer> formulabaseMap =
                    (Map<String, Integer>) formulaAndGradeMap.get("formulabaseMap");
            for (Map.Entry<String, Integer> entry : formulabaseMap.entrySet()) {
                formulaBaseIdList.add(Long.valueOf(entry.getKey()));
            }

            Map<String, List<Long>> formulaVidAndGradeVidMap = (Map<String, List<Long>>) formulaAndGradeMap
                    .get("formulaVidAndGradeVidMap");
            for (Map.Entry<String, List<Long>> gradeEntry : formulaVidAndGradeVidMap.entrySet()) {
                dataGradeVidList.addAll(gradeEntry.getValue());
            }
        } else {
            Map<Long, Integer> formulabaseMap =
                    (Map<Long, Integer>) formulaAndGradeMap.get("formulabaseMap");
            for (Map.Entry<Long, Integer> entry : formulabaseMap.entrySet()) {
                formulaBaseIdList.add(entry.getKey());
            }

            Map<Long, List<Long>> formulaVidAndGradeVidMap = (Map<Long, List<Long>>) formulaAndGradeMap
                    .get("formulaVidAndGradeVidMap");
            for (Map.Entry<Long, List<Long>> gradeEntry : formulaVidAndGradeVidMap.entrySet()) {
                dataGradeVidList.addAll(gradeEntry.getValue());
            }
        }

        Map<String, Object> formulaDataMap =
                (Map<String, Object>) formulaAndGradeMap.get("formulaMap");
        List<Long> formulaVidList = (List<Long>) formulaDataMap.get("formulaVidList");
        data.put("formulaBaseIdList", formulaBaseIdList);
        data.put("dataGradeVidList", dataGradeVidList);
        data.put("formulaVidList", formulaVidList);
        data.put("calVersionNo", formulaAndGradeMap.get("calVersionNo"));
        versionData.put("formula_grade_verion", data);
        return versionData;
    }

    public String getTaskCalVersionNo(Long calTaskId) {
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(calTaskId);
        return task.getString("calversionno");
    }

    /**
     * Follows the rule to its formula base ids, then the formula versions valid between the two
     * dates, then the data-grade versions those formulas depend on. It ends with a map from each
     * formula version id to its grade version ids. If the dates fail to parse, the error is logged
     * and dataGradeVMap stays empty, so every formula gets an empty grade list.
     */
    public Map<String, Object> getCalFormulaGradeVInfo(Long calRuleVid, String calType, String startDate,
            String endDate, String taxItemSchemeVid) {
        logger.info(
                "getCalFormulaGradeVInfo_param:calRuleVid:{},calType:{},startDate:{},endDate:{},taxItemSchemeVid:{}",
                calRuleVid, calType, startDate, endDate, taxItemSchemeVid);
        Map<String, Object> dataMap = new HashMap<>(4);
        Map<Long, Integer> formulabaseMap = assembleFormulaBaseIdList(calRuleVid);
        List<Long> formulabaseIdList =
                formulabaseMap.keySet().stream().collect(Collectors.toList());
        Map<String, Object> formulaMap =
                assembleFormulaVidList(formulabaseIdList, startDate, endDate);

        List<String> gradeUnicodeList = (List<String>) formulaMap.get("dataGradeMap");
        List<Map<String, Object>> formulaDataList =
                (List<Map<String, Object>>) formulaMap.get("formulaDataList");

        Map<String, Map<String, Object>> dataGradeVMap = new HashMap<>(16);
        Map<Long, List<Long>> formulaVidAndGradeVidMap = new HashMap<>(16);
        if (gradeUnicodeList.size() > 0) {
            try {
                dataGradeVMap = CalTableCalHelper.getGradeVidMap(gradeUnicodeList,
                        SWCDateTimeUtils.parseDate(startDate), SWCDateTimeUtils.parseDate(endDate));
            } catch (ParseException e) {
                logger.error("assembleGradeVidList_error");
            }
            // 算法id和数据项版本id映射
            for (Map<String, Object> formulaMapTemp : formulaDataList) {
                // A null dependency turns into the string "null" through concatenation. That
                // string is not empty, but its lookup finds no grade, so nothing is added. For
                // example, "G1,G2" with only G1 resolved to id 88 gives [88].
                String gradeunicode = formulaMapTemp.get("dependondatagrade") + "";
                List<Long> gradevidList = new ArrayList<>(10);
                if (!SWCStringUtils.isEmpty(gradeunicode)) {
                    List<String> split = Arrays.asList(gradeunicode.split(","));
                    for (String singleunicode : split) {
                        Map<String, Object> map = dataGradeVMap.get(singleunicode);
                        if (map != null && map.size() > 0) {
                            gradevidList.add(Long.parseLong(map.get("id").toString()));
                        }
                    }
                }
                formulaVidAndGradeVidMap.put(Long.parseLong(formulaMapTemp.get("id").toString()),
                        gradevidList);
            }
        }
        dataMap.put("formulabaseMap", formulabaseMap);
        dataMap.put("formulaMap", formulaMap);
        dataMap.put("calRuleHisVid", calRuleVid);
        dataMap.put("dataGradeVMap", dataGradeVMap);
        dataMap.put("formulaVidAndGradeVidMap", formulaVidAndGradeVidMap);
        dataMap.put("taxItemSchVMap", getTaxItemSchemeVersionDataMap(taxItemSchemeVid));

        logger.info("getCalFormulaGradeVInfo_result:{}", dataMap.toString());
        return dataMap;

    }

    /**
     * A null or "0" version id returns an empty map without querying. Otherwise the map holds the
     * id, name and effective date formatted as yyyyMMdd.
     */
    public Map<String, String> getTaxItemSchemeVersionDataMap(String taxItemSchemeVid) {
        Map<String, String> taxItemSchMap = new HashMap<>(16);
        if (taxItemSchemeVid != null && !"0".equals(taxItemSchemeVid)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_taxprojscheme");
            DynamicObject taxItem = helper.queryOne("id,name,bsed", Long.valueOf(taxItemSchemeVid));
            taxItemSchMap.put("id", taxItemSchemeVid);
            taxItemSchMap.put("name", taxItem.getString("name"));
            taxItemSchMap.put("bsed", SWCDateTimeUtils.format(taxItem.getDate("bsed"), "yyyyMMdd"));
            return taxItemSchMap;
        } else {
            return taxItemSchMap;
        }
    }

    /**
     * The "dataGradeMap" entry is a list of grade codes gathered from every formula's
     * comma-separated dependency string, duplicates included. If the dates fail to parse, all
     * three lists come back empty.
     */
    private Map<String, Object> assembleFormulaVidList(List<Long> formulaBoIdList, String startDate,
            String endDate) {
        Map<String, Object> map = new HashMap<>(3);
        List<Long> formulaVidList = new ArrayList<>(10);
        List<String> dataGradeList = new ArrayList<>(10);
        List<DynamicObject> formulaVData = new ArrayList<>(10);
        try {
            formulaVData = CalTableCalHelper.getFormulaGradeData(
                    SWCDateTimeUtils.parseDate(startDate), SWCDateTimeUtils.parseDate(endDate),
                    formulaBoIdList);
        } catch (ParseException e) {
            logger.error("assembleFormulaVidList_error", e);
        }
        List<Map<String, Object>> formulaVDataList = new ArrayList<>(formulaVData.size());
        for (DynamicObject obj : formulaVData) {
            Map<String, Object> single = new HashMap<>(16);
            single.put("id", obj.getLong("id"));
            single.put("originalexp", obj.getString("originalexp"));
            single.put("boid", obj.getLong("boid"));
            single.put("name", obj.getString("name"));
            single.put("number", obj.getString("number"));
            single.put("salaryitem.name", obj.getString("salaryitem.name"));
            single.put("dependondatagrade", obj.getString("dependondatagrade"));
            single.put("bsed", obj.getDate("bsed"));
            formulaVDataList.add(single);
            formulaVidList.add(obj.getLong("id"));
            String dependondatagrade = obj.getString("dependondatagrade");
            if (SWCStringUtils.isNotEmpty(dependondatagrade)) {
                List<String> split = Arrays.asList(dependondatagrade.split(","));
                dataGradeList.addAll(split);
            }

        }
        map.put("formulaVidList", formulaVidList);
        map.put("dataGradeMap", dataGradeList);
        map.put("formulaDataList", formulaVDataList);
        return map;
    }

    /**
     * Maps each formula id on the rule's item entries to that entry's seq. Entries with formula id
     * 0 are skipped, and a formula on several entries keeps the last seq read.
     */
    private Map<Long, Integer> assembleFormulaBaseIdList(Long calRuleHisVid) {
        Map<Long, Integer> formulaBaseMap = new HashMap<>(16);
        DynamicObjectCollection calRuleHisData = CalTableCalHelper.getCalRuleFormula(calRuleHisVid);
        for (DynamicObject entry : calRuleHisData) {
            if (entry.getLong("calruleitementry.formula.id") != 0) {
                formulaBaseMap.put(entry.getLong("calruleitementry.formula.id"),
                        entry.getInt("calruleitementry.seq"));
            }
        }
        return formulaBaseMap;
    }

    public DynamicObjectCollection getCalVersionFormulaGradeVInfo(String calVersionNo,
            Long calRuleVid) {
        return CalTableCalHelper.getCalVersionData(calVersionNo, calRuleVid);
    }

    /**
     * Every formula version id is collected, while grade version ids of 0 are skipped. The formula
     * versions are then translated into base ids for the result.
     */
    public Map<String, Object> assembleFormulaGradeByDyObj(DynamicObjectCollection dynamicObjects) {
        Map<String, Object> versionData = new HashMap<>(3);
        List<Long> dataGradeVidList = new ArrayList<>(10);
        List<Long> formulaVidList = new ArrayList<>(10);
        for (DynamicObject obj : dynamicObjects) {
            formulaVidList.add(obj.getLong("formulav.id"));
            long gradeVid = obj.getLong("datagradev.id");
            if (gradeVid != 0) {
                dataGradeVidList.add(gradeVid);
            }

        }
        // 转成对应的formulabaseid
        List<Long> formulaBaseIdList = CalTableCalHelper.getFormulaBaseIdByVid(formulaVidList);
        versionData.put("formulaBaseIdList", formulaBaseIdList);
        versionData.put("dataGradeVidList", dataGradeVidList);
        versionData.put("formulaVidList", formulaVidList);
        return versionData;
    }

    /**
     * Lists current formulas and grades whose version ids are missing from the saved version data:
     * rows of datatype "1" give the formula ids and "2" the grade ids. For example, a current
     * formula A with version 7 missing from the saved ids puts "A" into diffFormula. Both keys are
     * filled once either list is non-empty, so one may be an empty string; no difference gives an
     * empty map.
     */
    public Map<String, String> checkCalVersionDiff(DynamicObjectCollection calVersionData,
            Map<String, Object> formulaAndGradeMap) {
        Map<String, String> diffData = new HashMap<>(16);
        List<String> diffFormula = new ArrayList<>(10);
        List<String> diffGrade = new ArrayList<>(10);
        List<Long> formulaVids = new ArrayList<>(10);
        List<Long> gradeVids = new ArrayList<>(10);

        for (DynamicObject dyObj : calVersionData) {
            if (SWCStringUtils.equals("1", dyObj.getString("datatype"))) {
                formulaVids.add(dyObj.getLong("formulav.id"));
            }
            if (SWCStringUtils.equals("2", dyObj.getString("datatype"))) {
                gradeVids.add(dyObj.getLong("datagradev.id"));
            }
        }
        Map<String, Object> formulaMap = (Map<String, Object>) formulaAndGradeMap.get("formulaMap");
        List<Map<String, Object>> formulaDataList =
                (List<Map<String, Object>>) formulaMap.get("formulaDataList");
        Map<String, Map<String, Object>> dataGradeVMap =
                (Map<String, Map<String, Object>>) formulaAndGradeMap.get("dataGradeVMap");

        List<Map<String, Object>> gradeList =
                dataGradeVMap.values().stream().collect(Collectors.toList());
        for (Map<String, Object> formula : formulaDataList) {
            if (!formulaVids.contains(Long.parseLong(formula.get("id").toString()))) {
                diffFormula.add(formula.get("name").toString());
            }
        }
        for (Map<String, Object> grade : gradeList) {
            if (!gradeVids.contains(Long.parseLong(grade.get("id").toString()))) {
                diffGrade.add(grade.get("name").toString());
            }
        }
        if (CollectionUtils.isNotEmpty(diffFormula) || CollectionUtils.isNotEmpty(diffGrade)) {
            String diffFormulaNames =
                    StringUtils.join(diffFormula, ',', 0, diffFormula.size());
            String diffGradeNames = StringUtils.join(diffGrade, ',', 0, diffGrade.size());
            diffData.put("diffFormula", diffFormulaNames);
            diffData.put("diffGrade", diffGradeNames);
        }
        return diffData;
    }

    /**
     * Success and failure counts go back to 0 for calculation records or when the person list came
     * from the cache. Status "3" is set only when there were no persons to stop.
     */
    @NotNull
    private void assembleRecordObj(DynamicObject calRecord, boolean isFromCache,
            List<Long> calPersonIdList) {
        // 核算记录更新
        calRecord.set("modifytime", new Date());
        calRecord.set("modifier", RequestContext.get().getCurrUserId());
        if ("1".equals(calRecord.getString("optype")) || isFromCache) {
            calRecord.set("sucesscount", 0);
            calRecord.set("failcount", 0);
        }
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            calRecord.set("calstatus", "3");
        }
    }

    /**
     * Loads the fields that cancelCal and assembleRecordObj read or change.
     */
    private DynamicObject getCalRecordObj(long calRecordId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");
        String fields =
                "id,optype,calstatus,totalcount,sucesscount,failcount,modifytime,modifier";
        return helper.queryOne(fields, calRecordId);
    }

    /**
     * The end time is taken when the object is built, which is before the transaction's updates
     * run; the start time is the moment cancelCal was entered.
     */
    private DynamicObject assembleOperationObj(Long calRecordId,
            SWCDataServiceHelper calOperationHelper, Date startDate) {
        DynamicObject operationObj = calOperationHelper.generateEmptyDynamicObject();
        operationObj.set("record", calRecordId);
        operationObj.set("optype", OPERATIONTYPE_CANCEL);
        operationObj.set("endtime", new Date());
        operationObj.set("starttime", startDate);
        operationObj.set("createtime", new Date());
        operationObj.set("modifytime", new Date());
        operationObj.set("creator", RequestContext.get().getCurrUserId());
        operationObj.set("modifier", RequestContext.get().getCurrUserId());
        return operationObj;
    }
}
