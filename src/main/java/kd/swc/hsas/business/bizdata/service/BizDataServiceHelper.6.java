package kd.swc.hsas.business.bizdata.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.personchange.PersonChangeService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * Runs the delete and abandon operations for business data, first asking the person-change service
 * to abandon any linked change data, and reports one result map per business data code into
 * resultList.
 */
public class BizDataServiceHelper {

    /**
     * 日志
     */
    public final Log log = LogFactory.getLog(BizDataServiceHelper.class);

    /**
     * 递归废弃，删除业务数据
     *
     * @param opBizDataList         操作业务数据集合
     * @param operate               操作类型：E废弃 LD删除 LDE废弃删除
     * @param helper                服务
     * @param resultList            返回结果
     */
    private void recurBizDataDelOrAbandon(List<DynamicObject> opBizDataList, String operate, SWCDataServiceHelper helper,
                                          List<DynamicObject> opBizDataRecordList,List<DynamicObject> delBizDataList, List<DynamicObject> delBizDataRecordList, List<DynamicObject> abandonBizDataList,
                                          List<DynamicObject> abandonBizDataRecordList, List<Map<String, Object>> resultList) {
        String statusFlag = "";
        String code = null;
        String errorMsg = null;
        // These lists are declared outside the try so the finally block can report on them. If an
        // exception happens before they are filled, LDE reports nothing for those items.
        List<DynamicObject> filterDelBizDataList = new ArrayList<>(10);
        List<DynamicObject> filterAbandonBizDataList = new ArrayList<>(10);
        // Holds the codes that already have a result entry. Items with a code in this set get no
        // second entry in the finally block and are left out of the LDE delete and abandon lists.
        Set<String> filterBizDataSet = new HashSet<>(16);
        SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hsas_bizdatarecord");



        //捕获异常，回滚事务
        TXHandle txHandle = TX.requiresNew();
        try {
            log.info("abandonOrDelBizData opBizDataList size is:{}", opBizDataList.size());
            if (opBizDataList.size() > 0) {
                Map<Long, DynamicObject> cacheBizDataInfoMap = new HashMap<>(opBizDataList.size());
                for (DynamicObject bizDataObj : opBizDataList) {
                    cacheBizDataInfoMap.put(bizDataObj.getLong("id"), bizDataObj);
                }
                // getPersonChangeInfo fills this with id to identifynumber for every item in the
                // batch, not only the change-linked ones.
                Map<Long, String> cacheBizDataMap = new HashMap<>(16);
                //非异动关联的业务数据集合
                List<DynamicObject> otherBizDataList = new ArrayList<>(10);

                // 查询异动信息
                List<Map<String, Object>> personChangeList = getPersonChangeInfo(opBizDataList, cacheBizDataMap, otherBizDataList);

                // 与异动服务交互，废弃异动数据
                if (personChangeList.size() > 0) {
                    PersonChangeService personChangeService = new PersonChangeService();
                    Map<String, Object> abandonResultMap = personChangeService.abandonPersonChange("2", personChangeList);
                    Boolean successFlag = (Boolean) abandonResultMap.get("success");
                    // If success is missing (null), neither branch runs. No failure is recorded,
                    // and no change-linked item reaches otherBizDataList.
                    if (successFlag != null && successFlag != true) {
                        // 异常情况 整批失败
                        for (Map.Entry<Long, String> entry : cacheBizDataMap.entrySet()) {
                            Map<String, Object> resltMap = new HashMap<>(5);
                            resltMap.put("status", "0");
                            resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1101.getCode());
                            resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1101.getDesc());
                            resltMap.put("bizdatacode", entry.getValue());
                            resultList.add(resltMap);
                        }
                    } else if (successFlag != null && successFlag == true) {
                        List<Map<String, Object>> detailResultList = (List<Map<String, Object>>) abandonResultMap.get("result");
                        if (detailResultList != null && detailResultList.size() != 0) {
                            for (Map<String, Object> detailResultMap : detailResultList) {
                                Boolean detailSuccessFlag = (Boolean) detailResultMap.get("success");
                                if (detailSuccessFlag != null && detailSuccessFlag != true) {
                                    Long bizDataId = (Long) detailResultMap.get("bizDataId");
                                    // 需要废弃的数据 废弃失败
                                    Map<String, Object> resltMap = new HashMap<>(5);
                                    resltMap.put("status", "0");
                                    resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1101.getCode());
                                    resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1101.getDesc());
                                    resltMap.put("bizdatacode", cacheBizDataMap.get(bizDataId));
                                    resultList.add(resltMap);
                                } else if (detailSuccessFlag != null && detailSuccessFlag == true) {
                                    Long bizDataId = (Long) detailResultMap.get("bizDataId");
                                    // 异动废弃成功的数据加入待操作列表
                                    if (cacheBizDataInfoMap.get(bizDataId) != null) {
                                        otherBizDataList.add(cacheBizDataInfoMap.get(bizDataId));
                                    }

                                }
                            }
                        } else {
                            // 需要废弃的数据 废弃失败
                            for (Map.Entry<Long, String> entry : cacheBizDataMap.entrySet()) {
                                Map<String, Object> resltMap = new HashMap<>(5);
                                resltMap.put("status", "0");
                                resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1101.getCode());
                                resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1101.getDesc());
                                resltMap.put("bizdatacode", entry.getValue());
                                resultList.add(resltMap);
                            }
                        }
                    }


                }
                //记录异常的单据编码
                for (Map<String, Object> resultMap : resultList) {
                    filterBizDataSet.add((String) resultMap.get("bizdatacode"));
                }
                // E saves the items in otherBizDataList, which are the unlinked items plus the
                // items whose change was abandoned. The record list is saved unfiltered.
                if (SWCStringUtils.equals(operate, "E")) {
                    if (otherBizDataList.size() > 0) {
                        helper.update(otherBizDataList.toArray(new DynamicObject[otherBizDataList.size()]));
                    }
                    if (CollectionUtils.isNotEmpty(opBizDataRecordList)) {
                        recordHelper.update(opBizDataRecordList.toArray(new DynamicObject[opBizDataRecordList.size()]));
                    }
                }else if (SWCStringUtils.equals(operate, "LD")) {
                    log.info("abandonOrDelBizData operate is LD");
                    // 批量删除业务数据
                    Object[] dataPks = otherBizDataList.stream().map(bizData -> bizData.getLong("id")).toArray();
                    log.info("abandonOrDelBizData prepare delete dataPks");
                    helper.delete(dataPks);
                    log.info("abandonOrDelBizData  opBizDataRecordList size is:{}",opBizDataRecordList.size());
                    if (CollectionUtils.isNotEmpty(opBizDataRecordList)) {
                        Object[] recordPks = opBizDataRecordList.stream().map(record -> record.getLong("id")).toArray();
                        log.info("abandonOrDelBizData prepare delete recordPks");
                        recordHelper.delete(recordPks);
                    }
                } else if (SWCStringUtils.equals(operate, "LDE")) {

                    // 若异动服务废弃数据后，存在需要删除的数据，则剔除异动废弃数据操作失败的单号，其余加入待删除列表
                    if (delBizDataList.size() > 0) {
                        for (DynamicObject delBizDataObj : delBizDataList) {
                            String identifyNum = delBizDataObj.getString("identifynumber");
                            if (!filterBizDataSet.contains(identifyNum)) {
                                filterDelBizDataList.add(delBizDataObj);
                            }
                        }
                        if (filterDelBizDataList.size() > 0) {
                            log.info("delBizData operate is LDE");
                            // 批量删除
                            Object[] dataPks = filterDelBizDataList.stream().map(bizData -> bizData.getLong("id")).toArray();
                            log.info("delBizData prepare delete dataPks LDE");
                            helper.delete(dataPks);
                        }
                    }
                    // 删除业务操作记录
                    if (delBizDataRecordList.size() > 0) {
                        Object[] recordPks = delBizDataRecordList.stream().map(record -> record.getLong("id")).toArray();
                        log.info("delBizData prepare delete recordPks LDE");
                        recordHelper.delete(recordPks);
                    }
                    // 若异动服务废弃数据后，存在需要废弃的数据，则剔除异动废弃数据操作失败的单号，其余加入待废弃列表
                    if (abandonBizDataList.size() > 0) {
                        for (DynamicObject abandonBizDataObj : abandonBizDataList) {
                            String identifyNum = abandonBizDataObj.getString("identifynumber");
                            if (!filterBizDataSet.contains(identifyNum)) {
                                filterAbandonBizDataList.add(abandonBizDataObj);
                            }
                        }
                        if (filterAbandonBizDataList.size() > 0) {
                            helper.update(filterAbandonBizDataList.toArray(new DynamicObject[filterAbandonBizDataList.size()]));
                        }
                    }
                    // 废弃业务操作记录
                    if (abandonBizDataRecordList.size() > 0) {
                        recordHelper.update(abandonBizDataRecordList.toArray(new DynamicObject[abandonBizDataRecordList.size()]));
                    }

                }

            }
            // Reached only when no exception occurred. A success row therefore has a null
            // errorcode and a null errormsg.
            statusFlag = "1";
            code = null;
        } catch (Exception e) {
            // On failure, every item not already reported gets status 0 with code 2020, because
            // the finally block reads these fields.
            statusFlag = "0";
            code = BizDataFailStatusEnum.FAILSTATUS_2020.getCode();
            errorMsg = BizDataFailStatusEnum.FAILSTATUS_2020.getDesc();
            log.error("abandonOrDelBizData() error :", e);
            // 标记异常事务
            txHandle.markRollback();
        } finally {

            // For E and LD, each batch item without an earlier result gets one row carrying the
            // overall status. Items that failed at the change step keep only their 1101 row.
            if (SWCStringUtils.equals(operate, "E") ||
                    SWCStringUtils.equals(operate, "LD")) {
                for (DynamicObject opBizData : opBizDataList) {
                    String bizdatacode = opBizData.getString("identifynumber");
                    if (!filterBizDataSet.contains(bizdatacode)) {
                        Map<String, Object> resltMap = new HashMap<>(3);
                        resltMap.put("bizdatacode", bizdatacode);
                        resltMap.put("status", statusFlag);
                        resltMap.put("errorcode", code);
                        resltMap.put("errormsg", errorMsg);
                        resultList.add(resltMap);
                    }
                }
            } else if (SWCStringUtils.equals(operate, "LDE")) {
                if (filterDelBizDataList.size() > 0) {
                    for (DynamicObject delBizData : filterDelBizDataList) {
                        Map<String, Object> resltMap = new HashMap<>(4);
                        resltMap.put("bizdatacode", delBizData.getString("identifynumber"));
                        resltMap.put("status", statusFlag);
                        resltMap.put("errorcode", code);
                        resltMap.put("errormsg", errorMsg);
                        resltMap.put("operate", "LD");
                        resultList.add(resltMap);
                    }
                }
                if (filterAbandonBizDataList.size() > 0) {
                    for (DynamicObject abandonBizData : filterAbandonBizDataList) {
                        Map<String, Object> resltMap = new HashMap<>(4);
                        resltMap.put("bizdatacode", abandonBizData.getString("identifynumber"));
                        resltMap.put("status", statusFlag);
                        resltMap.put("errorcode", code);
                        resltMap.put("errormsg", errorMsg);
                        resltMap.put("operate", "E");
                        resultList.add(resltMap);
                    }
                }

            }
            // Closing in finally ends the transaction on both paths. A rollback marked in the
            // catch takes effect here.
            txHandle.close();
        }
    }


    /**
     * Splits the batch: items with neither salaryadjustrsn nor action set go straight to
     * otherBizDataList, and the others become requests for the person-change service. Every item's
     * code is also cached.
     */
    private List<Map<String, Object>> getPersonChangeInfo(List<DynamicObject> opBizDataList,
                                                          Map<Long, String> cacheBizDataMap, List<DynamicObject> otherBizDataList) {
        List<Map<String, Object>> personChangeList = new ArrayList<>(opBizDataList.size());
        for (DynamicObject bizDataObj : opBizDataList) {
            long bizDataId = bizDataObj.getLong("id");
            String identifyNum = bizDataObj.getString("identifynumber");
            cacheBizDataMap.put(bizDataId, identifyNum);
            long salaryadjustrsn = bizDataObj.getLong("salaryadjustrsn.id");
            long action = bizDataObj.getLong("action.id");
            // An id of 0 for both references means the item is not linked to a change.
            if (salaryadjustrsn == 0 && action == 0) {
                otherBizDataList.add(bizDataObj);
            } else {
                Map<String, Object> personChangeMap = new HashMap<>(3);
                personChangeMap.put("bizDataId", bizDataId);
                personChangeMap.put("cycle", 1);
                personChangeList.add(personChangeMap);
            }
        }
        return personChangeList;
    }

}
