/*
 * Runs a salary calculation for one payroll calculation task and returns a response map with the
 * keys success, message, calTaskId, calRecordId and data. salaryCal loads the task and builds a
 * CalPayRollTask from it with buildCalPayRollTaskObj. It then runs the checks in beforeCalCheck
 * and adds tax-file error rows from a per-task cache. Next it prepares the formula/grade version
 * data and a per-batch request cache, and calls CalTableCalService.cal. When the run is
 * synchronous and not yet finished, it fetches per-person results from the hscs syncSalaryCal
 * service. The response map carries the shared per-person "data" list through these steps, and
 * later steps append to it. Most failure paths release the task's OP_CAL lock through
 * PayrollTaskHelper.release.
 */
package kd.swc.hsas.business.cal.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.check.SalaryCalCheckService;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsas.business.cal.helper.CalTableCalHelper;
import kd.swc.hsas.business.cal.impl.DefaultCalPersonSplit;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 薪酬计算
 *
 */
public class SalaryCalService {
    private static final Log LOGGER = LogFactory.getLog(SalaryCalService.class);

    /**
     * calPersonIdList holds the persons the caller selected, and its size is the total in the
     * final message even after beforeCalCheck narrows the task's calculation list; isSyncCal
     * decides whether results are fetched here when cal does not finish.
     */
    public Map<String, Object> salaryCal(Long calTaskId, List<Long> calPersonIdList, boolean isSyncCal) {
        LOGGER.info("salaryCal-start,calTaskId = {}", calTaskId);
        Map<String, Object> response = new HashMap<>(16);

        // 当核算任务不存在时,提示用户检查
        DynamicObject calTaskData = CalPayrollTaskHelper.queryTaskInfoById(calTaskId);

        // A missing task ends the call at once with a failure response, before any check or lock
        // handling runs.
        if (calTaskData == null) {
            String msg = ResManager.loadKDString("核算任务不存在或已删除。", "SalaryCalService_0",
                "swc-hsas-business", new Object[0]);
            response.put("success", false);
            response.put("message", msg);
            response.put("calTaskId", calTaskId);
            response.put("calRecordId", null);
            response.put("data", null);
            return response;
        }

        // 根据核算任务数据构建CalPayRollTask
        CalPayRollTask calPayRollTask = buildCalPayRollTaskObj(calTaskData);

        // On false, beforeCalCheck has already filled the response; on true, it has replaced the
        // task's calPersons with only the calculable IDs and put the rows for the excluded persons
        // in "data".
        if (!beforeCalCheck(calPayRollTask, response, calPersonIdList, calTaskData)) {
            return response;
        }
        // This must run after beforeCalCheck, because beforeCalCheck puts a fresh data list into
        // the response and would otherwise discard the rows appended here.
        addCertCheckErrorData(calTaskId, response);

        CalTableCalService calService = new CalTableCalService();
        Map<String, Object> versionDataMap = new HashMap<>(16);
        // initCalFormulaGradeInfo fills versionDataMap; a non-empty returned message triggers
        // creating a new calculation version from the "formula_grade_cachekey" entry and caching
        // it under that version number.
        String confirmMessage = CalHelper.initCalFormulaGradeInfo(calPayRollTask, versionDataMap);
        if (SWCStringUtils.isNotEmpty(confirmMessage)) {
            Map<String, Object> formulaAndGradeMap = (Map) versionDataMap.get("formula_grade_cachekey");
            if (formulaAndGradeMap != null) {
                String calVersionNo = CalTableCalHelper.createCalVersion(formulaAndGradeMap);
                formulaAndGradeMap.put("calVersionNo", calVersionNo);
                calService.cacheVersionData(versionDataMap, formulaAndGradeMap, false);
            }
        }

        String calType = "cal";
        // Same rule as in buildCalPayRollTaskObj: opentaxcal "1" selects pre-tax calculation, and
        // anything else, including null, selects "cal".
        if (SWCStringUtils.equals("1", calPayRollTask.getOpenTaxCal())) {
            calType = "preTaxCal";
        }
        // The version number passed to cal is read from the "formula_grade_verion" entry that
        // initCalFormulaGradeInfo left in versionDataMap.
        Map<String, Object> dataMap = (Map<String, Object>) versionDataMap.get("formula_grade_verion");
        String calVersionNo = (String) dataMap.get("calVersionNo");

        //设置批量计算请求上下文唯一标识同时设置后续处理的上下文信息
        String batchNum = CalRequestHelper.getBatchNum();
        //设置后续处理的服务参数，如请求上下文等
        ISWCAppCache calRequestCache = SWCAppCache.get(String.format(Locale.ROOT, "cal_request_param_%s", batchNum));
        // The cache keyed by this batch number stores the cacheUUID and the current traceId under
        // "cal_param"; the same batchNum and cacheUUID are passed to cal so that later processing
        // of the batch can find these parameters.
        String cacheUUID = UUID.randomUUID().toString();
        Map<String, Object> calRequestParams = new HashMap<>(16);
        calRequestParams.put("cacheUUID", cacheUUID);
        calRequestParams.put("traceId", RequestContext.get().getTraceId());
        calRequestCache.put("cal_param", calRequestParams);
        Map<String, String> calModeMap = getCalModeMap();
        Map<String, String> operationParam = calPayRollTask.getOperationParam();
        // TAXITEMSCHEMEVID is optional and becomes null when absent; buildCalPayRollTaskObj does
        // not set it, so it comes only from whatever else filled operationParam.
        Long taxItemSchemeVid = operationParam.get("TAXITEMSCHEMEVID") == null ? null : Long.valueOf(operationParam.get("TAXITEMSCHEMEVID"));

        // 返回数据
        Map<String, Object> resultMap = null;
        try {
            // salaryItemCount must be present in operationParam: a missing or non-numeric value
            // makes Integer.valueOf throw inside this try, which produces the failure response
            // below.
            resultMap = calService.cal(calPayRollTask.getCalPersons(), calTaskId, calType, Integer.valueOf(operationParam.get("salaryItemCount")), calVersionNo, calModeMap, taxItemSchemeVid, false, DefaultCalPersonSplit.getInstance(), batchNum, cacheUUID, isSyncCal);
            Long calRecordId = (Long) resultMap.get("calRecordId");//计算会话ID
            Boolean isFinish = (Boolean) resultMap.get("isFinish");//是否计算完成
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) response.get("data");//用于返回需要传给前台的数据
            if (dataList == null) {
                dataList = new ArrayList<>(10);
            }
            // Only a synchronous call whose calculation is not yet finished asks hscs for the
            // per-person results; these rows are appended after the check error rows already in
            // the list.
            if (isSyncCal && !isFinish) {
                List<Map<String, Object>> calDataList = (List<Map<String, Object>>) SWCMServiceUtils.invokeSWCService("hscs", "IHSCSService", "syncSalaryCal",
                    new Object[]{calTaskId, calRecordId, calType});
                dataList.addAll(calDataList);
                response.put("data", dataList);
            }
            // Each row must carry a Boolean "success"; the rows built in this class always set it
            // to false.
            List<Map<String, Object>> successList = dataList.stream().filter(l -> (Boolean) l.get("success")).collect(Collectors.toList());
            // Failures are counted as selected minus successful, so persons excluded by the checks
            // count as failed; for example, 10 selected with 7 successful rows gives 3 failed.
            int failCount = calPersonIdList.size() - successList.size();
            String message =
                ResManager.loadKDString("薪资计算完成，共{0}人，计算成功{1}人，计算失败{2}人。", "SalaryCalService_1",
                    "swc-hsas-business", new Object[0]);
            response.put("success", true);
            response.put("message", MessageFormat.format(message, calPersonIdList.size(), successList.size(), failCount));
            response.put("calTaskId", calTaskId);
            response.put("calRecordId", calRecordId);
        } catch (Exception ex) {
            LOGGER.error("SalaryCalService.salaryCal error.", ex);
            response.put("success", false);
            response.put("message", ex.getMessage());
            response.put("calTaskId", calTaskId);
            response.put("calRecordId", null);
            response.put("data", null);
            PayrollTaskHelper.release("hsas_calpayrolltask", calPayRollTask.getCalPayRollTaskId().toString(),
                CalPersonOperationEnum.OP_CAL.getOperationKey());
            return response;
        }

        LOGGER.info("salaryCal-end,calTaskId = {}", calTaskId);
        return response;
    }

    /**
     * Reads two ID lists from the cache keyed "caltask_notaxfile_<calTaskId>": persons without a
     * linked tax file and persons whose tax file is not audited. It turns each ID into an error
     * row and appends the rows to the response's data list, creating the list if it is absent.
     */
    private void addCertCheckErrorData(Long calTaskId, Map<String, Object> response) {
        ISWCAppCache cache = SWCAppCache.get(String.format(Locale.ROOT, "caltask_notaxfile_%s", calTaskId));
        List<Long> noTaxFileIdList = cache.get("noTaxFileList", List.class);
        List<Long> noAuditTaxFileIdList = cache.get("noAuditTaxFileList", List.class);
        List<Map<String, Object>> tempDataList = new ArrayList<>(10);
        String noTaxFileMsg = ResManager.loadKDString("薪资档案未关联个税档案。", "PreCalCheckService_0", "swc-hsas-business",
            new Object[0]);
        String noAuditTaxFileMsg = ResManager.loadKDString("个税档案不是已审核，请先提交审核。", "PreCalCheckService_1",
            "swc-hsas-business", new Object[0]);
        buildErrorData(noTaxFileIdList, noTaxFileMsg, tempDataList);
        buildErrorData(noAuditTaxFileIdList, noAuditTaxFileMsg, tempDataList);
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) response.get("data");//用于返回需要传给前台的数据
        if (dataList == null) {
            dataList = new ArrayList<>(10);
        }
        dataList.addAll(tempDataList);
        response.put("data", dataList);
    }

    /**
     * Adds one failure row (status 400, success false, itemList null) per ID with the given
     * message; a null or empty list adds nothing, and a duplicated ID yields duplicate rows.
     */
    private void buildErrorData(List<Long> calPersonIdList, String msg, List<Map<String, Object>> dataList) {
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            return;
        }
        Map<String, Object> tempMap = null;
        for (Long id : calPersonIdList) {
            tempMap = new HashMap(5);
            tempMap.put("success", false);
            tempMap.put("status", 400);
            tempMap.put("message", msg);
            tempMap.put("calPersonId", id);
            tempMap.put("itemList", null);
            dataList.add(tempMap);
        }
    }

    @NotNull
    private Map<String, String> getCalModeMap() {
        // 各核算状态对应的计算模式
        Map<String, String> calModeMap = new HashMap<>(4);
        // These entries map each accounting state of a person to the calculation mode code passed
        // to cal: the uncalculated state gets "4", and the partial, error and calculated states
        // all get "3".
        calModeMap.put("uncalstate", "4");
        calModeMap.put("partialcaledstate", "3");
        calModeMap.put("errorstate", "3");
        calModeMap.put("caledstate", "3");
        return calModeMap;
    }

    /**
     * 前置检查
     * @param calPayRollTask
     * @param response
     * @param calPersonIdList
     * @param calTaskData
     */
    private boolean beforeCalCheck(CalPayRollTask calPayRollTask, Map<String, Object> response,
        List<Long> calPersonIdList, DynamicObject calTaskData) {

        // 检查核算任务是否存在互斥操作
        String msg =
            CalPayrollTaskHelper.checkCalPayRollTaskIsMutex(calPayRollTask, CalPersonOperationEnum.OP_CAL);

        // The first gate is the mutex check: a non-empty message means another operation conflicts
        // with OP_CAL, and the method fills a failure response and returns false.
        if (SWCStringUtils.isNotEmpty(msg)) {
            response.put("success", false);
            response.put("message", msg);
            response.put("calTaskId", calPayRollTask.getCalPayRollTaskId());
            response.put("calRecordId", null);
            response.put("data", null);
            return false;
        }

        SalaryCalCheckService salaryCalCheckService = new SalaryCalCheckService();
        // The second gate is the pre-calculation check, given a fresh empty map as its extra
        // argument; any error message fails the call and releases the task lock.
        String errorMsg = salaryCalCheckService.beforeCalCheck(calPayRollTask, calTaskData, new HashMap<>(16));
        if (SWCStringUtils.isNotEmpty(errorMsg)) {
            response.put("success", false);
            response.put("message", errorMsg);
            response.put("calTaskId", calPayRollTask.getCalPayRollTaskId());
            response.put("calRecordId", null);
            response.put("data", null);
            // 释放锁
            PayrollTaskHelper.release("hsas_calpayrolltask",
                calPayRollTask.getCalPayRollTaskId().toString(), CalPersonOperationEnum.OP_CAL.getOperationKey());
            return false;
        }

        // 筛选可以计算的人员
        DynamicObjectCollection calPersonDataList =
            CalHelper.getCalPersonData(calPersonIdList, calPayRollTask.getCalPayRollTaskId(), null);
        // The third gate keeps only the selected persons that getCalPersonData returns for this
        // task; the same message serves both when none qualify and for each excluded person.
        String errMsg = ResManager.loadKDString(
            "只有核算状态为未计算、税前计算完成、计算完成、计算失败，且停缓发状态不为终止发放的数据，才能进行计算。", "SalaryCalService_2",
            "swc-hsas-business", new Object[0]);
        //没有符合计算条件的数据
        if (calPersonDataList == null || calPersonDataList.isEmpty()) {
            response.put("success", false);
            response.put("message", errMsg);
            response.put("calTaskId", calPayRollTask.getCalPayRollTaskId());
            response.put("calRecordId", null);
            response.put("data", null);
            // 释放锁
            PayrollTaskHelper.release("hsas_calpayrolltask",
                calPayRollTask.getCalPayRollTaskId().toString(), CalPersonOperationEnum.OP_CAL.getOperationKey());
            return false;
        }
        //可以计算的人员
        List<Long> canCalPersonIdList = calPersonDataList.stream().map(an -> an.getLong("id")).collect(Collectors.toList());
        // 重新设置成需要计算的人员ID
        calPayRollTask.setCalPersons(canCalPersonIdList);

        //不能计算的人员收集成返回数据
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        // Builds a failure row for each selected ID that did not qualify; for example, selected
        // [1, 2, 3] with calculable [1, 3] gives one row, for 2. The contains lookup is a linear
        // scan of the list.
        Map<String, Object> tempMap = null;
        //遍历选择的数据
        for (Long id : calPersonIdList) {
            //如果选择的人员在能计算的人员中,跳过
            if (canCalPersonIdList.contains(id)) {
                continue;
            }
            //如果选择的人员不在能计算的人员中,加入返回数据
            tempMap = new HashMap(5);
            tempMap.put("calPersonId", id);
            tempMap.put("itemList", null);
            tempMap.put("status", 400);
            tempMap.put("success", false);
            tempMap.put("message", errMsg);
            dataList.add(tempMap);
        }

        List<CalPayRollTask> validDataList = new ArrayList<>(1);
        validDataList.add(calPayRollTask);

        // The last gate checks certificates for the calculable persons on this single task; a null
        // or false success is treated as failure, which takes the message from "msg" and releases
        // the lock.
        Map<String, Object> result = CalHelper.checkCert(canCalPersonIdList, validDataList);
        Boolean isSuccess = (Boolean) result.get("success");
        if (isSuccess != null && isSuccess) {
            //人员档案检查通过
            response.put("data", dataList);
        }else {
            //人员档案检查不通过
            response.put("success", false);
            response.put("message", result.get("msg"));
            response.put("calTaskId", calPayRollTask.getCalPayRollTaskId());
            response.put("calRecordId", null);
            response.put("data", null);
            // 释放锁
            PayrollTaskHelper.release("hsas_calpayrolltask",
                calPayRollTask.getCalPayRollTaskId().toString(), CalPersonOperationEnum.OP_CAL.getOperationKey());
            return false;
        }
        return true;
    }

    /**
     * 根据DB数据构建对象
     * @param calTaskData
     */
    private CalPayRollTask buildCalPayRollTaskObj(DynamicObject calTaskData) {
        // Copies the id, number, name, country and opentaxcal from the task row. operationParam
        // gets only the end and start dates formatted as yyyy-MM-dd and the calType derived from
        // opentaxcal.
        CalPayRollTask calPayRollTask = new CalPayRollTask();
        calPayRollTask.setCalPayRollTaskId(calTaskData.getLong("id"));
        calPayRollTask.setNumber(calTaskData.getString("number"));
        calPayRollTask.setName(calTaskData.getString("name"));
        calPayRollTask.setCountryId(calTaskData.getLong("country.id"));
        calPayRollTask.setOpenTaxCal(calTaskData.getString("calrulev.opentaxcal"));

        String calType = "cal";
        if (SWCStringUtils.equals("1", calPayRollTask.getOpenTaxCal())) {
            calType = "preTaxCal";
        }

        // 组装operationParam
        Map<String, String> operationParam = new HashMap<>(16);
        operationParam.put("enddate", SWCDateTimeUtils.format(calTaskData.getDate("enddate"), "yyyy-MM-dd"));
        operationParam.put("startdate", SWCDateTimeUtils.format(calTaskData.getDate("startdate"), "yyyy-MM-dd"));
        operationParam.put("calType", calType);
        calPayRollTask.setOperationParam(operationParam);
        return calPayRollTask;
    }

}
