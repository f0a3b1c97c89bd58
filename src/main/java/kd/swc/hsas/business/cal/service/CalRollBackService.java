/*
 * Cancels (rolls back) the payroll results of a fixed set of calculation persons on one task.
 * calRollBack marks the persons as cancelling, then in a new transaction saves a calculation
 * record and request, caches the person ids and their original statuses under keys built from the
 * record id, saves the persons and releases the task's cancel operation. It then calls the hscs
 * IHSCSService.cancelCal service. If that call throws, handleExceptionData restores the cached
 * statuses, deletes the record and request and removes both cache entries before the exception
 * leaves the method.
 */
package kd.swc.hsas.business.cal.service;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalRollBackService {

    private static final Log logger = LogFactory.getLog(CalRollBackService.class);

    private long calTaskId;

    /**
     * Used as the query filter for the persons, as the count saved on the record and request, and
     * as the cached list passed to cancelCal.
     */
    private List<Long> calPersonIdList;

    public CalRollBackService(long calTaskId, List<Long> calPersonIdList) {
        this.calTaskId = calTaskId;
        this.calPersonIdList = calPersonIdList;
    }

    /**
     * 创建回退算薪记录
     *
     * @param cancelType 回退类型
     * @param batchNum   批次号
     * @return 回退算薪记录单ID
     */
    public long calRollBack(String cancelType, String batchNum) {
        // The record id is fetched first because it keys the record, the request and both cache
        // entries.
        long calRecordId = CalHelper.getCalRecordPkId();
        logger.info("calRollBack-start,calTaskId = {},calRecordId = {},cancelType = {}",
            calTaskId, calRecordId, cancelType);
        // 获取薪酬项目数量
        int salaryItemCount = this.assembleSalaryItemCount();
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        // 获取小薪酬人员
        DynamicObject[] calPersons = getCalPersonData();
        // Maps each person id as a string to the status held before cancelling, so
        // handleExceptionData can restore it.
        Map<String, String> calPersonStatusMap = new HashMap<>(calPersons.length);
        for (DynamicObject calPerson : calPersons) {
            // 获取小薪酬人员算薪状态，保留在Map中做异常回退
            calPersonStatusMap.put(String.valueOf(calPerson.getLong("id")), calPerson.getString("calstatus"));
            // 回退中
            calPerson.set("calstatus", CalStateEnum.CANCELCALING.getCode());
            calPerson.set("modifytime", new Date());
            calPerson.set("modifier", RequestContext.get().getCurrUserId());
        }
        // The record, request and status updates commit in their own transaction before cancelCal
        // is invoked.
        TXHandle txHandle = TX.requiresNew();
        try {
            // 生成算薪记录
            this.saveCalRecordData(calPersonIdList.size(), salaryItemCount, calRecordId);
            // 保存算薪请求信息
            CalRequestHelper.saveCalRequest(calTaskId, calPersonIdList.size(), "uncal", CalRequestStatusEnum.DOING.getCode(), calRecordId, batchNum);
            // 存放缓存
            ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId));
            appCache.put(String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", calRecordId), this.calPersonIdList);
            // 更新薪资人员状态
            calPersonHelper.update(calPersons);
            // 缓存原算薪状态，异常时用于回退薪资人员状态
            appCache.put(String.format(Locale.ROOT, "RECOVER_CALSTATUS_%s", calRecordId), calPersonStatusMap);
            // 释放薪酬算薪任务的回退操作
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), CalPersonOperationEnum.CANCEL_CAL.getOperationKey());
            txHandle.commit();
        } catch (Exception ex) {
            // On failure the transaction is rolled back, so the in-memory status changes to the
            // persons are never saved, and the error is rethrown as a KDBizException with an empty
            // code.
            txHandle.markRollback();
            logger.error("calRollBack error.", ex);
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        } finally {
            txHandle.close();
        }
        // isFail is set only in the catch. The finally block restores the data before the rethrown
        // exception leaves the method.
        boolean isFail = false;
        try {
            SWCMServiceUtils.invokeSWCService("hscs", "IHSCSService", "cancelCal", new Object[] {calTaskId, calRecordId, calPersonIdList, cancelType});
        } catch (Exception ex) {
            isFail = true;
            logger.error("invoke IHSCSService.cancelCal error.", ex);
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        } finally {
            if (isFail) {
                handleExceptionData(calPersonStatusMap, calRecordId);
            }
        }

        logger.info("calRollBack-end,calTaskId = {},calRecordId = {},cancelType = {}",
            calTaskId, calRecordId, cancelType);
        return calRecordId;
    }

    /**
     * Loads only the fields that calRollBack and handleExceptionData change, so update writes just
     * those.
     */
    private DynamicObject[] getCalPersonData() {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] calPersons = calPersonHelper.query("id,calstatus,modifytime,modifier", new QFilter[] {new QFilter("id", "in", calPersonIdList)});
        return calPersons;
    }

    private void handleExceptionData(Map<String, String> calPersonStatusMap, long calRecordId) {
        logger.info("handleExceptionData start");
        // Persons are reloaded from storage instead of reusing calRollBack's array. Persons with
        // no cached status or an empty one keep their current status.
        DynamicObject[] calPersons = getCalPersonData();
        String calStatus = null;
        for (DynamicObject calPerson : calPersons) {
            calStatus = calPersonStatusMap.get(String.valueOf(calPerson.getLong("id")));
            if (SWCStringUtils.isNotEmpty(calStatus)) {
                calPerson.set("calstatus", calStatus);
                calPerson.set("modifytime", new Date());
                calPerson.set("modifier", RequestContext.get().getCurrUserId());
            }
        }

        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        calPersonHelper.update(calPersons);
        // The record, request and cache entries created for this record id are removed, so no
        // state from the failed cancellation remains.
        this.deleteCalRecord(calRecordId);
        this.deleteCalRequest(calRecordId);
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId));
        appCache.remove(String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", calRecordId));
        appCache.remove(String.format(Locale.ROOT, "RECOVER_CALSTATUS_%s", calRecordId));
        logger.info("handleExceptionData end");
    }

    private void deleteCalRequest(long calRecordId) {
        SWCDataServiceHelper calRequestHelper = new SWCDataServiceHelper("hsas_calrequest");
        QFilter filter = new QFilter("calrecord.id", "=", calRecordId);
        calRequestHelper.deleteByFilter(new QFilter[]{filter});
    }

    private void deleteCalRecord(long calRecordId) {
        SWCDataServiceHelper calRecordHelper = new SWCDataServiceHelper("hsas_calrecord");
        calRecordHelper.deleteOne(calRecordId);
    }

    /**
     * Counts the rows of the task's rule version with the history version filter applied, and the
     * count is saved as the record's salaryitemcount.
     */
    private int assembleSalaryItemCount() {
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(calTaskId);
        // 薪酬算薪任务对应薪酬核算规则
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
        SWCDataServiceHelper calRuleHisHelper = new SWCDataServiceHelper("hsas_calrule");
        QFilter qFilter = new QFilter("id", "=", calRuleHisObj.getLong("id"));
        BaseDataHisHelper.addHisVerFilter(qFilter);
        DynamicObjectCollection calRuleData =
            calRuleHisHelper.queryOriginalCollection("id,name,calruleitementry.id", new QFilter[]{qFilter});
        return calRuleData.size();
    }

    /**
     * One timestamp and the current user are used for the start, create and modify fields, so all
     * three match on a new record.
     */
    private void saveCalRecordData(int totalCount, Integer salaryItemCount, long calRecordId) {
        SWCDataServiceHelper calRecordHelper = new SWCDataServiceHelper("hsas_calrecord");
        Date nowDate = new Date();
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject calRecord = calRecordHelper.generateEmptyDynamicObject();
        calRecord.set("id", calRecordId);
        calRecord.set("caltask", calTaskId);
        calRecord.set("totalcount", totalCount);
        calRecord.set("starttime", nowDate);
        calRecord.set("calstatus", "1");
        calRecord.set("salaryitemcount", salaryItemCount);
        calRecord.set("createtime", nowDate);
        calRecord.set("modifytime", nowDate);
        calRecord.set("creator", userId);
        calRecord.set("modifier", userId);
        calRecord.set("reportnum", CalHelper.getReportNum());
        calRecord.set("optype", "2");
        calRecordHelper.saveOne(calRecord);
    }

}
