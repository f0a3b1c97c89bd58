package kd.swc.hsas.business.bizdata.service;

import com.alibaba.fastjson.JSON;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.swc.hsas.common.events.bizdata.AfterBizDataListEvent;
import kd.swc.hsas.business.salaryfile.SalaryFileServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import org.apache.commons.collections.MapUtils;

public class BizDataServiceHelper {

    public final Log log = LogFactory.getLog(BizDataServiceHelper.class);

    private Map<String, Object> dealBizData(Map<String, Object> params, boolean bySalaryFile) {
        // The capacity hint uses the number of request keys, not the number of records.
        List<Map<String, Object>> resultList = new ArrayList(params.size());
        // 设定业务数据最早生效日期
        Date earliestBsed = null;
        // 设定业务数据最晚生效日期
        Date lastBsled = null;
        if (bySalaryFile) {
            log.info("synBizDataBySalaryFile params is :{}", JSON.toJSON(params));
        } else {
            log.info("synBizData params is :{}", JSON.toJSON(params));
        }
        // 操作类型
        String operate = MapUtils.getString(params, "operate");
        // 获取来源系统
        String opSystem = MapUtils.getString(params, "opsystem");
        // 新增的业务数据List<Map>
        List<Map<String, Object>> addBizDataMapList = (List<Map<String, Object>>) params.get("data");

        // 业务项目id
        Set<Long> bizItemSet = new HashSet<Long>(16);

        // 调用薪资档案检查薪资档案所需参数
        Map<String, Object> salaryFileParamMap = null;
        List<Map<String, Object>> salaryFileParamList = new ArrayList<>(10);

        List<Map<String, Object>> allSalaryFileParamList = new ArrayList<>(10);

        // 存储校验校验逻辑所需参数
        List<Map<String, Object>> validateParamList = new ArrayList<>(10);
        Map<String, Object> validateParamMap = null;

        // 通过必填校验的数据
        List<Map<String, Object>> mustInputCheckSuccList = new ArrayList<>(10);

        // 错误的业务数据编码集合
        Set<String> errorIdentifyNums = new HashSet<>(16);

        // This first pass runs only the mandatory-field check. Records that fail are answered with
        // 1080 at once and are left out of all later batch lookups.
        for (Map<String, Object> bizdata : addBizDataMapList) {
            Boolean aBoolean = checkBizDataMustInput(operate, bizdata, bySalaryFile);
            String bizDataCode = MapUtils.getString(bizdata, "bizdatacode");
            // 校验不通过
            if (!aBoolean) {
                Map<String, Object> failMap = new HashMap<>();
                failMap.put("bizdatacode", bizDataCode);
                failMap.put("status", "0");
                failMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1080.getCode());
                failMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1080.getDesc());
                failMap.put("calpayrollid", null);
                failMap.put("salaryfileid", null);
                resultList.add(failMap);
                // 缓存错误的业务数据编码
                errorIdentifyNums.add(bizDataCode);
                continue;
            }
            // Only records that passed are collected for the batch property validation and the
            // file matching that follow.
            mustInputCheckSuccList.add(bizdata);
            // 业务项目id
            Long bizItemId = MapUtils.getLong(bizdata, "bizitemid");
            bizItemSet.add(bizItemId);

            // 调用薪资档案检查校验薪资档案所需参数
            salaryFileParamMap = new HashMap<>(2);
            if (!bySalaryFile) {
                // 任职经历id
                Long depempid = MapUtils.getLong(bizdata, "depempid");
                salaryFileParamMap.put("depEmpId", depempid);
                // 业务发生时间
                Date bsed = (Date)bizdata.get("bsed");
                // The salary file is matched as of the business start date, which is sent as
                // endDate.
                salaryFileParamMap.put("endDate", bsed);
                salaryFileParamList.add(salaryFileParamMap);

                String datasources = MapUtils.getString(bizdata, "datasources");
                // 不按照日期匹配档案
                if (SWCStringUtils.equals(opSystem, "hpdi") && SWCStringUtils.equals(datasources, "3")) {
                    // 存储到所有调用薪资档案的集合中
                    Map<String, Object> allSalaryFileMap = new HashMap<>(2);
                    allSalaryFileMap.put("depEmpId", depempid);
                    allSalaryFileParamList.add(allSalaryFileMap);
                }
            }

            // 调用业务数据校验业务数据属性值需要参数
            validateParamMap = new HashMap<>(4);
            validateParamMap.put("bizdatacode", MapUtils.getString(bizdata, "bizdatacode"));
            validateParamMap.put("bizitemid", bizItemId);
            validateParamMap.put("value", MapUtils.getString(bizdata, "value"));
            validateParamMap.put("isencrypted", MapUtils.getString(bizdata, "isencrypted"));
            validateParamMap.put("currencyid", MapUtils.getLong(bizdata, "currencyid"));
            validateParamMap.put("propdatalist", bizdata.get("propdatalist"));
            validateParamList.add(validateParamMap);
        }

        // 获取业务项目对应属性隐射关系
        Map<Long, DynamicObject> bizItemPropMap = getBizItemProp(validateParamList);

        // 批量校验业务数据属性值
        Map<String, Object> validateResultMap = validateDataValue(validateParamList, bizItemPropMap);

        // 存储属性错误信息
        Map<String, Object> propErrorMap = new HashMap<>(16);
        // 存储错误信息
        Map<String, String> errorMsgMap = new HashMap<>(16);
        // 收集校验结果
        Map<String, String> errorCodeMap = fetchErrorCode(validateResultMap, propErrorMap, errorMsgMap);

        // 缓存任职经历薪资档案关系 <任职经历id,薪资档案>
        Map<Long, DynamicObject> collectFileMap = new HashMap(salaryFileParamList.size());
        // 缓存任职经历薪资档案匹配结果 <任职经历id,匹配结果>
        Map<Long, Map<String, Object>> depEmpMap = new HashMap<>(16);

        Map<Long, Map<String, Object>> allDepEmpMap = new HashMap<>(16);

        // 缓存薪资档案id
        Set<Long> salaryFileIdSet = new HashSet<>(16);

        // 缓存薪资档案id和主任职组织对应关系 <薪资档案id, 主任职组织id>
        Map<Long, Long> cacheSalaryFileIdAndOrgId = new HashMap<>(16);

        // 缓存任职经历与薪资档案对应关系 <任职经历id,Set(薪资档案id)>
        Map<Long, Set<Long>> cacheDepempAndSalaryFileRelMap = new HashMap<>(16);

        SalaryFileServiceHelper salaryFileHelper = new SalaryFileServiceHelper();

        if (bySalaryFile) {
            // 档案直接获取数据
            Set<Long> checkFileIdSet = addBizDataMapList.stream().map(map -> (Long) map.get("salaryfileid")).collect(Collectors.toSet());
            // 过滤出有效的薪资档案id
            salaryFileIdSet = salaryFileHelper.filterSalaryFileById(checkFileIdSet);
            // Org relations are only fetched when at least one file is valid. Otherwise the map
            // stays empty and the org check below is skipped for every record.
            if (salaryFileIdSet != null && salaryFileIdSet.size() > 0) {
                // 获取薪资档案的业务组织给业务项目使用
                cacheSalaryFileIdAndOrgId = salaryFileHelper.getSalaryFileIdAndOrgIdRelation(salaryFileIdSet);
            }
        } else {
            long startTime = System.currentTimeMillis();
            // 批量获取薪资档案
            List<Map<String, Object>> salaryFileRsMap = salaryFileHelper.matchSalaryFile(salaryFileParamList, collectFileMap);
            long endTime = System.currentTimeMillis();
            log.info("first query matchSalaryFile use time:{}", endTime - startTime);
            // The merge function keeps the first result when a depEmpId appears twice. Duplicates
            // occur when several records share one job record with different dates, so only one
            // match result is used per depEmpId.
            depEmpMap = salaryFileRsMap.stream().collect(Collectors.toMap(map -> (Long) map.get("depEmpId"), map -> map, (k1, k2) -> k1));

            if (allSalaryFileParamList != null && allSalaryFileParamList.size() > 0) {
                startTime = System.currentTimeMillis();
                // 获取所有档案
                List<Map<String, Object>> allSalaryFileRsMap = salaryFileHelper.matchSalaryFile(allSalaryFileParamList);
                endTime = System.currentTimeMillis();
                log.info("second query matchSalaryFile use time:{}", endTime - startTime);
                // Results are keyed by depEmpId alone, so hpdi records with datasources "3" share
                // one file set per job record no matter their bsed.
                allDepEmpMap = allSalaryFileRsMap.stream().collect(Collectors.toMap(map -> (Long) map.get("depEmpId"), map -> map, (k1, k2) -> k1));

                if (allDepEmpMap != null && allDepEmpMap.size() > 0) {
                    for (Map.Entry<Long, Map<String, Object>> entry : allDepEmpMap.entrySet()) {
                        Long depempId = entry.getKey();
                        Map<String, Object> salaryFileInfo = entry.getValue();
                        if (salaryFileInfo == null || salaryFileInfo.size() == 0) {
                            continue;
                        }
                        List<Long> matchSalaryFileIds = (List<Long>)salaryFileInfo.get("matchSalaryFileIds");
                        if (matchSalaryFileIds == null || matchSalaryFileIds.size() == 0) {
                            continue;
                        }
                        // 缓存任职经历与薪资档案对应关系 <任职经历id,Set(薪资档案id)>
                        cacheDepempAndSalaryFileRelMap.put(depempId, new HashSet<>(matchSalaryFileIds));

                    }
                }
            }
        }

        // 缓存业务项目
        Map<Long, DynamicObject> collectBizItemMap = new HashMap<>(bizItemSet.size());
        // 获取业务项目并缓存 true-周期性，false-非周期性
        Map<Long, Boolean> bizItemMap = getBizItemMap(bizItemSet, collectBizItemMap);
        log.info("bizItemMap is :{}", JSON.toJSON(bizItemMap));
        // 缓存组织可用的业务项目 <组织id, 业务项目id集合>
        Map<Long, Set<Long>> salaryFileOrgAndBizItemIdMap = new HashMap<>(16);

        // 调用通过薪资档案校验的周期性成功业务数据List
        List<Map<String, Object>> recurSuccList = new ArrayList<>(10);

        // 调用通过薪资档案校验的非周期性成功业务数据List
        List<Map<String, Object>> nonRecurSuccList = new ArrayList<>(10);

        for (Map<String, Object> paramMap : mustInputCheckSuccList) {
            String bizDataCode = MapUtils.getString(paramMap, "bizdatacode");
            Map<String, Object> failMap = new HashMap<>(16);
            failMap.put("bizdatacode", bizDataCode);
            // 校验业务数据的属性返回的错误码
            String errorCode = errorCodeMap.get(bizDataCode);
            // A property validation error wins over salary file checks, so no file lookup is done
            // for this record.
            if (!SWCStringUtils.isEmpty(errorCode)) {
                failMap.put("status", "0");
                failMap.put("errorcode", errorCode);
                failMap.put("errormsg", errorMsgMap.get(bizDataCode));
                failMap.put("calpayrollid", null);
                failMap.put("salaryfileid", null);
                List<Map<String, Object>> propErrorList = (List<Map<String, Object>>)propErrorMap.get(bizDataCode);
                if (propErrorList != null && propErrorList.size() > 0) {
                    failMap.put("properrorinfo", propErrorList);
                }
                resultList.add(failMap);
                errorIdentifyNums.add(bizDataCode);
                continue;
            } else {
                if (bySalaryFile) {
                    // 薪资档案id
                    Long salaryFileId = MapUtils.getLong(paramMap, "salaryfileid");
                    if (!salaryFileIdSet.contains(salaryFileId)) {
                        failMap.put("status", "0");
                        failMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_3010.getCode());
                        failMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_3010.getDesc());
                        failMap.put("calpayrollid", null);
                        failMap.put("salaryfileid", null);
                        resultList.add(failMap);
                        errorIdentifyNums.add(bizDataCode);
                        continue;
                    }
                    // 获取业务项目的业务数据范围
                    Long bizItemId = MapUtils.getLong(paramMap, "bizitemid");
                    DynamicObject bizItem = collectBizItemMap.get(bizItemId);

                    Long orgId = cacheSalaryFileIdAndOrgId.get(salaryFileId);
                    // Items with control strategy "5" skip the org check entirely. The item check
                    // also runs only when the file's org is known; when orgId is null the record
                    // passes through. bizItem is dereferenced here, so an item missing from
                    // collectBizItemMap fails with an exception rather than an error code.
                    if (orgId != null && !SWCStringUtils.equals(bizItem.getString("ctrlstrategy"), "5")) {
                        Set<Long> queryBizItemIdSet = salaryFileOrgAndBizItemIdMap.get(orgId);
                        if (queryBizItemIdSet == null) {
                            long startTime = System.currentTimeMillis();
                            queryBizItemIdSet = SWCPermissionServiceHelper.queryBaseDataUseOrgSet("hsbs_bizitem",
                                orgId, bizItemSet);
                            long endTime = System.currentTimeMillis();
                            log.info("queryBaseDataUseOrgSet bizitem use time:{}", endTime - startTime);
                        }
                        // The cached set is written back on every pass, so each org is queried at
                        // most once per call. If another record hits an org already cached, the
                        // lookup above reuses the set.
                        salaryFileOrgAndBizItemIdMap.put(orgId, queryBizItemIdSet);
                        // queryBaseDataUseOrgSet is called only with bizItemSet, so the returned
                        // set is limited to the items in this request. A bizitemid outside it
                        // fails with 1034.
                        if (!queryBizItemIdSet.contains(bizItemId)) {
                            failMap.put("status", "0");
                            failMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1034.getCode());
                            failMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1034.getDesc());
                            failMap.put("calpayrollid", null);
                            failMap.put("salaryfileid", null);
                            resultList.add(failMap);
                            errorIdentifyNums.add(bizDataCode);
                            continue;
                        }
                    }
                } else {
                    long startTime = System.currentTimeMillis();
                    // checkMatchSalaryFile writes its own failure entry into resultList, so only
                    // the error code set is updated here. When the match fails, the timing log
                    // below is not reached.
                    boolean matchSuccFlag = checkMatchSalaryFile(resultList, depEmpMap, paramMap, failMap,
                        collectFileMap, salaryFileOrgAndBizItemIdMap, collectBizItemMap, bizItemSet);
                    if (!matchSuccFlag) {
                        errorIdentifyNums.add(bizDataCode);
                        continue;
                    }
                    long endTime = System.currentTimeMillis();
                    log.info("checkMatchSalaryFile by depmentId use time:{}", endTime - startTime);
                }
            }
            // 通过薪资档案校验的数据
            setEarliestAndLastDate(earliestBsed, lastBsled, paramMap);
            Long bizItemId = MapUtils.getLong(paramMap, "bizitemid");
            Boolean isRecur = bizItemMap.get(bizItemId);
            // Unboxing a null throws here when bizItemMap has no entry for this bizitemid, for
            // example when getBizItemMap skipped the id. The exception is not caught, because the
            // try block only begins further down.
            if (isRecur) {
                // 周期性业务数据
                if (SWCStringUtils.equals(operate, "2")) {
                    failMap.put("status", "0");
                    failMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1005.getCode());
                    failMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1005.getDesc());
                    failMap.put("calpayrollid", null);
                    failMap.put("salaryfileid", null);
                    resultList.add(failMap);
                    errorIdentifyNums.add(bizDataCode);
                    continue;
                } else {
                    recurSuccList.add(paramMap);
                }
            } else {
                nonRecurSuccList.add(paramMap);
            }
        }

        log.info("recurSuccList size  is :{}", recurSuccList.size());
        log.info("nonrecurSuccList size is :{}", nonRecurSuccList.size());

        Map<String, Object> resultMap = new HashMap(3);
        List<Map<String, Object>> dataRsList = new ArrayList(params.size());
        try {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
            // Recurring data is saved in the groups returned by getRecurBizDataList. Non-recurring
            // data is saved in one batch afterwards on the same helper after switching its entity,
            // so the recurring save must happen first.
            if (recurSuccList.size() > 0) {
                List<List<Map<String, Object>>> bizDataList = this.getRecurBizDataList(recurSuccList);
                for (List<Map<String, Object>> recurParamList : bizDataList) {
                    this.getBizDataList(helper, recurParamList, dataRsList, operate, opSystem, Boolean.TRUE,
                        errorIdentifyNums, bizItemPropMap, cacheDepempAndSalaryFileRelMap);
                }
            }
            if (nonRecurSuccList.size() > 0) {
                helper.setEntityName("hsas_nonrecurbizdata");
                this.getBizDataList(helper, nonRecurSuccList, dataRsList, operate, opSystem, Boolean.FALSE, errorIdentifyNums,
                    bizItemPropMap, null);
            }
            // 业务数据记录集合
            List<Map<String, Object>> bizDataRecordMapList = (List<Map<String, Object>>)params.get("data_record");
            // Records are written only after both saves. This lets any code that failed during
            // saving, added to errorIdentifyNums, exclude its record.
            if (bizDataRecordMapList != null && bizDataRecordMapList.size() > 0) {
                this.getBizDataRecordList(bizDataRecordMapList, nonRecurSuccList, errorIdentifyNums);
            }
            resultMap.put("success", Boolean.TRUE);
            resultMap.put("message", "ok");

            // 拼接成功的业务数据返回结果
            resultList.addAll(dataRsList);
        } catch (Exception e) {
            // On failure, only results gathered so far in dataRsList are marked 2020. Earlier
            // validation failures are already in resultList and keep their own codes.
            for (Map<String, Object> rsMap : dataRsList) {
                rsMap.put("status", "0");
                rsMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_2020.getCode());
                rsMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_2020.getDesc());
                resultList.add(rsMap);
            }
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", e.toString());
        } finally {
            // The result list is attached whether or not saving succeeded.
            resultMap.put("result", resultList);
        }

        log.info("synBizData result is :{}", JSON.toJSON(resultMap));
        return resultMap;
    }

    // 生成业务数据记录
    private void getBizDataRecordList(List<Map<String, Object>> bizDataRecordMapList, List<Map<String, Object>> nonRecurSuccList, Set<String> errorIdentifyNums) {
        // Keyed by record id. If two successful records share the same record id, the later salary
        // file overwrites the earlier one.
        Map<Long, Long> cacheSalaryFileRecordIdMap = new HashMap<>(nonRecurSuccList.size());
        for (Map<String, Object> nonRecurSuccMap : nonRecurSuccList) {
            Long recordId = MapUtils.getLong(nonRecurSuccMap, "bizdatarecord");
            Long salaryFileId = MapUtils.getLong(nonRecurSuccMap, "salaryfileid");
            cacheSalaryFileRecordIdMap.put(recordId, salaryFileId);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bizdatarecord");
        List<DynamicObject> saveArray = new ArrayList<>(bizDataRecordMapList.size());
        for (int i = 0; i < bizDataRecordMapList.size(); i++) {
            Map<String, Object> bizDataRecordMap = bizDataRecordMapList.get(i);
            // Records whose code failed anywhere above are not generated.
            if (errorIdentifyNums.contains(bizDataRecordMap.get("bizdatacode"))) {
                continue;
            }
            DynamicObject recordObj = helper.generateEmptyDynamicObject();
            // 按业务数据记录id获取匹配到的薪资档案，未匹配到的记录不生成
            Long bizDataRecord = (Long)bizDataRecordMap.get("bizdatarecord");
            Long salaryFileId = cacheSalaryFileRecordIdMap.get(bizDataRecord);
            // A record is only written when a non-recurring record with the same record id passed
            // every check. Records tied only to recurring data are never written here.
            if (salaryFileId == null) {
                continue;
            }
            recordObj.set("salaryfile", salaryFileId);
            // The id is given the incoming record id so the record row uses that same id. At this
            // point it is non-null, because a null id has no entry in the map and was skipped
            // above.
            if (bizDataRecord != null) {
                recordObj.set("id", bizDataRecord);
            }
            // 业务数据编码
            String bizDataCode = (String)bizDataRecordMap.get("bizdatacode");
            if (SWCStringUtils.isNotEmpty(bizDataCode)) {
                recordObj.set("identifynumber", bizDataCode);
            }
            // 批次编码
            String batchCode = (String)bizDataRecordMap.get("batchcode");
            if (SWCStringUtils.isNotEmpty(batchCode)) {
                recordObj.set("batchnumber", batchCode);
            }
            // 业务数据接入模板
            Long bizDataAccessTplId = (Long)bizDataRecordMap.get("bizdataaccesstplid");
            if (bizDataAccessTplId != null) {
                recordObj.set("bizdataaccesstpl", bizDataAccessTplId);
            }
            // 数据来源
            String dataSources = (String)bizDataRecordMap.get("datasources");
            if (SWCStringUtils.isNotEmpty(dataSources)) {
                recordObj.set("datasources", dataSources);
            }
            // 来源系统
            String srcSystem = (String)bizDataRecordMap.get("srcsystem");
            if (SWCStringUtils.isNotEmpty(srcSystem)) {
                recordObj.set("srcsystem", srcSystem);
            }
            Long calFrequencyId = (Long)bizDataRecordMap.get("calfrequencyid");
            if (calFrequencyId != null) {
                recordObj.set("frequency", calFrequencyId);
            }
            Long currencyId = (Long)bizDataRecordMap.get("currencyid");
            if (currencyId != null) {
                recordObj.set("currency", currencyId);
            }
            Date bsed = (Date)bizDataRecordMap.get("bsed");
            if (bsed != null) {
                try {
                    // Truncates the value to the day, for example 2024-03-05 14:30 becomes
                    // 2024-03-05. The truncated value is also written back into the request map.
                    // If parsing fails, the original value is stored unchanged.
                    bsed = SWCDateTimeUtils.formatDateToDate(bsed, "yyyy-MM-dd");
                    bizDataRecordMap.put("bsed", bsed);
                } catch (ParseException e) {
                    log.info("bizdatarecord bsed formate error!");
                }
                recordObj.set("bsed", bsed);
            }
            Date bsled = (Date)bizDataRecordMap.get("bsled");
            if (bsled != null) {
                try {
                    bsled = SWCDateTimeUtils.formatDateToDate(bsled, "yyyy-MM-dd");
                    bizDataRecordMap.put("bsled", bsled);
                } catch (ParseException e) {
                    log.info("bizdatarecord bsled formate error!");
                }
                recordObj.set("bsled", bsled);
            }
            // 单据状态（C已审核）
            recordObj.set("auditstatus", "C");
            // 单据创建人、修改人为当前用户
            long userId = RequestContext.get().getCurrUserId();
            recordObj.set("creator", userId);
            recordObj.set("modifier", userId);

            // 通用设置扩展属性值
            this.commSetExtPropValue(recordObj, bizDataRecordMap);

            saveArray.add(recordObj);
        }
        // Extensions may replace or filter the list, so the event's list is the one that gets
        // saved. A null or empty list saves nothing.
        AfterBizDataListEvent afterBizDataListEvent = new AfterBizDataListEvent(null, saveArray);
        this.invokeAfterBizDataList(afterBizDataListEvent);
        saveArray = afterBizDataListEvent.getBizDataRecordList();
        if (saveArray != null && saveArray.size() > 0) {
            DynamicObject[] saveObjs = new DynamicObject[saveArray.size()];
            for (int i = 0; i < saveArray.size(); i++) {
                saveObjs[i] = saveArray.get(i);
            }
            helper.save(saveObjs);
        }
    }

}
