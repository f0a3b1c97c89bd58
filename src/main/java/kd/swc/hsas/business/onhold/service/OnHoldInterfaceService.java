/*
 * Checks batches of on-hold (deferred pay) requests from external callers and hands the rows that
 * pass to OnHoldBillInterfaceService, which saves, submits or releases the bills. addOnHoldData
 * runs a chain of filters. Each filter reads the list that survived the previous one, adds a
 * failure map to the shared resultList for every row it rejects, and fills a new survivor list for
 * the next step. If a step leaves no survivors, the call returns success true, message "ok" and
 * the failures collected so far. Rows that pass every filter get unique codes and are turned into
 * one JSON object keyed by employee id. Rows the bill service does not reject are then reported as
 * successes. releaseOnHoldData runs a shorter chain and ends by checking that releasable on-hold
 * bills exist.
 */
package kd.swc.hsas.business.onhold.service;

import static kd.swc.hsbp.common.enums.OnHoldFailStatusEnum.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldFailStatusEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * @Description 外部系统通过接口进行薪资档案暂缓发薪或批算暂缓发薪操作
 */
public class OnHoldInterfaceService {

    /**
     * Instance logger that records the raw request, the bill service's answer and the intermediate
     * result and survivor lists.
     */
    public final Log log = LogFactory.getLog(OnHoldInterfaceService.class);

    /**
     * Upper limit on data rows per call. Both entry points reject a larger payload as a whole with
     * FAILSTATUS_1004, whose text is formatted with this value. For example, 500 rows are accepted
     * and 501 are rejected.
     */
    private static final  int BATCHSIZE = 500;

    /**
     * Status strings with the same values as the "status" field of result maps: "1" marks a row
     * reported as succeeded, "0" a row that failed.
     */
    public static final String OPSTATUS_SUCC = "1";
    public static final String OPSTATUS_FAIL = "0";

    /**
     * 新增暂缓发薪申请数据接口
     * @param params 接口传入的参数
     * @return 返回结果
     */
    public Map<String, Object> addOnHoldData(Map<String, Object> params) {
        // The request map carries "data" (a list of row maps), "issubmit" and the optional
        // "failstrategy". Each row map may hold salaryfileid, caltaskid, operate, isallowcal,
        // onholdstartdate, releasedate, remark and the two reason ids.
        log.info("OnHoldInterfaceService addOnHoldData params is :{}", JSON.toJSON(params));
        Map<String, Object> responseMap = new HashMap<>(16);
        // Unchecked cast: "data" must be a List of maps. A null or empty list fails the whole
        // request with success false and a null errorcode, and no "result" key is set.
        List<Map<String, Object>> dataMapList = (List<Map<String, Object>>)params.get("data");
        if (CollectionUtils.isEmpty(dataMapList)) {
            buildErrorResponseMap(responseMap, Boolean.FALSE, null, "data is empty");
            return responseMap;
        }
        // issubmit is read with a plain String cast, so a non-string value throws
        // ClassCastException rather than producing an error response. A missing value is a
        // request-level error (1022) and any value other than "0" or "1" is another (1007), and
        // neither creates row results.
        String isSubmit = (String)params.get("issubmit");
        if (SWCStringUtils.isEmpty((String)isSubmit)) {
            buildErrorResponseMap(responseMap, Boolean.FALSE, FAILSTATUS_1022.getCode(), OnHoldFailStatusEnum.getDesc(FAILSTATUS_1022.getCode()));
            return responseMap;
        }
        if (!SWCStringUtils.equals(isSubmit, "0") && !SWCStringUtils.equals(isSubmit, "1")) {
            buildErrorResponseMap(responseMap, Boolean.FALSE, FAILSTATUS_1007.getCode(), OnHoldFailStatusEnum.getDesc(FAILSTATUS_1007.getCode()));
            return responseMap;
        }
        // failstrategy is optional and defaults to "0". Only "0" and "1" are accepted, anything
        // else fails the request with 1026. "1" stops success entries from being reported once any
        // row has failed, as the branches after the bill call show.
        String failStrategy = MapUtils.getString(params, "failstrategy");
        if (SWCStringUtils.isNotEmpty(failStrategy)) {
            if (!SWCStringUtils.equals(failStrategy, "0") && !SWCStringUtils.equals(failStrategy, "1")) {
                buildErrorResponseMap(responseMap, Boolean.FALSE, FAILSTATUS_1026.getCode(), OnHoldFailStatusEnum.getDesc(FAILSTATUS_1026.getCode()));
                return responseMap;
            }
        } else {
            failStrategy = "0";
        }
        //数据超过500条时返回错误
        if (dataMapList.size() > BATCHSIZE) {
            String errorCode = FAILSTATUS_1004.getCode();
            String msg = MessageFormat.format(OnHoldFailStatusEnum.getDesc(errorCode), BATCHSIZE);
            buildErrorResponseMap(responseMap, Boolean.FALSE, errorCode, msg);
            return responseMap;
        }
        //存储检查结果
        List<Map<String, Object>> resultList = new ArrayList<>(dataMapList.size());
        //存储时间格式符合要求的数据
        List<Map<String, Object>> dateFormateSucList = new ArrayList<>(dataMapList.size());
        //检查日期数据格式
        checkDateFormate(resultList, dataMapList, dateFormateSucList);
        // Every empty-survivor return below answers success true with message "ok". Row-level
        // failures are reported only through the "result" list, never through the top-level
        // success flag.
        if (dateFormateSucList.size() == 0) {
            responseMap.put("success", Boolean.TRUE);
            responseMap.put("message", "ok");
            responseMap.put("result", resultList);
            return responseMap;
        }
        List<Map<String, Object>> mustInputSucList = new ArrayList<>(dateFormateSucList.size());
        //检查必录项
        checkMustInput(resultList, dateFormateSucList, mustInputSucList);
        if (mustInputSucList.size() == 0) {
            responseMap.put("success", Boolean.TRUE);
            responseMap.put("message", "ok");
            responseMap.put("result", resultList);
            return responseMap;
        }
        List<Map<String, Object>> salaryFileSucList = new ArrayList<>(mustInputSucList.size());
        //检查薪资档案
        Map<Long, String> salaryFileIdAndNumberRelMap = new HashMap<>(16);
        // Distinct salary file ids are collected so that one query covers the batch. Several rows
        // naming the same file share one id in the set.
        Set<Long> checkSalaryFileIdSet = mustInputSucList.stream().map(map -> {
            return MapUtils.getLong(map, "salaryfileid");
        }).collect(Collectors.toSet());
        // Besides filtering, this fills salaryFileIdAndNumberRelMap with id-to-number pairs.
        // calPersonCheck later uses these numbers to format its error text.
        checkSalaryFileExists(checkSalaryFileIdSet, resultList, salaryFileSucList, mustInputSucList, salaryFileIdAndNumberRelMap);
        if (salaryFileSucList.size() == 0) {
            responseMap.put("success", Boolean.TRUE);
            responseMap.put("message", "ok");
            responseMap.put("result", resultList);
            return responseMap;
        }
        List<Map<String, Object>> calTaskSucList = new ArrayList<>(salaryFileSucList.size());
        //检查批算任务
        Map<Long, String> calTaskIdAndNumberRelMap = new HashMap<>(16);
        // Fills calTaskIdAndNumberRelMap with the numbers of tasks found, used for the same error
        // text. Rows without a task id, or with task id 0, pass this step untouched.
        checkCalTaskExists(resultList, calTaskSucList, salaryFileSucList, calTaskIdAndNumberRelMap);
        if (calTaskSucList.size() == 0) {
            responseMap.put("success", Boolean.TRUE);
            responseMap.put("message", "ok");
            responseMap.put("result", resultList);
            return responseMap;
        }
        List<Map<String, Object>> operateSucList = new ArrayList<>(calTaskSucList.size());
        //检查操作类型取值范围
        operateRangeCheck(resultList, operateSucList, calTaskSucList);
        if (operateSucList.size() == 0) {
            responseMap.put("success", Boolean.TRUE);
            responseMap.put("message", "ok");
            responseMap.put("result", resultList);
            return responseMap;
        }
        List<Map<String, Object>> isAllowCalSucList = new ArrayList<>(operateSucList.size());
        //检查是否允许算薪取值范围
        isAllowCalRangeCheck(resultList, isAllowCalSucList, operateSucList);
        if (isAllowCalSucList.size() == 0) {
            responseMap.put("success", Boolean.TRUE);
            responseMap.put("message", "ok");
            responseMap.put("result", resultList);
            return responseMap;
        }
        List<Map<String, Object>> onHoldReasonSucList = new ArrayList<>(isAllowCalSucList.size());
        //检查暂缓原因是否存在
        onHoldReasonCheck(resultList, onHoldReasonSucList, isAllowCalSucList);
        if (onHoldReasonSucList.size() == 0) {
            responseMap.put("success", Boolean.TRUE);
            responseMap.put("message", "ok");
            responseMap.put("result", resultList);
            return responseMap;
        }
        List<Map<String, Object>> remarkSucList = new ArrayList<>(onHoldReasonSucList.size());
        //检查暂缓原因长度
        remarkLengthCheck(resultList, remarkSucList, onHoldReasonSucList);
        if (remarkSucList.size() == 0) {
            responseMap.put("success", Boolean.TRUE);
            responseMap.put("message", "ok");
            responseMap.put("result", resultList);
            return responseMap;
        }
        List<Map<String, Object>> onHoldSucList = new ArrayList<>(remarkSucList.size());
        //检查操作类型与批算任务是否满足数据
        operateAndCalTaskCheck(resultList, onHoldSucList, remarkSucList);
        if (onHoldSucList.size() == 0) {
            responseMap.put("success", Boolean.TRUE);
            responseMap.put("message", "ok");
            responseMap.put("result", resultList);
            return responseMap;
        }
        List<Map<String, Object>> repeatSucList = new ArrayList<>(onHoldSucList.size());
        //检查重复暂缓数据
        repeatOnHoldData(onHoldSucList, repeatSucList);
        if (repeatSucList.size() == 0) {
            responseMap.put("success", Boolean.TRUE);
            responseMap.put("message", "ok");
            responseMap.put("result", resultList);
            return responseMap;
        }
        List<Map<String, Object>> calPersonSucList = new ArrayList<>(repeatSucList.size());
        //检查批算任务是否包含薪资档案
        calPersonCheck(resultList, calPersonSucList, repeatSucList, salaryFileIdAndNumberRelMap, calTaskIdAndNumberRelMap);
        if (calPersonSucList.size() == 0) {
            responseMap.put("success", Boolean.TRUE);
            responseMap.put("message", "ok");
            responseMap.put("result", resultList);
            return responseMap;
        }
        // One generated code is needed per surviving row because codes are assigned by position.
        // The count check guards that pairing before any JSON is built.
        int checkSucSize = calPersonSucList.size();
        List<String> onHoldUniqueCodeList = this.getOnHoldCodes("onHoldUniqueCode", checkSucSize);
        if (onHoldUniqueCodeList == null || onHoldUniqueCodeList.size() != checkSucSize) {
            log.info("getOnHoldCodes error!");
            return responseMap;
        }
        // Row i gets code i. The code is copied into each JSON detail built for the row.
        // buildResultList then treats any result entry carrying that code as a failure of the row.
        for (int index = 0; index < checkSucSize; index++) {
            Map<String, Object> checkSucMap = calPersonSucList.get(index);
            checkSucMap.put("onholduniquecode", onHoldUniqueCodeList.get(index));
        }
        //根据薪资档案对数据进行分组，方便在后续处理时使用
        Map<Long, List<Map<String, Object>>> allOnHoldDataBySalaryFile = this.buildDataBySalaryFile(calPersonSucList);
        //存储人员ID
        List<String> employeeIdList = new ArrayList<>(calPersonSucList.size());
        //构建暂缓发薪单据数据
        JSONObject onHoldJsonObj = new JSONObject();
        // Fills onHoldJsonObj with one entry per employee id string. Each entry holds person name
        // and number plus salaryfileList and/or caltableList detail arrays built from the rows.
        this.buildOnHoldInfo(onHoldJsonObj, employeeIdList, allOnHoldDataBySalaryFile, calPersonSucList);
        //保存或提交暂缓发薪单据数据
        OnHoldBillInterfaceService onHoldService = new OnHoldBillInterfaceService();
        // The number of validation failures before the bill call. The growth of resultList after
        // the call is the number of entries the bill service appended.
        int checkFailSize = resultList.size();
        Map<String, Object> onholdMap = null;
        // "0" saves and "1" submits. issubmit was limited to these two values at the start. Both
        // calls receive resultList and failStrategy together with the JSON and the employee ids.
        if (SWCStringUtils.equals(isSubmit, "0")) {
            onholdMap = onHoldService.saveOnHold(onHoldJsonObj, employeeIdList, resultList, failStrategy);
        } else {
            onholdMap = onHoldService.submitOnHold(onHoldJsonObj, employeeIdList, resultList, failStrategy);
        }
        log.info("onHoldInterfaceService save onhold data is:{}", onholdMap);
        log.info("onHoldInterfaceService result is:{}", resultList);
        log.info("onHoldInterfaceService checkSuc is:{}", calPersonSucList);
        // When every row that passed validation failed in the bill checks, the result list is
        // returned as it stands and no success entries are appended. Only the internal unique
        // code is stripped first.
        if (resultList.size() - checkFailSize == calPersonSucList.size()) {
            // Example: with 3 validation failures and 4 surviving rows, if the bill service
            // appends 4 entries the list grows to 7, 7 - 3 equals 4, and this branch is taken.
            for (Map<String, Object> resultMap : resultList) {
                resultMap.remove("onholduniquecode");
            }
            responseMap.put("success", Boolean.TRUE);
            responseMap.put("message", "ok");
            responseMap.put("result", resultList);
            return responseMap;
        }
        // With failstrategy "1", any entry in resultList (from validation or from the bill
        // service) suppresses all success entries. For example, 1 rejected row out of 5 leaves the
        // response with that single failure only.
        if (SWCStringUtils.equals(failStrategy, "1") && resultList.size() > 0) {
            for (Map<String, Object> resultMap : resultList) {
                resultMap.remove("onholduniquecode");
            }
            responseMap.put("success", Boolean.TRUE);
            responseMap.put("message", "ok");
            responseMap.put("result", resultList);
            return responseMap;
        }
        // Otherwise every surviving row whose unique code does not appear among the result entries
        // is appended as a success. buildResultList also removes the internal codes.
        this.buildResultList(resultList, calPersonSucList);
        responseMap.put("success", Boolean.TRUE);
        responseMap.put("message", "ok");
        responseMap.put("result", resultList);
        return responseMap;
    }

    /**
     * 释放暂缓发薪申请数据接口
     * @param params 接口传入的参数
     * @return 返回结果
     */
    public Map<String, Object> releaseOnHoldData(Map<String, Object> params) {
        // Release takes the same "data" list. It has no issubmit parameter, and each row needs
        // only salaryfileid, with caltaskid optional.
        log.info("OnHoldInterfaceService releaseOnHoldData params is :{}", JSON.toJSON(params));
        Map<String, Object> responseMap = new HashMap<>(16);
        List<Map<String, Object>> dataMapList = (List<Map<String, Object>>)params.get("data");
        if (CollectionUtils.isEmpty(dataMapList)) {
            buildErrorResponseMap(responseMap, Boolean.FALSE, null, "data is empty");
            return responseMap;
        }
        // The same 0/1 rule as for adding, but an invalid value is reported with its own code
        // (1032). An empty value defaults to "0".
        String failStrategy = MapUtils.getString(params, "failstrategy");
        if (SWCStringUtils.isNotEmpty(failStrategy)) {
            //失败策略只能是0或者1
            if (!SWCStringUtils.equals(failStrategy, "0") && !SWCStringUtils.equals(failStrategy, "1")) {
                buildErrorResponseMap(responseMap, Boolean.FALSE, FAILSTATUS_1032.getCode(), OnHoldFailStatusEnum.getDesc(FAILSTATUS_1032.getCode()));
                return responseMap;
            }
        } else {
            failStrategy = "0";
        }
        //数据超过500条时返回错误
        if (dataMapList.size() > BATCHSIZE) {
            String errorCode = FAILSTATUS_1004.getCode();
            String msg = MessageFormat.format(OnHoldFailStatusEnum.getDesc(errorCode), BATCHSIZE);
            buildErrorResponseMap(responseMap, Boolean.FALSE, errorCode, msg);
            return responseMap;
        }
        // The release chain is shorter: required salary file id, salary file status, task
        // existence and type, then the existence of a releasable on-hold bill.
        List<Map<String, Object>> resultList = new ArrayList<>(dataMapList.size());
        List<Map<String, Object>> mustInputSucList = new ArrayList<>(dataMapList.size());
        //检查必录项
        checkSalaryFileMustInput(resultList, dataMapList, mustInputSucList);
        if (mustInputSucList.size() == 0) {
            responseMap.put("success", Boolean.TRUE);
            responseMap.put("message", "ok");
            responseMap.put("result", resultList);
            return responseMap;
        }
        List<Map<String, Object>> salaryFileSucList = new ArrayList<>(mustInputSucList.size());
        //检查薪资档案
        Map<Long, String> salaryFileIdAndNumberRelMap = new HashMap<>(16);
        // Same distinct-id collection as for adding. The salary file id set is filled before
        // checkSalaryFileExists queries it.
        Set<Long> checkSalaryFileIdSet = mustInputSucList.stream().map(map -> {
            return MapUtils.getLong(map, "salaryfileid");
        }).collect(Collectors.toSet());
        checkSalaryFileExists(checkSalaryFileIdSet, resultList, salaryFileSucList, mustInputSucList, salaryFileIdAndNumberRelMap);
        if (salaryFileSucList.size() == 0) {
            responseMap.put("success", Boolean.TRUE);
            responseMap.put("message", "ok");
            responseMap.put("result", resultList);
            return responseMap;
        }
        List<Map<String, Object>> calTaskSucList = new ArrayList<>(salaryFileSucList.size());
        //检查批算任务
        Map<Long, String> calTaskIdAndNumberRelMap = new HashMap<>(16);
        // Rows without a task, or with task 0, pass unchanged. They later stand for the
        // salary-file-level on-hold bill of that file.
        checkCalTaskExists(resultList, calTaskSucList, salaryFileSucList, calTaskIdAndNumberRelMap);
        if (calTaskSucList.size() == 0) {
            responseMap.put("success", Boolean.TRUE);
            responseMap.put("message", "ok");
            responseMap.put("result", resultList);
            return responseMap;
        }
        //检查是否存在可释放的暂缓数据
        List<Map<String, Object>> onHoldExistList = new ArrayList<>(salaryFileSucList.size());
        onHoldDataExistCheck(resultList, onHoldExistList, calTaskSucList);
        // With failstrategy "1", a single failure anywhere so far stops the whole batch before any
        // release. With "0", the valid rows are released and the failures are still reported.
        if (onHoldExistList.size() == 0 || (resultList.size() > 0 && SWCStringUtils.equals(failStrategy, "1"))) {
            responseMap.put("success", Boolean.TRUE);
            responseMap.put("message", "ok");
            responseMap.put("result", resultList);
            return responseMap;
        }
        OnHoldBillInterfaceService onHoldService = new OnHoldBillInterfaceService();
        // releaseOnHold receives the shared resultList with the rows to release. This method
        // itself adds no success entries on the release path.
        onHoldService.releaseOnHold(onHoldExistList, resultList);
        responseMap.put("success", Boolean.TRUE);
        responseMap.put("message", "ok");
        responseMap.put("result", resultList);
        return responseMap;
    }


    /**
     * 通过传递的数据检查是否存在暂缓或待发放状态的暂缓数据
     * @param resultList 返回失败结果集合
     * @param onHoldExistList 返回可释放的薪资档案和批算任务
     * @param checkList 待校验集合
     */
    private void onHoldDataExistCheck(List<Map<String, Object>> resultList, List<Map<String, Object>> onHoldExistList, List<Map<String, Object>> checkList) {
        // All on-hold bills of the requested salary files are read in one query. Their statuses
        // are then indexed by (salary file id, task id) so that each row is checked in memory.
        Set<Long> salaryFileIdSet = checkList.stream().map(map -> {
            return MapUtils.getLong(map, "salaryfileid");
        }).collect(Collectors.toSet());
        // The filter is on salary file only, so the query also returns bills for tasks the rows
        // never named. These land in other table cells and are ignored.
        QFilter filter = new QFilter("salaryfile.id", "in", salaryFileIdSet);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        DynamicObject[] onHoldDatas = helper.query("id,salaryfile.id,caltask.id,status", new QFilter[]{filter});
        // Guava Table: row key is the salary file id, column key is the task id, and the value is
        // the set of status strings of all bills for that pair.
        Table<Long, Long, Set<String>> table = HashBasedTable.create();
        for ( DynamicObject onHoldObj : onHoldDatas ) {
            Long salaryFileId = onHoldObj.getLong("salaryfile.id");
            Long calTaskId = onHoldObj.getLong("caltask.id");
            Set<String> onHoldStatusSet = table.get(salaryFileId, calTaskId);
            // The same set object is put back into the table on every pass. Several bills for one
            // pair therefore add their statuses into a single set.
            if (onHoldStatusSet == null || onHoldStatusSet.size() == 0) {
                onHoldStatusSet = new HashSet<>(16);
            }
            String onHoldStatus = onHoldObj.getString("status");
            onHoldStatusSet.add(onHoldStatus);
            table.put(salaryFileId, calTaskId, onHoldStatusSet);
        }
        for (Map<String, Object> checkMap : checkList) {
            Long salaryFileId = MapUtils.getLong(checkMap, "salaryfileid");
            Long calTaskId = MapUtils.getLong(checkMap, "caltaskid");
            // A row without caltaskid is looked up under task id 0. It therefore matches only
            // bills stored with task id 0 for that file.
            if (calTaskId == null) {
                calTaskId = 0l;
            }
            Set<String> onHoldStatusSet = table.get(salaryFileId, calTaskId);
            // No bill for the pair: 1029 (formatted with the file id) when the row names no task,
            // otherwise 1030 (formatted with file id and task id).
            if (onHoldStatusSet == null || onHoldStatusSet.size() == 0) {
                //薪资档案没有暂缓数据
                if (calTaskId == 0l) {
                    String errorMsg = MessageFormat.format(FAILSTATUS_1029.getDesc(), String.valueOf(salaryFileId));
                    Map<String, Object> resltMap = buildReleaseReturnMap("0", FAILSTATUS_1029.getCode(), errorMsg,
                            salaryFileId, null);
                    resultList.add(resltMap);
                    continue;
                }
                //该薪资档案在批算任务中没有暂缓数据
                String errorMsg = MessageFormat.format(FAILSTATUS_1030.getDesc(), String.valueOf(salaryFileId),
                        String.valueOf(calTaskId));
                Map<String, Object> resltMap = buildReleaseReturnMap("0", FAILSTATUS_1030.getCode(), errorMsg,
                        salaryFileId, calTaskId);
                resultList.add(resltMap);
                continue;
            }
            // Status codes are compared as strings because the bill status is read with getString.
            // One bill in ONHOLD or TOPAY status is enough, and the row is added once however many
            // bills match.
            if (onHoldStatusSet.contains(String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()))
                    || onHoldStatusSet.contains(String.valueOf(OnHoldStatusEnum.STATUS_TOPAY.getCode()))) {
                onHoldExistList.add(checkMap);
                continue;
            }
            //暂缓数据都不在可释放的状态
            if (calTaskId == 0l) {
                Map<String, Object> resltMap = buildReleaseReturnMap("0", FAILSTATUS_1031.getCode(),
                        FAILSTATUS_1031.getDesc(), salaryFileId, null);
                resultList.add(resltMap);
                continue;
            }
            Map<String, Object> resltMap = buildReleaseReturnMap("0", FAILSTATUS_1031.getCode(),
                    FAILSTATUS_1031.getDesc(), salaryFileId, calTaskId);
            resultList.add(resltMap);
        }
    }

    /**
     * 构建返回参数
     */
    private void buildResultList(List<Map<String, Object>> resultList, List<Map<String, Object>> onHoldSucList) {
        // Collects the unique codes carried by result entries. Validation failures were built
        // without a code, so only entries appended by the bill service contribute here.
        Set<String> checkErrorUniqueCodeSet = new HashSet<>(resultList.size());
        for (Map<String, Object> resultMap : resultList) {
            String onHoldUniqueCode = MapUtils.getString(resultMap, "onholduniquecode");
            if (!SWCStringUtils.isEmpty(onHoldUniqueCode)) {
                checkErrorUniqueCodeSet.add(onHoldUniqueCode);
            }
        }
        // Example: rows A and B carry code_1 and code_2. If the bill service reported a failure
        // carrying code_2, only A gets a success entry here, with status "1" and null error
        // fields.
        for (Map<String, Object> onHoldSucMap : onHoldSucList) {
            String onHoldUniqueCode = MapUtils.getString(onHoldSucMap, "onholduniquecode");
            if (!checkErrorUniqueCodeSet.contains(onHoldUniqueCode)) {
                Map<String, Object> sucMap = new HashMap<>(16);
                sucMap.put("salaryfileid", MapUtils.getLong(onHoldSucMap, "salaryfileid"));
                sucMap.put("caltaskid", MapUtils.getLong(onHoldSucMap, "caltaskid"));
                sucMap.put("operate", MapUtils.getString(onHoldSucMap, "operate"));
                sucMap.put("status", "1");
                sucMap.put("errorcode", null);
                sucMap.put("errormsg", null);
                resultList.add(sucMap);
            }
        }
        // Runs last, so the internal codes are removed from both the bill-service failures and the
        // new success entries before the response is returned.
        for (Map<String, Object> resultMap : resultList) {
            resultMap.remove("onholduniquecode");
        }
    }

    /**
     * 构建暂缓发薪单据的JSON信息
     * @param onHoldJsonObj 传入的构建JSON数据
     * @param employeeIdList 传入employeeId信息
     * @param allOnHoldDataBySalaryFile 传入分组后的所有暂缓数据
     * @param onHoldSucList 校验后成功的集合
     */
    private void buildOnHoldInfo(JSONObject onHoldJsonObj, List<String> employeeIdList, Map<Long, List<Map<String, Object>>> allOnHoldDataBySalaryFile, List<Map<String, Object>> onHoldSucList) {
        // One query reads the employee, dates, organisation and position references of every
        // distinct salary file. The results are cached per salary file id for the detail builders
        // below.
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter salaryFileFilter = new QFilter("id", "in", allOnHoldDataBySalaryFile.keySet());
        DynamicObject[] employeeDatas = salaryFileHelper.query("id,employee.id,employee.person.name,employee.person.number,number,bsed,bsled,firstbsed,org.id,payrollgroup.id,adminorg.id,empposinfo.company.id,empposinfo.adminorg.id,empgroup.id,empposinfo.position.id", new QFilter[]{salaryFileFilter});
        Map<Long, Map<String, Object>> allEmployeeMap = new HashMap<>(employeeDatas.length);
        List<Long> payRollGroupIdList = new ArrayList<>(employeeDatas.length);
        for (DynamicObject employeeObj : employeeDatas) {
            Long salaryFileId = employeeObj.getLong("id");
            // Keyed by salary file id. The detail builders look the employee up through the row's
            // salaryfileid, and a file the query did not return gives no JSON for its rows.
            Map<String, Object> employeeMap = allEmployeeMap.get(salaryFileId);
            if (employeeMap == null) {
                employeeMap = new HashMap<>(16);
            }
            Long employeeId = employeeObj.getLong("employee.id");
            // One employee id per salary file record, kept as a string. This list is passed to the
            // bill service next to the JSON.
            employeeIdList.add(String.valueOf(employeeId));
            String employeeName = employeeObj.getString("employee.person.name");
            String employeeNumber = employeeObj.getString("employee.person.number");
            employeeMap.put("employeeId", employeeId);
            employeeMap.put("employeeName", employeeName);
            employeeMap.put("employeeNumber", employeeNumber);
            employeeMap.put("salaryNumber", employeeObj.getString("number"));
            employeeMap.put("salaryFirstBred", employeeObj.getDate("firstbsed"));
            employeeMap.put("salaryBred", employeeObj.getDate("bsed"));
            employeeMap.put("salaryBrled", employeeObj.getDate("bsled"));
            employeeMap.put("org", employeeObj.getLong("org.id"));
            // The payroll group is stored only when present, and its id is also collected for the
            // version lookup below.
            Long payRollGroupId = employeeObj.getLong("payrollgroup.id");
            if (payRollGroupId != null) {
                payRollGroupIdList.add(payRollGroupId);
                employeeMap.put("payrollgroup", payRollGroupId);
            }
            // These references are read as strings, while org and payrollgroup stay Long. The
            // builders copy the strings as they are and convert the Longs themselves.
            employeeMap.put("adminorg", employeeObj.getString("adminorg.id"));
            employeeMap.put("company", employeeObj.getString("empposinfo.company.id"));
            employeeMap.put("department", employeeObj.getString("empposinfo.adminorg.id"));
            employeeMap.put("caltableEmpgroup", employeeObj.getString("empgroup.id"));
            employeeMap.put("position", employeeObj.getString("empposinfo.position.id"));
            allEmployeeMap.put(salaryFileId, employeeMap);
        }
        //查询薪资核算组id对应的版本id
        Map<String, Long> payRollGroupIdRefVidMap = null;
        if (payRollGroupIdList.size() > 0) {
            payRollGroupIdRefVidMap = queryPayrollGroupVidById(payRollGroupIdList);
        }
        //查询批算任务信息
        Set<Long> calTaskIdSet = new HashSet<>(onHoldSucList.size());
        for (Map<String, Object> onHoldSucMap : onHoldSucList) {
            Long calTaskId = MapUtils.getLong(onHoldSucMap, "caltaskid");
            if (calTaskId != null) {
                calTaskIdSet.add(calTaskId);
            }
        }
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter calTaskFilter = new QFilter("id", "in", calTaskIdSet);
        DynamicObject[] calTaskDatas = calTaskHelper.query("id,STARTDATE,payrollgroup.id,ENDDATE,calcount,number,payrolldate", new QFilter[]{calTaskFilter});
        Map<Long, Map<String, Object>> calTaskInfoMap = new HashMap<>(calTaskDatas.length);
        for (DynamicObject calTaskData : calTaskDatas) {
            Long calTaskId = calTaskData.getLong("id");
            Map<String, Object> calTaskDetailMap = new HashMap<>(16);
            calTaskDetailMap.put("caltableStartdate" , calTaskData.getDate("STARTDATE"));
            calTaskDetailMap.put("payrollgroup", calTaskData.getLong("payrollgroup.id"));
            calTaskDetailMap.put("caltableEnddate", calTaskData.getDate("ENDDATE"));
            calTaskDetailMap.put("caltableCalCount", calTaskData.getInt("calcount"));
            calTaskDetailMap.put("caltableCaltaskNumber", calTaskData.getString("number"));
            calTaskDetailMap.put("caltablePayrollDate", calTaskData.getDate("payrolldate"));
            calTaskInfoMap.put(calTaskId, calTaskDetailMap);
        }
        //查询批算人员数据
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        // Calculation-person records are limited to both the tasks and the salary files of the
        // batch, then indexed by (task id, salary file id). If a pair has several records, the
        // last one read sets calPersonId.
        QFilter calPersonFilter = new QFilter("caltask.id", "in", calTaskIdSet);
        calPersonFilter.and("salaryfile.id", "in", allOnHoldDataBySalaryFile.keySet());
        DynamicObject[] calPersonDataColl = calPersonHelper.query("id,caltask.id,salaryfile.id", new QFilter[]{calPersonFilter});
        Table<Long, Long, Map<String, Object>> table = HashBasedTable.create();
        for (DynamicObject calPersonDataObj : calPersonDataColl) {
            Long calTaskId = calPersonDataObj.getLong("caltask.id");
            Long salaryFileId = calPersonDataObj.getLong("salaryfile.id");
            Map<String, Object> calPersonMap = table.get(calTaskId, salaryFileId);
            if (calPersonMap == null) {
                calPersonMap = new HashMap<>(16);
            }
            calPersonMap.put("calPersonId", calPersonDataObj.getLong("id"));
            table.put(calTaskId, salaryFileId, calPersonMap);
        }
        // Dispatch on operate: "1" builds a salary file detail only, "2" a task detail only, and
        // the remaining value that passed validation ("3") builds both.
        for (Map<String, Object> onHoldSucMap : onHoldSucList) {
            String operate = MapUtils.getString(onHoldSucMap, "operate");
            //薪资档案暂缓
            if (SWCStringUtils.equals(operate, "1")) {
                this.buildSalaryFileData(onHoldSucMap, allEmployeeMap, onHoldJsonObj, payRollGroupIdRefVidMap, operate);
            //批算任务暂缓
            } else if (SWCStringUtils.equals(operate, "2")) {
                this.buildCalTaskData(onHoldSucMap, allEmployeeMap, onHoldJsonObj, calTaskInfoMap, table, payRollGroupIdRefVidMap, operate);
            //薪资档案和批算任务同时暂缓
            } else {
                this.buildSalaryFileData(onHoldSucMap, allEmployeeMap, onHoldJsonObj, payRollGroupIdRefVidMap, operate);
                this.buildCalTaskData(onHoldSucMap, allEmployeeMap, onHoldJsonObj, calTaskInfoMap, table, payRollGroupIdRefVidMap, operate);
            }
        }
        //设置暂缓原因
        this.buildOnholdReason(onHoldSucList, allEmployeeMap, onHoldJsonObj);
    }

    /**
     * 追加暂缓原因
     */
    private void buildOnholdReason(List<Map<String, Object>> onHoldSucList, Map<Long, Map<String, Object>> allEmployeeMap, JSONObject onHoldJsonObj) {
        // Rows without a remark, without employee data or without a JSON entry for their employee
        // are skipped. This method never creates an employee entry.
        for (Map<String, Object> onHoldSucMap : onHoldSucList) {
            String remark = MapUtils.getString(onHoldSucMap, "remark");
            if (SWCStringUtils.isEmpty(remark)) {
                continue;
            }
            Long salaryFileId = MapUtils.getLong(onHoldSucMap, "salaryfileid");
            if (salaryFileId == null) {
                continue;
            }
            Map<String, Object> employeeInfo = allEmployeeMap.get(salaryFileId);
            if (employeeInfo == null || employeeInfo.size() == 0) {
                continue;
            }
            Long employeeId = MapUtils.getLong(employeeInfo, "employeeId");
            if (employeeId == null) {
                continue;
            }
            JSONObject employeeObj = onHoldJsonObj.getJSONObject(String.valueOf(employeeId));
            if (employeeObj == null) {
                continue;
            }
            JSONObject remarkObj = new JSONObject();
            remarkObj.put("zh_CN", remark);
            remarkObj.put("zh_TW", remark);
            remarkObj.put("GLang", remark);
            // The remark is stored on the employee entry, not per detail. If two rows for the same
            // employee both carry remarks, the later row's remark replaces the earlier one.
            employeeObj.put("remark", remark);
            onHoldJsonObj.put(String.valueOf(employeeId), employeeObj);
        }
    }

    /**
     * 构建暂缓发薪批算任务传入后台的数据
     */
    private void buildCalTaskData(Map<String, Object> onHoldSucMap, Map<Long, Map<String, Object>> allEmployeeMap,
                                  JSONObject onHoldJsonObj, Map<Long, Map<String, Object>> calTaskInfoMap,
                                  Table<Long, Long, Map<String, Object>> calPersonInfoTable, Map<String, Long> payRollGroupIdRefVidMap, String operate) {
        // Each guard returns silently, so a row that fails one of them adds no task detail. These
        // guards report nothing to resultList.
        Long calTaskId = MapUtils.getLong(onHoldSucMap, "caltaskid");
        if (calTaskId == null) {
            return;
        }
        Long salaryFileId = MapUtils.getLong(onHoldSucMap, "salaryfileid");
        if (salaryFileId == null) {
            return;
        }
        Map<String, Object> employeeInfo = allEmployeeMap.get(salaryFileId);
        if (employeeInfo == null || employeeInfo.size() == 0) {
            return;
        }
        Long employeeId = MapUtils.getLong(employeeInfo, "employeeId");
        if (employeeId == null) {
            return;
        }
        // Reuses the employee's existing entry, so the salary file and task details of one
        // employee accumulate under a single key of onHoldJsonObj.
        JSONObject employeeObj = onHoldJsonObj.getJSONObject(String.valueOf(employeeId));
        if (employeeObj == null) {
            employeeObj = new JSONObject();
        }
        String employeeName = MapUtils.getString(employeeInfo, "employeeName");
        employeeObj.put("personName", employeeName);
        String employeeNumber = MapUtils.getString(employeeInfo, "employeeNumber");
        employeeObj.put("personNo", employeeNumber);
        JSONArray caltableList = employeeObj.getJSONArray("caltableList");
        if (caltableList == null) {
            caltableList = new JSONArray();
        }
        JSONObject detailObj = new JSONObject();
        detailObj.put("operate", operate);
        // A task missing from the task query ends the method before the employee object is stored.
        // A new employee entry is then never written to onHoldJsonObj.
        Map<String, Object> calTaskDetailMap = calTaskInfoMap.get(calTaskId);
        if (calTaskDetailMap == null) {
            return ;
        }
        Date caltableStartdate = (Date)calTaskDetailMap.get("caltableStartdate");
        if (caltableStartdate != null) {
            // Task-level dates carry a time part ("yyyy-MM-dd HH:mm:ss"), while the salary-file
            // builder formats its dates as "yyyy-MM-dd".
            detailObj.put("caltableStartdate", SWCDateTimeUtils.format(caltableStartdate, "yyyy-MM-dd HH:mm:ss"));
        }
        Date caltablePayrollDate = (Date)calTaskDetailMap.get("caltablePayrollDate");
        if (caltablePayrollDate != null) {
            detailObj.put("caltablePayrollDate", SWCDateTimeUtils.format(caltablePayrollDate, "yyyy-MM-dd HH:mm:ss"));
        }
        detailObj.put("salaryfile", String.valueOf(salaryFileId));
        Long payRollGroupId = (Long)employeeInfo.get("payrollgroup");
        detailObj.put("adminorg", employeeInfo.get("adminorg"));
        if (payRollGroupId != null && payRollGroupIdRefVidMap != null) {
            // The detail stores the group's sourcevid from queryPayrollGroupVidById, looked up
            // with the id as a string. An unknown group gives null.
            detailObj.put("payrollgroup", payRollGroupIdRefVidMap.get(String.valueOf(payRollGroupId)));
        }
        detailObj.put("company", employeeInfo.get("company"));
        detailObj.put("position", employeeInfo.get("position"));
        Long orgId = (Long)employeeInfo.get("org");
        if (orgId != null) {
            detailObj.put("org", String.valueOf(orgId));
        }
        detailObj.put("department", employeeInfo.get("department"));
        detailObj.put("caltableEmpgroup", employeeInfo.get("caltableEmpgroup"));
        detailObj.put("caltablePersonNo", employeeNumber);
        Long calTableReasonId = MapUtils.getLong(onHoldSucMap, "caltaskonholdreasonid");
        if (calTableReasonId != null) {
            detailObj.put("caltableonholdreason", String.valueOf(calTableReasonId));
        }
        // Each new task detail starts with status "00", not passed, and its on-hold flag set to
        // true.
        detailObj.put("caltableStatus", "00");
        detailObj.put("caltableIsPass", Boolean.FALSE);
        // 1-based position in this employee's caltableList: the first task detail gets 1, the
        // second 2.
        detailObj.put("caltableIndex", caltableList.size() + 1);
        detailObj.put("caltask", String.valueOf(calTaskId));
        detailObj.put("caltableonholdstatus", Boolean.TRUE);
        // When a calculation-person record exists for (task, file), its id is written into the
        // detail and also added to the employee-level caltableIdList.
        Map<String, Object> calPersonInfoMap = calPersonInfoTable.get(calTaskId, salaryFileId);
        if (calPersonInfoMap != null) {
            Long calPersonId = (Long)calPersonInfoMap.get("calPersonId");
            if (calPersonId != null) {
                detailObj.put("caltable", String.valueOf(calPersonId));
                JSONArray caltableIdList = employeeObj.getJSONArray("caltableIdList");
                if (caltableIdList == null) {
                    caltableIdList = new JSONArray();
                }
                caltableIdList.add(calPersonId);
                employeeObj.put("caltableIdList", caltableIdList);
            }
        }
        detailObj.put("caltableCalCount", calTaskDetailMap.get("caltableCalCount"));
        detailObj.put("caltableSalaryfileNumber", MapUtils.getString(employeeInfo, "salaryNumber"));
        // The row's unique code goes into the detail so that failures the bill service reports can
        // be matched back to this row.
        detailObj.put("onholduniquecode", MapUtils.getString(onHoldSucMap, "onholduniquecode"));
        detailObj.put("person", String.valueOf(employeeId));
        detailObj.put("caltableCaltaskNumber", calTaskDetailMap.get("caltableCaltaskNumber"));
        detailObj.put("caltablePersonName", employeeName);
        Date caltableEnddate = (Date)calTaskDetailMap.get("caltableEnddate");
        if (caltableEnddate != null) {
            detailObj.put("caltableEnddate", SWCDateTimeUtils.format(caltableEnddate, "yyyy-MM-dd HH:mm:ss"));
        }
        caltableList.add(detailObj);
        employeeObj.put("caltableList", caltableList);
        onHoldJsonObj.put(String.valueOf(employeeId), employeeObj);
    }

    /**
     * 构建暂缓发薪薪资档案传入后台的数据
     */
    private void buildSalaryFileData(Map<String, Object> onHoldSucMap, Map<Long, Map<String, Object>> allEmployeeMap,
                                     JSONObject onHoldJsonObj, Map<String, Long> payRollGroupIdRefVidMap, String operate) {
        // Builds at most one salary file detail per salary file per employee. Missing ids or
        // employee data end the method without output.
        Long salaryFileId = MapUtils.getLong(onHoldSucMap, "salaryfileid");
        if (salaryFileId == null) {
            return;
        }
        Map<String, Object> employeeInfo = allEmployeeMap.get(salaryFileId);
        if (employeeInfo == null || employeeInfo.size() == 0) {
            return;
        }
        Long employeeId = MapUtils.getLong(employeeInfo, "employeeId");
        if (employeeId == null) {
            return;
        }
        JSONObject employeeObj = onHoldJsonObj.getJSONObject(String.valueOf(employeeId));
        if (employeeObj == null) {
            employeeObj = new JSONObject();
        }
        String employeeName = MapUtils.getString(employeeInfo, "employeeName");
        employeeObj.put("personName", employeeName);
        String employeeNumber = MapUtils.getString(employeeInfo, "employeeNumber");
        employeeObj.put("personNo", employeeNumber);
        JSONArray salaryfileIdList = employeeObj.getJSONArray("salaryfileIdList");
        if (salaryfileIdList == null) {
            salaryfileIdList = new JSONArray();
        }
        // The dedup matters because repeatOnHoldData keys operate "1" and operate "2"/"3" rows
        // separately. For example, rows (file 7, operate 1) and (file 7, task 9, operate 3) both
        // arrive here, and only the first adds a file 7 detail.
        if (this.checkSalaryFileExistsById(salaryfileIdList, salaryFileId)) {
            return;
        }
        // The id is recorded before the detail is complete. A later row for the same file is
        // skipped even if this one returns early below.
        salaryfileIdList.add(salaryFileId);
        employeeObj.put("salaryfileIdList", salaryfileIdList);
        JSONArray salaryfileList = employeeObj.getJSONArray("salaryfileList");
        if (salaryfileList == null) {
            salaryfileList = new JSONArray();
        }
        JSONObject detailObj = new JSONObject();
        Date salaryFirstBred = (Date)employeeInfo.get("salaryFirstBred");
        if (salaryFirstBred != null) {
            detailObj.put("salaryFirstBred", SWCDateTimeUtils.format(salaryFirstBred, "yyyy-MM-dd"));
        }
        Date salaryBred = (Date)employeeInfo.get("salaryBred");
        if (salaryBred != null) {
            detailObj.put("salaryBred", SWCDateTimeUtils.format(salaryBred, "yyyy-MM-dd"));
        }
        Long orgId = (Long)employeeInfo.get("org");
        if (orgId != null) {
            detailObj.put("org", String.valueOf(orgId));
        }
        Long payRollGroupId = (Long)employeeInfo.get("payrollgroup");
        if (payRollGroupId != null && payRollGroupIdRefVidMap != null) {
            detailObj.put("payrollgroup", payRollGroupIdRefVidMap.get(String.valueOf(payRollGroupId)));
        }
        detailObj.put("operate", operate);
        detailObj.put("adminorg", employeeInfo.get("adminorg"));
        detailObj.put("company", employeeInfo.get("company"));
        detailObj.put("position", employeeInfo.get("position"));
        detailObj.put("department", employeeInfo.get("department"));
        detailObj.put("salaryNumber", MapUtils.getString(employeeInfo, "salaryNumber"));
        detailObj.put("salaryIsPass", Boolean.FALSE);
        Date salaryBrled = (Date)employeeInfo.get("salaryBrled");
        if (salaryBrled != null) {
            detailObj.put("salaryBrled", SWCDateTimeUtils.format(salaryBrled, "yyyy-MM-dd"));
        }
        detailObj.put("salaryfileStatus", "00");
        Long salaryOnHoldReasonId = MapUtils.getLong(onHoldSucMap, "salaryonholdreasonid");
        if (salaryOnHoldReasonId != null) {
            detailObj.put("salaryonholdreason", salaryOnHoldReasonId);
        }
        detailObj.put("onholduniquecode", MapUtils.getString(onHoldSucMap, "onholduniquecode"));
        detailObj.put("salaryfile", String.valueOf(salaryFileId));
        detailObj.put("salaryPersonNo", employeeNumber);
        // 1-based position in this employee's salaryfileList, computed before the new detail is
        // added.
        detailObj.put("salaryIndex", salaryfileList.size() + 1);
        detailObj.put("person", String.valueOf(employeeId));
        detailObj.put("salaryonholdstatus", Boolean.FALSE);
        detailObj.put("salaryPersonName", employeeName);
        // Rows reaching this method through addOnHoldData passed checkMustInput and
        // checkDateFormate, so the start date is a non-null Date there.
        Date salaryOnHoldStartDate = (Date)onHoldSucMap.get("onholdstartdate");
        if (salaryOnHoldStartDate == null) {
            return ;
        }
        detailObj.put("salaryonholdstartdate", SWCDateTimeUtils.format(salaryOnHoldStartDate, "yyyy-MM-dd"));
        Date releaseDate = (Date)onHoldSucMap.get("releasedate");
        if (releaseDate != null) {
            detailObj.put("salaryreleasedate", SWCDateTimeUtils.format(releaseDate, "yyyy-MM-dd"));
        }
        // isallowcal is copied as the "0"/"1" string already checked by isAllowCalRangeCheck.
        detailObj.put("salaryisallowcal", MapUtils.getString(onHoldSucMap, "isallowcal"));
        salaryfileList.add(detailObj);
        employeeObj.put("salaryfileList", salaryfileList);
        onHoldJsonObj.put(String.valueOf(employeeId), employeeObj);
    }

    /**
     * 通过薪资档案判断集合是否包含该薪资档案
     */
    private boolean checkSalaryFileExistsById(JSONArray salaryfileIdList, Long checkSalaryFileId) {
        // A linear scan, since employee lists are short. The ids are compared with longValue
        // because == on two Long objects compares references, not values.
        for (int index = 0; index < salaryfileIdList.size(); index++) {
            Long salaryfileId = salaryfileIdList.getLong(index);
            if (salaryfileId != null && checkSalaryFileId != null && salaryfileId.longValue() == checkSalaryFileId.longValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 将数据通过薪资档案进行归类
     */
    private Map<Long, List<Map<String, Object>>> buildDataBySalaryFile(List<Map<String, Object>> onHoldSucList) {
        // Groups rows by salaryfileid, and each group keeps the input order. Ids are non-null at
        // this point because checkMustInput rejected rows without one.
        Map<Long, List<Map<String, Object>>> allOnHoldDataBySalaryFile = new HashMap<>(onHoldSucList.size());
        for (Map<String, Object> onHoldSucMap : onHoldSucList) {
            Long salaryFileId = MapUtils.getLong(onHoldSucMap, "salaryfileid");
            List<Map<String, Object>> onHoldList = allOnHoldDataBySalaryFile.get(salaryFileId);
            if (onHoldList == null) {
                onHoldList = new ArrayList<>(10);
            }
            onHoldList.add(onHoldSucMap);
            allOnHoldDataBySalaryFile.put(salaryFileId, onHoldList);
        }
        return  allOnHoldDataBySalaryFile;
    }

    /**
     * 检查暂缓原因长度 不能超过255个字符
     */
    private void remarkLengthCheck(List<Map<String, Object>> resultList, List<Map<String, Object>> remarkSucList, List<Map<String, Object>> checkList) {
        // A null or empty remark passes. Length is counted in Java chars: exactly 255 passes and
        // 256 fails with 1023.
        for (Map<String, Object> checkMap : checkList) {
            String remark = MapUtils.getString(checkMap, "remark");
            if (SWCStringUtils.isEmpty(remark)) {
                remarkSucList.add(checkMap);
                continue;
            }
            //暂缓原因超过255个字符
            if (remark.length() > 255) {
                Map<String, Object> resltMap = buildReturnMap("0", FAILSTATUS_1023.getCode(),
                        FAILSTATUS_1023.getDesc(), MapUtils.getLong(checkMap, "salaryfileid"),
                        MapUtils.getLong(checkMap, "caltaskid"), MapUtils.getString(checkMap, "operate"));
                resultList.add(resltMap);
                continue;
            }
            remarkSucList.add(checkMap);
        }
    }

    /**
     * 检查操作类型与批算任务是否满足数据
     */
    private void operateAndCalTaskCheck(List<Map<String, Object>> resultList, List<Map<String, Object>> onHoldSucList, List<Map<String, Object>> onHoldReasonSucList) {
        // The task id is required for operates "2" and "3" only. The failure entry for a missing
        // task records a null caltaskid.
        for (Map<String, Object> onHoldReasonSucMap : onHoldReasonSucList) {
            String operate = MapUtils.getString(onHoldReasonSucMap, "operate");
            //1：薪资档案暂缓发薪
            if (SWCStringUtils.equals(operate, "1")) {
                onHoldSucList.add(onHoldReasonSucMap);
                continue;
            }
            //其他操作类型必须传入批算任务ID
            Long calTaskId = MapUtils.getLong(onHoldReasonSucMap, "caltaskid");
            if (calTaskId == null) {
                Map<String, Object> resltMap = buildReturnMap("0", FAILSTATUS_1021.getCode(), FAILSTATUS_1021.getDesc(),
                        MapUtils.getLong(onHoldReasonSucMap, "salaryfileid"), calTaskId, operate);
                resultList.add(resltMap);
                continue;
            }
            onHoldSucList.add(onHoldReasonSucMap);
        }
    }

    /**
     * 检查暂缓原因是否存在
     */
    private void onHoldReasonCheck(List<Map<String, Object>> resultList, List<Map<String, Object>> onHoldReasonSucList, List<Map<String, Object>> onHoldDateSucList) {
        // Both reason ids of every row go into one set, so a single query checks them all. A batch
        // with no reasons passes entirely without a query.
        Set<Long> onHoldReasonIdSet = new HashSet<>(onHoldDateSucList.size());
        for (Map<String, Object> onHoldDateSucMap : onHoldDateSucList) {
            Long salaryReasonId = MapUtils.getLong(onHoldDateSucMap, "salaryonholdreasonid");
            if (salaryReasonId != null) {
                onHoldReasonIdSet.add(salaryReasonId);
            }
            Long calTaskReasonId = MapUtils.getLong(onHoldDateSucMap, "caltaskonholdreasonid");
            if (calTaskReasonId != null) {
                onHoldReasonIdSet.add(calTaskReasonId);
            }
        }
        if (onHoldReasonIdSet.size() == 0) {
            onHoldReasonSucList.addAll(onHoldDateSucList);
            return ;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_onholdcause");
        QFilter filter = new QFilter("id", "in", onHoldReasonIdSet);
        //“有效性”勾选
        filter.and("enable", "=", "1");
        DynamicObject[] onHoldReasonDatas = helper.query("id", new QFilter[]{filter});
        Set<Long> queryReasonIdSet = new HashSet<>(onHoldReasonDatas.length);
        for (DynamicObject onHoldReasonObj : onHoldReasonDatas) {
            queryReasonIdSet.add(onHoldReasonObj.getLong("id"));
        }
        // The salary-file reason is checked before the task reason. A row with both invalid is
        // reported once, as 1019.
        for (Map<String, Object> onHoldDateSucMap : onHoldDateSucList) {
            Long salaryReasonId = MapUtils.getLong(onHoldDateSucMap, "salaryonholdreasonid");
            //薪资档案暂缓原因不存在或未启用
            if (salaryReasonId != null && !queryReasonIdSet.contains(salaryReasonId)) {
                Map<String, Object> resltMap = buildReturnMap("0", FAILSTATUS_1019.getCode(), FAILSTATUS_1019.getDesc(),
                        MapUtils.getLong(onHoldDateSucMap, "salaryfileid"), MapUtils.getLong(onHoldDateSucMap, "caltaskid"),
                        MapUtils.getString(onHoldDateSucMap, "operate"));
                resultList.add(resltMap);
                continue;
            }
            Long calTaskReasonId = MapUtils.getLong(onHoldDateSucMap, "caltaskonholdreasonid");
            //批算任务暂缓原因不存在或未启用
            if (calTaskReasonId != null && !queryReasonIdSet.contains(calTaskReasonId)) {
                Map<String, Object> resltMap = buildReturnMap("0", FAILSTATUS_1020.getCode(), FAILSTATUS_1020.getDesc(),
                        MapUtils.getLong(onHoldDateSucMap, "salaryfileid"), MapUtils.getLong(onHoldDateSucMap, "caltaskid"),
                        MapUtils.getString(onHoldDateSucMap, "operate"));
                resultList.add(resltMap);
                continue;
            }
            onHoldReasonSucList.add(onHoldDateSucMap);
        }
    }

    /**
     * 检查操作类型取值范围
     */
    private void operateRangeCheck(List<Map<String, Object>> resultList, List<Map<String, Object>> operateSucList, List<Map<String, Object>> isAllowSucList) {
        // MapUtils.getString converts the value with toString, so a numeric 2 becomes "2" and
        // passes. null, "4" or "" fail with 1006.
        for (Map<String, Object> isAllowSucMap : isAllowSucList) {
            String operate = MapUtils.getString(isAllowSucMap, "operate");
            // 操作类型只能是1、2或3
            if (!SWCStringUtils.equals(operate, "1") && !SWCStringUtils.equals(operate, "2") && !SWCStringUtils.equals(operate, "3")) {
                Map<String, Object> resltMap = buildReturnMap("0", FAILSTATUS_1006.getCode(), FAILSTATUS_1006.getDesc(),
                        MapUtils.getLong(isAllowSucMap, "salaryfileid"), MapUtils.getLong(isAllowSucMap, "caltaskid"), operate);
                resultList.add(resltMap);
                continue;
            }
            operateSucList.add(isAllowSucMap);
        }
    }

    /**
     * 检查批算任务是否包含薪资档案
     */
    private void calPersonCheck(List<Map<String, Object>> resultList, List<Map<String, Object>> calPersonSucList, List<Map<String, Object>> checkList,
                                Map<Long, String> salaryFileIdAndNumberRelMap, Map<Long, String> calTaskIdAndNumberRelMap) {
        // Only rows with operate "2" or "3" and a non-zero task id take part in the query. Operate
        // "1" rows and task id 0 rows pass unchecked.
        Set<Long> salaryFileIdSet = new HashSet<>(checkList.size());
        Set<Long> calTaskIdSet = new HashSet<>(checkList.size());
        for (Map<String, Object> checkMap : checkList) {
            String operate = MapUtils.getString(checkMap, "operate");
            if (SWCStringUtils.equals(operate, "1")) {
                continue;
            }
            Long calTaskId = MapUtils.getLong(checkMap, "caltaskid");
            if (calTaskId == null || calTaskId.longValue() == 0l) {
                continue;
            }
            calTaskIdSet.add(calTaskId);
            salaryFileIdSet.add(MapUtils.getLong(checkMap, "salaryfileid"));
        }
        // No task ids: every row passes and no query runs.
        if (calTaskIdSet.size() == 0) {
            calPersonSucList.addAll(checkList);
            return;
        }
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter calPersonFilter = new QFilter("caltask.id", "in", calTaskIdSet);
        // The filter allows any task in the set with any file in the set. Example: rows (task 1,
        // file 7) and (task 2, file 8) may also fetch (task 1, file 8). That is harmless, because
        // membership is checked per task below.
        calPersonFilter.and("salaryfile.id", "in", salaryFileIdSet);
        DynamicObject[] calPersonColl = calPersonHelper.query("id,caltask.id,caltask.number,salaryfile.id,salaryfile.number", new QFilter[]{calPersonFilter});
        Map<Long, Set<Long>> calTaskAndSalaryFileRelMap = new HashMap<>(calPersonColl.length);
        for (DynamicObject calPersonObj : calPersonColl) {
            Long calTaskId = calPersonObj.getLong("caltask.id");
            Set<Long> salaryFileQuerySet = calTaskAndSalaryFileRelMap.get(calTaskId);
            if (salaryFileQuerySet == null) {
                salaryFileQuerySet = new HashSet<>(16);
            }
            salaryFileQuerySet.add(calPersonObj.getLong("salaryfile.id"));
            calTaskAndSalaryFileRelMap.put(calTaskId, salaryFileQuerySet);
        }
        for (Map<String, Object> checkMap : checkList) {
            String operate = MapUtils.getString(checkMap, "operate");
            if(SWCStringUtils.equals(operate, "1")) {
                calPersonSucList.add(checkMap);
                continue;
            }
            Long calTaskId = MapUtils.getLong(checkMap, "caltaskid");
            if (calTaskId == null || calTaskId.longValue() == 0l) {
                calPersonSucList.add(checkMap);
                continue;
            }
            // Missing task key and file not in the task's set both produce 1024. The message is
            // formatted with the task number and the file number from the maps filled earlier.
            Set<Long> salaryFileQuerySet = calTaskAndSalaryFileRelMap.get(calTaskId);
            if (salaryFileQuerySet == null || salaryFileQuerySet.size() == 0) {
                //批算任务不包含该薪资档案
                String errorMsg = FAILSTATUS_1024.getDesc();
                Long checkCalTaskId = MapUtils.getLong(checkMap, "caltaskid");
                Long checkSalaryFileId = MapUtils.getLong(checkMap, "salaryfileid");
                Map<String, Object> resltMap = buildReturnMap("0", FAILSTATUS_1024.getCode(), MessageFormat.format(errorMsg, calTaskIdAndNumberRelMap.get(checkCalTaskId), salaryFileIdAndNumberRelMap.get(checkSalaryFileId)),
                        MapUtils.getLong(checkMap, "salaryfileid"), MapUtils.getLong(checkMap, "caltaskid"),
                        operate);
                resultList.add(resltMap);
                continue;
            }
            Long salaryFileId = MapUtils.getLong(checkMap, "salaryfileid");
            if (!salaryFileQuerySet.contains(salaryFileId)) {
                //批算任务不包含该薪资档案
                String errorMsg = FAILSTATUS_1024.getDesc();
                Long checkCalTaskId = MapUtils.getLong(checkMap, "caltaskid");
                Long checkSalaryFileId = MapUtils.getLong(checkMap, "salaryfileid");
                Map<String, Object> resltMap = buildReturnMap("0", FAILSTATUS_1024.getCode(), MessageFormat.format(errorMsg, calTaskIdAndNumberRelMap.get(checkCalTaskId), salaryFileIdAndNumberRelMap.get(checkSalaryFileId)),
                        MapUtils.getLong(checkMap, "salaryfileid"), MapUtils.getLong(checkMap, "caltaskid"),
                        operate);
                resultList.add(resltMap);
                continue;
            }
            calPersonSucList.add(checkMap);
        }
    }


    /**
     * 检查是否允许算薪取值范围
     */
    private void isAllowCalRangeCheck(List<Map<String, Object>> resultList, List<Map<String, Object>> isAllowSucList, List<Map<String, Object>> calTaskSucList) {
        // The value is stringified by MapUtils.getString, so a numeric 0 or 1 passes, while "true"
        // or "2" fail with 1005.
        for (Map<String, Object> calTaskSucMap : calTaskSucList) {
            String isAllowCal = MapUtils.getString(calTaskSucMap, "isallowcal");
            if (!SWCStringUtils.equals(isAllowCal, "0") && !SWCStringUtils.equals(isAllowCal, "1")) {
                //是否允许算薪只能是0或1
                Map<String, Object> resltMap = buildReturnMap("0", FAILSTATUS_1005.getCode(), FAILSTATUS_1005.getDesc(),
                        MapUtils.getLong(calTaskSucMap, "salaryfileid"), MapUtils.getLong(calTaskSucMap, "caltaskid"),
                        MapUtils.getString(calTaskSucMap, "operate"));
                resultList.add(resltMap);
                continue;
            }
            isAllowSucList.add(calTaskSucMap);
        }
    }

    /**
     * 检查批算任务
     */
    private void checkCalTaskExists(List<Map<String, Object>> resultList, List<Map<String, Object>> calTaskSucList, List<Map<String, Object>> salaryFileSucList, Map<Long, String> calTaskIdAndNumberRelMap) {
        // Only non-null, non-zero task ids are looked up. Rows without a task are carried through
        // unchanged.
        Set<Long> calTaskIdSet = new HashSet<>(salaryFileSucList.size());
        for (Map<String, Object> salaryFileMap : salaryFileSucList) {
            Long calTaskId = MapUtils.getLong(salaryFileMap, "caltaskid");
            if (calTaskId != null && calTaskId.longValue() != 0l) {
                calTaskIdSet.add(calTaskId);
            }
        }
        if (calTaskIdSet.size() == 0) {
            calTaskSucList.addAll(salaryFileSucList);
            return ;
        }
        SWCDataServiceHelper hepler = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "in", calTaskIdSet);
        // 排除任务状态为6的批算任务
        filter.and("taskstatus", "!=", "6");
        DynamicObject[] queryDatas = hepler.query("id,number,tasktype", new QFilter[]{filter});
        Set<Long> queryCalTaskIdSet = new HashSet<>(queryDatas.length);
        Map<Long, DynamicObject> calTaskInfoMap = new HashMap<>(queryDatas.length);
        for (DynamicObject queryObj : queryDatas) {
            Long calTaskId = queryObj.getLong("id");
            queryCalTaskIdSet.add(calTaskId);
            calTaskInfoMap.put(calTaskId, queryObj);
            // The task numbers recorded here fill calTaskIdAndNumberRelMap for the 1024 messages
            // in calPersonCheck.
            calTaskIdAndNumberRelMap.put(calTaskId, queryObj.getString("number"));
        }
        for (Map<String, Object> salaryFileSucMap : salaryFileSucList) {
            Long calTaskId = MapUtils.getLong(salaryFileSucMap, "caltaskid");
            if (calTaskId != null && calTaskId.longValue() != 0l) {
                if (!queryCalTaskIdSet.contains(calTaskId)) {
                    //批算任务不存在
                    Map<String, Object> resltMap = buildReleaseReturnMap("0", FAILSTATUS_1003.getCode(), FAILSTATUS_1003.getDesc(),
                            MapUtils.getLong(salaryFileSucMap, "salaryfileid"), calTaskId);
                    resultList.add(resltMap);
                    continue;
                }
                DynamicObject calTaskObj = calTaskInfoMap.get(calTaskId);
                if (SWCObjectUtils.isEmpty(calTaskObj)) {
                    calTaskSucList.add(salaryFileSucMap);
                    continue;
                }
                // 任务类型只能是0或1
                String taskType = calTaskObj.getString("tasktype");
                // Task type must be "0" or "1". Other types fail with 1027. These failure maps
                // come from buildReleaseReturnMap and carry no "operate" key, even on the add
                // path.
                if (SWCStringUtils.equals(taskType, "0") || SWCStringUtils.equals(taskType, "1")) {
                    calTaskSucList.add(salaryFileSucMap);
                    continue;
                }
                Map<String, Object> resltMap = buildReleaseReturnMap("0", FAILSTATUS_1027.getCode(), FAILSTATUS_1027.getDesc(),
                        MapUtils.getLong(salaryFileSucMap, "salaryfileid"), calTaskId);
                resultList.add(resltMap);
                continue;
            }
            calTaskSucList.add(salaryFileSucMap);
        }
    }


    /**
     * 检查薪资档案
     */
    private void checkSalaryFileExists(Set<Long> checkSalaryFileIdSet, List<Map<String, Object>> resultList,
                                       List<Map<String, Object>> salaryFileSucList, List<Map<String, Object>> mustInputSucList,
                                       Map<Long, String> salaryFileIdAndNumberRelMap) {
        // Only salary files in status "C" are accepted. A file that is missing or in another
        // status fails with 1002. The numbers found are recorded for later messages.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter filter = new QFilter("id", "in", checkSalaryFileIdSet);
        filter.and("status", "=", "C");
        DynamicObject[] queryDatas = helper.query("id,number", new QFilter[]{filter});
        Set<Long> checkPassSet = new HashSet<>(queryDatas.length);
        for (DynamicObject queryData : queryDatas) {
            checkPassSet.add(queryData.getLong("id"));
            salaryFileIdAndNumberRelMap.put(queryData.getLong("id"), queryData.getString("number"));
        }
        for (Map<String, Object> mustInputMap : mustInputSucList) {
            Long salaryFileId = MapUtils.getLong(mustInputMap, "salaryfileid");
            if (checkPassSet.contains(salaryFileId)) {
                salaryFileSucList.add(mustInputMap);
                continue;
            }
            //薪资档案不存在或状态不符
            Map<String, Object> resltMap = buildReleaseReturnMap("0", FAILSTATUS_1002.getCode(), FAILSTATUS_1002.getDesc(),
                    salaryFileId, MapUtils.getLong(mustInputMap, "caltaskid"));
            resultList.add(resltMap);
        }
    }

    /**
     * 检查日期数据格式
     */
    private void checkDateFormate(List<Map<String, Object>> resultList, List<Map<String, Object>> dataMapList, List<Map<String, Object>> checkSucList) {
        // A field passes when it is absent, null or a java.util.Date. A string value, even a
        // formatted date, fails with 1025, whose message names the field.
        for (Map<String, Object> dataMap : dataMapList) {
            Object onHoldStartDateObj = MapUtils.getObject(dataMap, "onholdstartdate");
            if (onHoldStartDateObj != null && !(onHoldStartDateObj instanceof Date)) {
                //字段不是日期类型
                Map<String, Object> resltMap = buildReturnMap("0", FAILSTATUS_1025.getCode(), MessageFormat.format(FAILSTATUS_1025.getDesc(), "onholdstartdate"),
                        MapUtils.getLong(dataMap, "salaryfileid"), MapUtils.getLong(dataMap, "caltaskid"),
                        MapUtils.getString(dataMap, "operate"));
                resultList.add(resltMap);
                continue;
            }
            // Checked only after the start date passes, so a row with both fields wrong is
            // reported for onholdstartdate alone.
            Object releaseDate = MapUtils.getObject(dataMap, "releasedate");
            if (releaseDate != null && !(releaseDate instanceof Date)) {
                //字段不是日期类型
                Map<String, Object> resltMap = buildReturnMap("0", FAILSTATUS_1025.getCode(), MessageFormat.format(FAILSTATUS_1025.getDesc(), "releasedate"),
                        MapUtils.getLong(dataMap, "salaryfileid"), MapUtils.getLong(dataMap, "caltaskid"),
                        MapUtils.getString(dataMap, "operate"));
                resultList.add(resltMap);
                continue;
            }
            checkSucList.add(dataMap);
        }
    }

    /**
     * 检查必录项
     */
    private void checkMustInput(List<Map<String, Object>> resultList, List<Map<String, Object>> dataMapList, List<Map<String, Object>> mustInputSucList) {
        // Besides the start date, salaryfileid, isallowcal and operate are required, while
        // caltaskid is optional here. MapUtils.getLong returns null for a value it cannot convert
        // to a number, so such an id fails here too.
        for (Map<String, Object> dataMap : dataMapList) {
            Long salaryFileId = MapUtils.getLong(dataMap, "salaryfileid");
            Date onHoldStartDate = (Date)dataMap.get("onholdstartdate");
            String isAllowCal = MapUtils.getString(dataMap, "isallowcal");
            String operate = MapUtils.getString(dataMap, "operate");
            if (salaryFileId == null || onHoldStartDate == null || SWCStringUtils.isEmpty(isAllowCal) || SWCStringUtils.isEmpty(operate)) {
                //薪资档案ID、暂缓开始日期、是否允许算薪、操作类型不能为空
                Map<String, Object> resltMap = buildReturnMap("0", FAILSTATUS_1001.getCode(), FAILSTATUS_1001.getDesc(),
                        salaryFileId, MapUtils.getLong(dataMap, "caltaskid"), operate);
                resultList.add(resltMap);
                continue;
            }
            mustInputSucList.add(dataMap);
        }
    }

    /**
     * 检查薪资档案ID必录
     */
    private void checkSalaryFileMustInput(List<Map<String, Object>> resultList, List<Map<String, Object>> dataMapList, List<Map<String, Object>> mustInputSucList) {
        // The only required field for release. The failure entry keeps the row's caltaskid so the
        // caller can match it.
        for (Map<String, Object> dataMap : dataMapList) {
            Long salaryFileId = MapUtils.getLong(dataMap, "salaryfileid");
            //薪资档案ID不能为空
            if (salaryFileId == null) {
                Map<String, Object> resltMap = buildReleaseReturnMap("0", FAILSTATUS_1028.getCode(), FAILSTATUS_1028.getDesc(),
                        salaryFileId, MapUtils.getLong(dataMap, "caltaskid"));
                resultList.add(resltMap);
                continue;
            }
            mustInputSucList.add(dataMap);
        }
    }

    /**
     * 构建异常结果统一封装方法
     */
    private void buildErrorResponseMap(Map<String, Object> responseMap, Boolean sueecss, String errorcode, String message) {
        // Used only for request-level failures: success false, an error code (null when data is
        // missing) and a message, with no "result" list.
        responseMap.put("success", sueecss);
        responseMap.put("errorcode", errorcode);
        responseMap.put("message", message);
    }

    /**
     * 查询薪资核算组id对应的版本id
     *
     * @param payRollGroupIdList 所有待查询的薪资核算组id
     * @return 薪资核算组id对应的版本id
     */
    public static Map<String, Long> queryPayrollGroupVidById(List<Long> payRollGroupIdList) {
        // Public and static so it can be used without an instance. The map is keyed by the group
        // id as a string, which is why callers look it up with String.valueOf of a Long id. Ids
        // not found are absent from the map.
        SWCDataServiceHelper payRollGrpHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter idFilter = new QFilter("id", "in", payRollGroupIdList);
        String selectProperties = "id,sourcevid";
        DynamicObject[] payRollGroupArr = payRollGrpHelper.query(selectProperties, new QFilter[]{idFilter});
        Map<String, Long> payRollGroupIdRefVidMap = new HashMap<>(payRollGroupArr.length);
        for (DynamicObject payRollGroup : payRollGroupArr) {
            payRollGroupIdRefVidMap.put(payRollGroup.getString("id"), payRollGroup.getLong("sourcevid"));
        }
        return payRollGroupIdRefVidMap;
    }

    /**
     * 根据数量生成暂缓唯一编码list
     */
    private List<String> getOnHoldCodes(String codePrefix, int count) {
        // A count below 1 or an empty prefix yields Collections.EMPTY_LIST, which is immutable.
        // addOnHoldData always asks for at least one code, because it returns earlier when no row
        // survives.
        if (count < 1 || SWCStringUtils.isEmpty(codePrefix)) {
            return Collections.EMPTY_LIST;
        }
        if (count == 1) {
            // Each code is the prefix, an underscore and a generated global long id. Example: a
            // count of 3 gives three strings of the form onHoldUniqueCode_<id>.
            String globalLongId = String.valueOf(DB.genGlobalLongId());
            StringBuilder bizDataCode = new StringBuilder(codePrefix);
            bizDataCode.append('_').append(globalLongId);
            List<String> results = new ArrayList(1);
            results.add(bizDataCode.toString());
            return results;
        }
        // More than one code: the ids are fetched in one batch call and each is turned into a
        // code, keeping the order of the returned array.
        long[] globalLongIds = DB.genGlobalLongIds(count);
        List<String> onHoldCodes = Arrays.stream(globalLongIds).mapToObj(id -> new StringBuilder(codePrefix).append('_').append(id).toString()).collect(Collectors.toList());
        return onHoldCodes;
    }

    /**
     * 检查重复暂缓数据
     */
    private void repeatOnHoldData(List<Map<String, Object>> checkList, List<Map<String, Object>> repeatSucList) {
        // Keeps the first row for each key and drops later duplicates. Operate "1" rows are keyed
        // by salary file, while operates "2" and "3" share one key space of file#task.
        Set<Long> salaryFileIdSet = new HashSet<>(checkList.size());
        Set<String> salaryAndTaskIdSet = new HashSet<>(checkList.size());
        for (Map<String, Object> dataMap : checkList) {
            String operate = MapUtils.getString(dataMap, "operate");
            if (SWCStringUtils.equals(operate, "1")) {
                Long salaryFileId = MapUtils.getLong(dataMap, "salaryfileid");
                if (salaryFileIdSet.contains(salaryFileId)) {
                    continue;
                }
                repeatSucList.add(dataMap);
                salaryFileIdSet.add(salaryFileId);
                continue;
            }
            if (!SWCStringUtils.equals(operate, "2") && !SWCStringUtils.equals(operate, "3")) {
                continue;
            }
            Long salaryFileId = MapUtils.getLong(dataMap, "salaryfileid");
            Long calTaskId = MapUtils.getLong(dataMap, "caltaskid");
            if (salaryFileId == null || calTaskId == null) {
                continue;
            }
            // Example: rows (file 7, task 9, operate 2) then (file 7, task 9, operate 3) both
            // produce "7#9", so the operate 3 row is dropped without a result entry.
            String checkStr = String.valueOf(salaryFileId) + '#' + String.valueOf(calTaskId);
            if (salaryAndTaskIdSet.contains(checkStr)) {
                continue;
            }
            repeatSucList.add(dataMap);
            salaryAndTaskIdSet.add(checkStr);
        }
    }

    /**
     * 构造返回参数
     */
    private Map<String, Object> buildReturnMap(String status, String errorCode, String errorMsg, Long salaryFileId, Long calTaskId, String operate) {
        // Failure entry for the add path. It echoes salaryfileid, caltaskid and operate so the
        // caller can match it to the input row.
        Map<String, Object> resltMap = new HashMap<>(16);
        resltMap.put("status", status);
        resltMap.put("errorcode", errorCode);
        resltMap.put("errormsg", errorMsg);
        resltMap.put("salaryfileid", salaryFileId);
        resltMap.put("caltaskid", calTaskId);
        resltMap.put("operate", operate);
        return resltMap;
    }

    /**
     * 构造返回参数
     */
    private Map<String, Object> buildReleaseReturnMap(String status, String errorCode, String errorMsg, Long salaryFileId, Long calTaskId) {
        // Same entry without the "operate" key. It is used by the release checks and by the salary
        // file and task checks both entry points share.
        Map<String, Object> resltMap = new HashMap<>(16);
        resltMap.put("status", status);
        resltMap.put("errorcode", errorCode);
        resltMap.put("errormsg", errorMsg);
        resltMap.put("salaryfileid", salaryFileId);
        resltMap.put("caltaskid", calTaskId);
        return resltMap;
    }
}
