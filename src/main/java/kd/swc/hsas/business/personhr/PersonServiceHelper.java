/*
 * Renames employee numbers in one batch and adjusts a field-map configuration for employee
 * extension fields. modifyPersonNumber validates the request map, then passes that same map in
 * turn to the remote sitbs service, the remote hcdm service, an extension plugin, and the local
 * payroll update. Each step records counts or results in the map's "dealInfo" entry, and the whole
 * map is returned as "data". One batch number ties the per-record log rows and the final success
 * or failure row in hsas_dataupdatelog. syncEmployeeExtField adds or removes mapping rows in the
 * record numbered 1010_S from a list of changed fields.
 */
package kd.swc.hsas.business.personhr;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.business.extpoint.person.IPersonExtService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * 人员信息模块服务
 **/

public class PersonServiceHelper {

    private static final Log LOG = LogFactory.getLog(PersonServiceHelper.class);

    /**
     * Keys read from and written to both the request map and the result maps of remote services,
     * so every step shares one contract.
     */
    private  static final String KEY_SUCCESS = "success";
    private  static final String KEY_MSG = "message";
    private  static final String KEY_DATA = "data";

    /**
     * validateParam rejects a batch above this size, so 10000 rows pass and 10001 fail.
     */
    private static final int BATCH_SIZE_MAX = 10000;

    private static final String KEY_DEALINFO = "dealInfo";

    private static final String HSAS_DATAUPDATELOG =  "hsas_dataupdatelog";

    /**
     * Written as mainop and childop on every log row, whole-batch or per-record, so rows from this
     * operation can be picked out.
     */
    private static final String MAINOP = "modifyPersonNumber";
    private static final String CHILDOP = "hsas";

    ///////////////////////////////////////////////////////////////////////
    /**
     * 批量修改人员工号
     * @param param 参数
     * @return  成功结果：data：[{"oriNumber":"qqq","newNumber":"qqq01","personId":"12345678"}]
     */
    public Map<String, Object> modifyPersonNumber(Map<String, Object> param) {
        LOG.info("call...PersonServiceHelper.modifyPersonNumber...begin...{}", SerializationUtils.toJsonString(param));

        // The result only ever holds success plus either data (on success) or message (on
        // failure).
        Map<String, Object> result = new HashMap<>(2);
        // A LinkedHashMap keeps the steps' entries in the order they were added, so the returned
        // dealInfo lists the results in step order.
        if (!param.containsKey(KEY_DEALINFO)) {
            param.put(KEY_DEALINFO, new LinkedHashMap<String, Object>(16));
        }
        // A batchnum passed in by the caller is kept; otherwise a timestamp is used. Each log row
        // written during this call carries the same value.
        if(!param.containsKey("batchnum")) {
            param.put("batchnum", SWCDateTimeUtils.format(new Date(),"yyyyMMddHHmmssSSSS"));
        }
        try {
            // validateParam stores its reason in param under "message"; throwing it here sends it
            // through the same catch, truncation and failure log as any step error.
            if (!validateParam(param)) {
                throw new RuntimeException(String.valueOf(param.get(KEY_MSG)));
            }
            // The steps run in this order and each throws on failure. Only
            // dealModifyPersonNumberSWC opens a transaction here, so writes made by the earlier
            // remote calls and the plugin are not undone by this method when a later step fails.
            dealModifyPersonNumberITC(param);
            dealModifyPersonNumberHCDM(param);
            dealModifyPersonNumberExt(param);
            dealModifyPersonNumberSWC(param);

            result.put(KEY_SUCCESS, Boolean.TRUE);
            result.put(KEY_DATA, param);

            //记录日志
            generateSuccessLog(param);
        } catch (Exception ex) {
            LOG.error("call...PersonServiceHelper.modifyPersonNumber...runerror...", ex);
            result.put(KEY_SUCCESS, Boolean.FALSE);
            String msg = (String) ex.getMessage();
            // Caps the message at 500 characters: for example, a 600-character message keeps its
            // first 497 and gets "..." appended. A null message stays null.
            if (msg != null && msg.length() >= 497) {
                msg = msg.substring(0, 497) + "...";
            }
            result.put(KEY_MSG, msg);

            //记录日志
            generateFailLog(param, msg);
        }

        LOG.info("call...PersonServiceHelper.modifyPersonNumber...end...{}", SerializationUtils.toJsonString(param));

        return result;
    }

    /**
     * Whole-batch row (logdatatype T) with status F. The error text goes in errormsg, and the full
     * request, including dealInfo gathered before the failure, is saved as JSON in remark.
     */
    private void generateFailLog(Map<String, Object> param, String msg) {
        SWCDataServiceHelper logHelper = new SWCDataServiceHelper(HSAS_DATAUPDATELOG);
        DynamicObject logDy = logHelper.generateEmptyDynamicObject();
        logDy.set("batchnum", param.get("batchnum"));
        logDy.set("mainop", MAINOP);
        logDy.set("childop", CHILDOP);
        logDy.set("updatestatus", "F");
        logDy.set("logdatatype", "T");
        logDy.set("errormsg", msg);
        logDy.set("remark", SerializationUtils.toJsonString(param));
        logHelper.saveOne(logDy);
    }

    /**
     * Whole-batch row with status S. The full request, with all dealInfo entries, is saved as JSON
     * in remark.
     */
    private void generateSuccessLog(Map<String, Object> param) {
        SWCDataServiceHelper logHelper = new SWCDataServiceHelper(HSAS_DATAUPDATELOG);
        DynamicObject logDy = logHelper.generateEmptyDynamicObject();
        logDy.set("batchnum", param.get("batchnum"));
        logDy.set("mainop", MAINOP);
        logDy.set("childop", CHILDOP);
        logDy.set("updatestatus", "S");
        logDy.set("logdatatype", "T");
        logDy.set("remark", SerializationUtils.toJsonString(param));
        logHelper.saveOne(logDy);
    }

    /**
     * Sends the whole param to the hcdm service. A success reply must carry data.dealInfo, and its
     * entries are merged into the local dealInfo.
     */
    private void dealModifyPersonNumberHCDM(Map<String, Object> param) {
        LOG.info("call...PersonServiceHelper.modifyPersonNumber.dealModifyPersonNumberHCDM..begin...param={}", SerializationUtils.toJsonString(param));
        Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hcdm", "IHCDMPersonService", "modifyPersonNumber", new Object[] {param});
        LOG.info("call...PersonServiceHelper.modifyPersonNumber.dealModifyPersonNumberHCDM..end...result={}", SerializationUtils.toJsonString(result));
        if (!(Boolean) result.get(KEY_SUCCESS)) {
            throw new RuntimeException((String) result.get(KEY_MSG));
        }
        Map<String, Object> resultMap = (Map<String, Object>) param.get(KEY_DEALINFO);
        // putAll overwrites any key already added by an earlier step.
        resultMap.putAll((Map<String, Object>) ((Map<String, Object>) result.get(KEY_DATA)).get(KEY_DEALINFO));
        LOG.info("call...PersonServiceHelper.modifyPersonNumber.dealModifyPersonNumberHCDM..end...param={}", SerializationUtils.toJsonString(param));
    }

    private void dealModifyPersonNumberSWC(Map<String, Object> param) {
        // The two entity rewrites, their log rows and the person sync all happen before commit.
        // Any exception marks rollback, and close in finally releases the handle on both paths.
        TXHandle txHandle = TX.required();
        try {
            // Each row is read for oriNumber and newNumber. String.valueOf turns a missing value
            // into "null", and if an oriNumber repeats, the later newNumber wins in numberMap.
            List<Map<String, Object>> datas = (List<Map<String, Object>>) param.get(KEY_DATA);
            Set<String> oriNumbers = new HashSet<>(16);
            List<String> empnumbers = new ArrayList<>(10);
            Map<String, String> numberMap = new HashMap<>(16);
            for (Map<String, Object> data : datas) {
                String oriNumber = String.valueOf(data.get("oriNumber"));
                String newNumber = String.valueOf(data.get("newNumber"));
                oriNumbers.add(oriNumber);

                // Both numbers of each row go to the sync: rows A->A1 and B->B1 give [A, A1, B,
                // B1], so person data is refreshed under the old and new numbers.
                empnumbers.add(oriNumber);
                empnumbers.add(newNumber);

                numberMap.put(oriNumber, newNumber);
            }

            dealModifyPersonNumberForEntityEqual(param, oriNumbers, numberMap, "hsas_temporarydata", "empnumber");

            //计薪人员表
            dealModifyPersonNumberForEntityEqual(param, oriNumbers, numberMap, "hsas_calperson", "empnumber");

            //同步新旧工号对应的人员数据
            Map<String, Object> paramSyncData = new HashMap<>();
            paramSyncData.put("empnumbers", empnumbers);
            SyncPersonHelper helper = new SyncPersonHelper();
            // A failed sync throws, which rolls back the two entity rewrites above.
            Map<String, Object> result = helper.syncData(paramSyncData);
            if (!(Boolean) result.get(KEY_SUCCESS)) {
                throw new RuntimeException(String.valueOf(result.get(KEY_MSG)));
            }
            Map<String, Object> resultMap = (Map<String, Object>) param.get(KEY_DEALINFO);
            resultMap.put("person.syncData", result.get(KEY_DATA));

            txHandle.commit();
        } catch (Exception ex) {
            LOG.error("BizDataSaveHelper...dealModifyPersonNumberSWC...runerror...", ex);
            txHandle.markRollback();
            // Wrapping makes the outer message the cause's toString (class name plus message),
            // which modifyPersonNumber then truncates.
            throw new RuntimeException(ex);
        } finally {
            txHandle.close();
        }
    }

    /**
     * Fails only on a missing data list or more than BATCH_SIZE_MAX rows; an empty list passes.
     * Failure details are written into param itself, not into a separate result. Requests of up to
     * 30 rows are also logged in full.
     */
    private boolean validateParam(Map<String, Object> param) {
        List<Map<String, Object>> datas = (List<Map<String, Object>>) param.get(KEY_DATA);
        if (datas == null) {
            LOG.info("call...dealModifyPersonNumber...end...datas is null");
            param.put(KEY_SUCCESS,  Boolean.FALSE);
            param.put(KEY_MSG, "data is null");
            return false;
        } else {
            LOG.info("call...dealModifyPersonNumber...end...datas.size={}...", datas.size());
            if (datas.size() > BATCH_SIZE_MAX) {
                param.put(KEY_SUCCESS,  Boolean.FALSE);
                param.put(KEY_MSG, "data size over " + BATCH_SIZE_MAX);
                return false;
            } else {
                if (datas.size() <= 30) {
                    LOG.info("call...dealModifyPersonNumber...end...param={}...", SerializationUtils.toJsonString(param));
                }
            }
        }
        return true;
    }

    /**
     * Selects records whose relPropertyName value is among the old numbers, then replaces each
     * occurrence of that old number inside propertyName's text. For example, a value "A-001" with
     * related value A and mapping A->A1 becomes "A1-001". One detail log row is made per record,
     * and the count is stored under "entity#property".
     */
    private DynamicObject[] dealModifyPersonNumberForEntityRel(Map<String, Object> param, Set<String> oriNumbers, Map<String, String> numberMap, String entityNumber, String propertyName, String relPropertyName) {
        SWCDataServiceHelper logHelper = new SWCDataServiceHelper(HSAS_DATAUPDATELOG);
        List<DynamicObject> logDys = new ArrayList<>(10);
        QFilter qFilter = new QFilter(relPropertyName, "in", oriNumbers);
        SWCDataServiceHelper empHelper = new SWCDataServiceHelper(entityNumber);
        DynamicObject[] dataDys = empHelper.query(propertyName, new QFilter[] {qFilter});
        DynamicObject logDy = null;
        for (DynamicObject empDy : dataDys) {
            String propertyVal = empDy.getString(propertyName);
            String oriVal = empDy.getString(relPropertyName);
            String newVal = numberMap.get(oriVal);
            empDy.set(propertyName, propertyVal.replace(oriVal, newVal));

            logDy = logHelper.generateEmptyDynamicObject();
            logDy.set("batchnum", param.get("batchnum"));
            logDy.set("mainop", MAINOP);
            logDy.set("childop", CHILDOP);
            logDy.set("entityNumber", entityNumber);
            logDy.set("field", propertyName);
            logDy.set("updatestatus", "S");
            logDy.set("logdatatype", "D");
            logDy.set("dataid", empDy.get("id"));
            logDy.set("orivalue", oriVal);
            logDy.set("newvalue", newVal);
            logDys.add(logDy);
        }
        // All changed records are updated in one call before their log rows are saved.
        empHelper.update(dataDys);
        logHelper.save(logDys.toArray(new DynamicObject[0]));

        Map<String, Object> resultMap = (Map<String, Object>) param.get(KEY_DEALINFO);
        resultMap.put(entityNumber + "#" + propertyName, Integer.valueOf(dataDys.length));

        return dataDys;
    }

    /**
     * Selects records whose field exactly equals one of the old numbers and sets it to the mapped
     * new number. For example, an hsas_calperson record with empnumber A and mapping A->A1 gets
     * A1, plus a detail log row (logdatatype D) with its id, orivalue A and newvalue A1.
     */
    private DynamicObject[] dealModifyPersonNumberForEntityEqual(Map<String, Object> param, Set<String> oriNumbers, Map<String, String> numberMap, String entityNumber, String propertyName) {
        SWCDataServiceHelper logHelper = new SWCDataServiceHelper(HSAS_DATAUPDATELOG);
        List<DynamicObject> logDys = new ArrayList<>(10);
        QFilter qFilter = new QFilter(propertyName, "in", oriNumbers);
        SWCDataServiceHelper empHelper = new SWCDataServiceHelper(entityNumber);
        DynamicObject[] dataDys = empHelper.query(propertyName, new QFilter[] {qFilter});
        DynamicObject logDy = null;
        String oriVal;
        String newVal;
        for (DynamicObject empDy : dataDys) {
            oriVal = empDy.getString(propertyName);
            newVal = numberMap.get(empDy.get(propertyName));
            empDy.set(propertyName, newVal);

            logDy = logHelper.generateEmptyDynamicObject();
            logDy.set("batchnum", param.get("batchnum"));
            logDy.set("mainop", MAINOP);
            logDy.set("childop", CHILDOP);
            logDy.set("entityNumber", entityNumber);
            logDy.set("field", propertyName);
            logDy.set("updatestatus", "S");
            logDy.set("logdatatype", "D");
            logDy.set("dataid", empDy.get("id"));
            logDy.set("orivalue", oriVal);
            logDy.set("newvalue", newVal);
            logDys.add(logDy);
        }
        // With no matches, both calls receive empty arrays and a count of 0 is still recorded.
        empHelper.update(dataDys);
        logHelper.save(logDys.toArray(new DynamicObject[0]));

        Map<String, Object> resultMap = (Map<String, Object>) param.get(KEY_DEALINFO);
        // The key joins entity and field, for example "hsas_calperson#empnumber", so counts from
        // different entities do not collide in dealInfo.
        resultMap.put(entityNumber + "#" + propertyName, Integer.valueOf(dataDys.length));

        return dataDys;
    }

    private void dealModifyPersonNumberITC(Map<String, Object> param) {
        LOG.info("call...PersonServiceHelper.modifyPersonNumber.dealModifyPersonNumberITC..begin...param={}", SerializationUtils.toJsonString(param));
        // First step of the batch, with the same reply contract as the hcdm call: success,
        // message, and data.dealInfo merged on success.
        Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSITService("sitbs", "ISITBSPersonService", "modifyPersonNumber", new Object[] {param});
        LOG.info("call...PersonServiceHelper.modifyPersonNumber.dealModifyPersonNumberITC..end...result={}", SerializationUtils.toJsonString(result));
        if (!(Boolean) result.get(KEY_SUCCESS)) {
            throw new RuntimeException((String) result.get(KEY_MSG));
        }
        Map<String, Object> resultMap = (Map<String, Object>) param.get(KEY_DEALINFO);
        resultMap.putAll((Map<String, Object>) ((Map<String, Object>) result.get(KEY_DATA)).get(KEY_DEALINFO));
        LOG.info("call...PersonServiceHelper.modifyPersonNumber.dealModifyPersonNumberITC..end...param={}", SerializationUtils.toJsonString(param));
    }

    private void dealModifyPersonNumberExt(Map<String, Object> param) {
        // PersonExtService is handed to the plugin proxy as the default implementation under the
        // modifyPersonNumber extension-point key.
        IPersonExtService iPersonExtService = new PersonExtService();
        HRPluginProxy<IPersonExtService> hrPluginProxy = HRPlugInProxyFactory.create(iPersonExtService, IPersonExtService.class, "kd.sdk.swc.hsas.business.extpoint.person.IPersonExtService#modifyPersonNumber", null);
        // The lambda passes the shared param, so an implementation can read the rows and add to
        // dealInfo. Its return value is not used, hence null.
        hrPluginProxy.callReplaceIfPresent(proxy -> {
            proxy.modifyPersonNumber(param);
            return null;
        });
    }

    //员工自定义字段同步核心服务
    public Map<String, Object> syncEmployeeExtField(Map<String, Object> param) {
        Map<String, Object> result = new HashMap<>();
        try {
            if (result.containsKey("success")) {
                return result;
            }
            // Any exception becomes success false with its raw message; unlike modifyPersonNumber,
            // there is no truncation or log row here.
            Map<String, Object> datas = syncEmployeeExtFieldCore(param);
            result.put("success", Boolean.TRUE);
            result.put("data", datas);
        } catch (Exception ex) {
            LOG.error("PersonServiceHelper...syncEmployeeExtField.error：", ex);
            result.put("success", Boolean.FALSE);
            result.put("message", ex.getMessage());
        }
        return result;
    }

    /**
     * The data returned is {presetDataMap: {entityName: [id]}}. presetDataMap stays empty when the
     * config record or a matching entity entry is missing, or when that entry has no detail rows.
     */
    private Map<String, Object> syncEmployeeExtFieldCore(Map<String, Object> param) {
        Map<String, Object> result = new HashMap<>();
        Map<String, Object> presetDataMap = new HashMap<>();
        dealCollaExtField(param, presetDataMap);
        result.put("presetDataMap", presetDataMap);
        return result;
    }

    private void dealCollaExtField(Map<String, Object> param, Map<String, Object> presetDataMap) {
        // A missing bizEntityNumber becomes "null" and matches no entry, so nothing is changed.
        String bizEntityNumber = String.valueOf(param.get("bizEntityNumber"));
        List<Long> setIds = new ArrayList<>(10);
        //字段映射配置
        SWCDataServiceHelper collaSerHelper = new SWCDataServiceHelper("hsbs_fieldmap");
        QFilter filter = new QFilter("number", "=", "1010_S");
        DynamicObject collaDy = collaSerHelper.queryOne(SWCHisBaseDataHelper.getSelectProperties(collaSerHelper.getEntityName()), filter.toArray());
        if (collaDy == null) {
            return;
        }
        //找业务实体
        DynamicObjectCollection entrys = collaDy.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection subentrys = null;
        // Only the first entry whose entity number equals bizEntityNumber is used; its detail rows
        // are the ones edited.
        for (DynamicObject entry : entrys) {
            if (bizEntityNumber.equals(entry.getString("entityobject.number"))) {
                subentrys = entry.getDynamicObjectCollection("fieldmapdetail");
                break;
            }
        }
        // Returning here also guarantees that subentrys.get(0) below has a row to copy
        // subscibeobject from.
        if (subentrys == null || subentrys.size() == 0) {
            return;
        }
        //subentrys需要根据param参数做增删
        //type为BasedataPropField、MulBasedataField或AttachmentPanelAp的字段不同步
        //targetobjectfield的fieldkey相等，且字段已删除，则subentrys删除
        //targetobjectfield的fieldkey不相等，且公共基类主字段或子字段中存在，则subentrys插入
        Map<String, DynamicObject> paramMap = subentrys.stream().collect(Collectors.toMap(dy -> dy.getString("targetobjectfield"), dy -> dy, (v1, v2) -> v1));
        List<Map<String, Object>> fields = (List<Map<String, Object>>) param.get("data");
        SyncPersonHelper personHelper = new SyncPersonHelper();
        // A new mapping is added only for a field key found in this list, either as is or with
        // ".id" appended.
        List<String> commFieldList = personHelper.getCommFieldList(bizEntityNumber);
        for (Map<String, Object> field : fields) {
            String fieldkey = String.valueOf(field.get("number"));
            String type = String.valueOf(field.get("type"));
            // The delete flag must be present: a null value fails when unboxed below, and
            // syncEmployeeExtField reports it as a failure.
            Boolean isDelete = (Boolean) field.get("delete");
            if ("BasedataPropField".equals(type) || "MulBasedataField".equals(type) || "AttachmentPanelAp".equals(type)) {
                continue;
            }

            DynamicObject paramDB = paramMap.get(fieldkey);
            // A field that is already mapped and not deleted is left unchanged; only unmapped,
            // non-deleted fields are added.
            if (paramDB == null && !isDelete) {
                if (!commFieldList.contains(fieldkey) && !commFieldList.contains(fieldkey + ".id")) {
                    continue;
                }
                DynamicObject newEntry = subentrys.addNew();
                newEntry.set("targetobjectfield", fieldkey);
                newEntry.set("subscibeapifield", fieldkey);
                //如果是BasedataField，则用fieldkey_id
                if ("BasedataField".equals(type)) {
                    // For example, a BasedataField "dept" gets targetobjectfield "dept" and
                    // subscibeapifield "dept_id".
                    newEntry.set("subscibeapifield", fieldkey + "_id");
                }
                newEntry.set("subscibeobject", subentrys.get(0).get("subscibeobject"));
                // After addNew the size includes the new row, so with 5 existing rows the new one
                // gets seq 6.
                newEntry.set("seq", subentrys.size());
            }

            if (paramDB != null && isDelete) {
                // Only existing rows are removed; a delete for an unmapped field does nothing.
                subentrys.remove(paramDB);
            }
        }
        // The config is saved even when no row changed, and its id is reported under the entity
        // name.
        collaSerHelper.saveOne(collaDy);
        setIds.add(collaDy.getLong("id"));
        presetDataMap.put(collaSerHelper.getEntityName(), setIds);
    }

}
