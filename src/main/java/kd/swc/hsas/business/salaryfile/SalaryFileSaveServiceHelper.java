/*
 * Saves salary file records for payroll from a list of caller-supplied field maps, and writes each
 * row's outcome back into its own map. Rows pass through parameter validation, conversion into
 * salary file objects with base-data references resolved, defaulting of derived fields and
 * reference checks. filterRights drops failed rows between steps. The surviving rows are split
 * into per-employee waves ordered by effective date and saved in chunks. In each chunk every row
 * is classed as new, draft modify or post-audit change against stored records, and the matching
 * operation is run. The shared state is each row map's "success", "message", "opType", "id" and
 * "fileDy" entries; saveSalaryFile finally strips internal keys and counts the outcomes.
 */
package kd.swc.hsas.business.salaryfile;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsas.business.paysalarysetting.paysetting.UpdatePaySettingService;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 算发薪,薪资档案保存
 */
public class SalaryFileSaveServiceHelper {

    private static final Log LOG = LogFactory.getLog(SalaryFileSaveServiceHelper.class);

    /**
     * Per-row and overall outcome flag: null means the row was never decided, TRUE saved, FALSE
     * failed; statParams counts these three states.
     */
    private static final String KEY_SUCCESS = "success";

    private static final String KEY_SUCCESS_ROWS = "successRows";

    private static final String KEY_FAIL_ROWS = "failRows";

    private static final String KEY_WAITDEAL_ROWS = "waitDealRows";

    private static final String KEY_MSG = "message";

    private static final String KEY_DATA = "data";

    /**
     * Map key under which adjustOpType records the chosen path for a row; batchSaveSalaryFile
     * groups rows by it.
     */
    private static final String OPTYPE = "opType";

    private static final String OPTYPE_NEW = "new";

    private static final String OPTYPE_MODIFY = "modify";

    /**
     * Serves both as the opType value for audited records and as the operation name passed to
     * executeOp for them.
     */
    private static final String OPTYPE_CHANGE = "saveafteraudit";

    /**
     * Calls with more rows than this are rejected as a whole before any row is touched.
     */
    private static final int BATCH_SIZE_MAX = 10000;

    /**
     * Rows per chunk within one wave; each chunk gets its own operation calls and transactions.
     */
    private static final int BATCH_SIZE = 500;

    /**
     * Returns a map with "success", per-state row counts and either "data" (the same list of row
     * maps, mutated and trimmed) or "message". An exception in the pipeline yields success FALSE
     * with the exception text and no "data" entry.
     */
    public Map<String, Object> saveSalaryFile(List<Map<String, Object>> params) {
        Map<String, Object> result = new HashMap<>();
        try {
            // Rejected calls still reach statParams in the finally block, so all rows count as
            // waiting, e.g. 10001 rows give waitDealRows 10001.
            if (params.size() > BATCH_SIZE_MAX) {
                result.put(KEY_SUCCESS, Boolean.FALSE);
                String overMaxSize =
                    ResManager.loadKDString("超过最大处理数。", "SalaryFileSaveServiceHelper_3", "swc-hsas-business");
                result.put(KEY_MSG, overMaxSize);
                return result;
            }
            dealSaveSalaryFile(params);
            // Trimming must happen before the list is exposed as "data", so callers see only
            // identity fields plus success, message and opType.
            clearResultData(params);
            result.put(KEY_SUCCESS, Boolean.TRUE);
            result.put(KEY_DATA, params);
        } catch (Exception ex) {
            LOG.error("SalaryFileSaveServiceHelper...saveSalaryFile...runerror...", ex);
            result.put(KEY_SUCCESS, Boolean.FALSE);
            result.put(KEY_MSG, ex.getMessage());
            return result;
        } finally {
            // Runs on every exit, including the early returns; because it mutates the same map
            // object already returned, its counts and any success downgrade are visible to the
            // caller.
            statParams(result, params);
        }
        return result;
    }

    /**
     * Tallies rows by their success flag. Any failed or undecided row turns the overall result
     * false, e.g. TRUE, FALSE, null gives 1/1/1 and success FALSE even though the pipeline
     * finished.
     */
    private void statParams(Map<String, Object> result, List<Map<String, Object>> params) {
        int succ = 0;
        int fail = 0;
        int wait = 0;
        for (Map<String, Object> param : params) {
            Boolean isSuccc = (Boolean)param.get(KEY_SUCCESS);
            if (isSuccc == null) {
                wait++;
            } else if (isSuccc) {
                succ++;
            } else {
                fail++;
            }
        }
        result.put(KEY_SUCCESS_ROWS, succ);
        result.put(KEY_FAIL_ROWS, fail);
        result.put(KEY_WAITDEAL_ROWS, wait);
        if (fail + wait >= 1) {
            result.put(KEY_SUCCESS, Boolean.FALSE);
        }
    }

    /**
     * Removes the internal keys "empIsEndWhenStopPay" and "fileDy", plus every salary file field
     * key and its key with an "id" suffix. The five identity fields are kept with both forms, as
     * are success, message, opType and any key not named after a field.
     */
    private void clearResultData(List<Map<String, Object>> paramRights) {
        Set<String> ignoreField = new HashSet<>(16);
        ignoreField.add("number");
        ignoreField.add("employee");
        ignoreField.add("org");
        ignoreField.add("payrollregion");
        ignoreField.add("payrollgroup");
        Map<String, IDataEntityProperty> fieldProps =
            EntityMetadataCache.getDataEntityType("hsas_salaryfile").getFields();

        for (Map<String, Object> re : paramRights) {
            re.remove("empIsEndWhenStopPay");
            re.remove("fileDy");
            for (Map.Entry<String, IDataEntityProperty> prop : fieldProps.entrySet()) {
                if (ignoreField.contains(prop.getKey())) {
                    continue;
                }
                re.remove(prop.getKey());
                re.remove(prop.getKey() + "id");
            }
        }
    }

    /**
     * Runs the whole pipeline in a fixed order: later steps read the "fileDy" object built by
     * conversion and the "opType" set per chunk, so the steps cannot be reordered. The return
     * value is the input list itself.
     */
    private List<Map<String, Object>> dealSaveSalaryFile(List<Map<String, Object>> params) {
        final String FN_METHOD = "saveSalaryFile";

        LOG.info("call..." + FN_METHOD + "...bgein...params.size={}...", params.size());
        // The full parameter dump is logged only for small calls, keeping logs bounded for batches
        // up to the 10000-row limit.
        if (params.size() <= 30) {
            LOG.info("call..." + FN_METHOD + "...bgein...params.size={}...params= {}", params.size(),
                SerializationUtils.toJsonString(params));
        }

        // Each filterRights call builds a new list, but it holds the same map objects, so flags
        // written to filtered rows are still seen through params.
        List<Map<String, Object>> paramRights = params;

        // validateParams
        validateParams(paramRights);
        // After each step that can fail rows, the failed rows are dropped so later steps never
        // touch them; their message stays in their map.
        paramRights = filterRights(paramRights);

        // convertToFileDy
        convertToFileDy(paramRights);
        // Conversion can fail rows for unknown or invalid base data and for bad dates.
        // completeFileDy never fails a row, so no filter follows it.
        paramRights = filterRights(paramRights);

        // completeFileDy
        completeFileDy(paramRights);

        // validateFileDy
        validateFileDy(paramRights);
        paramRights = filterRights(paramRights);

        // splitParamsByEmpid
        Map<Integer, List<Map<String, Object>>> splitParamRights = splitParamsByEmpid(paramRights);
        // Each wave holds at most one row per employee, so two records of the same employee are
        // never saved in the same operation call.
        for (Map.Entry<Integer, List<Map<String, Object>>> entry : splitParamRights.entrySet()) {
            // Copies the wave into a fresh list before partitioning; Guava's Lists.partition
            // returns views backed by that list.
            List<Map<String, Object>> tmpList = new ArrayList<>(entry.getValue().size());
            tmpList.addAll(entry.getValue());

            List<List<Map<String, Object>>> tmpListSplit = Lists.partition(tmpList, BATCH_SIZE);
            for (List<Map<String, Object>> minList : tmpListSplit) {
                batchSaveSalaryFile(minList);
            }
        }

        // Rows failed during saving are excluded from the follow-up steps. Rows still undecided
        // after saving are kept.
        paramRights = filterRights(paramRights);
        afterSaveSalaryFile(paramRights);

        LOG.info("call..." + FN_METHOD + "...end.....params.size={}...", params.size());

        return params;
    }

    /**
     * Number reporting runs before the pay setting update. Both work only on rows that reached
     * this point without a failure flag.
     */
    private void afterSaveSalaryFile(List<Map<String, Object>> paramRights) {
        LOG.info("call...saveSalaryFile...afterSaveSalaryFile..1...paramRights.size={}...", paramRights.size());

        // 本次才新建的 且单据编号有变化给出提示
        afterSaveSalaryFileForNewNumber(paramRights);

        // 更新发薪设置
        LOG.info("call...saveSalaryFile...afterSaveSalaryFile..2...paramRights.size={}...", paramRights.size());
        afterSaveSalaryFileForPaySetting(paramRights);
        LOG.info("call...saveSalaryFile...afterSaveSalaryFile..3...paramRights.size={}...", paramRights.size());
    }

    /**
     * Splits saved files by the caller's "isHandUpdateBankCard" value. Absent, or a text that
     * Boolean.parseBoolean reads as true ("TRUE", "true"), goes to the TRUE list. Anything else
     * ("false", "yes", 0) goes to the FALSE list. UpdatePaySettingService is then called once per
     * list, even if a list is empty.
     */
    private void afterSaveSalaryFileForPaySetting(List<Map<String, Object>> paramRights) {
        // isHandUpdateBankCard 为空或为 true
        List<Long> salaryFileIds = new ArrayList<>(10);

        // isHandUpdateBankCard 为 false
        List<Long> salaryFileIdsFalse = new ArrayList<>(10);

        for (Map<String, Object> param : paramRights) {
            // For modify and change rows "fileDy" is by now the stored record, so this is the
            // existing file id; for new rows it is the id assigned in completeWaitAddParams.
            Long id = ((DynamicObject)param.get("fileDy")).getLong("id");
            Object isHandUpdateBankCard = param.get("isHandUpdateBankCard");
            if (isHandUpdateBankCard == null || Boolean.parseBoolean(String.valueOf(isHandUpdateBankCard))) {
                salaryFileIds.add(id);
            } else {
                salaryFileIdsFalse.add(id);
            }
        }

        UpdatePaySettingService service = new UpdatePaySettingService();
        String recordId = String.valueOf(System.currentTimeMillis());
        service.updatePaySetting(salaryFileIds, recordId, Boolean.TRUE);

        String recordIdFalse = String.valueOf(System.currentTimeMillis());
        service.updatePaySetting(salaryFileIdsFalse, recordIdFalse, Boolean.FALSE);
    }

    /**
     * For rows saved through the new path, reads back the stored number. If the caller gave a
     * non-empty number that differs, the row's message is replaced by "newNumber:" plus the stored
     * value, e.g. caller "SF001", stored "SF002" gives "newNumber:SF002".
     */
    private void afterSaveSalaryFileForNewNumber(List<Map<String, Object>> paramRights) {
        Set<Object> newIds = paramRights.stream().filter(o1 -> OPTYPE_NEW.equals(o1.get(OPTYPE))).map(param -> {
            return param.get("id");
        }).collect(Collectors.toSet());

        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter filter = new QFilter("id", "in", newIds);
        DynamicObject[] fileDys = fileHelper.query("id,number", new QFilter[] {filter});

        Map<Long, String> idNumberMap = Arrays.stream(fileDys)
            .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("number")));

        for (Map<String, Object> param : paramRights) {
            Object number = param.get("number");
            // Only new rows are in the map, so lookups for modify and change rows return null and
            // those rows are skipped below.
            String numberDB = idNumberMap.get(param.get("id"));
            if (number == null || numberDB == null || SWCStringUtils.isEmpty(String.valueOf(number))) {
                continue;
            }
            if (!String.valueOf(number).equals(numberDB)) {
                param.put(KEY_MSG, "newNumber:" + numberDB);
            }
        }
    }

    /**
     * Handles one chunk. The order matters: the op type decides which checks apply, and ids must
     * exist before executeOp can map results back. New, modify and change rows then run as
     * separate operation calls, each in its own transaction.
     */
    private void batchSaveSalaryFile(List<Map<String, Object>> paramRights) {
        LOG.info("call...saveSalaryFile...batchSaveSalaryFile..1...paramRights.size={}...", paramRights.size());

        adjustOpType(paramRights);
        paramRights = filterRights(paramRights);

        // validateFileDyBeforeCallOp
        validateFileDyBeforeCallOp(paramRights);
        paramRights = filterRights(paramRights);

        // Every row left here has an op type, because adjustOpType either sets one or fails the
        // row and the filter removed failures.
        Map<String, List<Map<String, Object>>> waitParamsMap =
            paramRights.stream().collect(Collectors.groupingBy(param -> (String)param.get(OPTYPE)));

        List<Map<String, Object>> waitAddParams = waitParamsMap.get(OPTYPE_NEW);
        List<Map<String, Object>> waitModifyParams = waitParamsMap.get(OPTYPE_MODIFY);
        List<Map<String, Object>> waitChangeParams = waitParamsMap.get(OPTYPE_CHANGE);

        // Must precede executeOpForSave: executeOp keys rows by fileDy id, and new rows without
        // ids would collide on one key.
        completeWaitAddParams(waitAddParams);

        // OPTYPE_NEW 走保存新增
        LOG.info("call...saveSalaryFile...batchSaveSalaryFile..3...paramRights.size={}...", paramRights.size());
        executeOpForSave(OPTYPE_NEW, waitAddParams);

        // OPTYPE_MODIFY 走保存修改
        LOG.info("call...saveSalaryFile...batchSaveSalaryFile..4...waitAddParams.size={}...",
            waitAddParams == null ? 0 : waitAddParams.size());
        executeOpForSave(OPTYPE_MODIFY, waitModifyParams);

        // OPTYPE_CHANGE 可变更
        LOG.info("call...saveSalaryFile...batchSaveSalaryFile..5...waitModifyParams.size={}...",
            waitModifyParams == null ? 0 : waitModifyParams.size());
        // Post-audit changes use the "saveafteraudit" operation with status option "C".
        executeOp(OPTYPE_CHANGE, waitChangeParams, "C");
        LOG.info("call...saveSalaryFile...batchSaveSalaryFile..6...waitChangeParams.size={}...",
            waitChangeParams == null ? 0 : waitChangeParams.size());
    }

    /**
     * Splits rows by the status of the object to save. "A" rows are saved as they are with status
     * option "A". "C" rows are handed to the same save operation with the object's status reset to
     * "A" and option "C", so the requested state travels only in the option.
     */
    private void executeOpForSave(String opType, List<Map<String, Object>> waitParams) {
        if (waitParams == null || waitParams.size() == 0) {
            return;
        }
        Map<String, List<Map<String, Object>>> waitParamsMap = waitParams.stream().collect(
            Collectors.groupingBy(param -> ((DynamicObject)param.get("fileDy")).getString("status")));
        // A null group, when no row has that status, is accepted because executeOp returns at once
        // on null or empty lists.
        List<Map<String, Object>> draftParams = waitParamsMap.get("A");
        executeOp("save", draftParams, "A");

        List<Map<String, Object>> auditParams = waitParamsMap.get("C");
        if (auditParams == null || auditParams.size() < 1) {
            return;
        }
        for (Map<String, Object> param : auditParams) {
            ((DynamicObject)param.get("fileDy")).set("status", "A");
        }
        executeOp("save", auditParams, "C");
    }

    /**
     * Gets one block of new ids for the whole list, uses slot i only when row i's object has no id
     * (null or 0), and writes the final id back to the map. Example: three rows where the second
     * already has 12345 keep 12345 and take ids[0] and ids[2] for the others. Creator and modifier
     * become the current user.
     */
    private void completeWaitAddParams(List<Map<String, Object>> paramRights) {
        if (paramRights == null || paramRights.size() == 0) {
            return;
        }
        Long userId = RequestContext.get().getCurrUserId();

        long[] ids = DB.genLongIds("hsas_salaryfile", paramRights.size());
        for (int i = 0; i < paramRights.size(); i++) {
            Map<String, Object> param = paramRights.get(i);
            DynamicObject fileDy = (DynamicObject)param.get("fileDy");

            Long id = fileDy.getLong("id");
            if (id == null || id == 0) {
                fileDy.set("id", ids[i]);
            }
            param.put("id", fileDy.getLong("id"));
            fileDy.set("creator", userId);
            fileDy.set("modifier", userId);
        }
    }

    /**
     * Chooses new, modify or change per row by matching stored salary files. Three bulk queries
     * are made: by id (any status and version), by number (current versions), and by person,
     * organisation, payroll region and payroll group (current versions, status not "E"). Matches
     * are then made in memory. On duplicate keys each lookup map keeps the first record.
     */
    private void adjustOpType(List<Map<String, Object>> paramRights) {
        Set<Object> idSet = paramRights.stream().map(param -> {
            return param.get("id");
        }).collect(Collectors.toSet());
        Set<Object> numberSet = paramRights.stream().map(param -> {
            return param.get("number");
        }).collect(Collectors.toSet());

        Set<Object> personIdSet = paramRights.stream().map(param -> {
            // The person id comes from the employee object loaded during conversion, not from the
            // raw map.
            return ((DynamicObject)param.get("fileDy")).getLong("employee.person.id");
        }).collect(Collectors.toSet());
        Set<Object> orgSet = paramRights.stream().map(param -> {
            return param.get("org");
        }).collect(Collectors.toSet());
        Set<Object> payrollregionSet = paramRights.stream().map(param -> {
            return param.get("payrollregion");
        }).collect(Collectors.toSet());
        Set<Object> payrollgroupSet = paramRights.stream().map(param -> {
            return param.get("payrollgroup");
        }).collect(Collectors.toSet());

        QFilter statusFilter = new QFilter("status", "!=", "E");
        QFilter hisCurrFilter = BaseDataHisHelper.getHisCurrFilter();

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        // The full history-data field list is loaded because a matched record replaces the row's
        // object and is what gets saved.
        String selectProperties = SWCHisBaseDataHelper.getSelectProperties(helper.getEntityName());

        // 1...根据id查询
        QFilter filter = new QFilter("id", "in", idSet);
        DynamicObject[] dys = helper.query(selectProperties, new QFilter[] {filter});
        Map<Long, DynamicObject> dysIdMap = Arrays.asList(dys).stream()
            .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (t1, t2) -> t1));

        // 2...根据number查询
        QFilter numberFilter = new QFilter("number", "in", numberSet);
        DynamicObject[] numberDys = helper.query(selectProperties, new QFilter[] {numberFilter, hisCurrFilter});
        Map<String, DynamicObject> dysNumberMap = Arrays.asList(numberDys).stream()
            .collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy, (t1, t2) -> t1));

        // 3...根据mainKey查询
        QFilter mainFilter = new QFilter("employee.person.id", "in", personIdSet);
        mainFilter.and("org.id", "in", orgSet);
        mainFilter.and("payrollregion.id", "in", payrollregionSet);
        mainFilter.and("payrollgroup.id", "in", payrollgroupSet);

        DynamicObject[] mainDys = helper.query(selectProperties, new QFilter[] {mainFilter, statusFilter, hisCurrFilter});
        Map<String, DynamicObject> dysMainMap = Arrays.asList(mainDys).stream()
            .collect(Collectors.toMap(dy -> getUniqueFieldsKey(dy), dy -> dy, (t1, t2) -> t1));

        String msg = ResManager.loadKDString("“档案编号” 值 “{0}” 已存在，请输入其他值。", "SalaryFileSaveValidator_11",
            "swc-hsas-opplugin", new Object[0]);

        for (int i = 0; i < paramRights.size(); i++) {
            Map<String, Object> param = paramRights.get(i);

            Long id = (Long)param.get("id");
            String number = (String)param.get("number");

            // Id without number: an unknown id means create with that id, a known id means update
            // the stored record.
            if (id != null && SWCStringUtils.isEmpty(number)) {
                DynamicObject dyDB = dysIdMap.get(id);
                if (dyDB == null) {
                    // 新增（有id但不存在，则走新增）
                    param.put(OPTYPE, OPTYPE_NEW);
                } else {
                    // 修改（有id则走修改）
                    adjustOpTypeForHasDB(param, dyDB);
                }
            }
            // Id with number: a known id wins and the number is not checked. An unknown id creates
            // a record only if the number is unused; otherwise the row fails, e.g. id 99 unknown
            // and number "SF001" taken gives the duplicate-number message.
            if (id != null && SWCStringUtils.isNotEmpty(number)) {
                DynamicObject dyDB = dysIdMap.get(id);
                DynamicObject dyDBNumber = dysNumberMap.get(number);

                if (dyDB == null) {
                    // 有id并指定了新number（有id但不存在，则走新增）
                    if (dyDBNumber == null) {
                        param.put(OPTYPE, OPTYPE_NEW);
                    } else {
                        // 否则，提示单据编号重复了，不能新增
                        param.put(KEY_SUCCESS, Boolean.FALSE);
                        param.put(KEY_MSG, MessageFormat.format(msg, number));
                    }
                } else {
                    // 修改（有id则走修改）
                    adjustOpTypeForHasDB(param, dyDB);
                }
            }
            // Number only: matched against current versions by number; no match creates a new
            // record.
            if (id == null && SWCStringUtils.isNotEmpty(number)) {
                DynamicObject dyDB = dysNumberMap.get(number);
                if (dyDB == null) {
                    // 新增（无id但有number作为id查询新增，有number但不存在，则走新增）
                    param.put(OPTYPE, OPTYPE_NEW);
                } else {
                    // 修改（无id但有number作为id查询而不是根据mainKey查询）
                    adjustOpTypeForHasDB(param, dyDB);
                }
            }

            // Neither id nor number: the row is matched by its person, organisation, payroll group
            // and payroll region; no match creates a new record.
            if (id == null && SWCStringUtils.isEmpty(number)) {
                DynamicObject fileDy = (DynamicObject)param.get("fileDy");
                if (fileDy != null) {
                    String mainKey = String.valueOf(fileDy.get("employee.person.id")) + '.' + param.get("org") + '.'
                        + param.get("payrollgroup") + '.' + param.get("payrollregion");
                    DynamicObject dyDB = dysMainMap.get(mainKey);
                    if (dyDB == null) {
                        // 新增（无id也无number，则根据mainKey查询有则，则走修改；若无，则新增）
                        param.put(OPTYPE, OPTYPE_NEW);
                    } else {
                        // 修改（无id也无number，则根据mainKey查询有则，则走修改；若无，则新增）
                        adjustOpTypeForHasDB(param, dyDB);
                    }
                }
            }
        }
    }

    /**
     * Dot-joins person, organisation, payroll group and payroll region ids in that order; a
     * missing part appears as "null".
     */
    private String getUniqueFieldsKey(DynamicObject salaryFileDyobj) {
        String personId = salaryFileDyobj.getString("employee.person.id");
        String orgId = salaryFileDyobj.getString("org.id");
        String payRollGroupId = salaryFileDyobj.getString("payrollgroup.id");
        String payRollRegionId = salaryFileDyobj.getString("payrollregion.id");
        StringBuilder sb = new StringBuilder();
        sb.append(personId).append('.').append(orgId).append('.').append(payRollGroupId).append('.')
            .append(payRollRegionId);
        return String.valueOf(sb);
    }

    /**
     * Accepts a stored match only if its four-part key equals the row's. The loaded record, with
     * the caller's fields other than those in ignoreField transferred, then becomes the object to
     * save. Stored status "A" leads to modify and "C" to change. "B", "E" and any other status
     * fail the row with a status-specific message.
     */
    private void adjustOpTypeForHasDB(Map<String, Object> param, DynamicObject dyDB) {
        DynamicObject fileDy = (DynamicObject)param.get("fileDy");
        Set<String> ignoreField = new HashSet<>(16);
        ignoreField.add("boid");
        ignoreField.add("number");
        ignoreField.add("org");
        ignoreField.add("payrollregion");
        ignoreField.add("payrollgroup");
        ignoreField.add("status");
        ignoreField.add("createtime");

        // A row that matched by id or number but names a different person, organisation, group or
        // region fails here instead of silently moving the record.
        if (!getUniqueFieldsKey(dyDB).equals(getUniqueFieldsKey(fileDy))) {
            param.put(KEY_SUCCESS, Boolean.FALSE);
            String errorMsg = ResManager.loadKDString("无法修改“档案编号”、“计薪人员”、“算发薪管理组织”、“发薪管理属地”、“薪资核算组”。",
                "SalaryFileSaveServiceHelper_1", "swc-hsas-business");
            param.put(KEY_MSG, errorMsg);
            return;
        }

        // Rows matched by number or key take the stored id, so later id-based steps refer to the
        // existing record.
        param.put("id", dyDB.getLong("id"));
        String status = dyDB.getString("status");
        String paramStatus = fileDy.getString("status");
        if ("A".equals(status)) {
            // 修改
            param.put(OPTYPE, OPTYPE_MODIFY);
            SWCHisBaseDataHelper.transferDynamicObject(fileDy, dyDB, ignoreField, null);
            // Status is ignored during the transfer, so a caller asking to audit a draft must be
            // applied explicitly; executeOpForSave then routes it through the "C" save path.
            if ("C".equals(paramStatus)) {
                dyDB.set("status", paramStatus);
            }
            param.put("fileDy", dyDB);
        } else if ("C".equals(status)) {
            // 业务变更
            param.put(OPTYPE, OPTYPE_CHANGE);
            SWCHisBaseDataHelper.transferDynamicObject(fileDy, dyDB, ignoreField, null);
            param.put("fileDy", dyDB);
        } else {
            String msg = ResManager.loadKDString("该薪资档案当前状态不能修改。", "SalaryFileSaveServiceHelper_4",
                "swc-hsas-business", new Object[0]);
            if ("B".equals(status)) {
                msg = ResManager.loadKDString("该薪资档案已提交，不能修改。", "SalaryFileSaveServiceHelper_5", "swc-hsas-business",
                    new Object[0]);
            } else if ("E".equals(status)) {
                msg = ResManager.loadKDString("该薪资档案已废弃，不能修改。", "SalaryFileSaveServiceHelper_6", "swc-hsas-business",
                    new Object[0]);
            }
            param.put(KEY_SUCCESS, Boolean.FALSE);
            param.put(KEY_MSG, msg);
        }

        // 修改人
        Long userId = RequestContext.get().getCurrUserId();
        fileDy.set("modifier", userId);
    }

    /**
     * Sorts the rows in place by effective date ("bsed"), earliest first, with missing dates
     * treated as equal. Each row goes into wave n, where n counts earlier rows of the same
     * employee. Example: emp1 Jan, emp2 Feb, emp1 Mar gives wave 0 {emp1 Jan, emp2 Feb} and wave 1
     * {emp1 Mar}. The list sorted is the filtered copy, so the caller's order in "data" is
     * unchanged.
     */
    private Map<Integer, List<Map<String, Object>>> splitParamsByEmpid(List<Map<String, Object>> paramRights) {
        paramRights.sort((o1, o2) -> {
            if (o1 == null || o2 == null) {
                return 0;
            }
            if (o1.get("fileDy") == null || o2.get("fileDy") == null) {
                return 0;
            }
            Date o1Bsed = ((DynamicObject)o1.get("fileDy")).getDate("bsed");
            Date o2Bsed = ((DynamicObject)o2.get("fileDy")).getDate("bsed");
            if (o1Bsed != null && o2Bsed != null) {
                return o1Bsed.compareTo(o2Bsed);
            }
            return 0;
        });

        Map<Integer, List<Map<String, Object>>> batchDyMap = new HashMap<>(16);
        Map<Long, Integer> batchRls = new HashMap<>(16);

        for (Map<String, Object> dy : paramRights) {
            Long employeeId = (Long)dy.get("employee");
            Integer batch = batchRls.get(employeeId);
            if (batch == null) {
                batch = -1;
            }
            // The first row of an employee gets batch 0 (-1 plus 1), the next one 1, and so on.
            batch = batch + 1;
            batchRls.put(employeeId, batch);

            List<Map<String, Object>> dys = batchDyMap.get(batch);
            if (dys == null) {
                dys = new ArrayList<>(10);
            }
            dys.add(dy);
            batchDyMap.put(batch, dys);
        }
        return batchDyMap;
    }

    /**
     * Keeps rows whose flag is absent or TRUE, in a new list that shares the same map objects.
     */
    private List<Map<String, Object>> filterRights(List<Map<String, Object>> params) {
        return params.stream().filter(o1 -> o1.get(KEY_SUCCESS) == null || (Boolean)o1.get(KEY_SUCCESS))
            .collect(Collectors.toList());
    }

    /**
     * Checks raw maps in a fixed order, and the first failure sets the flag and message and skips
     * the rest for that row. The checks are: id length, employee present and not 0, "bsed"
     * present, and "empIsEndWhenStopPay" being the text "1" or "0". Then every field is checked:
     * base-data values are parsed to Long and replace the map value, and text values longer than
     * their field length fail.
     */
    private void validateParams(List<Map<String, Object>> params) {
        final String FN_METHOD = "validateParams";

        String msgEmployee = ResManager.loadKDString("请填写“计薪人员”。", "SalaryFileSaveServiceHelper_7",
            "swc-hsas-business", new Object[0]);
        String msgBsed = ResManager.loadKDString("请填写生效日期。", "SalaryFileSaveServiceHelper_8",
            "swc-hsas-business", new Object[0]);

        String overMaxLengthMsg = ResManager.loadKDString("“{0}”的值超过{1}位最大长度。",
            "SalaryFileSaveServiceHelper_12", "swc-hsas-business");
        String dataTypeErrMsg = ResManager.loadKDString("“{0}”的值转换失败，请检查数据类型和长度。",
            "SalaryFileSaveServiceHelper_13", "swc-hsas-business");

        String empIsEndErrMsg = ResManager.loadKDString("“岗位是否算薪结束当停止算薪时”参数错误，请检查数据。",
            "SalaryFileSaveServiceHelper_17", "swc-hsas-business");

        Map<String, IDataEntityProperty> fieldProps =
            EntityMetadataCache.getDataEntityType("hsas_salaryfile").getFields();

        for (Map<String, Object> param : params) {
            Object valId = param.get("id");
            // 19 is the digit count of Long.MAX_VALUE (9223372036854775807), so longer ids cannot
            // be longs.
            if (valId != null && String.valueOf(valId).length() > 19) {
                param.put(KEY_SUCCESS, Boolean.FALSE);
                param.put(KEY_MSG, MessageFormat.format(overMaxLengthMsg, "id", 19));
                continue;
            }

            Object valEmp = param.get("employee");
            if (valEmp == null) {
                param.put(KEY_SUCCESS, Boolean.FALSE);
                param.put(KEY_MSG, msgEmployee);
                continue;
            }
            // Only values of at most 19 characters are parsed here. A longer or non-numeric
            // employee value is left to the base-data parse below, which marks the row as failed.
            if (String.valueOf(valEmp).length() <= 19) {
                try {
                    if (Long.parseLong(String.valueOf(valEmp)) == 0) {
                        param.put(KEY_SUCCESS, Boolean.FALSE);
                        param.put(KEY_MSG, msgEmployee);
                        continue;
                    }
                } catch (NumberFormatException ex) {
                    LOG.error(FN_METHOD + " error...", ex);
                }
            }

            Object valBsed = param.get("bsed");
            if (valBsed == null) {
                param.put(KEY_SUCCESS, Boolean.FALSE);
                param.put(KEY_MSG, msgBsed);
                continue;
            }

            Object isEnd = param.get("empIsEndWhenStopPay");
            if (isEnd != null) {
                // Only a String passes, so an Integer 1 fails while "1" passes.
                if (!(isEnd instanceof String) || !("1".equals(String.valueOf(isEnd)) || "0".equals(String.valueOf(isEnd)))) {
                    param.put(KEY_SUCCESS, Boolean.FALSE);
                    param.put(KEY_MSG, empIsEndErrMsg);
                    continue;
                }
            }
            // Stops at the first failing field so the message names that field.
            for (Map.Entry<String, IDataEntityProperty> prop : fieldProps.entrySet()) {
                String pkey = prop.getKey();
                IDataEntityProperty propval = prop.getValue();
                Object pValue = param.get(pkey);
                if (pValue == null) {
                    continue;
                }
                if (propval instanceof BasedataProp) {
                    try {
                        // Converting to Long matters later: convertToFileDy only takes base-data
                        // values that are Long instances.
                        param.put(pkey, Long.parseLong(String.valueOf(pValue)));
                    } catch (Exception ex) {
                        LOG.error(FN_METHOD + " error...", ex);
                        param.put(KEY_SUCCESS, Boolean.FALSE);
                        param.put(KEY_MSG,
                            MessageFormat.format(dataTypeErrMsg, propval.getDisplayName().getLocaleValue()));
                        break;
                    }
                    continue;
                }
                if (propval instanceof TextProp) {
                    int maxLength = ((TextProp)propval).getMaxLenth();
                    if (String.valueOf(pValue).length() > maxLength) {
                        param.put(KEY_SUCCESS, Boolean.FALSE);
                        param.put(KEY_MSG, MessageFormat.format(overMaxLengthMsg,
                            propval.getDisplayName().getLocaleValue(), maxLength));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Checks references on the converted object. The position's employee must equal the file's
     * employee, and the employee group's business field id must equal 107010. Both checks run, so
     * when both fail the second message replaces the first.
     */
    private void validateFileDy(List<Map<String, Object>> params) {
        String msgEmployee = ResManager.loadKDString("所填写的计薪人员不存在该主要岗位，请重新填写。", "SalaryFileSaveServiceHelper_9",
            "swc-hsas-business", new Object[0]);
        String msgEmpG = ResManager.loadKDString("所填写的“计薪人员组”的所属业务类型不是算发薪管理，请重新填写。", "SalaryFileSaveServiceHelper_10",
            "swc-hsas-business", new Object[0]);

        for (Map<String, Object> param : params) {
            DynamicObject fileDy = (DynamicObject)param.get("fileDy");

            // 该岗位必须为任职岗
            Long empEmployeeId = fileDy.getLong("depemp.employee.id");
            if (fileDy.getLong("employee.id") != empEmployeeId) {
                param.put(KEY_SUCCESS, Boolean.FALSE);
                param.put(KEY_MSG, msgEmployee);
            }

            Long calcPurpose = 107010L;
            if (fileDy.getLong("empgroup.bussinessfield.id") != calcPurpose) {
                param.put(KEY_SUCCESS, Boolean.FALSE);
                param.put(KEY_MSG, msgEmpG);
            }
        }
    }

    /**
     * Applies only to rows whose "empIsEndWhenStopPay" is the text "1". New and draft modify rows
     * are always rejected. Change rows are rejected only when the salary calculation style is "1".
     * It must run after adjustOpType because the outcome depends on the op type.
     */
    private void validateFileDyBeforeCallOp(List<Map<String, Object>> params) {
        String empIsEndForNewMsg = ResManager.loadKDString("新增薪资档案时，主要岗位不允许算薪结束。",
            "SalaryFileSaveServiceHelper_14", "swc-hsas-business");
        String empIsEndForModifyMsg = ResManager.loadKDString("数据状态不是已审核，主要岗位不允许算薪结束。",
            "SalaryFileSaveServiceHelper_15", "swc-hsas-business");
        String empIsEndForNormalMsg = ResManager.loadKDString("正常算薪时，主要岗位不允许算薪结束。",
            "SalaryFileSaveServiceHelper_16", "swc-hsas-business");

        for (Map<String, Object> param : params) {
            Object isEnd = param.get("empIsEndWhenStopPay");
            if (!(isEnd instanceof String) || !"1".equals(String.valueOf(isEnd))) {
                continue;
            }

            String opType = (String)param.get(OPTYPE);

            DynamicObject fileDy = (DynamicObject)param.get("fileDy");
            String salarycalstyle = fileDy.getString("salarycalcstyle.salarycalstyle");

            String errorMsg = null;
            if (OPTYPE_NEW.equals(opType)) {
                errorMsg = empIsEndForNewMsg;
            } else if (OPTYPE_MODIFY.equals(opType)) {
                errorMsg = empIsEndForModifyMsg;
            } else if (OPTYPE_CHANGE.equals(opType)) {
                if ("1".equals(salarycalstyle)) {
                    errorMsg = empIsEndForNormalMsg;
                }
            }

            if (errorMsg != null) {
                param.put(KEY_SUCCESS, Boolean.FALSE);
                param.put(KEY_MSG, errorMsg);
            }
        }
    }

    /**
     * Fills derived fields without failing any row. It copies the map id (possibly null) to the
     * object, sets "paystatus" from the calculation style, and sets "isescrowstaff" to whether the
     * admin org differs from the position's org team. Empty, "B" or "E" status becomes "A", and
     * empty "enable" becomes "1".
     */
    private void completeFileDy(List<Map<String, Object>> params) {
        DynamicObject fileDy = null;
        for (int i = 0; i < params.size(); i++) {
            Map<String, Object> param = params.get(i);
            fileDy = (DynamicObject)param.get("fileDy");
            fileDy.set("id", param.get("id"));

            fileDy.set("paystatus", fileDy.get("salarycalcstyle.salarycalstyle"));
            if (fileDy.getLong("adminorg.id") == fileDy.getLong("depemp.orgteam.id")) {
                fileDy.set("isescrowstaff", Boolean.FALSE);
            } else {
                fileDy.set("isescrowstaff", Boolean.TRUE);
            }

            String status = fileDy.getString("status");
            if (SWCStringUtils.isEmpty(status)) {
                fileDy.set("status", "A");
            } else if ("B".equals(status) || "E".equals(status)) {
                fileDy.set("status", "A");
            }
            if (SWCStringUtils.isEmpty(fileDy.getString("enable"))) {
                fileDy.set("enable", "1");
            }
        }
    }

    /**
     * Works in two passes. The first builds an empty salary file object per row, copies plain
     * values, parses dates, sets raw base-data ids and collects the ids per base-data field. Then
     * one query per base-data field loads valid records, plus position-organisation relations by
     * "depemp" id. The second pass replaces each raw id with its loaded record or fails the row.
     */
    private void convertToFileDy(List<Map<String, Object>> params) {
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        Map<String, IDataEntityProperty> fieldProps =
            EntityMetadataCache.getDataEntityType("hsas_salaryfile").getFields();

        Map<BasedataProp, Set<Long>> bdValue = new HashMap<>(16);
        Map<String, Map<Long, DynamicObject>> bdValueDB = new HashMap<>(16);

        DynamicObject fileDy = null;
        for (int i = 0; i < params.size(); i++) {
            Map<String, Object> param = params.get(i);
            fileDy = fileHelper.generateEmptyDynamicObject();
            param.put("fileDy", fileDy);

            for (Map.Entry<String, IDataEntityProperty> prop : fieldProps.entrySet()) {
                String pkey = prop.getKey();
                IDataEntityProperty propval = prop.getValue();
                // Every base-data field gets an id set even when no row supplies a value, so the
                // second pass always finds a lookup map for it.
                if (propval instanceof BasedataProp) {
                    Set<Long> values = bdValue.get(propval);
                    if (values == null) {
                        values = new HashSet<>(16);
                        bdValue.put((BasedataProp)propval, values);
                    }
                    Object pValue = param.get(pkey);
                    if (pValue instanceof Long) {
                        values.add(Long.parseLong(String.valueOf(pValue)));

                        fileDy.set(pkey, pValue);
                    }
                } else if (propval instanceof DateProp) {
                    dealDateValue(fileDy, param, pkey);
                } else {
                    fileDy.set(pkey, param.get(pkey));
                }
            }
        }

        for (Map.Entry<BasedataProp, Set<Long>> bdProp : bdValue.entrySet()) {
            BasedataProp prop = bdProp.getKey();

            SWCDataServiceHelper helper = new SWCDataServiceHelper(prop.getBaseEntityId());

            QFilter filter = new QFilter("id", "in", bdProp.getValue());
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(helper.getEntityName());
            Set<String> fieldSet = mainEntityType.getFields().keySet();

            // Where the target entity has these fields, only enabled, status "C" and
            // current-version records count as valid; "bos_org" and "haos_adminorghr" are exempt
            // from the enabled check.
            if (fieldSet.contains("enable") && !"bos_org".equals(prop.getBaseEntityId())
                && !"haos_adminorghr".equals(prop.getBaseEntityId())) {
                filter.and("enable", "=", "1");
            }

            if (fieldSet.contains("status")) {
                filter.and("status", "=", "C");
            }
            if (fieldSet.contains("iscurrentversion")) {
                filter.and("iscurrentversion", "=", "1");
            }

            DynamicObject[] dys = helper.query(SWCHisBaseDataHelper.getSelectProperties(prop.getBaseEntityId()),
                new QFilter[] {filter});
            Map<Long, DynamicObject> dysIdMap = Arrays.asList(dys).stream()
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (t1, t2) -> t1));

            // Stored under the property name, which the second pass reads back using the field
            // key.
            bdValueDB.put(prop.getName(), dysIdMap);
        }

        // 任职任岗 (depemp.employee)
        Set<Long> depEmpIds = null;
        for (Map.Entry<BasedataProp, Set<Long>> bdProp : bdValue.entrySet()) {
            if ("depemp".equals(bdProp.getKey().getName())) {
                depEmpIds = bdProp.getValue();
            }
        }
        SWCDataServiceHelper empPosOrgRelHr = new SWCDataServiceHelper("hsas_empposorgrelhr");
        // Only current, data-status "1" relations count, keyed by "depemp" id and stored under
        // "empposinfo".
        QFilter depEmpIdFilter = new QFilter("depemp.id", "in", depEmpIds);
        QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        DynamicObject[] empPosOrgs =
            empPosOrgRelHr.query(new QFilter[] {depEmpIdFilter, isCurrentVersionFilter, dataStatusFilter});
        Map<Long, DynamicObject> dysIdMap = Arrays.asList(empPosOrgs).stream()
            .collect(Collectors.toMap(dy -> dy.getLong("depemp.id"), dy -> dy, (t1, t2) -> t1));
        bdValueDB.put("empposinfo", dysIdMap);

        String bdNotFindMsg = ResManager.loadKDString("“{0}”不存在或不是有效状态。", "SalaryFileSaveServiceHelper_11",
            "swc-hsas-business", new Object[0]);

        for (int i = 0; i < params.size(); i++) {
            Map<String, Object> param = params.get(i);
            // At this point only date parsing can have set a flag, so this skips rows already
            // failed there.
            if (param.containsKey(KEY_SUCCESS)) {
                continue;
            }

            fileDy = (DynamicObject)param.get("fileDy");
            for (Map.Entry<String, IDataEntityProperty> prop : fieldProps.entrySet()) {
                String pkey = prop.getKey();
                IDataEntityProperty propval = prop.getValue();
                if (!(propval instanceof BasedataProp)) {
                    continue;
                }
                Object pValue = param.get(pkey);
                if (pValue instanceof Long) {
                    // A loaded record replaces the raw id. A missing one fails the row, but the
                    // loop goes on, so with two bad fields the message names the later one.
                    DynamicObject bdValueTmp = bdValueDB.get(pkey).get(pValue);

                    if (bdValueTmp != null) {
                        fileDy.set(pkey, bdValueTmp);
                    } else {
                        param.put(KEY_SUCCESS, Boolean.FALSE);
                        param.put(KEY_MSG,
                            MessageFormat.format(bdNotFindMsg, propval.getDisplayName().getLocaleValue()));
                    }
                }

                // Fills "empposinfo" from the relation matching the row's "depemp" id; with no
                // match the field is set to null.
                if ("empposinfo".equals(pkey)) {
                    Object pValueEmp = param.get("depemp");
                    if (pValueEmp instanceof Long) {
                        fileDy.set(pkey, bdValueDB.get("empposinfo").get(pValueEmp));
                    }
                }
            }
        }
    }

    /**
     * Strings go through SWCDateTimeUtils.parseDate, while other values are used as dates
     * directly. Unparseable text or a year after 2999 fails the row, e.g. "3000-01-01" fails. The
     * field is set in every case, to null on failure.
     */
    private void dealDateValue(DynamicObject fileDy, Map<String, Object> param, String pkey) {
        Object pValue = param.get(pkey);
        if (pValue == null) {
            return;
        }

        String errorMsg = ResManager.loadKDString("格式错误，正确格式：2023/12/31 或者 2023-12-31", "BizDataFailStatusEnum_4108",
            "swc-hsbp-common");

        if (pValue instanceof String) {
            try {
                pValue = SWCDateTimeUtils.parseDate(String.valueOf(pValue));
            } catch (ParseException e) {
                LOG.error("SalaryFileSaveServiceHelper.convertToFileDy.parseDateValue error...2...", e);
                param.put(KEY_SUCCESS, Boolean.FALSE);
                param.put(KEY_MSG, errorMsg);
                pValue = null;
            }
        }
        if (pValue != null) {
            Calendar ca = Calendar.getInstance();
            ca.setTime((Date)pValue);
            if (ca.get(Calendar.YEAR) > 2999) {
                LOG.error("SalaryFileSaveServiceHelper.convertToFileDy.parseDateValue error...3...{}",
                    SWCDateTimeUtils.format((Date)pValue));
                pValue = null;
                param.put(KEY_SUCCESS, Boolean.FALSE);
                param.put(KEY_MSG, errorMsg);
            }
        }

        fileDy.set(pkey, pValue);
    }

    /**
     * Runs the named operation once for all given rows inside a required transaction, without
     * interaction or permission checks, with the status argument and the valid stop-pay flags
     * passed as options. On any exception the transaction is marked for rollback and every row in
     * the list fails with the exception text.
     */
    private void executeOp(String opName, List<Map<String, Object>> waitParams, String status) {
        if (waitParams == null || waitParams.size() == 0) {
            return;
        }
        final String FN_METHOD = "executeOp";

        TXHandle txHandle = TX.required();
        try {
            List<DynamicObject> waitDys = new ArrayList<>(10);
            Map<String, String> empIsEndWhenStopPayMap = new HashMap<>(16);

            // Results come back as primary keys, so rows are found again by their object's id;
            // this relies on each row having a distinct id.
            Map<Long, Map<String, Object>> waitMap = new HashMap<>(16);
            for (Map<String, Object> param : waitParams) {
                DynamicObject fileDyObj = (DynamicObject)param.get("fileDy");
                waitDys.add(fileDyObj);
                waitMap.put(fileDyObj.getLong("id"), param);

                Object isEnd = param.get("empIsEndWhenStopPay");
                if (isEnd instanceof String
                    && ("1".equals(String.valueOf(isEnd)) || "0".equals(String.valueOf(isEnd)))) {
                    // Flags are keyed by the id as text and sent as one JSON object in the
                    // operation options.
                    empIsEndWhenStopPayMap.put(fileDyObj.getString("id"), String.valueOf(isEnd));
                }
            }

            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
            operateOption.setVariableValue("ishasright", String.valueOf(true));
            operateOption.setVariableValue("skipCheckDataPermission", Boolean.toString(true));
            operateOption.setVariableValue("OPERATE_SRC", "salaryFileServiceHelper.saveSalaryFile");
            operateOption.setVariableValue("status", status);
            operateOption.setVariableValue("empIsEndWhenStopPay", JSON.toJSONString(empIsEndWhenStopPayMap));

            OperationServiceImpl opImpl = new OperationServiceImpl();
            OperationResult operationResult =
                opImpl.localInvokeOperation(opName, waitDys.toArray(new DynamicObject[0]), operateOption);

            dealOperationResult(opName, operationResult, waitMap);
        } catch (Exception e) {
            LOG.error("SalaryFileSaveServiceHelper." + FN_METHOD + "...error...", e);
            txHandle.markRollback();

            for (Map<String, Object> param : waitParams) {
                param.put(KEY_SUCCESS, Boolean.FALSE);
                param.put(KEY_MSG, "RuntimeException...message：" + e.getMessage());
            }
        } finally {
            txHandle.close();
        }
    }

    /**
     * Marks each successful key TRUE with an empty message. Each error or validation entry marks
     * its row FALSE and appends its text, so two entries "x" and "y" give "xy". A row in neither
     * list stays undecided and counts as waiting.
     */
    private void dealOperationResult(String opName, OperationResult operationResult,
        Map<Long, Map<String, Object>> waitMap) {
        for (Object pkId : operationResult.getSuccessPkIds()) {
            Map<String, Object> param = waitMap.get(Long.parseLong(String.valueOf(pkId)));
            param.put(KEY_SUCCESS, Boolean.TRUE);
            param.put(KEY_MSG, "");
        }
        List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
        for (IOperateInfo operateInfo : operateInfos) {
            Object pkId = Long.parseLong(String.valueOf(operateInfo.getPkValue()));
            Map<String, Object> param = waitMap.get(Long.parseLong(String.valueOf(pkId)));
            param.put(KEY_SUCCESS, Boolean.FALSE);
            param.put(KEY_MSG, (param.get(KEY_MSG) == null ? "" : param.get(KEY_MSG)) + operateInfo.getMessage());
        }

        String sucessMsg =
            ResManager.loadKDString("保存成功。", "SalaryFileSaveServiceHelper_2", "swc-hsas-business", new Object[0]);
        String cancelMsg =
            ResManager.loadKDString("取消了操作", "PersonImportDataTask_12", "swc-hsas-business", new Object[0]);
        String validateMsg = ResManager.loadKDString("数据校验发现错误。", "EntityOperateService_11",
            "bos-mservice-operation", new Object[0]);
        // An overall message that is not the save-success, cancel or validation-error text fails
        // every row in the call and overrides any per-row success.
        String msg = operationResult.getMessage();
        if (StringUtils.isNotEmpty(msg) && !msg.contains(sucessMsg) && !msg.contains(cancelMsg)
            && !msg.contains(validateMsg)) {
            for (Map<String, Object> param : waitMap.values()) {
                param.put(KEY_SUCCESS, Boolean.FALSE);
                param.put(KEY_MSG, msg);
            }
        }
    }

}
