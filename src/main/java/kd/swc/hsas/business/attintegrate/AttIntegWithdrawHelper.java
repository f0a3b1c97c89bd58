/*
 * Withdraws the data that an external attendance system pushed under one batch version, file by
 * file, and records the outcome in summary, detail and item logs. batchWithdraw reads the push
 * summary log to choose the target: the non-recurring business data entity, or an attendance
 * detail or summary entity. doBatchWithdraw then splits the file ids into batches, each run in its
 * own transaction, and sends each batch to withdrawData or withdrawDataForAttBizData. Those
 * methods hand the withdrawable and blocked records to saveLog, which adds counts to the summary
 * log, writes detail and item logs and, for non-recurring data, deletes the withdrawn rows. Calls
 * sharing a session id write to one summary log, whose counts accumulate across batches and calls.
 */
package kd.swc.hsas.business.attintegrate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;
import kd.swc.hsas.business.attbizdata.AttBizDataServiceHelper;
import kd.swc.hsas.business.attintegrate.enums.OperationType;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.AttDataTypeEnum;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.enums.BizDataSrcSystemEnum;
import kd.swc.hsbp.common.enums.IntegrationProcessStateEnum;
import kd.swc.hsbp.common.enums.IntegrationStatusEnum;
import kd.swc.hsbp.common.enums.ProcessResultEnum;

/**
 * 外部系统考勤批量接口 - 撤回
 */
public class AttIntegWithdrawHelper {

    private static final Log log = LogFactory.getLog(AttIntegWithdrawHelper.class);
    /**
     * Keys of the params map read by batchWithdraw: the batch version id and the list of file ids
     * to withdraw.
     */
    private static final String VERSION = "version";
    private static final String ATT_FILE = "attfile";

    /**
     * 批量撤回文件记录
     *
     * @param params 批次号,文件id集合,session id
     */
    public static Map<String, Object> batchWithdraw(Map<String, Object> params) {
        // Null or empty params give an empty map, without the success and data entries that the
        // normal path returns.
        if (null == params || params.isEmpty()) {
            return new HashMap<>();
        }
        log.info("AttIntegWithdrawHelper#batchWithdraw 传入参数：{}", params);
        // 批次号
        String version = (String) params.get(VERSION);
        @SuppressWarnings("unchecked")
        List<Long> attFileList = (List<Long>) params.get(ATT_FILE);
        String sessionId = (String) params.get("sessionid");

        // 查询推送汇总日志
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_attintegsumlog");
        // Only the push log of this batch version is read. Its storepage and attdatatype decide
        // which entity is withdrawn from, and its dates decide the range applied.
        QFilter filter = new QFilter("operationtype", "=", OperationType.PUSH.getCode());
        filter.and(new QFilter("batchversionid", "=", version));
        DynamicObject sumLog = helper.queryOriginalOne(
                "storepage,attdatatype,earliestattstartdate,lastattstartdate,earliestattenddate,lastattenddate", new QFilter[] {filter});
        String attDataType = sumLog.getString("attdatatype");

        Map<String, Object> result;
        // storepage is compared with the string "1"; any other value, including null, routes to
        // hsas_nonrecurbizdata.
        if (!"1".equals(sumLog.get("storepage"))) {
            // 普通稀疏业务项撤回
            result = doBatchWithdraw(version, attFileList, "hsas_nonrecurbizdata", attDataType, sessionId, null);
        } else {
            // 考勤汇总考勤明细项目推送
            Date earliestStartDate = sumLog.getDate("earliestattstartdate");
            Date lastStartDate = sumLog.getDate("lastattstartdate");
            Date earliestEndDate = sumLog.getDate("earliestattenddate");
            Date lastEndDate = sumLog.getDate("lastattenddate");
            QFilter dateFilter = null;
            // The date filter is built only when all four dates are set; otherwise null is passed
            // on as dateFilter.
            if (null != earliestStartDate && null != lastStartDate && null != earliestEndDate && null != lastEndDate) {
                // 考勤起始日期-最早日期小于等于考勤起始日期小于等于最晚日期，比如考勤起始日期最早2022-05-01，最晚2022-05-05，那么考勤起始日期>=2022-05-01
                // && 考勤起始日期<=2022-05-05
                dateFilter = new QFilter("attstartdate", ">=", earliestStartDate);
                dateFilter.and(new QFilter("attstartdate", "<=", lastStartDate));
                // 考勤结束日期-最早日期小于等于考勤起始日期小于等于最晚日期，比如考勤起始日期最早2022-05-01，最晚2022-05-05，那么考勤结束日期>=2022-05-01
                // && 考勤结束日期<=2022-05-05
                dateFilter.and(new QFilter("attenddate", ">=", earliestStartDate));
                dateFilter.and(new QFilter("attenddate", "<=", lastEndDate));
            }
            // Detail-type data is withdrawn from hsas_attbizdatadetail; every other attdatatype
            // value, including null, uses hsas_attbizdatasummary.
            String bizDataEntityKey = AttDataTypeEnum.DETAIL.getCode().equals(attDataType) ? "hsas_attbizdatadetail" : "hsas_attbizdatasummary";
            result = doBatchWithdraw(version, attFileList, bizDataEntityKey, attDataType, sessionId, dateFilter);
        }

        return result;
    }

    /**
     * 批量撤回
     *
     * @param dateFilter（考勤项目特有）
     */
    private static Map<String, Object> doBatchWithdraw(
            String version, List<Long> attFileList, String bizDataEntityKey, String attDataType, String sessionId, QFilter dateFilter) {

        // File ids are handled as strings from here on, to match the groupid values that
        // withdrawData reads with getString. They are turned back into Long only for the returned
        // result.
        List<String> groupIds = new ArrayList<>(attFileList.size());
        for (Long attFileId : attFileList) {
            groupIds.add(String.valueOf(attFileId));
        }

        log.info("AttIntegWithdrawHelper#batchWithdraw groupIds ：{}", groupIds);
        List<String> successfileid = new ArrayList<>(groupIds.size());

        // 判断当前是否有相同session id的汇总日志，有的话不用新增直接使用，没有的话需要新增
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_attintegsumlog");
        // The summary log is looked up by session id alone. A second call with the same session
        // reuses the log created by the first, keeps that log's storepage and attdatatype, and
        // adds to its counts.
        DynamicObject sumLog = helper.queryOriginalOne("id,sessionid", new QFilter[] {new QFilter("sessionid", "=", sessionId)});
        long summaryLogId;
        if (sumLog == null) {
            EntityType entityType = EntityMetadataCache.getDataEntityType("hsas_attintegsumlog");
            // The id is generated before saving, so initSummaryLog can set it and every later
            // batch can refer to the same log.
            summaryLogId = genLongId(entityType);
            log.info("汇总日志id ：{}", summaryLogId);

            // 0表示存放在非重复性业务数据集，1表示重复性业务数据集
            String storePage = "hsas_nonrecurbizdata".equals(bizDataEntityKey) ? "0" : "1";
            // 初始化汇总日志
            initSummaryLog(summaryLogId, version, storePage, attDataType, sessionId);
        } else {
            summaryLogId = sumLog.getLong("id");
        }

        int dataLimit;
        // Detail data is processed in smaller transactions than summary or non-recurring data.
        if (AttDataTypeEnum.DETAIL.getCode().equals(attDataType)) {
            // 考勤明细项每次保存200条数据
            dataLimit = 200;
        } else {
            dataLimit = 1000;
        }

        int index = 0;
        List<String> newList = new ArrayList<>(dataLimit);
        List<Map<String, Object>> errorInfo = new ArrayList<>(groupIds.size());
        for (String groupId : groupIds) {
            newList.add(groupId);
            index++;
            // 达到批次限制或者最后一个数据，需要开启一个事务进行批量处理
            if (dataLimit == newList.size() || index == groupIds.size()) {
                // Each batch runs in its own transaction handle, so the batch's log writes and
                // deletions are rolled back together when markRollback is called below.
                TXHandle txHandle = TX.required();
                try {
                    Map<String, Object> result;
                    if ("hsas_nonrecurbizdata".equals(bizDataEntityKey)) {
                        result = withdrawData(summaryLogId, newList, version);
                    } else {
                        // 撤回考勤项目数据
                        result = withdrawDataForAttBizData(bizDataEntityKey, summaryLogId, newList, version, dateFilter, attDataType);
                    }
                    List<String> successResult = (List<String>) result.get("successfileid");
                    List<Map<String, Object>> failResult = (List<Map<String, Object>>) result.get("errorinfo");

                    if (!CollectionUtils.isEmpty(successResult)) {
                        successfileid.addAll(successResult);
                    }

                    if (!CollectionUtils.isEmpty(failResult)) {
                        errorInfo.addAll(failResult);
                    }

                } catch (Exception e) {
                    // Any exception marks the whole batch as failed: its writes are rolled back
                    // and each of its files is reported with FAILSTATUS_1101. Results already
                    // collected from earlier batches stay in place.
                    txHandle.markRollback();
                    log.info("withdraw data fail : {}", e);
                    for (String failedFileId : newList) {
                        Map<String, Object> failedInfo = new HashMap<>(2);
                        failedInfo.put("attfileid", Long.valueOf(failedFileId));
                        failedInfo.put("errorcodes", Collections.singletonList(BizDataFailStatusEnum.FAILSTATUS_1101.getCode()));
                        errorInfo.add(failedInfo);
                    }
                } finally {
                    // newList is cleared in finally so a failed batch is dropped rather than
                    // re-sent with the next one; its files are listed in the error info with the
                    // whole-batch failure code.
                    txHandle.close();
                    newList.clear();
                }
            }
        }

        // After all batches the summary log is finished. The end time is set to now, the time
        // taken is whole seconds since createtime (61500 ms gives 61), and the status becomes
        // COMPLETE. For a reused session log, the time counts from the first call's creation.
        DynamicObject summaryLogData = querySummaryLogData(summaryLogId);
        if (null != summaryLogData) {
            Date createTime = summaryLogData.getDate("createtime");
            Date endTime = new Date();
            long timeConsume = endTime.getTime() - createTime.getTime();
            summaryLogData.set("endtime", endTime);
            summaryLogData.set("timeconsume", timeConsume / 1000);
            summaryLogData.set("integrationstatus", IntegrationStatusEnum.COMPLETE.getCode());
            updateSummaryLogData(summaryLogData);
        }

        Map<String, Object> summaryResult = new HashMap<>(2);
        // distinct drops repeats, which arise when the same file id appears more than once in the
        // input.
        List<Long> successfileList =
            successfileid.stream().distinct().map(fid -> Long.parseLong(fid)).collect(Collectors.toList());

        // success is always true here; failures of individual files are reported only through
        // errorinfo.
        summaryResult.put("success", Boolean.TRUE);
        Map<String, Object> data = new HashMap<>(2);
        summaryResult.put("data", data);

        data.put("successfileids", successfileList);
        data.put("errorinfo", errorInfo);

        log.info("撤回结果集合 ：{}", summaryResult);
        return summaryResult;
    }

    private static void initSummaryLog(Long summaryLogId, String version, String storePage, String attDataType, String sessionId) {

        log.info("initSummaryLog param: summaryLogId={} ,version={} ,batchVersionId ={}", summaryLogId, version);

        // Builds a new summary log marked as a withdraw run in the RUNNING state with zero counts.
        // updateSummaryLog and doBatchWithdraw later fill in counts, end time and status.
        DynamicObject summargLogDyObj = BusinessDataServiceHelper.newDynamicObject("hsas_attintegsumlog");
        summargLogDyObj.set("id", summaryLogId);
        // The number comes from the entity's coding rule and is requested after the id is already
        // set on the object passed in.
        String number = CodeRuleHelper.getNumber(summargLogDyObj, null);

        long userId = RequestContext.get().getCurrUserId();
        summargLogDyObj.set("number", number);
        summargLogDyObj.set("batchversionid", version);
        summargLogDyObj.set("frontendsystem", BizDataSrcSystemEnum.WTC.getCode());
        summargLogDyObj.set("operationtype", OperationType.WITHDRAW.getCode());
        summargLogDyObj.set("integrationstatus", IntegrationStatusEnum.RUNNING.getCode());
        summargLogDyObj.set("integrationquantity", 0);
        summargLogDyObj.set("successquantity", 0);
        summargLogDyObj.set("failquantity", 0);
        summargLogDyObj.set("endtime", new Date());
        summargLogDyObj.set("storepage", storePage);
        summargLogDyObj.set("attdatatype", attDataType);
        summargLogDyObj.set("sessionid", sessionId);
        summargLogDyObj.set("creator", userId);

        Object result = saveSummaryLogData(summargLogDyObj);
        log.info("保存汇总日志返回结果集：{}", DynamicObjectJsonSerializer.convertDynamicObjectToJson((DynamicObject)result));
    }

    /**
     * Withdraws one batch of files from hsas_nonrecurbizdata. Records of this batch version are
     * grouped by file, and checkData checks each file as a whole; a file is withdrawn only if none
     * of its records is in use. Returns the files that were not blocked, plus the per-file error
     * info filled by checkData.
     */
    private static Map<String, Object> withdrawData(long summaryLogId, List<String> groupIds, String batchnumber) {
        log.info("withdrawData param: summaryLogId={} ,groupIds={} ", summaryLogId, groupIds);
        // 可以撤回的业务数据
        List<DynamicObject> withdrawBizDatas = new ArrayList<>();
        // 不能撤回的业务数据
        List<DynamicObject> noWithdrawBizDatas = new ArrayList<>();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        // Both the file id and the batch number must match, so records of the same file pushed
        // under another version are left alone.
        QFilter filter = new QFilter("groupid", "in", groupIds);
        filter.and(new QFilter("batchnumber", "=", batchnumber));
        DynamicObject[] bizDataList = helper.query(
            "id,groupid,depemp.id,usagecount,bizitem.id,identifynumber,datavalue,bsed,nocounttimes", new QFilter[] {filter});
        Map<String, List<DynamicObject>> bizDataByGroupId =
            Arrays.stream(bizDataList).collect(Collectors.groupingBy(dy -> dy.getString("groupid")));
        Map<String, String> noWithdrawBizDataMsgs = new LinkedHashMap<>(bizDataByGroupId.size());
        List<Map<String, Object>> errorInfoList = new ArrayList<>(groupIds.size());
        for (Map.Entry<String, List<DynamicObject>> bizData : bizDataByGroupId.entrySet()) {
            // key - value : 文件id+人员id+业务项id - 失败原因的错误码code
            Map<String, String> checkDataResults = checkData(bizData.getValue(), errorInfoList);
            log.info("校验结果集 ：{}", checkDataResults);
            // The decision is all or nothing per file: one blocked record puts every record of
            // that file on the non-withdrawable list.
            if (checkDataResults.size() == 0) {
                withdrawBizDatas.addAll(bizData.getValue());
            } else {
                noWithdrawBizDataMsgs.putAll(checkDataResults);
                noWithdrawBizDatas.addAll(bizData.getValue());
            }
        }

        saveLog(summaryLogId, withdrawBizDatas, noWithdrawBizDatas, noWithdrawBizDataMsgs, "hsas_nonrecurbizdata");

        // 返回的成功集合
        Set<String> errorfileid =
            noWithdrawBizDatas.stream().map(biz -> biz.getString("groupid")).collect(Collectors.toSet());
        // Success is every requested id without a blocked record, so an id with no records under
        // this batch number also counts as success. For example, ids 1, 2, 3 with file 2 blocked
        // give [1, 3].
        List<String> successfileid = new ArrayList<>(groupIds.size() - errorfileid.size());
        successfileid.addAll(groupIds);
        successfileid.removeAll(errorfileid);

        Map<String, Object> result = new HashMap<>(2);
        result.put("successfileid", successfileid);
        result.put("errorinfo", errorInfoList);

        log.info("返回结果集，分批 ：{}", result);
        return result;
    }

    /**
     * Adds one batch's counts to those already stored, so totals grow across batches and across
     * calls that share a session log. For example, a stored success count of 10 plus a batch of 4
     * gives 14. If the log is not found, nothing is written.
     */
    private static void updateSummaryLog(Long summaryLogId, int successQuantity, int failQuantity, int integrationQuantity) {

        DynamicObject summaryLogData = querySummaryLogData(summaryLogId);
        if (null != summaryLogData) {
            // 累加汇总日志上已保存的数量
            successQuantity += summaryLogData.getInt("successquantity");
            failQuantity += summaryLogData.getInt("failquantity");
            integrationQuantity += summaryLogData.getInt("integrationquantity");

            summaryLogData.set("successquantity", successQuantity);
            summaryLogData.set("failquantity", failQuantity);
            summaryLogData.set("integrationquantity", integrationQuantity);
            Object result = updateSummaryLogData(summaryLogData);
            log.info("更新汇总日志返回结果集：{}", DynamicObjectJsonSerializer.convertDynamicObjectToJson((DynamicObject)result));
        }

    }

    /**
     * 撤回考勤项目数据
     *
     * @param summaryLogId 汇总日志Id
     * @param groupIds 文件id集合
     * @param batchnumber 本次集成对应批次号
     * @param dateFilter 时间过滤条件，考勤项目可撤回时间范围：最早的考勤起始日期|最晚的考勤起始日期|最晚的考勤结束日期
     * @param attDataType 考勤数据类型
     */
    private static Map<String, Object> withdrawDataForAttBizData(String entityKey, long summaryLogId, List<String> groupIds, String batchnumber,
        QFilter dateFilter, String attDataType) {
        // The per-record outcome comes from AttBizDataServiceHelper.deleteAttBizDataByGroupId.
        // This method sorts that answer into withdrawn and blocked records, logs them and builds
        // the per-file result.
        log.info("withdrawDataForAttBizData param: summaryLogId={} ,groupIds={} ", summaryLogId, groupIds);

        Map<String, Object> deleteResult = AttBizDataServiceHelper.deleteAttBizDataByGroupId(batchnumber, groupIds, attDataType, dateFilter);
        List<String> successIdentifyNumberList = (List<String>)deleteResult.get("successIdentifyNumberList");
        List<Map<String, Object>> failInfoList = (List<Map<String, Object>>)deleteResult.get("failInfoList");
        Map<String, DynamicObject> identifyNumberToAttBizDataMap = (Map<String, DynamicObject>)deleteResult.get("identifyNumberToAttBizDataMap");

        // 可以撤回的业务数据
        List<DynamicObject> withdrawAttBizDatas = new ArrayList<>(successIdentifyNumberList.size());
        // 不能撤回的业务数据
        List<DynamicObject> noWithdrawAttBizDatas = new ArrayList<>(failInfoList.size());
        // 不能撤回考勤数据的文件id集合
        Set<String> failFileIdSet = new HashSet<>(failInfoList.size());
        // key - value : <考勤文件id><考勤人员id><考勤项目id> - 失败原因的错误码code
        Map<String, String> noWithdrawAttBizDataMsgs = new HashMap<>(failInfoList.size());

        for (String identifyNumber : successIdentifyNumberList) {
            DynamicObject attBizData = identifyNumberToAttBizDataMap.get(identifyNumber);
            // Identify numbers with no record in the returned map are skipped, so they appear in
            // no log and do not change the counts.
            if (null == attBizData) {
                continue;
            }
            withdrawAttBizDatas.add(attBizData);
        }

        Map<String, Set<String>> errorCodeMap = new HashMap<>(groupIds.size());
        for (Map<String, Object> failInfo : failInfoList) {
            String identifyNumber = (String)failInfo.get("identifynumber");
            DynamicObject attBizData = identifyNumberToAttBizDataMap.get(identifyNumber);
            if (null == attBizData) {
                continue;
            }
            noWithdrawAttBizDatas.add(attBizData);
            String groupId = attBizData.getString("groupid");
            String reasonCode = (String)failInfo.get("reasonCode");
            // One failed record marks its whole file as failed in the result, even if other
            // records of that file succeeded; those records still get success detail logs.
            failFileIdSet.add(groupId);
            // 记录哪些考勤项目撤回失败
            noWithdrawAttBizDataMsgs.put(groupId + attBizData.getLong("depemp.id") + attBizData.getLong("attbizitem.id"), reasonCode);
            // 记录撤回失败的考勤文件id的所有错误码
            Set<String> errorCodes = errorCodeMap.computeIfAbsent(groupId, (key) -> new HashSet<>(16));
            errorCodes.add(reasonCode);
        }

        saveLog(summaryLogId, withdrawAttBizDatas, noWithdrawAttBizDatas, noWithdrawAttBizDataMsgs, entityKey);

        // 返回当前批次撤回成功的考勤文件id集合
        List<String> successFileIdList = new ArrayList<>(groupIds.size() - failFileIdSet.size());
        successFileIdList.addAll(groupIds);
        successFileIdList.removeAll(failFileIdSet);

        List<Map<String, Object>> errorInfoList = new ArrayList<>(errorCodeMap.size());
        for (Map.Entry<String, Set<String>> errorCodeEntry : errorCodeMap.entrySet()) {
            Map<String, Object> errorInfo = new HashMap<>(2);
            errorInfo.put("attfileid", Long.valueOf(errorCodeEntry.getKey()));
            errorInfo.put("errorcodes", errorCodeEntry.getValue().stream().sorted().collect(Collectors.toList()));
            errorInfoList.add(errorInfo);
        }

        Map<String, Object> result = new HashMap<>(2);
        result.put("successfileid", successFileIdList);
        result.put("errorinfo", errorInfoList);

        log.info("返回结果集，分批 ：{}", result);
        return result;
    }

    /**
     * Writes one batch's outcome in this order: summary counts, then success detail logs (whose
     * handling also deletes non-recurring records), then failure detail logs with their item logs.
     */
    private static void saveLog(Long summaryLog, List<DynamicObject> withdrawBizDatas, List<DynamicObject> noWithdrawBizDatas,
        Map<String, String> noWithdrawBizDataMsgs, String bizDataEntityKey) {

        // 当前批次可以撤回的业务数据或者考勤项目数据，key为文件id&人员id，同一文件同一人员的数据最终在一个明细日志上
        Map<String, List<DynamicObject>> withdrawBizDataMap =
                withdrawBizDatas.stream().collect(Collectors.groupingBy(dy -> dy.getLong("groupid") + "&" + dy.getLong("depemp.id")));
        // 当前批次不可撤回的业务数据
        Map<String, List<DynamicObject>> noWithdrawBizDataMap =
                noWithdrawBizDatas.stream().collect(Collectors.groupingBy(dy -> dy.getLong("groupid") + "&" + dy.getLong("depemp.id")));

        log.info("可撤回的业务数据集合keys -> ：{}", withdrawBizDataMap.keySet());
        log.info("不可撤回的业务数据集合keys -> ：{}", noWithdrawBizDataMap.keySet());

        // Counts are per file-and-employee pair, not per record. For example, three records of
        // file 7, two for employee 1 and one for employee 2, give a count of 2.
        int successQuantity = withdrawBizDataMap.size();
        int failQuantity = noWithdrawBizDataMap.size();
        // In the attendance path, a pair with both withdrawn and blocked records is counted on
        // both sides, so integrationQuantity can exceed the number of distinct pairs.
        int integrationQuantity = successQuantity + failQuantity;

        // 更新汇总日志
        updateSummaryLog(summaryLog, successQuantity, failQuantity, integrationQuantity);

        // Each save is skipped on an empty map, so an empty batch writes no detail logs and
        // deletes nothing.
        if (!withdrawBizDataMap.isEmpty()) {
            saveAttIntegDetailLog(summaryLog, withdrawBizDataMap, ProcessResultEnum.SUCCESS.getCode(), null, bizDataEntityKey);
        }

        if (!noWithdrawBizDataMap.isEmpty()) {
            saveAttIntegDetailLog(summaryLog, noWithdrawBizDataMap, ProcessResultEnum.FAILURE.getCode(), noWithdrawBizDataMsgs, bizDataEntityKey);
        }

    }

    /**
     * 保存外部系统考勤异步集成明细日志
     *
     * @param pkId 汇总日志id
     * @param bizDataMap 文件id&人员id关联的业务数据|考勤项目数据
     * @param result 是否撤回
     * @param bizDataCheckDataResults 校验失败的错误原因，key：文件id + 人员id + 项目id
     * @param bizDataEntityKey 业务数据实体标识
     */
    private static void saveAttIntegDetailLog(Long pkId, Map<String, List<DynamicObject>> bizDataMap, String result,
        Map<String, String> bizDataCheckDataResults, String bizDataEntityKey) {

        log.info("saveAttIntegDetailLog param: pkId={} ,result={} ", pkId, result);
        // key为保存的明细日志id，值为对应的明细对应的业务数据
        Map<Long, List<DynamicObject>> itemLogMap = new HashMap<>(bizDataMap.size());
        EntityType entityType = EntityMetadataCache.getDataEntityType("hsas_attintegdetaillog");
        DynamicObjectCollection detailLogColl = new DynamicObjectCollection((DynamicObjectType)entityType, null);

        // 保存明细日志，key为文件id&人员id
        for (Map.Entry<String, List<DynamicObject>> bizData : bizDataMap.entrySet()) {
            String bizDataKey = bizData.getKey();
            // The id is generated here rather than on save, so itemLogMap can link each detail log
            // to its records before the item logs are built.
            long id = genLongId(entityType);
            // saveLog built the key as file id & employee id, so split[0] is the file and split[1]
            // the employee; "7&1" gives file 7, employee 1.
            String[] split = bizDataKey.split("&");
            DynamicObject detailLogDyObj = detailLogColl.addNew();
            detailLogDyObj.set("id", id);
            detailLogDyObj.set("attintegsumlog", pkId);
            detailLogDyObj.set("attfile", split[0]);
            detailLogDyObj.set("depemp", split[1]);

            detailLogDyObj.set("processstate", IntegrationProcessStateEnum.COMPLETE.getCode());
            detailLogDyObj.set("processresult", result);

            itemLogMap.put(id, bizData.getValue());
        }

        SWCDataServiceHelper detailLogHelper = new SWCDataServiceHelper("hsas_attintegdetaillog");
        // All detail logs of the batch are saved in one call, before any item log that refers to
        // them is written.
        detailLogHelper.save(detailLogColl);

        saveAttIntegItemLog(itemLogMap, result, bizDataCheckDataResults, bizDataEntityKey, pkId);
    }

    /**
     * 保存外部系统考勤异步集成明细日志条目
     *
     * @param itemLogMap 本次处理成功的业务数据（或者不能删除的业务数据）集合
     * @param result 成功还是失败
     * @param bizDataCheckDataResults 业务数据 校验失败原因码（文件id+人员id+项目id - 错误码）
     * @param bizDataEntityKey 业务数据实体标识
     */
    private static void saveAttIntegItemLog(Map<Long, List<DynamicObject>> itemLogMap, String result, Map<String, String> bizDataCheckDataResults,
        String bizDataEntityKey, Long sumLogId) {

        log.info("saveAttIntegItemLog param: result={} ,bizDataCheckDataResults={} ", result, bizDataCheckDataResults);
        List<Long> deleteBizDataIds = new ArrayList<>();
        EntityType entityType = EntityMetadataCache.getDataEntityType("hsas_attintegitemlog");
        DynamicObjectCollection itemLogColl = new DynamicObjectCollection((DynamicObjectType)entityType, null);

        // The item field name and its id path differ between non-recurring data (bizitem) and
        // attendance data (attbizitem).
        String itemKey;
        String itemIdKey;
        // 通过业务数据实体标识，确定业务项实体标识和id
        if ("hsas_nonrecurbizdata".equals(bizDataEntityKey)) {
            itemKey = "bizitem";
            itemIdKey = "bizitem.id";
        } else {
            itemKey = "attbizitem";
            itemIdKey = "attbizitem.id";
        }
        // 保存明细日志条目
        for (Map.Entry<Long, List<DynamicObject>> itemLog : itemLogMap.entrySet()) {
            List<DynamicObject> bizDataList = itemLog.getValue();
            Long detailLogId = itemLog.getKey();
            for (DynamicObject bizData : bizDataList) {
                // 处理失败
                if (ProcessResultEnum.FAILURE.getCode().equals(result)) {
                    DynamicObject itemLogDyObj = itemLogColl.addNew();
                    itemLogDyObj.set("integdetailedlog", detailLogId);
                    itemLogDyObj.set(itemKey, bizData.getLong(itemIdKey));
                    itemLogDyObj.set("state", result);
                    itemLogDyObj.set("tagnumber", bizData.getString("identifynumber"));

                    itemLogDyObj.set("attintegsumlog", sumLogId);
                    // The key has the same form as in checkData and withdrawDataForAttBizData.
                    // When the map is null or holds no code for the key, the item log has no
                    // reason.
                    String onlyNumber = bizData.getString("groupid") + bizData.getLong("depemp.id") + bizData.getLong(itemIdKey);
                    if (null != bizDataCheckDataResults) {
                        String bizDataFailStatusCode = bizDataCheckDataResults.get(onlyNumber);
                        if (StringUtils.isNotBlank(bizDataFailStatusCode)) {
                            itemLogDyObj.set("reason", bizDataFailStatusCode);
                        }
                    }
                    // Non-recurring records carry bsed and datavalue; attendance records carry
                    // start and end dates and textvalue.
                    if ("hsas_nonrecurbizdata".equals(bizDataEntityKey)) {
                        itemLogDyObj.set("bsed", bizData.getDate("bsed"));
                        itemLogDyObj.set("value", bizData.getString("datavalue"));
                    } else {
                        itemLogDyObj.set("attstartdate", bizData.getDate("attstartdate"));
                        itemLogDyObj.set("attenddate", bizData.getDate("attenddate"));
                        itemLogDyObj.set("value", bizData.getString("textvalue"));
                    }
                } else {
                    deleteBizDataIds.add(bizData.getLong("id"));
                }
            }
        }

        if (ProcessResultEnum.FAILURE.getCode().equals(result)) {
            SWCDataServiceHelper detailLogHelper = new SWCDataServiceHelper("hsas_attintegitemlog");
            detailLogHelper.save(itemLogColl);
        }
        log.info("result : {} ; 收集删除的业务数据id集：{}; ", result, deleteBizDataIds);
        // Only successful non-recurring records are deleted here; this method never deletes
        // attendance records.
        if (ProcessResultEnum.SUCCESS.getCode().equals(result) && "hsas_nonrecurbizdata".equals(bizDataEntityKey)) {
            deleteBizData(deleteBizDataIds);
        }
    }

    /**
     * 删除稀疏项目业务数据
     */
    private static void deleteBizData(List<Long> ids) {

        // When reached through saveLog, ids is never empty, because saveLog passes only non-empty
        // success maps whose lists each hold at least one record.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        helper.delete(ids.toArray());

    }

    /**
     * Checks the records of one file. A record whose usagecount plus nocounttimes is above zero is
     * blocked with FAILSTATUS_1050, and once any record is blocked, every other record of the file
     * gets FAILSTATUS_6015. Returns the key-to-code map, which is empty when the file may be
     * withdrawn, and appends one error info entry for the file when any code was set.
     */
    private static Map<String, String> checkData(List<DynamicObject> bizDatas, List<Map<String, Object>> errorInfoList) {
        boolean existSuccess = false;
        Set<String> errorCodeSet = new HashSet<>(16);

        Map<String, String> results = new LinkedHashMap<>(bizDatas.size());
        for (DynamicObject bizData : bizDatas) {
            // 当使用次数不为0，则校验不通过
            int usageCount = bizData.getInt("usagecount");
            int noCntUsageCount = bizData.getInt("nocounttimes");
            // For example, usagecount 0 and nocounttimes 2 give 2, so the record is blocked.
            int count = usageCount + noCntUsageCount;
            if (count > 0) {
                results.put(bizData.getString("groupid") + bizData.getLong("depemp.id") + bizData.getLong("bizitem.id"),
                    BizDataFailStatusEnum.FAILSTATUS_1050.getCode());
                errorCodeSet.add(BizDataFailStatusEnum.FAILSTATUS_1050.getCode());
            } else {
                existSuccess = true;
            }
        }
        // 当存在不可删除数据的时候，其余可删除的数据也标记为失败
        for (DynamicObject bizData : bizDatas) {
            String key = bizData.getString("groupid") + bizData.getLong("depemp.id") + bizData.getLong("bizitem.id");
            // For example, records A (used once), B and C: A gets 1050 in the first loop, B and C
            // get 6015 here, and the file reports both codes, sorted as strings.
            if (errorCodeSet.size() > 0 && !results.containsKey(key)) {
                errorCodeSet.add(BizDataFailStatusEnum.FAILSTATUS_6015.getCode());
                results.put(key, BizDataFailStatusEnum.FAILSTATUS_6015.getCode());
            }
        }
        // Adds 6015 when an unused record sits beside a blocked one. The second loop has usually
        // added it already, so this line only matters when the unused record shares its key with a
        // blocked one.
        if (existSuccess && errorCodeSet.size() > 0) {
            errorCodeSet.add(BizDataFailStatusEnum.FAILSTATUS_6015.getCode());
        }

        if (errorCodeSet.size() > 0) {
            List<String> errorCodeList = errorCodeSet.stream().sorted().collect(Collectors.toList());
            Map<String, Object> errorInfo = new HashMap<>(2);
            // bizDatas is a non-empty group from withdrawData and all its records share one
            // groupid, so the first record names the file.
            errorInfo.put("attfileid", Long.valueOf(bizDatas.get(0).getString("groupid")));
            errorInfo.put("errorcodes", errorCodeList);
            errorInfoList.add(errorInfo);
        }
        return results;
    }

    private static long genLongId(EntityType type) {
        // Ids come from the ORM's generator for the entity type, so log rows can be referenced
        // before they are saved.
        ORM orm = ORM.create();
        return orm.genLongId(type);

    }

    private static DynamicObject querySummaryLogData(Long summargLogId) {
        // Loads the fields that doBatchWithdraw and updateSummaryLog read or change; both callers
        // check the result for null.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_attintegsumlog");
        return helper.queryOne("id,integrationquantity,successquantity,failquantity,createtime,endtime,timeconsume,integrationstatus",
            new QFilter[] {new QFilter("id", "=", summargLogId)});
    }

    private static Object updateSummaryLogData(DynamicObject summargLogDyObj) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_attintegsumlog");
        return helper.updateOne(summargLogDyObj);

    }

    private static Object saveSummaryLogData(DynamicObject summargLogDyObj) {
        // Used only by initSummaryLog for the new log; later changes go through
        // updateSummaryLogData.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_attintegsumlog");
        return helper.saveOne(summargLogDyObj);

    }

}
