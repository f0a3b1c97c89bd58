package kd.swc.hsas.business.bizdata.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class BizDataServiceHelper {

    public final Log log = LogFactory.getLog(BizDataServiceHelper.class);

    /**
     * 构造修改bsled 的数据
     */
    private void buildUpdateBsledDatas(List<DynamicObject> updateDysList,SWCDataServiceHelper bsledRecordHelper,String opsystem,
    		Map<String, Date> bizDataBsledDateMap,Map<String, Map<String, Object>> paramMap,Map<String, DynamicObject> latestRelatedDataMap,
    		List<DynamicObject> needUpdateBsledStatusList,long userId,List<DynamicObject> bsledDataList,List<BizDataModifyRecEntity> needSaveLogDataList,
    		List<Map<String, Object>> updateBizDataList) {
    	for (DynamicObject updateObj : updateDysList) {
            DynamicObject bsledRecordObj = bsledRecordHelper.generateEmptyDynamicObject();
            Long updateSalaryFileId = updateObj.getLong("salaryfile.id");
            bsledRecordObj.set("salaryfile",updateSalaryFileId);
            Long oldBizItemId = updateObj.getLong("bizitem.id");
            bsledRecordObj.set("bizitem",oldBizItemId);
            String bizDataCode = updateObj.getString("identifynumber");
            bsledRecordObj.set("bizdatacode",bizDataCode);
            bsledRecordObj.set("opbizdatacode",bizDataCode);
            // The key is the identify number and the old business item id joined by '#'. For
            // example, code "A01" with item 42 gives "A01#42". When no earlier date is stored,
            // "beforebsled" stays unset.
            Date beforeBsled = bizDataBsledDateMap.get(bizDataCode + '#' +oldBizItemId);
            if(beforeBsled != null) {
            	bsledRecordObj.set("beforebsled",beforeBsled);
            }
            bsledRecordObj.set("afterbsled",updateObj.getDate("bsled"));
            // Requests from "hpdi" are recorded as a plain update. Any other source system is
            // treated as an interface update.
            if(SWCStringUtils.equals(opsystem, "hpdi")) {
            	bsledRecordObj.set("optype",BizDataOperateEnum.OPERATE_UPDATE.getCode());
            	Map<String, Object> param = paramMap.get(bizDataCode);
            	if(param != null && param.size() > 0) {
            		String operate = MapUtils.getString(param, "operate");
                	// An "operate" value of "1" turns the update into a rollback. Both the new
                	// record and the latest related record are flagged abandoned, and the latest
                	// one is queued for a status update.
                	if(SWCStringUtils.equals(operate, "1")) {//主数据撤销
                		bsledRecordObj.set("optype",BizDataOperateEnum.OPERATE_ROLLBACK_UPDATE.getCode());
                		bsledRecordObj.set("isabandon", "1");
                		DynamicObject bsledRecord = latestRelatedDataMap.get(bizDataCode);
                		if(!SWCObjectUtils.isEmpty(bsledRecord)) {
                			bsledRecord.set("isabandon", "1");
                			needUpdateBsledStatusList.add(bsledRecord);
                		}
                	}
            	}
            }else {
            	//来自接口 更新
            	bsledRecordObj.set("optype",BizDataOperateEnum.OPERATE_ITF_UPDATE.getCode());
            }
            bsledRecordObj.set("modifier",userId);
            bsledRecordObj.set("modifytime",new Date());
            bsledDataList.add(bsledRecordObj);
            //保存日志
            BizDataModifyRecEntity dataModifyRec = new BizDataModifyRecEntity();
            dataModifyRec.setSalaryFileId(updateSalaryFileId);
            dataModifyRec.setBizDataNum(bizDataCode);
            dataModifyRec.setBizItemId(oldBizItemId);
            dataModifyRec.setUpdateField(BizDataUpdateFieldEnum.BSLED.getCode());
            if(beforeBsled != null) {
            	String beforeUpdateBsed = SWCDateTimeUtils.format(beforeBsled, "yyyy-MM-dd");
            	dataModifyRec.setBeforeUpdate(beforeUpdateBsed);
            }
            if(updateObj.getDate("bsled") != null) {
            	String afterUpdateBsed = SWCDateTimeUtils.format(updateObj.getDate("bsled"), "yyyy-MM-dd");
            	dataModifyRec.setAfterUpdate(afterUpdateBsed);
            }
            dataModifyRec.setDataSources(updateObj.getString("datasources"));
            // The log operate code follows the same hpdi, rollback and interface rules as the
            // record's "optype" above, so the two stay consistent.
            if(SWCStringUtils.equals(opsystem, "hpdi")) {
            	dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_UPDATE.getCode());
            	Map<String, Object> param = paramMap.get(bizDataCode);
            	if(param != null && param.size() > 0) {
            		String operate = MapUtils.getString(param, "operate");
                	if(SWCStringUtils.equals(operate, "1")) {//主数据撤销
                		dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_ROLLBACK_UPDATE.getCode());
                	}
            	}
            }else {
            	//来自接口 更新
            	dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_ITF_UPDATE.getCode());
            }
            dataModifyRec.setDataId(updateObj.getLong("id"));
            // Model type "1" is written both to the log entry and to the update map below, so the
            // two agree.
            dataModifyRec.setModelType("1");
            needSaveLogDataList.add(dataModifyRec);
            // Only interface updates go on to change the point-in-time business data. For hpdi
            // requests, the record and the log entry are enough.
            if(SWCStringUtils.equals(opsystem, "hpdi")) {
            	continue;
            }
            //来自接口   型权时点数据也要更新
            Map<String, Object> updateBizDataMap = new HashMap<>(16);
            updateBizDataMap.put("bizdatacode", bizDataCode);
            updateBizDataMap.put("bizitem", oldBizItemId);
            updateBizDataMap.put("salaryfile", updateSalaryFileId);
            updateBizDataMap.put("modeltype", "1");
            updateBizDataMap.put("operate", BizDataOperateEnum.OPERATE_UPDATE.getCode());
            updateBizDataMap.put("bsled",updateObj.getDate("bsled"));
            updateBizDataMap.put("modifier", userId);
            updateBizDataList.add(updateBizDataMap);
        }
    }

    /**
     * Splits the requested codes by whether their business item is recurring, then abandons or
     * deletes them in the matching entity, recurring ones first.
     */
    public Map<String, Object> delBizData(Map<String, Object> param) {
        log.info("delBizData params is :{}", JSON.toJSON(param));
        List<Map<String, Object>> dataMapList = (List<Map<String, Object>>) param.get("data");
        Set<Long> bizItemSet = new HashSet<>(16);
        //返回参数
        Map<String, Object> responseMap = new HashMap<>(3);
        // A missing or empty "data" list is the only case answered with success false.
        if (CollectionUtils.isEmpty(dataMapList)) {
            responseMap.put("success", Boolean.FALSE);
            responseMap.put("message", "data is empty");
            responseMap.put("result", null);
            return responseMap;
        }
        // An operation reason is cached only when both the reason and the code are non-empty. If a
        // code repeats, its last reason wins.
        Map<String, String> cacheOpReasonMap = new HashMap<>(dataMapList.size());
        for (Map<String, Object> bizdata : dataMapList) {
            Long bizItemId = MapUtils.getLong(bizdata, "bizitemid");
            bizItemSet.add(bizItemId);
            String opReason = MapUtils.getString(bizdata, "opreason");
            if (SWCStringUtils.isNotEmpty(opReason)){
                String bizDataCode = MapUtils.getString(bizdata, "bizdatacode");
                if (SWCStringUtils.isNotEmpty(bizDataCode)) {
                    cacheOpReasonMap.put(bizDataCode, opReason);
                }
            }
        }
        Map<Long, Boolean> bizItemMap = getBizItemMap(bizItemSet);
        // When none of the requested business items resolve, the call still reports success, with
        // status "0" and the 1022 failure code carried in the result.
        if(bizItemMap.isEmpty() || bizItemMap.size()==0) {
        	responseMap.put("success", Boolean.TRUE);
            responseMap.put("message", "ok");
            Map<String, Object> resltMap = new HashMap<>(2);
            resltMap.put("status", "0");
            resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1022.getCode());
            resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1022.getDesc());
            responseMap.put("result", resltMap);
            return responseMap;
        }
        List<String> recurList = new ArrayList<>(10);
        List<String> nonRecurList = new ArrayList<>(10);
        for (Map<String, Object> dataMap : dataMapList) {
            Long bizItem = MapUtils.getLong(dataMap, "bizitemid");
            String identifynumber = MapUtils.getString(dataMap, "bizdatacode");
            // Entries whose business item is not in the item map are skipped, so they produce no
            // result row.
            if (bizItemMap.get(bizItem) == null){
                continue;
            }
            if (bizItemMap.get(bizItem)) {
                recurList.add(identifynumber);
            } else {
                nonRecurList.add(identifynumber);
            }
        }
        //缓存业务主数据编码，有可能会重复
        Map<String, Set<Long>> cacheBizDataCodeAndBizItem = new HashMap<>(dataMapList.size());
        for (Map<String, Object> dataMap : dataMapList){
            String bizDataCode = (String)dataMap.get("bizdatacode");
            // This is a direct cast, so "bizitemid" must already hold a Long here. The earlier
            // loops use MapUtils.getLong, which converts the value instead.
            Long bizItemId = (Long)dataMap.get("bizitemid");
            Set<Long> bizItemIdSet = cacheBizDataCodeAndBizItem.get(bizDataCode);
            if (bizItemIdSet == null){
                bizItemIdSet = new HashSet<>(16);
            }
            bizItemIdSet.add(bizItemId);
            cacheBizDataCodeAndBizItem.put(bizDataCode, bizItemIdSet);
        }
        // Recurring and non-recurring results go into this one list, recurring ones first.
        List<Map<String, Object>> resultList = new ArrayList<>(recurList.size());
        String operate = MapUtils.getString(param, "operate");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
        String opsystem = MapUtils.getString(param, "opsystem");
        if (recurList.size() > 0) {
        	boolean isRecur = true;
            abandonOrDelBizData(helper,operate,recurList,resultList,opsystem,isRecur,cacheBizDataCodeAndBizItem,cacheOpReasonMap);
        }
        if (nonRecurList.size() > 0) {
            // The same helper is reused, so the entity name must be switched only after the
            // recurring pass has finished.
            helper.setEntityName("hsas_nonrecurbizdata");
            boolean isRecur = false;
            abandonOrDelBizData(helper,operate,nonRecurList,resultList,opsystem,isRecur,cacheBizDataCodeAndBizItem,cacheOpReasonMap);
        }
        responseMap.put("success", Boolean.TRUE);
        responseMap.put("message", "ok");
        responseMap.put("result", resultList);
        log.info("delBizData result is :{}", JSON.toJSON(responseMap));
        return responseMap;
    }
    
    /**
     * Returns one usage count row per distinct requested code, with -1 for codes that have no
     * record.
     */
    public Map<String, Object> queryUsageCount(Map<String, Object> params) {
        log.info("queryUsageCount params is :{}", JSON.toJSON(params));
        List<Map<String, Object>> dataMapList = (List<Map<String, Object>>) params.get("data");
        Set<Long> bizItemSet = new HashSet<>(16);
        // The "data" list is iterated without an emptiness check, so it must be present.
        for (Map<String, Object> bizdata : dataMapList) {
            Long bizItemId = MapUtils.getLong(bizdata, "bizitemid");
            bizItemSet.add(bizItemId);
        }
        Map<Long, Boolean> bizItemMap = getBizItemMap(bizItemSet);
        List<String> recurList = new ArrayList<>(10);
        List<String> nonRecurList = new ArrayList<>(10);
        for (Map<String, Object> dataMap : dataMapList) {
            Long bizItem = MapUtils.getLong(dataMap, "bizitemid");
            String identifynumber = MapUtils.getString(dataMap, "bizdatacode");
            if (bizItemMap.get(bizItem)) {
                recurList.add(identifynumber);
            } else {
                nonRecurList.add(identifynumber);
            }
        }
        String opsystem = MapUtils.getString(params, "opsystem");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
        List<Map<String, Object>> resultList = new ArrayList<>(recurList.size());
        if (recurList.size() > 0) {
            queryBizDataUsageCountAll(helper, recurList, resultList, opsystem);
        }
        if (nonRecurList.size() > 0) {
            // The helper is switched to the non-recurring entity only after the recurring codes
            // have been queried, because one helper serves both passes.
            helper.setEntityName("hsas_nonrecurbizdata");
            queryBizDataUsageCountAll(helper, nonRecurList, resultList, opsystem);
        }
        //返回参数
        Map<String, Object> responseMap = new HashMap<>(3);
        responseMap.put("success", Boolean.TRUE);
        responseMap.put("message", "ok");
        responseMap.put("result", resultList);
        log.info("queryUsageCount result is :{}", JSON.toJSON(responseMap));
        return responseMap;
    }

    /**
     * Returns the calculation period in use for each requested code, with -1 when the code has no
     * record.
     */
    public Map<String, Object> queryUsagePeriod(Map<String, Object> params) {
        log.info("queryUsagePeriod params is :{}", JSON.toJSON(params));
        List<Map<String, Object>> dataMapList = (List<Map<String, Object>>) params.get("data");
        Set<Long> bizItemSet = new HashSet<>(16);
        for (Map<String, Object> bizdata : dataMapList) {
            Long bizItemId = MapUtils.getLong(bizdata, "bizitemid");
            bizItemSet.add(bizItemId);
        }
        Map<Long, Boolean> bizItemMap = getBizItemMap(bizItemSet);
        List<String> recurList = new ArrayList<>(10);
        List<String> nonRecurList = new ArrayList<>(10);
        for (Map<String, Object> dataMap : dataMapList) {
            Long bizItem = MapUtils.getLong(dataMap, "bizitemid");
            String identifynumber = MapUtils.getString(dataMap, "bizdatacode");
            if (bizItemMap.get(bizItem)) {
                recurList.add(identifynumber);
            } else {
                nonRecurList.add(identifynumber);
            }
        }
        String opsystem = MapUtils.getString(params, "opsystem");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
        List<Map<String, Object>> resultList = new ArrayList<>(recurList.size());
        if (recurList.size() > 0) {
            queryBizDataUsagePeriod(helper, recurList, resultList, opsystem, true);
        }
        if (nonRecurList.size() > 0) {
            // Same ordering as above: recurring codes are queried first, then the helper moves to
            // the non-recurring entity.
            helper.setEntityName("hsas_nonrecurbizdata");
            queryBizDataUsagePeriod(helper, nonRecurList, resultList, opsystem, false);
        }
        //返回参数
        Map<String, Object> responseMap = new HashMap<>(3);
        responseMap.put("success", Boolean.TRUE);
        responseMap.put("message", "ok");
        responseMap.put("result", resultList);
        log.info("queryUsagePeriod result is :{}", JSON.toJSON(responseMap));
        return responseMap;
    }

    private void queryBizDataUsagePeriod(SWCDataServiceHelper helper, List<String> bizDataList, List<Map<String, Object>> resultList, String opsystem, boolean isRecur) {
        DynamicObject[] bizDataColl = getBizDataColl(helper, bizDataList, opsystem, isRecur);
        Map<String, DynamicObject> identifynumBizdataMap = new HashMap<>(bizDataColl.length);
        List<Long> bizDataIdList = new ArrayList<>(bizDataColl.length);
        for(DynamicObject bizData : bizDataColl) {
            String identifyNum = bizData.getString("identifynumber");
            // Only one record is kept per identify number. If several records share it, the last
            // one returned wins.
            identifynumBizdataMap.put(identifyNum, bizData);
            bizDataIdList.add(bizData.getLong("id"));
        }
        // Not-found codes report -1. Found codes report null when no period relation exists
        // anywhere. A found code whose id lacks a relation gets only "bizdatacode", with no period
        // keys at all.
        if (identifynumBizdataMap != null && identifynumBizdataMap.size() > 0 ) {
            BizDataHelper bizDataHelper = new BizDataHelper();
            Map<Long, DynamicObject> calTaskBizDataRelMap = bizDataHelper.getCalPeriodAndBizDataRel(bizDataIdList, isRecur);
            if(calTaskBizDataRelMap!=null && calTaskBizDataRelMap.size()>0) {
                for (String bizDataCode : bizDataList) {
                    Map<String, Object> resltMap = new HashMap<>(4);
                    resltMap.put("bizdatacode", bizDataCode);
                    if (!identifynumBizdataMap.containsKey(bizDataCode)) {
                        // -1 marks a code with no business data record, the same convention the
                        // usage count result uses.
                        resltMap.put("usageperiod", -1);
                        resltMap.put("periodname", null);
                        resltMap.put("enddate", null);
                        resultList.add(resltMap);
                        continue;
                    }
                    DynamicObject bizDataObj = identifynumBizdataMap.get(bizDataCode);
                    Long bizDataId = bizDataObj.getLong("id");
                    DynamicObject calPeriod = calTaskBizDataRelMap.get(bizDataId);
                    if (!SWCObjectUtils.isEmpty(calPeriod)) {
                        resltMap.put("usageperiod", calPeriod.getLong("calperiod.id"));
                        resltMap.put("periodname", calPeriod.getString("calperiod.name"));
                        resltMap.put("enddate", calPeriod.getDate("calperiod.enddate"));
                    }
                    resultList.add(resltMap);
                }
            }else {
            	// Found records exist but none has a calculation period relation, so every code
            	// reports null period fields rather than -1.
            	for (String bizDataCode : bizDataList) {
            		Map<String, Object> resltMap = new HashMap<>(4);
            		resltMap.put("bizdatacode", bizDataCode);
            		resltMap.put("usageperiod", null);
            		resltMap.put("periodname", null);
            		resltMap.put("enddate", null);
            		resultList.add(resltMap);
            	}
            }
        } else {
            for (String bizDataCode : bizDataList) {
                Map<String, Object> resltMap = new HashMap<>(4);
                resltMap.put("bizdatacode", bizDataCode);
                resltMap.put("usageperiod", -1);
                resltMap.put("periodname", null);
                resltMap.put("enddate", null);
                resultList.add(resltMap);
            }
        }
    }
    
    private void queryBizDataUsageCountAll(SWCDataServiceHelper helper, List<String> bizDataList, List<Map<String, Object>> resultList, String opsystem) {
        // The property must parse as an integer, otherwise parseInt throws. When it is unset, the
        // default is 2000.
        Integer threshold = Integer.parseInt(System.getProperty("orm.opt.in.threshold", "2000"));
        // Splitting starts at exactly the threshold, not above it, because a list of 2000 codes
        // would already reach the limit.
        if(bizDataList.size() >= threshold) {
            // Each batch holds threshold - 1 codes, so it stays strictly below the
            // "orm.opt.in.threshold" IN-list limit. With the default of 2000, a list of 4500 codes
            // splits into batches of 1999, 1999 and 502.
            List<List<String>> partitionList = Lists.partition(bizDataList, threshold - 1);
            for(List<String> subList : partitionList) {
                queryBizDataUsageCount(helper, subList, resultList, opsystem);
            }
        } else {
            queryBizDataUsageCount(helper, bizDataList, resultList, opsystem);
        }
    }
    
    private void queryBizDataUsageCount(SWCDataServiceHelper helper, List<String> bizDataList, List<Map<String, Object>> resultList, String opsystem){
        DynamicObject[] bizDataColl = getBizDataColl(helper, bizDataList, opsystem, false);
        // Codes map to lists here because one identify number can match several records.
        Map<String, List<DynamicObject>> identifynumBizdataMap = new HashMap<>(bizDataColl.length);
        for(DynamicObject bizData : bizDataColl) {
            String identifynum = bizData.getString("identifynumber");
            List<DynamicObject> subList = identifynumBizdataMap.getOrDefault(identifynum, new ArrayList<>());
            subList.add(bizData);
            identifynumBizdataMap.put(identifynum,subList);
        }
        if (identifynumBizdataMap != null && identifynumBizdataMap.size() > 0) {
            // The same code can appear several times in the request, but it gets only one result
            // row. Its count is taken from every matching record, not once per request entry.
            Set<String> processedBizData = new HashSet<>(bizDataList.size());
            for (String bizDataCode : bizDataList) {
                if (processedBizData.contains(bizDataCode)) {
                    continue;
                }
                processedBizData.add(bizDataCode);
                Map<String, Object> resltMap = new HashMap<>(3);
                resltMap.put("bizdatacode", bizDataCode);
                // A code with no matching record reports -1, so callers can tell "not found" apart
                // from a real count of 0.
                if (!identifynumBizdataMap.containsKey(bizDataCode)) {
                    resltMap.put("usagecount", -1);
                    resultList.add(resltMap);
                    continue;
                }
                List<DynamicObject> bizDataObjs = identifynumBizdataMap.get(bizDataCode);
                // The usage count is the sum over all records sharing this identify number. For
                // example, two records with counts 3 and 4 report 7.
                int usageCount = bizDataObjs.stream()
                        .mapToInt(bizData -> bizData.getInt("usagecount"))
                        .sum();
                resltMap.put("usagecount", usageCount);
                resultList.add(resltMap);
            }
        } else {
            // When nothing at all matched, every requested code reports -1, including repeated
            // codes, because this branch does no de-duplication.
            for (String bizDataCode : bizDataList) {
                Map<String, Object> resltMap = new HashMap<>(2);
                resltMap.put("bizdatacode", bizDataCode);
                resltMap.put("usagecount", -1);
                resultList.add(resltMap);
            }
        }
    }
}
