package kd.swc.hsas.business.bizdata.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class BizDataServiceHelper {

    public final Log log = LogFactory.getLog(BizDataServiceHelper.class);

    private void nonRecurBizDataDelOrAbandon(List<DynamicObject> opBizDataList, String operate,
                                             SWCDataServiceHelper SWCTableServiceHelper, List<DynamicObject> opBizDataRecordList,
                                             List<DynamicObject> delBizDataList, List<DynamicObject> delOpBizDataRecordList,
                                             List<DynamicObject> abandonBizDataList, List<DynamicObject> abandonBizDataRecordList,
                                             List<Map<String, Object>> resultList) {
        // Stays empty when opBizDataList is empty, and the result maps are then built with an
        // empty status.
        String status = "";
        String errorcode = null;
        String errormsg = null;
        // Opens its own transaction, independent of any caller transaction. The catch marks it for
        // rollback and the finally closes it, so all deletes and updates here are kept or undone
        // together.
        TXHandle tx = TX.requiresNew();
        try {
            log.info("abandonOrDelBizData opBizDataList size is:{}",opBizDataList.size());
            if (opBizDataList.size() > 0) {
                SWCDataServiceHelper bizDataRecordServiceHelper = new SWCDataServiceHelper("hsas_bizdatarecord");
                // Under E the objects are saved as the caller prepared them. This method changes
                // no field itself.
                if (SWCStringUtils.equals(operate, "E")) {
                    SWCTableServiceHelper.update(opBizDataList.toArray(new DynamicObject[opBizDataList.size()]));
                    if (CollectionUtils.isNotEmpty(opBizDataRecordList)) {
                        bizDataRecordServiceHelper.update(opBizDataRecordList.toArray(new DynamicObject[opBizDataRecordList.size()]));
                    }
                } else if (SWCStringUtils.equals(operate, "LD")) {
                    log.info("abandonOrDelBizData operate is LD");
                    // Deletion is by primary key, so only the id of each object is used.
                    Object[] bizDataIds = opBizDataList.stream().map(bizdata -> bizdata.getLong("id")).toArray();
                    log.info("abandonOrDelBizData prepare delete dataPks");
                    SWCTableServiceHelper.delete(bizDataIds);

                    // This size call runs before the emptiness check below, so a null
                    // opBizDataList here fails into the catch.
                    log.info("abandonOrDelBizData  opBizDataRecordList size is:{}",opBizDataRecordList.size());
                    if (CollectionUtils.isNotEmpty(opBizDataRecordList)) {
                        Object[] recordIds = opBizDataRecordList.stream().map(recordbizdata -> recordbizdata.getLong("id")).toArray();
                        log.info("abandonOrDelBizData prepare delete recordPks");
                        bizDataRecordServiceHelper.delete(recordIds);
                    }
                } else if (SWCStringUtils.equals(operate, "LDE")) {
                    // Under LDE the deletes run before the abandon updates, and each of the four
                    // lists may be empty on its own.
                    if (delBizDataList.size() > 0) {
                        log.info("delBizData operate is LDE");
                        Object[] bizDataIds = delBizDataList.stream().map(bizdata -> bizdata.getLong("id")).toArray();
                        log.info("delBizData prepare delete dataPks LDE");
                        SWCTableServiceHelper.delete(bizDataIds);
                    }
                    if (delOpBizDataRecordList.size() > 0) {
                        Object[] recordIds = delOpBizDataRecordList.stream().map(recordbizdata -> recordbizdata.getLong("id")).toArray();
                        log.info("delBizData prepare delete recordPks LDE");
                        bizDataRecordServiceHelper.delete(recordIds);
                    }
                    if (abandonBizDataList.size() > 0) {
                        SWCTableServiceHelper.update(abandonBizDataList.toArray(new DynamicObject[abandonBizDataList.size()]));
                    }
                    if (abandonBizDataRecordList.size() > 0) {
                        bizDataRecordServiceHelper.update(abandonBizDataRecordList.toArray(new DynamicObject[abandonBizDataRecordList.size()]));
                    }
                }
                // Reached only when every step above succeeded, since any exception jumps to the
                // catch first.
                status = "1";
                errorcode = null;
            }
        } catch (Exception e) {
            status = "0";
            errorcode = BizDataFailStatusEnum.FAILSTATUS_2020.getCode();
            errormsg = BizDataFailStatusEnum.FAILSTATUS_2020.getDesc();
            log.error("abandonOrDelBizData() error:", e);
            tx.markRollback();
        } finally {
            // Runs even after a failure, so every item still gets a result entry. All entries
            // share one status and error, so a single failure reports the whole batch as failed.
            if (SWCStringUtils.equals(operate, "LDE")) {
                if (delBizDataList.size() > 0) {
                    // LDE reports only delBizDataList and abandonBizDataList. Items of
                    // opBizDataList in neither list get no result entry.
                    for (DynamicObject bizDataObj : delBizDataList) {
                        // 初始化返回结果
                        Map<String, Object> resltMap = new HashMap<>(4);
                        resltMap.put("bizdatacode", bizDataObj.getString("identifynumber"));
                        resltMap.put("status", status);
                        resltMap.put("errorcode", errorcode);
                        resltMap.put("errormsg", errormsg);
                        // Under LDE each entry records which action was actually applied: LD for
                        // deleted items here and E for abandoned items below.
                        resltMap.put("operate","LD");
                        resultList.add(resltMap);
                    }
                }
                if (abandonBizDataList.size() > 0) {
                    for (DynamicObject bizDataObj : abandonBizDataList) {
                        // 初始化返回结果
                        Map<String, Object> resltMap = new HashMap<>(4);
                        resltMap.put("bizdatacode", bizDataObj.getString("identifynumber"));
                        resltMap.put("status", status);
                        resltMap.put("errorcode", errorcode);
                        resltMap.put("errormsg", errormsg);
                        resltMap.put("operate","E");
                        resultList.add(resltMap);
                    }
                }
            } else {
                // Other operates report one entry per opBizDataList item, with no operate key.
                for (DynamicObject bizDataObj : opBizDataList) {
                    // 初始化返回结果
                    Map<String, Object> resltMap = new HashMap<>(3);
                    resltMap.put("bizdatacode", bizDataObj.getString("identifynumber"));
                    resltMap.put("status", status);
                    resltMap.put("errorcode", errorcode);
                    resltMap.put("errormsg", errormsg);
                    resultList.add(resltMap);
                }
            }
            // 释放连接
            tx.close();
        }
    }

    /**
     * 校验是否全部数据都已审核
     * @param bizDataObjs 业务数据
     * @return 是否全部数据都已审核
     */
    private boolean isAllAuditPassStatus(List<DynamicObject> bizDataObjs) {
        // An empty list returns true.
        for (DynamicObject bizDataObj : bizDataObjs) {
            String status = bizDataObj.getString("auditstatus");
            // Only the audit status C counts as passed. Any other value, including null, returns
            // false at the first such item.
            if (!SWCStringUtils.equals(status, "C")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false if any required field is missing. The names of the missing fields are only
     * logged, not returned.
     */
    private Boolean checkBizDataMustInput(String operate, Map<String, Object> bizDataMap, boolean isUseSalaryFilePerson) {
        // Every check runs without returning early, so the log lists all missing fields at once
        // rather than just the first.
        Boolean inputFlag = Boolean.TRUE;
        StringBuilder inputTip = new StringBuilder();

        //【前端业务数据唯一识别码】
        if (SWCStringUtils.isEmpty(MapUtils.getString(bizDataMap, "bizdatacode"))) {
            inputFlag = Boolean.FALSE;
            inputTip.append(ResManager.loadKDString("【前端业务数据唯一识别码】","BizDataServiceHelper_0", "swc-hsas-business", new Object[0]));
        }

        //【批次号】
        if (SWCStringUtils.isEmpty(MapUtils.getString(bizDataMap, "batchcode"))) {
            inputFlag = Boolean.FALSE;
            inputTip.append(ResManager.loadKDString("【批次号】","BizDataServiceHelper_1", "swc-hsas-business", new Object[0]));
        }

        //【薪资档案】
        if (isUseSalaryFilePerson) {
            // MapUtils.getLong yields null for an absent or unconvertible value, so isEmpty treats
            // such a value as missing.
            if(SWCObjectUtils.isEmpty(MapUtils.getLong(bizDataMap, "salaryfileid"))) {
                inputFlag = Boolean.FALSE;
                inputTip.append(ResManager.loadKDString("【薪资档案】","BizDataServiceHelper_10", "swc-hsas-business", new Object[0]));
            }
        } else {
            // 【组织人】
            if (SWCObjectUtils.isEmpty(MapUtils.getLong(bizDataMap, "depempid"))) {
                inputFlag = Boolean.FALSE;
                inputTip.append(ResManager.loadKDString("【组织人】","BizDataServiceHelper_3", "swc-hsas-business", new Object[0]));
            }

            //【企业人】
            if (SWCObjectUtils.isEmpty(MapUtils.getLong(bizDataMap, "employeeid"))) {
                inputFlag = Boolean.FALSE;
                inputTip.append(ResManager.loadKDString("【企业人】","BizDataServiceHelper_9", "swc-hsas-business", new Object[0]));
            }
        }

        //【业务项目】
        if (SWCObjectUtils.isEmpty(MapUtils.getLong(bizDataMap, "bizitemid"))) {
            inputFlag = Boolean.FALSE;
            inputTip.append(ResManager.loadKDString("【业务项目】","BizDataServiceHelper_6", "swc-hsas-business", new Object[0]));
        }

        //【值】
        if (SWCStringUtils.isEmpty(MapUtils.getString(bizDataMap, "value"))) {
            inputFlag = Boolean.FALSE;
            inputTip.append(ResManager.loadKDString("【值】","BizDataServiceHelper_7", "swc-hsas-business", new Object[0]));
        }

        //【生效日期】
        if (SWCObjectUtils.isEmpty(bizDataMap.get("bsed"))) {
            inputFlag = Boolean.FALSE;
            inputTip.append(ResManager.loadKDString("【生效日期】","BizDataServiceHelper_8", "swc-hsas-business", new Object[0]));
        }

        // Only operate 1 also requires the data source and front-end system.
        if (SWCStringUtils.equals(operate, "1")) {
            // 【数据来源】
            if (SWCStringUtils.isEmpty(MapUtils.getString(bizDataMap, "datasources"))) {
                inputFlag = Boolean.FALSE;
                inputTip.append(ResManager.loadKDString("【数据来源】","BizDataServiceHelper_4", "swc-hsas-business", new Object[0]));
            }

            // 【前端系统】
            if (SWCStringUtils.isEmpty(MapUtils.getString(bizDataMap, "srcsystem"))) {
                inputFlag = Boolean.FALSE;
                inputTip.append(ResManager.loadKDString("【前端系统】","BizDataServiceHelper_5", "swc-hsas-business", new Object[0]));
            }
        }

        // 【业务项目属性值】
        List<Map<String, Object>> propDataList = (List<Map<String, Object>>) bizDataMap.get("propdatalist");
        if (propDataList != null && propDataList.size() > 0){
            boolean isBreak = false;
            for (Map<String, Object> propDataMap : propDataList) {
                // 【业务项目属性】
                if (SWCObjectUtils.isEmpty(MapUtils.getLong(propDataMap, "bizitempropid"))) {
                    inputFlag = Boolean.FALSE;
                    inputTip.append(ResManager.loadKDString("【业务项目属性】","BizDataServiceHelper_11", "swc-hsas-business", new Object[0]));
                    isBreak = true;
                }
                // 【业务项目属性值】
                if (SWCStringUtils.isEmpty(MapUtils.getString(propDataMap, "propvalue"))) {
                    inputFlag = Boolean.FALSE;
                    inputTip.append(ResManager.loadKDString("【业务项目属性值】","BizDataServiceHelper_12", "swc-hsas-business", new Object[0]));
                    isBreak = true;
                }
                // Stops at the first property entry with a gap, after reporting both of its
                // fields. Later entries are not checked.
                if (isBreak){
                    break;
                }
            }
        }
        if (!inputFlag) {
            // Puts the bizdatacode in front of the collected field names, for example "X【批次号】【值】
            // is empty!".
            log.info("must input verification failed, bizDataCode : {}", inputTip.insert(0, MapUtils.getString(bizDataMap, "bizdatacode")).append(" is empty!"));
        }
        return inputFlag;
    }

}
