package kd.swc.hsas.business.bizdata.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class BizDataServiceHelper {

    // 非循环业务数据已有更新次数时返回true
    private boolean checkBsedUpdateTimes(boolean isRecur, List<DynamicObject> bizDataObjs, DynamicObject bizDataRecord) {
        if (!isRecur) {
            int updateTimes = 0;
            if (Objects.nonNull(bizDataRecord)) {
                updateTimes = bizDataRecord.getInt("updatetimes");
            } else {
                updateTimes = bizDataObjs.get(0).getInt("updatetimes");
            }
            if (updateTimes > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Groups the fetched rows by identify number, checks each requested code once against the
     * operate value (E abandons, LD deletes, LDE abandons when used and deletes when not) and
     * appends a failure entry to resultList for every code that is rejected.
     */
    private void abandonOrDelBizData(SWCDataServiceHelper helper, String operate, List<String> bizDataList, List<Map<String, Object>> resultList, String opsystem, boolean isRecur, Map<String, Set<Long>> cacheBizDataCodeAndBizItem, Map<String, String> cacheOpReasonMap) {
        DynamicObject[] bizDataColl = getBizDataColl(helper, bizDataList, opsystem, isRecur);
        List<DynamicObject> filterBizDataList = new ArrayList<>(bizDataColl.length);
        for (DynamicObject bizDataObj : bizDataColl) {
            String identifyNumber = bizDataObj.getString("identifynumber");
            long bizItemId = bizDataObj.getLong("bizitem.id");
            Set<Long> cacheBizItemIdSet = cacheBizDataCodeAndBizItem.get(identifyNumber);
            // Rows are kept only when the cache holds this bizitem under the identify number; any
            // other row gets its own FAILSTATUS_1022 entry, and that entry has no bizdatacode.
            if (cacheBizItemIdSet != null && cacheBizItemIdSet.contains(bizItemId)) {
                filterBizDataList.add(bizDataObj);
            } else {
                Map<String, Object> resltMap = new HashMap<>(2);
                resltMap.put("status", "0");
                resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1022.getCode());
                resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1022.getDesc());
                resultList.add(resltMap);
            }
        }
        DynamicObject[] bizDataRecordColl = getBizDataRecordColl(bizDataList, opsystem);
        Map<String, DynamicObject> identifynumBizDataRecordMap = new HashMap<>(16);
        if (null != bizDataRecordColl && bizDataRecordColl.length > 0) {
            // Several records may share one identify number; the first one met is kept, so a
            // duplicate key never throws.
            identifynumBizDataRecordMap = Arrays.stream(bizDataRecordColl).collect(Collectors.toMap(dy -> dy.getString("identifynumber"), dy -> dy, (k1, k2) -> k1));
        }
        Map<String, List<DynamicObject>> identifynumBizdataMap = new HashMap<>(filterBizDataList.size());
        List<DynamicObject> subList = null;
        for (DynamicObject bizData : filterBizDataList) {
            String identifynum = bizData.getString("identifynumber");
            subList = identifynumBizdataMap.getOrDefault(identifynum, new ArrayList<>());
            subList.add(bizData);
            identifynumBizdataMap.put(identifynum, subList);
        }
        Set<String> processedBizData = new HashSet<>(bizDataList.size());
        List<DynamicObject> opBizDataRecordList = new ArrayList<>(identifynumBizDataRecordMap.size());
        List<DynamicObject> opBizDataList = new ArrayList<>(bizDataList.size());
        List<DynamicObject> delBizDataList = new ArrayList<>(bizDataList.size());
        List<DynamicObject> delBizDataRecordList = new ArrayList<>(bizDataList.size());
        List<DynamicObject> abandonBizDataList = new ArrayList<>(bizDataList.size());
        List<DynamicObject> abandonBizDataRecordList = new ArrayList<>(bizDataList.size());

        // Each code yields at most one result entry, even if it is listed twice; repeats are
        // skipped through processedBizData.
        for (String bizDataCode : bizDataList) {
            if (processedBizData.contains(bizDataCode)) {
                continue;
            }
            processedBizData.add(bizDataCode);
            Map<String, Object> resltMap = new HashMap<>(3);
            resltMap.put("bizdatacode", bizDataCode);
            // A code with no row left after the cache filter, or none found at all, fails with
            // FAILSTATUS_1020.
            if (!identifynumBizdataMap.containsKey(bizDataCode)) {
                resltMap.put("status", "0");
                resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1020.getCode());
                resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1020.getDesc());
                resultList.add(resltMap);
                continue;
            }
            List<DynamicObject> bizDataObjs = identifynumBizdataMap.get(bizDataCode);
            // The usage check uses the sum over every row with this code, with nocounttimes added
            // in, so one used row blocks deleting the whole group.
            int usageCount = bizDataObjs.stream().mapToInt(bizData -> bizData.getInt("usagecount")).sum();
            int noCountTimes = bizDataObjs.stream().mapToInt(bizData -> bizData.getInt("nocounttimes")).sum();
            usageCount += noCountTimes;
            // The record may be null; every step below that touches it checks for that first.
            DynamicObject bizDataRecord = identifynumBizDataRecordMap.get(bizDataCode);

            //作废
            if (SWCStringUtils.equals(operate, "E")) {
                // The audit check comes before any change, so a rejected code leaves its rows
                // unmodified.
                if (!isAllAuditPassStatus(bizDataObjs)) {
                    resltMap.put("status", "0");
                    resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1041.getCode());
                    resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1041.getDesc());
                    resultList.add(resltMap);
                    continue;
                }
                for (DynamicObject bizDataObj : bizDataObjs) {
                    bizDataObj.set("auditstatus", "F");
                    bizDataObj.set("opsystem", opsystem);
                    String identifynumber = bizDataObj.getString("identifynumber");
                    String opReason = cacheOpReasonMap.get(identifynumber);
                    if (SWCStringUtils.isNotEmpty(opReason)) {
                        bizDataObj.set("opreason", opReason);
                    }
                }
                if (Objects.nonNull(bizDataRecord)) {
                    bizDataRecord.set("auditstatus", "F");
                    bizDataRecord.set("opsystem", opsystem);
                    String identifynumber = bizDataRecord.getString("identifynumber");
                    String opReason = cacheOpReasonMap.get(identifynumber);
                    if (SWCStringUtils.isNotEmpty(opReason)) {
                        bizDataRecord.set("opreason", opReason);
                    }

                }
            }
            //删除
            else if (SWCStringUtils.equals(operate, "LD")) {
                // The order of checks decides which error is reported: update count first, then
                // usage, then audit status.
                if (checkBsedUpdateTimes(isRecur, bizDataObjs, bizDataRecord)) {
                    resltMap.put("status", "0");
                    resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1110.getCode());
                    // This failure sets only an error code and no message.
                    resultList.add(resltMap);
                    continue;
                }
                if (usageCount > 0) {
                    resltMap.put("status", "0");
                    resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1050.getCode());
                    resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1050.getDesc());
                    resultList.add(resltMap);
                    continue;
                }
                if (!isAllAuditPassStatus(bizDataObjs)) {
                    resltMap.put("status", "0");
                    resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1041.getCode());
                    resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1041.getDesc());
                    resultList.add(resltMap);
                    continue;
                }
            }
            //删除/作废
            else if (SWCStringUtils.equals(operate, "LDE")) {
                // 使用次数大于0进行作废分支
                if (usageCount > 0) {
                    if (!isAllAuditPassStatus(bizDataObjs)) {
                        resltMap.put("status", "0");
                        resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1041.getCode());
                        resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1041.getDesc());
                        resltMap.put("operate", "E");
                        resultList.add(resltMap);
                        continue;
                    }
                    for (DynamicObject bizDataObj : bizDataObjs) {
                        bizDataObj.set("auditstatus", "F");
                        bizDataObj.set("opsystem", opsystem);
                        String identifynumber = bizDataObj.getString("identifynumber");

                        String opReason = cacheOpReasonMap.get(identifynumber);
                        if (SWCStringUtils.isNotEmpty(opReason)) {
                            bizDataObj.set("opreason", opReason);
                        }
                    }
                    if (Objects.nonNull(bizDataRecord)) {
                        bizDataRecord.set("auditstatus", "F");
                        bizDataRecord.set("opsystem", opsystem);
                        String identifynumber = bizDataRecord.getString("identifynumber");

                        String opReason = cacheOpReasonMap.get(identifynumber);
                        if (SWCStringUtils.isNotEmpty(opReason)) {
                            bizDataRecord.set("opreason", opReason);
                        }
                    }
                    abandonBizDataList.addAll(bizDataObjs);
                    if (Objects.nonNull(bizDataRecord)) {
                        abandonBizDataRecordList.add(bizDataRecord);
                    }
                } else {
                    // 删除分支
                    if (checkBsedUpdateTimes(isRecur, bizDataObjs, bizDataRecord)) {
                        resltMap.put("status", "0");
                        resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1041.getCode());
                        resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1041.getDesc());
                        resultList.add(resltMap);
                        continue;
                    }
                    if (!isAllAuditPassStatus(bizDataObjs)) {
                        resltMap.put("status", "0");
                        resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1041.getCode());
                        resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1041.getDesc());
                        // The operate key records which branch of LDE failed, E for abandon and LD
                        // for delete, so the caller can tell the two apart.
                        resltMap.put("operate", "LD");
                        resultList.add(resltMap);
                        continue;
                    }
                    // Only LDE fills the delete and abandon lists; E and LD pass just the op lists
                    // on to the next step.
                    delBizDataList.addAll(bizDataObjs);
                    if (Objects.nonNull(bizDataRecord)) {
                        delBizDataRecordList.add(bizDataRecord);
                    }
                }
            }
            // Every code that passes its checks reaches here, whichever operation ran, and its
            // rows and record are handed on to the recur or non-recur step below.
            opBizDataList.addAll(bizDataObjs);
            if (Objects.nonNull(bizDataRecord)) {
                opBizDataRecordList.add(bizDataRecord);
            }
        }

        if (isRecur) {
            recurBizDataDelOrAbandon(opBizDataList, operate, helper, opBizDataRecordList, delBizDataList, delBizDataRecordList, abandonBizDataList, abandonBizDataRecordList, resultList);
        } else {
            nonRecurBizDataDelOrAbandon(opBizDataList, operate, helper, opBizDataRecordList, delBizDataList, delBizDataRecordList, abandonBizDataList, abandonBizDataRecordList, resultList);
        }
    }
}
