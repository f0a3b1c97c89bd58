/*
 * Rolls back recurring payroll business data records sent in by an external system, and can
 * restore the expiry date (bsled) of another record whose bsled the rolled-back one had changed.
 * rollBackBizData first checks the request as a whole and then each entry: the salary item exists
 * and is recurring, no salary-file transfer record exists, the record exists for the given
 * opsystem with a matching item, and it has not been used in payroll. Entries that pass go to
 * doRollBackEvent, which loads audited records grouped by salary file and item, along with the
 * bsled change history. For each record it refuses, deletes plainly, or deletes and restores the
 * linked record, then writes every change in one new transaction. Per-entry outcomes collect in a
 * shared result list, and parameters for HPDI recalculation are returned alongside it.
 */
package kd.swc.hsas.business.bizdata.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class BizDataRollBackService {

    private final Log log = LogFactory.getLog(BizDataRollBackService.class);

    /**
     * Upper bound on entries per request. A larger data list is rejected as a whole with error
     * 1024, and this number is formatted into that error's message.
     */
    private static final int ROLLBACK_BATCHSIZE = 500;

    /**
     * The opsystem value that selects the rollback-add operate code for new history and log rows.
     * Any other system gets the interface-rollback code instead.
     */
    private static final String HPDI_TAG = "hpdi";

    /**
     * 当操作类型（历史记录表optype）=回退前是任一以下操作，则不允许回退
     */
    private static Set<String> cannotRollBackOpType = new HashSet<>(16);
    static {
        // checkAllowRollback reads this set against the live history rows whose bizdatacode is the
        // record being rolled back. A match gives error 1150 for that entry.
        cannotRollBackOpType.add(BizDataOperateEnum.OPERATE_ADD.getCode());
        cannotRollBackOpType.add(BizDataOperateEnum.OPERATE_MANUAL_ADD.getCode());
        cannotRollBackOpType.add(BizDataOperateEnum.OPERATE_ITF_ADD.getCode());
        cannotRollBackOpType.add(BizDataOperateEnum.OPERATE_MANUAL_UPDATE.getCode());
    }

    /**
     * 最新业务起始日期修改记录为以下操作时，不恢复受影响业务数据的失效日期
     */
    private static Set<String> cannotRecoverOpTypes = new HashSet<>(16);
    static {
        // checkLatestRecordOpTypeRecover checks the linked record's newest history row against
        // this set. On a match the record is still deleted, but the linked record's bsled is left
        // as it is.
        cannotRecoverOpTypes.add(BizDataOperateEnum.OPERATE_ITF_UPDATE.getCode());
        cannotRecoverOpTypes.add(BizDataOperateEnum.OPERATE_UPDATE.getCode());
        cannotRecoverOpTypes.add(BizDataOperateEnum.OPERATE_MANUAL_UPDATE.getCode());
    }

    /**
     * Expects params with "opsystem" and with "data", a list of maps carrying "bizitemid" and
     * "bizdatacode". Once the whole-request checks pass, it returns "success", "message" and
     * "result", with one map per reported entry (bizdatacode, status "1" or "0", errorcode,
     * errormsg). success is true even when every entry fails; only the empty-data, opsystem and
     * size checks set it false.
     */
    public Map<String, Object> rollBackBizData(Map<String, Object> params) {
        log.info("BizDataRollBackService rollBackBizData params is :{}", JSON.toJSON(params));
        Map<String, Object> responseMap = new HashMap<>(16);
        //data
        List<Map<String, Object>> dataMapList = (List<Map<String, Object>>)params.get("data");
        // Whole-request errors return without a "result" list, and the caller sees success false
        // with the error code and message.
        if (CollectionUtils.isEmpty(dataMapList)) {
            buildErrorResponseMap(responseMap, Boolean.FALSE, null, "data is empty");
            return responseMap;
        }
        //opsystem
        String opSystem = MapUtils.getString(params, "opsystem");
        if (SWCStringUtils.isEmpty(opSystem)) {
            String errorCode = BizDataFailStatusEnum.FAILSTATUS_1080.getCode();
            buildErrorResponseMap(responseMap, Boolean.FALSE, errorCode, BizDataFailStatusEnum.getDesc(errorCode));
            return responseMap;
        }
        //单次最大数据量校验
        if (dataMapList.size() > ROLLBACK_BATCHSIZE) {
            String errorCode = BizDataFailStatusEnum.FAILSTATUS_1024.getCode();
            // The 1024 description is used as a MessageFormat pattern, and the limit 500 fills its
            // placeholder.
            String msg = MessageFormat.format(BizDataFailStatusEnum.getDesc(errorCode), ROLLBACK_BATCHSIZE);
            buildErrorResponseMap(responseMap, Boolean.FALSE, errorCode, msg);
            return responseMap;
        }
        List<Map<String, Object>> resultList = new ArrayList<>(dataMapList.size());
        //需要获取用于比对的业务数据编码
        Set<String> bizDataCodeSet = new HashSet<>(dataMapList.size());
        Set<Long> bizItemIdSet = new HashSet<>(dataMapList.size());
        // This first pass only collects ids and codes, so that items and transfer records can each
        // be fetched with one query instead of one per entry.
        for (Map<String, Object> dataMap : dataMapList) {
            Long bizItemId = MapUtils.getLong(dataMap, "bizitemid");
            bizItemIdSet.add(bizItemId);
            bizDataCodeSet.add(MapUtils.getString(dataMap, "bizdatacode"));
        }
        //获取所有的薪资项目及信息 key薪资项目 value薪资项目是否为周期项目
        Map<Long, Boolean> bizItemRecurMap = getBizItemMap(bizItemIdSet);
        Map<String, Long> bizDataCodeAndItemRelMap = new HashMap<>(dataMapList.size());
        //查询是否有薪资数据转档
        SWCDataServiceHelper modifyRecHelper = new SWCDataServiceHelper("hsas_bizdatamodifyrecord");
        // Any modify record for these codes with the salary-file transfer operate blocks that
        // code. The codes found are collected into transGrpBizDataCodeSet below.
        QFilter modifyRecFilter = new QFilter("bizdatanum", "in", bizDataCodeSet);
        modifyRecFilter.and("operate", "=", BizDataOperateEnum.OPERATE_TRANS_SALARYFILE.getCode());
        DynamicObject[] transPayRollGrpDatas = modifyRecHelper.query("bizdatanum", new QFilter[] {modifyRecFilter});
        Set<String> transGrpBizDataCodeSet = new HashSet<>(16);
        if (transPayRollGrpDatas != null) {
            for (DynamicObject transPayRollGrpObj : transPayRollGrpDatas) {
                transGrpBizDataCodeSet.add(transPayRollGrpObj.getString("bizdatanum"));
            }
        }
        // The second pass checks in a fixed order and reports only the first failure for an entry:
        // unknown item (1021), non-recurring item (1103), transfer record present (1150). Passing
        // entries are keyed by code, so a code listed twice that passes twice keeps the later
        // entry's item id and is checked only once from here on.
        for (Map<String, Object> dataMap : dataMapList) {
            Long bizItemId = MapUtils.getLong(dataMap, "bizitemid");
            String bizDataCode = MapUtils.getString(dataMap, "bizdatacode");
            Boolean isRecur = bizItemRecurMap.get(bizItemId);
            //当薪资项目不存在时
            if (isRecur == null) {
                Map<String, Object> resltMap = new HashMap<>(4);
                resltMap.put("status", "0");
                resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1021.getCode());
                resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1021.getDesc());
                resltMap.put("bizdatacode", bizDataCode);
                resultList.add(resltMap);
                continue;
            }
            //薪资项目非周期性
            if (!isRecur) {
                Map<String, Object> resltMap = new HashMap<>(4);
                resltMap.put("status", "0");
                resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1103.getCode());
                resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1103.getDesc());
                resltMap.put("bizdatacode", bizDataCode);
                resultList.add(resltMap);
                continue;
            }
            //受薪资转档影响不能撤销
            if (transGrpBizDataCodeSet.contains(bizDataCode)) {
                Map<String, Object> resltMap = new HashMap<>(4);
                resltMap.put("status", "0");
                resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1150.getCode());
                resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1150.getDesc());
                resltMap.put("bizdatacode", bizDataCode);
                resultList.add(resltMap);
                continue;
            }
            bizDataCodeAndItemRelMap.put(bizDataCode, bizItemId);
        }
        // Nothing is left to check, so the per-entry failures are returned with success true.
        if (bizDataCodeAndItemRelMap.size() == 0) {
            responseMap.put("success", Boolean.TRUE);
            responseMap.put("message", "ok");
            responseMap.put("result", resultList);
            return responseMap;
        }
        //待校验的业务数据
        BizDataHelper bizDataHelper = new BizDataHelper();
        // Only records stored under the same opsystem are matched. A code that exists only under
        // another system finds no row and falls into the 1022 branch below.
        QFilter bizDataFilter = new QFilter("identifynumber", "in", bizDataCodeAndItemRelMap.keySet());
        bizDataFilter.and("opsystem", "=", opSystem);
        SWCDataServiceHelper recurBizDataHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        String orderBy = "bsed desc";
        DynamicObject[] bizDataColl = bizDataHelper.getBizDataOrderByColl(recurBizDataHelper, bizDataFilter, orderBy);
        // These three maps are keyed by code, so when several rows share a code the last row
        // iterated supplies the values.
        Map<String, Long> queryBizDataCodeAndItemRelMap = new HashMap<>(bizDataColl.length);
        //key identifynumber value usageCount
        Map<String, Integer> queryBizDataCodeAndUsageCountMap = new HashMap<>(bizDataColl.length);
        //key identifynumber value nocounttimes
        Map<String, Integer> bizDataCodeAndNoCountTimesMap = new HashMap<>(bizDataColl.length);
        for (DynamicObject bizDataObj : bizDataColl) {
            String bizDataCode = bizDataObj.getString("identifynumber");
            // The stored record's bizitem.id is compared below with the bizitemid the request gave
            // for the same code.
            queryBizDataCodeAndItemRelMap.put(bizDataCode, bizDataObj.getLong("bizitem.id"));
            queryBizDataCodeAndUsageCountMap.put(bizDataCode, bizDataObj.getInt("usagecount"));
            bizDataCodeAndNoCountTimesMap.put(bizDataCode, bizDataObj.getInt("nocounttimes"));
        }
        Set<String> checkPassBizDataCodeSet = new HashSet<>(16);
        for (Map.Entry<String, Long> entry : bizDataCodeAndItemRelMap.entrySet()) {
            String bizDataCode = entry.getKey();
            Long bizItemId = entry.getValue();
            Long queryBizItemId = queryBizDataCodeAndItemRelMap.get(bizDataCode);
            if (queryBizItemId == null || bizItemId.longValue() != queryBizItemId.longValue()) { //数据不存在或薪资项目不一致
                Map<String, Object> resltMap = new HashMap<>(4);
                resltMap.put("status", "0");
                resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1022.getCode());
                resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1022.getDesc());
                resltMap.put("bizdatacode", bizDataCode);
                resultList.add(resltMap);
                continue;
            }
            Integer queryUsageCount = queryBizDataCodeAndUsageCountMap.get(bizDataCode); //发放次数
            Integer noCountTimes = bizDataCodeAndNoCountTimesMap.get(bizDataCode); //未计算次数
            if (queryUsageCount == null) {
                queryUsageCount = 0;
            }
            if (noCountTimes == null) {
                noCountTimes = 0;
            }
            // Both counts are added together. For example, usagecount 0 and nocounttimes 2 give 2,
            // which is above zero and yields 1050. A null count is treated as zero, so only a
            // record with both counts at zero passes.
            queryUsageCount += noCountTimes;
            if (queryUsageCount > 0) { //已影响薪资核算不允许操作
                Map<String, Object> resltMap = new HashMap<>(4);
                resltMap.put("status", "0");
                resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1050.getCode());
                resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1050.getDesc());
                resltMap.put("bizdatacode", bizDataCode);
                resultList.add(resltMap);
                continue;
            }
            // Only codes in this set reach doRollBackEvent; every other code already has a failure
            // map in resultList.
            checkPassBizDataCodeSet.add(bizDataCode);
        }
        // No record passed, so the method returns early and never opens a transaction.
        if (checkPassBizDataCodeSet.size() == 0) {
            responseMap.put("success", Boolean.TRUE);
            responseMap.put("message", "ok");
            responseMap.put("result", resultList);
            return responseMap;
        }
        // Every row in bizDataColl whose code passed is kept, in bizDataColl order, so all rows
        // sharing a passing code are handed on.
        List<DynamicObject> bizDataList = new ArrayList<>(10);
        for (DynamicObject bizDataObj : bizDataColl) {
            String bizDataCode = bizDataObj.getString("identifynumber");
            if (checkPassBizDataCodeSet.contains(bizDataCode)) {
                bizDataList.add(bizDataObj);
            }
        }
        // doRollBackEvent adds its own success or failure maps to resultList. It returns the HPDI
        // recalculation parameters, which are empty if the write transaction failed.
        List<Map<String, Object>> calHPDIBizDataList = doRollBackEvent(bizDataList, resultList, opSystem);
        //返回
        responseMap.put("success", Boolean.TRUE);
        responseMap.put("message", "ok");
        responseMap.put("result", resultList);
        responseMap.put("calHPDIBizDataList", calHPDIBizDataList);
        return responseMap;
    }

    /**
     * Fills the whole-request error shape with no result list. errorcode may be null, as in the
     * empty-data case.
     */
    private void buildErrorResponseMap(Map<String, Object> responseMap, Boolean sueecss, String errorcode,
        String message) {
        responseMap.put("success", sueecss);
        responseMap.put("errorcode", errorcode);
        responseMap.put("message", message);
    }

    /**
     * Sorts each passing record into one of three outcomes: refused with 1150; deleted without
     * restoring anything; or deleted with the linked record's bsled restored and a history row, a
     * modify log and an HPDI entry added. DB writes wait until the loop ends so they run in one
     * new transaction. The maps and the table are pruned as records are handled, so later records
     * see the state left by earlier ones.
     */
    private List<Map<String, Object>> doRollBackEvent(List<DynamicObject> bizDataList,
        List<Map<String, Object>> resultList, String opSystem) {
        Map<String, DynamicObject> latestRelatedDataMap = new HashMap<>(16);
        // Also fills latestRelatedDataMap. It must run before the loop, because
        // checkLatestRecordOpTypeRecover reads that map.
        Table<Long, Long, Set<DynamicObject>> bizDataTable = getAllBizDataTable(bizDataList, latestRelatedDataMap);
        //key opbizdatacode
        Map<String, List<DynamicObject>> effectBizDataMap = new HashMap<>(16);
        //key bizdatacode
        Map<String, List<DynamicObject>> affectedBizDataMap = new HashMap<>(16);
        // Both maps hold the same history rows. affectedBizDataMap files each row under its
        // bizdatacode (the record whose bsled changed), and effectBizDataMap files it under its
        // opbizdatacode (the record whose operation changed it).
        getBizDataBsledInfo(bizDataList, effectBizDataMap, affectedBizDataMap);
        List<String> needRollBackBizDataCodeList = new ArrayList<>(10);
        //通知计算HPDI旧业务数据列表
        List<Map<String, Object>> calHPDIBizDataList = new ArrayList<>(10);
        //需要废弃的失效日期编码列表
        List<String> needAbandonBsledBizDataCodeList = new ArrayList<>(10);
        //需要恢复的业务数据
        List<DynamicObject> needRecoverBizDataList = new ArrayList<>(10);
        //需要新增的失效日期变动记录
        List<DynamicObject> needAddBizDataBsledRecordList = new ArrayList<>(10);
        //需要新增的业务数据日志
        List<BizDataModifyRecEntity> needSaveLogDataList = new ArrayList<>(10);
        //操作人及时间
        Long userId = RequestContext.get().getCurrUserId();
        // One user id and one timestamp mark every recovered record, every abandoned history row
        // and every new history row made in this call.
        Date modifyTime = new Date();
        for (DynamicObject bizDataObj : bizDataList) {
            String bizDataCode = bizDataObj.getString("identifynumber");
            List<DynamicObject> affectedBizDataList = affectedBizDataMap.get(bizDataCode);
            //若此业务数据的有效修改记录为“新增”、“手工新增”、“外部接口新增”、“手工修改”，不能回退
            if (affectedBizDataList != null && affectedBizDataList.size() > 0) {
                // This refusal applies only when the record itself has history rows as the changed
                // side. A record whose bsled no other record ever changed skips the check.
                if (!checkAllowRollback(affectedBizDataList)) {
                    Map<String, Object> resltMap = new HashMap<>(4);
                    resltMap.put("status", "0");
                    resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1150.getCode());
                    resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1150.getDesc());
                    resltMap.put("bizdatacode", bizDataCode);
                    resultList.add(resltMap);
                    continue;
                }
            }
            List<DynamicObject> effectBizDataList = effectBizDataMap.get(bizDataCode);
            //若是此业务数据是其他业务数据的失效业务数据且其关联数据是否存在
            String affectedBizDataCode = isEffectOtherBizDataCode(effectBizDataList, bizDataCode);
            // There is no linked record, so the record is deleted and its history abandoned, and
            // nothing is restored.
            if (SWCStringUtils.isEmpty(affectedBizDataCode)) {
                needRollBackBizDataCodeList.add(bizDataCode);
                needAbandonBsledBizDataCodeList.add(bizDataCode);
                //map中数据删除
                effectBizDataMap.remove(bizDataCode);
                affectedBizDataMap.remove(bizDataCode);
                // 从同档案同项目的业务数据集合中移除此业务数据
                delBizDataBySalaryFileAndBizItem(bizDataTable, bizDataObj);
                continue;
            }
            //若是此业务数据是其他业务数据的失效业务数据且其关联数据的审批状态是暂存
            Long salaryFileId = bizDataObj.getLong("salaryfile.id");
            Long bizItemId = bizDataObj.getLong("bizitem.id");
            // The group holds only audited records with the same salary file and item. Earlier
            // iterations may already have removed records queued for deletion from it.
            Set<DynamicObject> allBizDataSet = bizDataTable.get(salaryFileId, bizItemId);
            // checkBizDataAuditStatus returns false when the linked code is not in that audited
            // group, for example when it is not audited or was already removed. The record is then
            // deleted without restoring anything.
            if (!checkBizDataAuditStatus(affectedBizDataCode, allBizDataSet, bizDataObj)) {
                needRollBackBizDataCodeList.add(bizDataCode);
                needAbandonBsledBizDataCodeList.add(bizDataCode);
                //map中数据删除
                effectBizDataMap.remove(bizDataCode);
                affectedBizDataMap.remove(bizDataCode);
                // 从同档案同项目的业务数据集合中移除此业务数据
                delBizDataBySalaryFileAndBizItem(bizDataTable, bizDataObj);
                continue;
            }
            //若关联业务数据的失效日期不允许恢复，直接回退不恢复
            if (checkBizDataBsledRecover(affectedBizDataCode, bizDataCode, bizDataObj, effectBizDataList,
                allBizDataSet)) {
                // Reached when checkBizDataBsledRecover returns true, that is, when
                // BizDataHelper.checkRecoverBsledIsOverlap returned false for the date to be
                // restored. The handling is the same as in the other plain-delete branches.
                needRollBackBizDataCodeList.add(bizDataCode);
                needAbandonBsledBizDataCodeList.add(bizDataCode);
                //map中数据删除
                effectBizDataMap.remove(bizDataCode);
                affectedBizDataMap.remove(bizDataCode);
                // 从同档案同项目的业务数据集合中移除此业务数据
                delBizDataBySalaryFileAndBizItem(bizDataTable, bizDataObj);
                continue;
            }
            // 若关联业务数据最新业务起始日期修改记录不允许恢复，直接回退不恢复
            if (!checkLatestRecordOpTypeRecover(affectedBizDataCode, latestRelatedDataMap)) {
                // Reached when the linked record's newest live history row has an optype in
                // cannotRecoverOpTypes.
                needRollBackBizDataCodeList.add(bizDataCode);
                needAbandonBsledBizDataCodeList.add(bizDataCode);
                //map中数据删除
                effectBizDataMap.remove(bizDataCode);
                affectedBizDataMap.remove(bizDataCode);
                // 从同档案同项目的业务数据集合中移除此业务数据
                delBizDataBySalaryFileAndBizItem(bizDataTable, bizDataObj);
                continue;
            }
            //恢复失效异常数据业务起始日期
            Map<String, Object> recoverBsledMap =
                recoverAffectedBizdataBsled(affectedBizDataCode, bizDataObj, effectBizDataList, allBizDataSet,
                    needRecoverBizDataList, userId, modifyTime);
            //构建新增业务数据业务起始日期修改记录
            buildAddBizDataBsledRecordData(affectedBizDataCode, bizDataCode, recoverBsledMap,
                needAddBizDataBsledRecordList, needSaveLogDataList, bizDataObj, userId, modifyTime, opSystem);
            //构建需要重新计算HPDI的业务数据
            buildCalHPDIBizData(calHPDIBizDataList, affectedBizDataCode, bizDataCode, bizDataObj, recoverBsledMap,
                userId);
            // A recovered record is still deleted and its history abandoned, like the other
            // outcomes. The new history row was added to its own list and is not affected by the
            // abandon step.
            needRollBackBizDataCodeList.add(bizDataCode);
            needAbandonBsledBizDataCodeList.add(bizDataCode);
            //map中数据删除
            effectBizDataMap.remove(bizDataCode);
            affectedBizDataMap.remove(bizDataCode);
            // The linked code's history list is dropped as well. If that code also appears later
            // in the request, the 1150 check finds no rows for it.
            affectedBizDataMap.remove(affectedBizDataCode);
            // 从同档案同项目的业务数据集合中移除此业务数据
            delBizDataBySalaryFileAndBizItem(bizDataTable, bizDataObj);
        }
        //DB处理
        String statusFlag = "";
        String code = null;
        String errorMsg = null;
        // requiresNew opens a transaction separate from any caller's. It is closed in finally
        // whether the writes succeed or fail.
        TXHandle txHandle = TX.requiresNew();
        try {
            SWCDataServiceHelper recurBizDataHelper = new SWCDataServiceHelper("hsas_recurbizdata");
            //恢复业务数据
            if (needRecoverBizDataList.size() > 0) {
                int size = needRecoverBizDataList.size();
                DynamicObject[] needRecoverBizDataArray = new DynamicObject[size];
                for (int index = 0; index < size; index++) {
                    needRecoverBizDataArray[index] = needRecoverBizDataList.get(index);
                }
                recurBizDataHelper.update(needRecoverBizDataArray);
            }
            //删除待回退业务数据
            if (needRollBackBizDataCodeList.size() > 0) {
                // Deletes every hsas_recurbizdata row with a queued code, without the opsystem
                // condition used when the records were loaded.
                QFilter recurBizDataFilter = new QFilter("identifynumber", "in", needRollBackBizDataCodeList);
                recurBizDataHelper.deleteByFilter(new QFilter[] {recurBizDataFilter});
            }
            //废弃原业务数据对应业务起始日期修改历史记录
            SWCDataServiceHelper bizDataBsledRecordHelper = new SWCDataServiceHelper("hsas_bizdatabsledrecord");
            if (needAbandonBsledBizDataCodeList.size() > 0) {
                QFilter bizDataBsledRecord =
                    new QFilter("bizdatacode", "in", needAbandonBsledBizDataCodeList);
                // Abandons history rows on either side of a queued code, whether that code is the
                // changed record or the operating one.
                bizDataBsledRecord.or("opbizdatacode", "in", needAbandonBsledBizDataCodeList);
                // Rows that are already abandoned are not selected, so their modifier and modify
                // time stay as they are.
                bizDataBsledRecord.and("isabandon", "!=", "1");
                DynamicObject[] bizDataBsledRecordDatas = bizDataBsledRecordHelper
                    .query("id,isabandon,modifytime,modifier", new QFilter[] {bizDataBsledRecord});
                for (DynamicObject bizDataBsledRecordObj : bizDataBsledRecordDatas) {
                    bizDataBsledRecordObj.set("isabandon", "1");
                    bizDataBsledRecordObj.set("modifytime", modifyTime);
                    bizDataBsledRecordObj.set("modifier", userId);
                }
                bizDataBsledRecordHelper.update(bizDataBsledRecordDatas);
            }
            //新增业务起始日期修改历史记录
            if (needAddBizDataBsledRecordList.size() > 0) {
                int size = needAddBizDataBsledRecordList.size();
                DynamicObject[] needAddBizDataBsledRecordArray = new DynamicObject[size];
                for (int index = 0; index < size; index++) {
                    needAddBizDataBsledRecordArray[index] = needAddBizDataBsledRecordList.get(index);
                }
                // New history rows are saved after the abandon step, and they are created with
                // isabandon already set to "1".
                bizDataBsledRecordHelper.save(needAddBizDataBsledRecordArray);
            }
            //日志记录
            if (needSaveLogDataList.size() > 0) {
                log.info("BizDataRollBackService save bizData log");
                // Modify log entries come only from the recovery path, one for each restored
                // record.
                BizDataModifyRecHelper.saveBizDataModifyRec(needSaveLogDataList);
            }
            // Success maps are added only after every write call has returned. errorcode and
            // errormsg are still null at this point.
            for (String bizDataCode : needRollBackBizDataCodeList) {
                Map<String, Object> resltMap = new HashMap<>(4);
                statusFlag = "1";
                resltMap.put("bizdatacode", bizDataCode);
                resltMap.put("status", statusFlag);
                resltMap.put("errorcode", code);
                resltMap.put("errormsg", errorMsg);
                resultList.add(resltMap);
            }
            return calHPDIBizDataList;
        } catch (Exception e) {
            log.error("BizDataRollBackService doRollBackEvent error", e);
            statusFlag = "0";
            code = BizDataFailStatusEnum.FAILSTATUS_2020.getCode();
            errorMsg = BizDataFailStatusEnum.FAILSTATUS_2020.getDesc();
            for (String bizDataCode : needRollBackBizDataCodeList) {
                Map<String, Object> resltMap = new HashMap<>(4);
                resltMap.put("bizdatacode", bizDataCode);
                resltMap.put("status", statusFlag);
                resltMap.put("errorcode", code);
                resltMap.put("errormsg", errorMsg);
                resultList.add(resltMap);
            }
            // On failure, every code queued for rollback is reported with status "0" and error
            // 2020, and no HPDI recalculation entries are returned.
            txHandle.markRollback();
            return new ArrayList<>(0);
        } finally {
            txHandle.close();
        }
    }

    /**
     * Builds the HPDI recalculation parameters for one restore. bizdatacode is the restored
     * record, operatebizdatacode is the deleted one, and bsled is the restored value. operate is
     * always rollback-add here, unlike the history row, where it depends on opsystem.
     */
    private void buildCalHPDIBizData(List<Map<String, Object>> calHPDIBizDataList, String affectedBizDataCode,
        String effectBizDataCode, DynamicObject bizDataObj, Map<String, Object> recoverBsledMap, Long userId) {
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("bizdatacode", affectedBizDataCode);
        paramMap.put("operatebizdatacode", effectBizDataCode);
        paramMap.put("bizitem", bizDataObj.getLong("bizitem.id"));
        paramMap.put("salaryfile", bizDataObj.getLong("salaryfile.id"));
        paramMap.put("modeltype", "1");
        paramMap.put("operate", BizDataOperateEnum.OPERATE_ROLLBACK_ADD.getCode());
        if (recoverBsledMap != null) {
            paramMap.put("bsled", recoverBsledMap.get("afterbsled"));
        }
        paramMap.put("modifier", userId);
        calHPDIBizDataList.add(paramMap);
    }

    /**
     * Creates the history row and the modify log entry for one restore. Both take salary file and
     * item from the deleted record and use the same code pair as the HPDI map. before is the
     * linked record's bsled prior to the restore, and after is the value restored. For opsystem
     * "hpdi" the operate is rollback-add; for any other value it is interface-rollback.
     */
    private void buildAddBizDataBsledRecordData(String affectedBizDataCode, String effectBizDataCode,
        Map<String, Object> recoverBsledMap, List<DynamicObject> needAddBizDataBsledRecordList,
        List<BizDataModifyRecEntity> needSaveLogDataList, DynamicObject bizDataObj, Long userId, Date modifyTime,
        String opSystem) {
        SWCDataServiceHelper bsledHelper = new SWCDataServiceHelper("hsas_bizdatabsledrecord");
        DynamicObject bsledSaveData = bsledHelper.generateEmptyDynamicObject();
        Long salaryFileId = bizDataObj.getLong("salaryfile.id");
        bsledSaveData.set("salaryfile", salaryFileId);
        Long bizItemId = bizDataObj.getLong("bizitem.id");
        bsledSaveData.set("bizitem", bizItemId);
        bsledSaveData.set("bizdatacode", affectedBizDataCode);
        bsledSaveData.set("opbizdatacode", effectBizDataCode);
        // A key missing from recoverBsledMap, as when the linked record was not found, gives null
        // dates here.
        Date beforeBsled = (Date)recoverBsledMap.get("beforebsled");
        bsledSaveData.set("beforebsled", beforeBsled);
        Date afterBsled = (Date)recoverBsledMap.get("afterbsled");
        bsledSaveData.set("afterbsled", afterBsled);
        //外部接口操作还是后台操作
        if (SWCStringUtils.equals(opSystem, HPDI_TAG)) {
            bsledSaveData.set("optype", BizDataOperateEnum.OPERATE_ROLLBACK_ADD.getCode());
        } else {
            bsledSaveData.set("optype", BizDataOperateEnum.OPERATE_ITF_ROLLBACK.getCode());
        }
        bsledSaveData.set("modifier", userId);
        bsledSaveData.set("modifytime", modifyTime);
        // The row is created already abandoned, so the history queries in this class, which all
        // skip abandoned rows, never read it back.
        bsledSaveData.set("isabandon", "1");
        needAddBizDataBsledRecordList.add(bsledSaveData);
        BizDataModifyRecEntity dataModifyRec = new BizDataModifyRecEntity();
        dataModifyRec.setSalaryFileId(salaryFileId);
        dataModifyRec.setBizDataNum(affectedBizDataCode);
        dataModifyRec.setOpBizDataNum(effectBizDataCode);
        dataModifyRec.setBizItemId(bizItemId);
        dataModifyRec.setUpdateField(BizDataUpdateFieldEnum.BSLED.getCode());
        // Dates are logged as yyyy-MM-dd text, and a null date leaves the field unset.
        if (beforeBsled != null) {
            String beforeUpdateBsed = SWCDateTimeUtils.format(beforeBsled, "yyyy-MM-dd");
            dataModifyRec.setBeforeUpdate(beforeUpdateBsed);
        }
        if (afterBsled != null) {
            String afterUpdateBsed = SWCDateTimeUtils.format(afterBsled, "yyyy-MM-dd");
            dataModifyRec.setAfterUpdate(afterUpdateBsed);
        }
        // datasources is copied from the restored record when it is not empty.
        String datasources = (String)recoverBsledMap.get("datasources");
        if (SWCStringUtils.isNotEmpty(datasources)) {
            dataModifyRec.setDataSources(datasources);
        }
        //外部接口操作还是后台操作
        if (SWCStringUtils.equals(opSystem, HPDI_TAG)) {
            dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_ROLLBACK_ADD.getCode());
        } else {
            dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_ITF_ROLLBACK.getCode());
        }
        // This is the id of the restored record, not of the deleted one.
        Long affectedBizDataId = (Long)recoverBsledMap.get("affectedBizDataId");
        if (affectedBizDataId != null) {
            dataModifyRec.setDataId(affectedBizDataId);
        }
        dataModifyRec.setModelType("1");
        needSaveLogDataList.add(dataModifyRec);
    }

    /**
     * Restores the linked record's bsled to the beforebsled of the history row that pairs the
     * linked code with this record's code. If several such rows exist, the first in
     * effectBizDataList wins, which is the newest by the modifytime order requested in
     * getBizDataBsledInfo. If no pairing row exists, the restored bsled is null. The returned map
     * holds beforebsled, afterbsled, affectedBizDataId and datasources, or is empty when the
     * linked code is not in the group.
     */
    private Map<String, Object> recoverAffectedBizdataBsled(String affectedBizDataCode, DynamicObject bizDataObj,
        List<DynamicObject> effectBizDataList, Set<DynamicObject> allBizDataSet,
        List<DynamicObject> needRecoverBizDataList, Long userId, Date modifyTime) {
        Date affectedBizDataBsled = null;
        for (DynamicObject effectBizDataObj : effectBizDataList) {
            String bizDataCode = effectBizDataObj.getString("bizdatacode");
            String opBizDataCode = effectBizDataObj.getString("opbizdatacode");
            if (SWCStringUtils.equals(affectedBizDataCode, bizDataCode)
                && SWCStringUtils.equals(bizDataObj.getString("identifynumber"), opBizDataCode)) {
                affectedBizDataBsled = effectBizDataObj.getDate("beforebsled");
                break;
            }
        }
        //恢复受此业务数据影响的业务起始日期
        Map<String, Object> bsledMap = new HashMap<>(3);
        for (DynamicObject dynamicObj : allBizDataSet) {
            String bizDataCode = dynamicObj.getString("identifynumber");
            if (!SWCStringUtils.equals(bizDataCode, affectedBizDataCode)) {
                continue;
            }
            bsledMap.put("beforebsled", dynamicObj.getDate("bsled"));
            bsledMap.put("afterbsled", affectedBizDataBsled);
            bsledMap.put("affectedBizDataId", dynamicObj.getLong("id"));
            bsledMap.put("datasources", dynamicObj.getString("datasources"));
            // The object is the one held in the table, so later iterations that read this group
            // see the restored bsled.
            dynamicObj.set("bsled", affectedBizDataBsled);
            dynamicObj.set("modifytime", modifyTime);
            dynamicObj.set("modifier", userId);
            needRecoverBizDataList.add(dynamicObj);
            break;
        }
        return bsledMap;
    }

    /**
     * Collects the ids of the linked and the deleted record from the group, the linked record's
     * bsed, and the bsled to restore, then calls BizDataHelper.checkRecoverBsledIsOverlap.
     * checkBizDataIdSet holds only one id if this record is not itself an audited member of the
     * group. Returns true, which the caller treats as roll back without restoring, only when that
     * helper returns false.
     */
    private boolean checkBizDataBsledRecover(String affectedBizDataCode, String effectBizDataCode,
        DynamicObject bizDataObj, List<DynamicObject> effectBizDataList, Set<DynamicObject> allBizDataSet) {
        Long affectedBizDataId = null;
        Set<Long> checkBizDataIdSet = new HashSet<>(2);
        Date affectedBizDataBsed = null;
        for (DynamicObject dataObj : allBizDataSet) {
            String bizDataCode = dataObj.getString("identifynumber");
            if (SWCStringUtils.equals(bizDataCode, affectedBizDataCode)) {
                affectedBizDataId = dataObj.getLong("id");
                affectedBizDataBsed = dataObj.getDate("bsed");
                checkBizDataIdSet.add(affectedBizDataId);
                break;
            }
        }
        Long effectBizDataId = null;
        for (DynamicObject dataObj : allBizDataSet) {
            String bizDataCode = dataObj.getString("identifynumber");
            if (SWCStringUtils.equals(bizDataCode, effectBizDataCode)) {
                effectBizDataId = dataObj.getLong("id");
                checkBizDataIdSet.add(effectBizDataId);
                break;
            }
        }
        Date affectedBizDataBsled = null;
        for (DynamicObject effectBizDataObj : effectBizDataList) {
            String bizDataCode = effectBizDataObj.getString("bizdatacode");
            String opBizDataCode = effectBizDataObj.getString("opbizdatacode");
            if (SWCStringUtils.equals(affectedBizDataCode, bizDataCode)
                && SWCStringUtils.equals(bizDataObj.getString("identifynumber"), opBizDataCode)) {
                affectedBizDataBsled = effectBizDataObj.getDate("beforebsled");
                break;
            }
        }
        // Checked after all three loops. When the linked record is missing from the group the
        // method returns false, so the caller moves on to the latest-history check.
        if (affectedBizDataId == null) {
            return false;
        }
        BizDataHelper bizDataHelper = new BizDataHelper();
        if (!bizDataHelper.checkRecoverBsledIsOverlap(checkBizDataIdSet, affectedBizDataBsled, affectedBizDataBsed,
            allBizDataSet)) {
            return true;
        }

        return false;
    }

    /**
     * 若是此业务数据是其他业务数据的失效业务数据且其是否审批
     *
     * @param affectedBizDataCode 其他业务数据编码
     * @param allBizDataSet 业务数据表具备相同的薪资档案及薪资项目下的所有业务数据
     */
    private boolean checkBizDataAuditStatus(String affectedBizDataCode, Set<DynamicObject> allBizDataSet,
        DynamicObject bizDataObj) {
        // A null or empty group means no audited records exist for this salary file and item. The
        // method returns false, sending the caller to the plain-delete branch.
        if (allBizDataSet == null || allBizDataSet.size() == 0) {
            return false;
        }
        for (DynamicObject checkBizDataObj : allBizDataSet) {
            String checkBizDataCode = checkBizDataObj.getString("identifynumber");
            if (SWCStringUtils.equals(checkBizDataCode, affectedBizDataCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 校验业务起始日期修改历史记录最新记录的操作类型是否允许恢复失效日期，无记录时允许
     */
    private boolean checkLatestRecordOpTypeRecover(String affectedBizDataCode,
        Map<String, DynamicObject> latestRelatedDataMap) {
        // The map holds at most one row per code, the newest by createtime, as filled by
        // fillLatestBsledRecord. An optype outside cannotRecoverOpTypes, including null, allows
        // the restore.
        DynamicObject bsledRecord = latestRelatedDataMap.get(affectedBizDataCode);
        if (SWCObjectUtils.isEmpty(bsledRecord)) {
            return true;
        }
        if (cannotRecoverOpTypes.contains(bsledRecord.getString("optype"))) {
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the group without any object that has this record's code and puts the new set back.
     * Later records with the same salary file and item then no longer find it as a linked record
     * or in the overlap check. An absent or empty group is left untouched.
     */
    private void delBizDataBySalaryFileAndBizItem(Table<Long, Long, Set<DynamicObject>> bizDataTable,
        DynamicObject bizDataObj) {
        Long salaryFileId = bizDataObj.getLong("salaryfile.id");
        Long bizItemId = bizDataObj.getLong("bizitem.id");
        Set<DynamicObject> bizDataSet = bizDataTable.get(salaryFileId, bizItemId);
        if (bizDataSet == null || bizDataSet.size() == 0) {
            return;
        }
        String bizDataCode = bizDataObj.getString("identifynumber");
        Set<DynamicObject> newBizDataSet = new HashSet<>(bizDataSet.size());
        for (DynamicObject obj : bizDataSet) {
            String checkBizDataCode = obj.getString("identifynumber");
            if (!SWCStringUtils.equals(bizDataCode, checkBizDataCode)) {
                newBizDataSet.add(obj);
            }
        }
        bizDataTable.put(salaryFileId, bizItemId, newBizDataSet);
    }

    /**
     * 返回受此业务数据影响且未废弃的其他业务数据编码，没有则返回null
     */
    private String isEffectOtherBizDataCode(List<DynamicObject> effectBizDataList, String checkBizDataCode) {
        // Example: a live row with opbizdatacode B and bizdatacode A makes the check for B return
        // A. A row with both codes equal to B is ignored, and so is any row marked abandoned.
        if (effectBizDataList == null || effectBizDataList.size() == 0) {
            return null;
        }
        // Returns the first match in list order, which is the newest live row by modifytime
        // because of the order requested when the list was loaded.
        for (DynamicObject effectBizDataObj : effectBizDataList) {
            String opBizDataCode = effectBizDataObj.getString("opbizdatacode");
            String bizDataCode = effectBizDataObj.getString("bizdatacode");
            String isAbandon = effectBizDataObj.getString("isabandon");
            if (SWCStringUtils.equals(opBizDataCode, checkBizDataCode)
                && !SWCStringUtils.equals(bizDataCode, checkBizDataCode)
                && !SWCStringUtils.equals(isAbandon, "1")) {
                return bizDataCode;
            }
        }
        return null;
    }

    /**
     * 若此业务数据的有效修改记录为“新增”、“手工新增”、“外部接口新增”、“手工修改”，不能回退
     */
    private boolean checkAllowRollback(List<DynamicObject> affectedBizDataList) {
        boolean result = true;
        // Rows flagged isabandon "1" never block. A single live row with an optype in
        // cannotRollBackOpType is enough to refuse the rollback.
        for (DynamicObject affectedBizData : affectedBizDataList) {
            // 校验有效的业务起始日期历史修改记录
            if (!"1".equals(affectedBizData.getString("isabandon"))
                && cannotRollBackOpType.contains(affectedBizData.getString("optype"))) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Loads the live history rows that touch any of the records, on either side, and files each
     * row twice. For example, a row with bizdatacode A and opbizdatacode B is appended to
     * affectedBizDataMap under A and to effectBizDataMap under B. Keys can include codes outside
     * the request, since the other side of a row may be any record. Each list keeps the query
     * order, requested as modifytime descending.
     */
    private void getBizDataBsledInfo(List<DynamicObject> bizDataList,
        Map<String, List<DynamicObject>> effectBizDataMap, Map<String, List<DynamicObject>> affectedBizDataMap) {
        Set<String> bizDataCodeSet = new HashSet<>(bizDataList.size());
        for (DynamicObject bizDataObj : bizDataList) {
            bizDataCodeSet.add(bizDataObj.getString("identifynumber"));
        }
        // With no codes there is no query, and both maps stay empty.
        if (bizDataCodeSet.size() == 0) {
            return;
        }
        SWCDataServiceHelper bsledHelper = new SWCDataServiceHelper("hsas_bizdatabsledrecord");
        QFilter filter = new QFilter("bizdatacode", "in", bizDataCodeSet);
        filter.or("opbizdatacode", "in", bizDataCodeSet);
        filter.and("isabandon", "!=", "1");
        String orderBy = "modifytime desc";
        String queryField = "bizdatacode,opbizdatacode,beforebsled,afterbsled,optype,isabandon";
        DynamicObject[] bsledRecordDatas = bsledHelper.query(queryField, new QFilter[] {filter}, orderBy);
        if (bsledRecordDatas == null || bsledRecordDatas.length == 0) {
            return;
        }
        for (DynamicObject bsledRecordObj : bsledRecordDatas) {
            String bizDataCode = bsledRecordObj.getString("bizdatacode");
            List<DynamicObject> affectedBizDataList = affectedBizDataMap.get(bizDataCode);
            if (affectedBizDataList == null) {
                affectedBizDataList = new ArrayList<>(10);
                affectedBizDataMap.put(bizDataCode, affectedBizDataList);
            }
            affectedBizDataList.add(bsledRecordObj);
            String opBizDataCode = bsledRecordObj.getString("opbizdatacode");
            List<DynamicObject> effectBizDataList = effectBizDataMap.get(opBizDataCode);
            if (effectBizDataList == null) {
                effectBizDataList = new ArrayList<>(10);
                effectBizDataMap.put(opBizDataCode, effectBizDataList);
            }
            effectBizDataList.add(bsledRecordObj);
        }
    }

    /**
     * 按薪资档案、薪资项目获取已审核的业务数据
     *
     * @param latestRelatedDataMap 相关业务数据最新的业务起始日期修改记录
     */
    private Table<Long, Long, Set<DynamicObject>> getAllBizDataTable(List<DynamicObject> bizDataList,
        Map<String, DynamicObject> latestRelatedDataMap) {
        // 主要是为了检验薪资档案和薪资项目的组合是否在其中
        Map<Long, Set<Long>> salaryFileIdAndBizItemIdRelMap = new HashMap<>(16);
        // salaryFileIdAndBizItemIdRelMap records the exact salary file and item pairs of the
        // records, while the two flat sets feed the query.
        Set<Long> salaryFileIdSet = new HashSet<>(16);
        Set<Long> bizItemIdSet = new HashSet<>(16);
        for (DynamicObject bizDataObj : bizDataList) {
            Long salaryFileId = bizDataObj.getLong("salaryfile.id");
            long bizItemId = bizDataObj.getLong("bizitem.id");
            salaryFileIdSet.add(salaryFileId);
            bizItemIdSet.add(bizItemId);
            Set<Long> cacheBizItemIdSet = salaryFileIdAndBizItemIdRelMap.get(salaryFileId);
            if (cacheBizItemIdSet == null) {
                cacheBizItemIdSet = new HashSet<>(16);
            }
            cacheBizItemIdSet.add(bizItemId);
            salaryFileIdAndBizItemIdRelMap.put(salaryFileId, cacheBizItemIdSet);
        }
        // The query matches every combination of the files and items. For example, files 1 and 2
        // with items A and B also return file 1 with item B, and the loop below drops pairs that
        // no record has. Only records with audit status "C" are loaded.
        QFilter filter = new QFilter("salaryfile.id", "in", salaryFileIdSet);
        filter.and("bizitem.id", "in", bizItemIdSet);
        filter.and("auditstatus", "=", "C");
        SWCDataServiceHelper recurHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        DynamicObject[] failDatas = recurHelper.query(
            "id, salaryfile.id, bizitem.id, bsed, bsled, identifynumber, auditstatus,modifytime,modifier,datasources",
            new QFilter[] {filter});
        // Each cell holds whole records, not ids, so later code reads them and changes them in
        // place.
        Table<Long, Long, Set<DynamicObject>> table = HashBasedTable.create();
        Set<String> relatedBizDataCodes = new HashSet<>(failDatas.length);
        // 挑出符合条件的数据
        for (DynamicObject updateData : failDatas) {
            Long salaryFileId = updateData.getLong("salaryfile.id");
            Long bizItemId = updateData.getLong("bizitem.id");
            Set<Long> cacheBizitemIdSet = salaryFileIdAndBizItemIdRelMap.get(salaryFileId);
            if (cacheBizitemIdSet == null || !cacheBizitemIdSet.contains(bizItemId)) {
                continue;
            }
            Set<DynamicObject> bizDataIdSet = table.get(salaryFileId, bizItemId);
            if (bizDataIdSet == null) {
                bizDataIdSet = new HashSet<>(16);
            }
            bizDataIdSet.add(updateData);
            table.put(salaryFileId, bizItemId, bizDataIdSet);
            // The codes of all grouped records, including the requested ones, feed the
            // latest-history lookup.
            relatedBizDataCodes.add(updateData.getString("identifynumber"));
        }
        fillLatestBsledRecord(latestRelatedDataMap, relatedBizDataCodes);
        return table;
    }

    /**
     * For each code, keeps the first live history row in createtime-descending order, which is the
     * newest; later rows for the same code are ignored. For example, rows for X created at times 3
     * and 1 come back in that order, and only the time-3 row is kept.
     */
    private void fillLatestBsledRecord(Map<String, DynamicObject> latestRelatedDataMap,
        Set<String> relatedBizDataCodes) {
        if (CollectionUtils.isEmpty(relatedBizDataCodes)) {
            return;
        }
        SWCDataServiceHelper bsledHelper = new SWCDataServiceHelper("hsas_bizdatabsledrecord");
        QFilter filter = new QFilter("bizdatacode", "in", relatedBizDataCodes);
        filter.and("isabandon", "!=", "1");
        String orderBy = "createtime desc";
        String queryField = "bizdatacode,opbizdatacode,beforebsled,afterbsled,optype,isabandon";
        DynamicObject[] bsledRecordDatas = bsledHelper.query(queryField, new QFilter[] {filter}, orderBy);
        if (SWCArrayUtils.isEmpty(bsledRecordDatas)) {
            return;
        }
        for (DynamicObject record : bsledRecordDatas) {
            String bizDataCode = record.getString("bizdatacode");
            if (!latestRelatedDataMap.containsKey(bizDataCode)) {
                latestRelatedDataMap.put(bizDataCode, record);
            }
        }
    }

    /**
     * Maps each item id to its cycle flag. Ids not found in hsbs_bizitem get no key, and the
     * caller reports those entries as 1021.
     */
    private Map<Long, Boolean> getBizItemMap(Set<Long> bizItemSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        QFilter filter = new QFilter("id", "in", bizItemSet);
        DynamicObject[] bizItemColl =
            helper.query("id,cycle,ctrlstrategy,bizitempropentry.bizitemprop", new QFilter[] {filter});
        Map<Long, Boolean> bizItemIsRecurMap = new HashMap<>(bizItemColl.length);
        for (DynamicObject bizItem : bizItemColl) {
            Boolean isRecurItem = bizItem.getBoolean("cycle");
            bizItemIsRecurMap.put(bizItem.getLong("id"), isRecurItem);
        }
        return bizItemIsRecurMap;
    }
}
