/*
 * Turns the staged import rows of one import task into rows ready for later steps, and writes the
 * results back in one new transaction. dataPreDealForCommon only marks rows as processed.
 * dataPreDeal first accepts rows that already name a payroll task. It checks the other rows
 * against period type, payroll group, scene and period, then links each valid group/scene/period
 * combination to an existing or newly built payroll task, and fills missing salary file numbers.
 * Results, created tasks and failure details build up in instance lists and version caches until
 * saveData writes them. A cancellation check on the verify record can stop the work at several
 * points.
 */
package kd.swc.hsas.business.importtaskguide;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsas.business.importtaskguide.utils.ImportTaskUtils;
import kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskService;
import kd.swc.hsas.common.constants.ImportTaskConstants;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDateUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;
import kd.swc.hsbp.common.vo.SceneGroupVO;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Holds state for one run: the constructor resets the counters, lists and caches, each entry point
 * adds to them, and callers read the counts through the getters afterwards.
 */
public class DataPreDealService {

    private static final Log logger = LogFactory.getLog(DataPreDealService.class);

    /**
     * Fail type for rows whose referenced data cannot be found, such as an unknown period type,
     * payroll group or period; it is also used when several tasks match one key.
     */
    private static final String FAILTYPE_ISEXIST = "0";

    /**
     * Fail type for rows whose referenced records exist but do not fit each other, such as a scene
     * outside the group or a period of another period type.
     */
    private static final String FAILTYPE_RELATION = "1";

    /**
     * Set to the input size by dataPreDealForCommon; saveData adds the size of successDataList.
     */
    private int successCount;

    /**
     * saveData adds the number of verify detail rows gathered during the run, so it equals the
     * count of rejected staged rows.
     */
    private int failCount;

    /**
     * Starts empty in reset and is only exposed through getErrorList.
     */
    private List<String> errorList;

    /**
     * Staged rows already changed in memory, such as status, task or file number; saveData updates
     * them in hsas_temporarydata.
     */
    private DynamicObjectCollection successDataList;

    /**
     * One hsas_verifydetail object per rejected staged row, saved by saveData in the same
     * transaction as the updates.
     */
    private DynamicObjectCollection verifyDetailList;

    /**
     * Payroll tasks built by createCalTask during this run; they exist only in memory until
     * saveData saves them.
     */
    private DynamicObjectCollection calTaskList;

    /**
     * Keyed "groupId_periodId" to the group version that is valid in that period; a null result is
     * stored too, and on the next call a stored null looks like a miss, so the query runs again.
     */
    private Map<String, DynamicObject> payRollGrpCacheMap;

    /**
     * Keyed "sceneId_periodId" to the scene version valid in that period, filled by getPayRollSceV
     * in the same way as the group cache.
     */
    private Map<String, DynamicObject> payRollSceCacheMap;

    /**
     * Keyed "ruleId_periodId" to a calculation rule version id; only found ids are stored.
     */
    private Map<String, Long> calRuleCacheMap;

    /**
     * Used only in log messages.
     */
    private Long importTaskId;

    /**
     * Holds the constructor's cacheKey; it drives the cancellation checks, links verify details to
     * their record and names the app cache used when tasks are created.
     */
    private Long verifyRecordId;

    public DataPreDealService(Long importTaskId, Long cacheKey) {
        this.reset();
        this.importTaskId = importTaskId;
        this.verifyRecordId = cacheKey;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public List<String> getErrorList() {
        return errorList;
    }

    /**
     * 重置计数及缓存数据
     */
    private void reset() {
        // Called from the constructor so every list and map is non-null before the first entry
        // point runs.
        this.successCount = 0;
        this.failCount = 0;
        this.errorList = new ArrayList<>(10);
        this.successDataList = new DynamicObjectCollection();
        this.verifyDetailList = new DynamicObjectCollection();
        this.calTaskList = new DynamicObjectCollection();
        this.payRollGrpCacheMap = new HashMap<>(16);
        this.payRollSceCacheMap = new HashMap<>(16);
        this.calRuleCacheMap = new HashMap<>(16);
    }

    /**
     * 通用导入方式
     *
     * @param temporaryIdList
     */
    public void dataPreDealForCommon(List<Long> temporaryIdList) {
        // Common import path: does no checks and only marks every found staged row as processed.
        logger.info("dataPreDealForCommon begin,importTaskId = {}", importTaskId);
        // A cancelled verify record leaves the rows and successCount untouched.
        if (ImportTaskUtils.isCancelPreDeal(verifyRecordId)) {
            return;
        }
        // Only the fields that are changed below are loaded.
        String fields = "id,datastatus,modifytime,modifier";
        DynamicObject[] temporaryList = this.getTemporaryData(temporaryIdList, fields);
        // Every loaded row gets status "1" and the current user and time as modifier, whatever its
        // content.
        for (DynamicObject temp : temporaryList) {
            temp.set("datastatus", "1");
            temp.set("modifier", RequestContext.get().getCurrUserId());
            temp.set("modifytime", new Date());
        }
        // A new transaction keeps a failed update from being rolled back together with the
        // caller's work, and the other way round.
        TXHandle txHandle = TX.requiresNew();
        try {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
            helper.update(temporaryList);
            // Counts the requested ids, not the loaded rows, and is only set when the update did
            // not throw.
            this.successCount = temporaryIdList.size();
        } catch (Exception e) {
            logger.error("dataPreDealForCommon error.", e);
            txHandle.markRollback();
            // The full stack trace becomes the message of the business exception that is raised
            // after the rollback is marked.
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        } finally {
            // Closing in finally ends the transaction on both paths; if markRollback was called,
            // it rolls back.
            txHandle.close();
        }
    }

    /**
     * 执行任务通用方式
     *
     * @param temporaryIdList 暂存数据Id
     */
    public void dataPreDeal(List<Long> temporaryIdList, Long creatorId, String empGroupName) {
        // Task path: rows that already name a task are accepted, the others are checked; rows then
        // get a task and, where missing, a salary file number, and everything is saved at the end.
        logger.info("dataPreDeal begin,importTaskId = {}", importTaskId);
        // The first cancellation check happens before any query, so a cancelled record costs no
        // database work.
        if (ImportTaskUtils.isCancelPreDeal(verifyRecordId)) {
            return;
        }
        // Gathers every accepted row that still has no file number; checkDataForCalTaskNameIsEmpty
        // adds to it later through setCalTaskName.
        DynamicObjectCollection matchFileList = new DynamicObjectCollection();
        String fields = "id,datastatus,importtask.org.id,caltaskname,payrollgroup,payrollscene,periodtypename,"
            + "periodname,filenumber,caltask,modifier,modifytime,filenumber,empname,empnumber,empgroup,empgroupname,workstartdate";
        DynamicObject[] temporaryList = this.getTemporaryData(temporaryIdList, fields);
        DynamicObjectCollection temporaryCollection = new DynamicObjectCollection();
        Set<Long> payRollGrpIdSet = new HashSet<>(16);
        Set<String> periodTypeNameSet = new HashSet<>(16);
        Set<String> periodNameSet = new HashSet<>(16);
        // Period names and types come from all rows, including rows with a task name, because
        // matchSalaryFile needs period data for those rows too.
        for (DynamicObject temp : temporaryList) {
            periodNameSet.add(temp.getString("periodname"));
            periodTypeNameSet.add(temp.getString("periodtypename"));
            // A filled caltaskname means the row already points at a task, so it is accepted
            // without checks and only queued for file matching when filenumber is empty.
            if (SWCStringUtils.isNotEmpty(temp.getString("caltaskname"))) {
                if (SWCStringUtils.isEmpty(temp.getString("filenumber"))) {
                    matchFileList.add(temp);
                }
                temp.set("datastatus", "1");
                temp.set("modifier", RequestContext.get().getCurrUserId());
                temp.set("modifytime", new Date());
                successDataList.add(temp);
            } else {
                // Only rows that need checking add their group id; that set is cleared and
                // refilled with the valid rows' groups inside the check.
                payRollGrpIdSet.add(temp.getLong("payrollgroup.id"));
                temporaryCollection.add(temp);
            }
        }
        // Both maps are built once and shared by the checks, task creation and file matching.
        Map<String, Long> periodTypeMap = this.getPeriodTypeMap(periodTypeNameSet);
        Map<String, Map<Long, DynamicObject>> periodMap = this.getPeriodMap(periodNameSet);
        // Valid rows go to successDataList, failed rows to verifyDetailList, and valid rows
        // without a file number also go to matchFileList.
        this.checkDataForCalTaskNameIsEmpty(temporaryCollection, payRollGrpIdSet, periodTypeMap, periodMap, creatorId,
            matchFileList);
        if (matchFileList.size() > 0) {
            // The group key joins group id, scene id, period type name and period name with a
            // separator between each part.
            Map<String, List<DynamicObject>> matchFileMap = (Map<String, List<DynamicObject>>)matchFileList.stream()
                .collect(Collectors
                    .groupingBy(obj -> obj.getLong("payrollgroup.id") + "_" + obj.getLong("payrollscene.id") + "_"
                        + obj.getString("periodtypename") + "_" + obj.getString("periodname")));
            // Each group shares group, scene, period type and period, so matchSalaryFile can
            // resolve the period and query files once per group.
            for (Map.Entry<String, List<DynamicObject>> entry : matchFileMap.entrySet()) {
                this.matchSalaryFile(entry.getValue(), periodTypeMap, periodMap);
            }
        }

        // Runs after file matching: only rows that still have neither an employee group name nor a
        // file number get the default group and the given name.
        for (DynamicObject obj : successDataList) {
            if (SWCStringUtils.isEmpty(obj.getString("empgroupname")) && SWCStringUtils
                .isEmpty(obj.getString("filenumber"))) {
                obj.set("empgroup", ImportTaskConstants.DEFAULT_EMPGROUPID);
                obj.set("empgroupname", empGroupName);
            }
        }

        // A cancellation during the queries above skips the save, so nothing from this run is
        // written.
        if (ImportTaskUtils.isCancelPreDeal(verifyRecordId)) {
            return;
        }
        this.saveData();
        logger.info("dataPreDeal end,importTaskId={}", importTaskId);
    }

    /**
     * Fills filenumber for one group of rows that share group, scene and period. The first row
     * drives every lookup. An unknown period type, an unknown period, or no matching salary files
     * ends the method quietly and leaves filenumber empty.
     */
    private void matchSalaryFile(List<DynamicObject> dataList, Map<String, Long> periodTypeMap,
        Map<String, Map<Long, DynamicObject>> periodMap) {
        DynamicObject tempObj = dataList.get(0);
        Long periodTypeId = periodTypeMap.get(tempObj.getString("periodtypename"));
        if (periodTypeId == null) {
            return;
        }
        Map<Long, DynamicObject> periodInfoMap = periodMap.get(tempObj.getString("periodname"));
        if (periodInfoMap == null) {
            return;
        }
        DynamicObject periodInfo = periodInfoMap.get(periodTypeId);
        if (periodInfo == null) {
            return;
        }
        // Maps each employee number to one employee id, then to the staged row id, so found files
        // can be traced back to rows.
        Set<String> empNumberSet = dataList.stream().map(obj -> obj.getString("empnumber")).collect(Collectors.toSet());
        Map<Long, Long> employeeTemparyRelMap = this.getEmployeeData(empNumberSet, dataList);
        DynamicObjectCollection salaryFileList =
            this.getSalaryFileList(tempObj.getLong("payrollgroup.id"), employeeTemparyRelMap.keySet());
        // No current salary file in this group for these employees, so there is nothing to match.
        if (salaryFileList.size() == 0) {
            return;
        }
        DynamicObject payRollScene = tempObj.getDynamicObject("payrollscene");
        List<Long> fileIdList =
            (List<Long>)salaryFileList.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        // Without a scene, file versions are chosen by how their dates overlap the period; with a
        // scene, CalPersonHelper picks the versions by the scene's rules, using a task-like value
        // object built from the period and scene version.
        if (payRollScene == null) {
            this.matchSalaryFileHisData(fileIdList, periodInfo, dataList, employeeTemparyRelMap);
        } else {
            // Gets the scene version valid in the period, which supplies islimitadd and the
            // grouping rules below.
            DynamicObject payRollSceV = this.getPayRollSceV(tempObj.getLong("payrollscene.id"), periodInfo);
            CalPayRollTaskVO payRoll = new CalPayRollTaskVO();
            payRoll.setEnddate(periodInfo.getDate("enddate"));
            payRoll.setStartdate(periodInfo.getDate("startdate"));
            payRoll.setPeriodId(periodInfo.getLong("id"));
            payRoll.setPayrollgroupId(tempObj.getLong("payrollgroup.id"));
            payRoll.setPayrollsceneId(tempObj.getLong("payrollscene.id"));
            payRoll.setPayrollsceneVid(payRollSceV.getLong("id"));
            // The staged row id takes the place of a task id in the value object.
            payRoll.setId(tempObj.getLong("id"));
            payRoll.setTrackerId(RequestContext.get().getCurrUserId());
            payRoll.setExratedate(periodInfo.getDate("ratedate"));
            payRoll.setPaydate(periodInfo.getDate("paydate"));
            payRoll.setCountryId(tempObj.getLong("payrollgroup.country.id"));
            payRoll.setPeriodTypeId(tempObj.getLong("payrollscene.periodtype.id"));
            payRoll.setIslimitadd(payRollSceV.getBoolean("islimitadd"));
            // groupcontent holds a JSON array that fastjson turns into SceneGroupVO objects for
            // the scene's grouping rules.
            String groupcontent = payRollSceV.getString("groupcontent");
            List<SceneGroupVO> sceneGroupVOS =
                JSON.parseObject(groupcontent, new TypeReference<List<SceneGroupVO>>() {},
                    new Feature[0]);
            payRoll.setGroups(sceneGroupVOS);

            // The payroll year and month are taken from the period's perioddate.
            Date payRollDate = periodInfo.getDate("perioddate");
            int payrollYear = SWCDateTimeUtils.getYear(payRollDate);
            int month = SWCDateTimeUtils.getMonth(payRollDate);
            payRoll.setPayrollmonth(month);
            payRoll.setPayrollyear(payrollYear);
            List<Long> salaryFileVidList =
                CalPersonHelper.getSalaryFileHisByRule(new HashSet<>(fileIdList), payRoll);
            // Only the file versions returned by the rule lookup are read to get their numbers.
            QFilter filter = new QFilter("id", "in", salaryFileVidList);
            this.setFileNumber(dataList, filter,employeeTemparyRelMap);
        }
    }

    /**
     * Returns employee id to staged row id for current employee versions. If an employee number
     * has several current rows, the row's workstartdate must equal one of their start dates,
     * otherwise the row is left out. With no workstartdate the first returned employee wins. When
     * two staged rows resolve to the same employee, the later row replaces the earlier one in the
     * map.
     */
    private Map<Long, Long> getEmployeeData(Set<String> empNumberSet, List<DynamicObject> dataList) {
        Map<Long, Long> employeeTemparyRelMap = new HashMap<>(empNumberSet.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_employee");
        QFilter filter = new QFilter("empnumber", "in", empNumberSet);
        // Limits the query to current history versions of employees.
        BaseDataHisHelper.addHisCurrFilter(filter);
        DynamicObjectCollection result =
            helper.queryOriginalCollection("id,empnumber,startdate", new QFilter[] {filter});
        Map<String, List<DynamicObject>> employeeMap =
            (Map<String, List<DynamicObject>>)result.stream()
                .collect(Collectors.groupingBy(obj -> obj.getString("empnumber")));
        List<DynamicObject> employeeList = null;
        DynamicObject matchEmployee = null;
        Date workStartDate = null;
        for (DynamicObject obj : dataList) {
            employeeList = employeeMap.get(obj.getString("empnumber"));
            if (employeeList == null) {
                continue;
            }
            workStartDate = obj.getDate("workstartdate");
            if (workStartDate == null) {
                matchEmployee = employeeList.get(0);
            } else {
                matchEmployee = this.matchEmployee(employeeList, workStartDate);
            }
            // Rows without a matching employee are never added here, so they get no file number
            // later.
            if (matchEmployee != null) {
                employeeTemparyRelMap.put(matchEmployee.getLong("id"), obj.getLong("id"));
            }
        }
        return employeeTemparyRelMap;
    }

    /**
     * Returns the first employee whose startdate equals workStartDate, or null when none does; the
     * comparison uses SWCDateUtils.isEqual.
     */
    private DynamicObject matchEmployee(List<DynamicObject> employeeList, Date workStartDate) {
        DynamicObject tempObj = null;
        for (DynamicObject obj : employeeList) {
            if (SWCDateUtils.isEqual(obj.getDate("startdate"), workStartDate)) {
                tempObj = obj;
                break;
            }
        }
        return tempObj;
    }

    /**
     * Builds a filter on file history versions for the given files: paystatus "1", a valid data
     * status, and a validity span that overlaps the period. The filter is bsed no later than the
     * period end and bsled no earlier than its start. The current user's data rule filters are
     * then added, so files the user may not see are left out.
     */
    private void matchSalaryFileHisData(List<Long> fileIdList, DynamicObject periodInfo,
        List<DynamicObject> dataList, Map<Long, Long> employeeTemparyRelMap) {
        Long currentUserId = RequestContext.get().getCurrUserId();
        QFilter filter = new QFilter("boid", "in", fileIdList);
        BaseDataHisHelper.addHisVerFilter(filter);
        filter.and("paystatus", "=", "1");
        filter.and(new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus()));
        filter.and("bsed", "<=", periodInfo.getDate("enddate"));
        filter.and("bsled", ">=", periodInfo.getDate("startdate"));
        List<QFilter> qFilterList = SWCPermissionServiceHelper
            .getAuthorizedDataRuleQFilter(currentUserId, "/UHMBBGZQ65X", "hsas_salaryfile",
                "47150e89000000ac");
        // A null list means no extra data rule filter is added.
        if (qFilterList != null) {
            qFilterList.stream().forEach(obj -> filter.and(obj));
        }
        this.setFileNumber(dataList, filter, employeeTemparyRelMap);
    }

    /**
     * Sorting by number ascending and bsed descending puts the newest version of each file number
     * first, and the number set keeps only that first row. Example: versions of file F1 with bsed
     * dates A before B come as B, then A, so only B's employee is used. The employee id is then
     * mapped to the staged row id to key fileMap.
     */
    private void setFileNumber(List<DynamicObject> dataList, QFilter filter, Map<Long, Long> employeeTemparyRelMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObjectCollection fileHisData =
            helper.queryOriginalCollection("id,number,employee.id", new QFilter[] {filter}, "number asc,bsed desc");
        Map<Long, String> fileMap = new HashMap<>(fileHisData.size());
        Set<String> salaryFileNumberSet = new HashSet<>(fileHisData.size());
        for (DynamicObject obj : fileHisData) {
            if (salaryFileNumberSet.contains(obj.getString("number"))) {
                continue;
            }
            salaryFileNumberSet.add(obj.getString("number"));
            fileMap.put(employeeTemparyRelMap.get(obj.getLong("employee.id")), obj.getString("number"));
        }
        // When no file maps to a row, the rows are left as they are.
        if (fileMap.size() == 0) {
            return;
        }
        String fileNumber = null;
        for (DynamicObject temp : dataList) {
            fileNumber = fileMap.get(temp.getLong("id"));
            // Rows with no entry or an empty number keep their current filenumber.
            if (SWCStringUtils.isNotEmpty(fileNumber)) {
                temp.set("filenumber", fileNumber);
            }
        }
    }

    /**
     * Returns current-version salary files with status "C" that belong to the given group and to
     * one of the matched employees.
     */
    private DynamicObjectCollection getSalaryFileList(Long payRollGrpId, Set<Long> employeeIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter filter = new QFilter("status", "=", "C");
        filter.and("payrollgroup.id", "=", payRollGrpId);
        filter.and("employee.id", "in", employeeIdSet);
        BaseDataHisHelper.addHisCurrFilter(filter);
        return helper.queryOriginalCollection("id", new QFilter[] {filter});
    }

    /**
     * 获取暂存数据
     *
     * @param temporaryIdList 暂存数据id集合
     * @param fields          查询字段
     * @return
     */
    private DynamicObject[] getTemporaryData(List<Long> temporaryIdList, String fields) {
        // Loads full staged objects with the requested fields, so the same objects can be changed
        // and passed back to update.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        QFilter filter = new QFilter("id", "in", temporaryIdList);
        return helper.query(fields, new QFilter[] {filter});
    }

    /**
     * 更新数据
     */
    private void saveData() {
        // Checked again here, so a cancel between the checks and this call still blocks all
        // writes.
        if (ImportTaskUtils.isCancelPreDeal(verifyRecordId)) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        // The staged row updates, new tasks and verify details share one new transaction, so one
        // failing write rolls back all three.
        TXHandle txHandle = TX.requiresNew();
        try {
            // The counts come from the list sizes before writing, whatever the result of the
            // writes below.
            this.successCount += successDataList.size();
            this.failCount += verifyDetailList.size();
            if (successDataList.size() > 0) {
                helper.update(
                    successDataList.toArray(new DynamicObject[successDataList.size()]));
            }
            if (calTaskList.size() > 0) {
                // The same helper is pointed at another entity before each save; the order is
                // staged rows, then tasks, then verify details.
                helper.setEntityName("hsas_calpayrolltask");
                helper.save(calTaskList);
            }
            if (verifyDetailList.size() > 0) {
                helper.setEntityName("hsas_verifydetail");
                helper.save(verifyDetailList);
            }
        } catch (Exception e) {
            logger.error("save error,", e);
            txHandle.markRollback();
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        } finally {
            txHandle.close();
        }
    }

    /**
     * 对外部算薪任务名称为空且薪资福利方案不为空的数据进行校验
     *
     * @param temporaryCollection 暂存数据
     * @param payRollGrpIdSet     薪资福利方案
     */
    private void checkDataForCalTaskNameIsEmpty(DynamicObjectCollection temporaryCollection, Set<Long> payRollGrpIdSet,
        Map<String, Long> periodTypeMap, Map<String, Map<Long, DynamicObject>> periodMap, Long creatorId,
        DynamicObjectCollection matchFileList) {
        // Stops before any lookup when the record is cancelled, leaving the unchecked rows out of
        // both lists.
        if (ImportTaskUtils.isCancelPreDeal(verifyRecordId)) {
            return;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_verifydetail");
        // Group id to scene id to the group's scene entry row, so one lookup checks both that the
        // group exists and that the scene belongs to it.
        Map<Long, Map<Long, DynamicObject>> payRollGrpMap = this.getPayRollGrpMap(payRollGrpIdSet);
        Set<Long> payRollSceIdSet = new HashSet<>(16);
        // Clears the caller's set so it can hold only the groups of rows that pass, which narrows
        // the task query below.
        payRollGrpIdSet.clear();
        Set<Long> periodIdSet = new HashSet<>(16);

        Long periodTypeId, payRollSceId = null;
        DynamicObject periodObj = null;
        Map<Long, DynamicObject> tempMap = null;
        DynamicObject payRollGrpEntry = null;
        Map<String, List<DynamicObject>> temporaryMap = new HashMap<>(16);
        List<DynamicObject> tempList = null;
        String mapKey = null;
        // The checks run in order: period type, group, scene in group, scene period type, period
        // name, period of that type. The first failure adds one verify detail and skips the row,
        // so each rejected row gets exactly one detail.
        for (DynamicObject temp : temporaryCollection) {
            periodTypeId = periodTypeMap.get(temp.getString("periodtypename"));
            if (null == periodTypeId) {
                verifyDetailList.add(ImportTaskUtils
                    .getVerifyDetailObj(type, temp, FAILTYPE_ISEXIST,
                        ImportTaskFailMsgEnum.CALPERIODTYPE_NOT_EXIST, verifyRecordId));
                continue;
            }
            tempMap = payRollGrpMap.get(temp.getLong("payrollgroup.id"));
            if (tempMap == null) {
                verifyDetailList.add(ImportTaskUtils
                    .getVerifyDetailObj(type, temp, FAILTYPE_ISEXIST,
                        ImportTaskFailMsgEnum.PAYROLLGROUP_NOT_EXIST, verifyRecordId));
                continue;
            }
            payRollSceId = temp.getLong("payrollscene.id");
            // A scene id of 0 means the row has no scene, so both scene checks are skipped.
            if (payRollSceId != 0) {
                payRollGrpEntry = tempMap.get(payRollSceId);
                if (null == payRollGrpEntry) {
                    verifyDetailList.add(ImportTaskUtils.getVerifyDetailObj(type, temp,
                        FAILTYPE_RELATION, ImportTaskFailMsgEnum.PAYROLLSCENCE_AND_PAYROLLGROUP_NOT_MATCH,
                        verifyRecordId));
                    continue;
                }
                // The scene's period type must equal the period type named in the row, otherwise
                // the row fails as a mismatch.
                if (!periodTypeId.equals(
                    payRollGrpEntry.getLong("payrollsceneentry.payrollscene.periodtype.id"))) {
                    verifyDetailList.add(ImportTaskUtils.getVerifyDetailObj(type, temp,
                        FAILTYPE_RELATION,
                        ImportTaskFailMsgEnum.PAYROLLSCENCE_AND_CALPERIODTYPE_NOT_MATCH, verifyRecordId));
                    continue;
                }
            }
            // tempMap is reused here for period name to the period of each period type.
            tempMap = periodMap.get(temp.getString("periodname"));
            if (null == tempMap) {
                verifyDetailList.add(ImportTaskUtils
                    .getVerifyDetailObj(type, temp, FAILTYPE_ISEXIST, ImportTaskFailMsgEnum.CALPERIOD_NOT_EXIST, verifyRecordId));
                continue;
            }
            if (null == tempMap.get(periodTypeId)) {
                verifyDetailList.add(ImportTaskUtils.getVerifyDetailObj(type, temp, FAILTYPE_RELATION,
                    ImportTaskFailMsgEnum.CALPERIODTYPE_AND_CALPERIOD_NOT_MATCH, verifyRecordId));
                continue;
            }
            periodObj = tempMap.get(periodTypeId);
            // Example: group 10, no scene (0) and period 7 give the key "10_0_7"; rows with the
            // same key share one task.
            mapKey = this.getMapKey(temp.getLong("payrollgroup.id"), temp.getLong("payrollscene.id"),
                periodObj.getLong("id"));
            tempList = temporaryMap.getOrDefault(mapKey, new ArrayList<>());
            tempList.add(temp);
            temporaryMap.put(mapKey, tempList);
            payRollSceIdSet.add(temp.getLong("payrollscene.id"));
            payRollGrpIdSet.add(temp.getLong("payrollgroup.id"));
            periodIdSet.add(periodObj.getLong("id"));
        }
        // No row passed the checks, so no task query or task creation is needed.
        if (temporaryMap.size() == 0) {
            return;
        }

        Map<String, List<DynamicObject>> calTaskMap = this.getCalTaskMap(payRollGrpIdSet, payRollSceIdSet, periodIdSet);
        List<DynamicObject> calTaskTempList = null;
        Map<String, Object> taskMap = null;
        DynamicObject calTask = null;
        // For each key: no open task means one is created; more than one means every row of the
        // key fails; exactly one means its id and name are reused.
        for (Map.Entry<String, List<DynamicObject>> entry : temporaryMap.entrySet()) {
            calTaskTempList = calTaskMap.get(entry.getKey());
            if (calTaskTempList == null) {
                // The first row of the key supplies group, scene and period data, which all rows
                // of the key share.
                taskMap = this.createCalTaskObj(entry.getKey(), periodMap, entry.getValue().get(0), periodTypeMap,
                    creatorId);
                this.setCalTaskName(entry.getValue(), (Long)taskMap.get("id"), (String)taskMap.get("name"),
                    matchFileList);
                continue;
            }
            if (calTaskTempList.size() > 1) {
                this.addErrorData(entry.getValue(), type);
                continue;
            }
            calTask = calTaskTempList.get(0);
            this.setCalTaskName(entry.getValue(), calTask.getLong("id"), calTask.getString("name"), matchFileList);
        }
    }

    /**
     * 在分布式锁内创建算薪任务，同一校验记录下相同key复用缓存中已创建的任务；取锁失败时直接创建
     */
    private Map<String, Object> createCalTaskObj(String key, Map<String, Map<Long, DynamicObject>> periodMap,
        DynamicObject temporary, Map<String, Long> periodTypeMap, Long creatorId) {
        // The lock is per group/scene/period key, and the app cache is per verify record. Calls
        // that run at the same time for the same key and record therefore build only one task and
        // then share it.
        String lockKey = "_createCalTask_" + key;
        DLock lock = DLock.create(lockKey);
        ISWCAppCache appCache =
            SWCAppCache.get(String.format(Locale.ROOT, "datapredeal_cache_%s", verifyRecordId));
        try {
            // Waits up to 10000 ms for the lock. With the lock, a cached id and name are returned;
            // a cache hit adds nothing to this instance's calTaskList. Without the lock, a task is
            // built with no cache check.
            if (lock.tryLock(10000L)) {
                Map<String, Object> calTaskMap = (Map)appCache.get(key, Map.class);
                if (calTaskMap == null) {
                    calTaskMap = this.createCalTask(periodMap, temporary, periodTypeMap, creatorId);
                    appCache.put(key, calTaskMap);
                }
                return calTaskMap;
            } else {
                return this.createCalTask(periodMap, temporary, periodTypeMap, creatorId);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Builds one new payroll task in memory, adds it to calTaskList for saveData, and returns only
     * its id and name. The checks have already made sure that the period name and type resolve to
     * a period.
     */
    @NotNull
    private Map<String, Object> createCalTask(Map<String, Map<Long, DynamicObject>> periodMap,
        DynamicObject temporary, Map<String, Long> periodTypeMap, Long creatorId) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_calpayrolltask");
        DynamicObject calTask = (DynamicObject)type.createInstance();
        calTask.set("calcount", 1);
        calTask.set("payrollgroup", temporary.getLong("payrollgroup.id"));
        calTask.set("payrollscene", temporary.getLong("payrollscene.id"));
        Map<Long, DynamicObject> tempMap = periodMap.get(temporary.getString("periodname"));
        Long periodTypeId = periodTypeMap.get(temporary.getString("periodtypename"));
        DynamicObject period = tempMap.get(periodTypeId);
        DynamicObject payRollGrp = temporary.getDynamicObject("payrollgroup");
        DynamicObject payRollSce = temporary.getDynamicObject("payrollscene");

        // The group version is the latest one whose dates fit the period; when none is found,
        // payrollgroupv and country stay unset.
        DynamicObject payRollGrpV = this.getPayRollGrpV(temporary.getLong("payrollgroup.id"), period);
        if (payRollGrpV != null) {
            calTask.set("payrollgroupv", payRollGrpV.getLong("id"));
            calTask.set("country", payRollGrpV.getLong("country.id"));
        }
        String name = "";
        DynamicObject payRollSceV = null;
        // With a scene, the name joins group, scene, period type and period, for example
        // "G-S-T-P", and the scene version supplies rule, list view and after-calculation
        // settings. Without a scene the name has three parts and these settings stay unset.
        if (payRollSce != null) {
            name = String.format("%s-%s-%s-%s", payRollGrp.getString("name"),
                payRollSce.getString("name"), temporary.getString("periodtypename"), period.getString("name"));
            payRollSceV = this.getPayRollSceV(temporary.getLong("payrollscene.id"), period);
            calTask.set("payrollscenev", payRollSceV.getLong("id"));
            calTask.set("calrule", payRollSceV.getLong("calrule.id"));
            calTask.set("calrulev", this.getCalRuleVid(payRollSceV.getLong("calrule.id"), period));
            calTask.set("callistviewv",
                PayRollTaskHelper.queryCalListViewVId(payRollSceV.getLong("callistview.id")));
            calTask.set("aftercal", payRollSceV.getString("aftercal"));
            if (payRollGrpV != null) {
                // The proration flag comes from the group version; without a group version it is
                // "0".
                calTask.set("ishandleproration", PayRollTaskHelper
                    .getProrationCalValue(payRollGrpV.getLong("id"), temporary.getLong("payrollscene.id")));
            } else {
                calTask.set("ishandleproration", "0");
            }

        } else {
            name = String.format("%s-%s-%s", payRollGrp.getString("name"),
                temporary.getString("periodtypename"), period.getString("name"));
        }
        // id and masterid get the same pre-generated id, so the id can be written to staged rows
        // before the task is saved.
        long payrollTaskId = DB.genLongId("hsas_calpayrolltask");
        calTask.set("masterid", payrollTaskId);
        calTask.set("id", payrollTaskId);
        // Names longer than 255 characters are cut to their first 254 characters.
        if (name.length() > 255) {
            name = name.substring(0, 254);
        }
        calTask.set("name", name);
        calTask.set("simplename", "");
        calTask.set("calpersoncount", 0);
        calTask.set("handlestate", "0");
        calTask.set("viewdetailfield", "0");
        // tasktype "2" is the value getCalTaskMap filters on, so a task built here is found and
        // reused by later runs.
        calTask.set("tasktype", "2");
        calTask.set("islimitadd", Boolean.FALSE);
        calTask.set("isautoaddperson", Boolean.FALSE);
        calTask.set("org", temporary.getLong("importtask.org.id"));
        calTask.set("tasknewtplhis", null);
        calTask.set("tasknewmethod", "2");
        calTask.set("taskstatus", CalPayrollTaskStateEnum.AUDIT.getCode());
        calTask.set("createtime", new Date());
        // Period fields, payroll dates, tracker and audit fields are filled before the attendance
        // range and number are worked out.
        this.setCalTaskPropValue(creatorId, calTask, period);

        PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
        // Only a scene version with attendance enabled gets an attendance date range, read from
        // PayRollTaskService using the period and period type just set.
        if (payRollSceV != null && payRollSceV.getBoolean("isenableatt")) {
            DynamicObject attPeriodObj = payRollTaskService.getAttDateRange(payRollSceV, period,
                calTask.getDynamicObject("periodtype"));
            if (!SWCObjectUtils.isEmpty(attPeriodObj)) {
                calTask.set("ATTSTARTDATE", attPeriodObj.getDate("STARTDATE"));
                calTask.set("ATTENDDATE", attPeriodObj.getDate("ENDDATE"));
            }
        }
        // The code rule number is requested after every other field is set, so the rule receives
        // the filled task.
        String number = CodeRuleHelper.getNumber(calTask, null);
        calTask.set("number", number);

        calTaskList.add(calTask);
        Map<String, Object> taskMap = new HashMap<>(2);
        taskMap.put("id", payrollTaskId);
        taskMap.put("name", name);
        return taskMap;
    }

    /**
     * Copies the period's id, type, frequency and dates onto the task and fills the fixed status
     * and audit fields; the period comes from getPeriodMap.
     */
    private void setCalTaskPropValue(Long creatorId, DynamicObject calTask, DynamicObject period) {
        calTask.set("period", period.getLong("id"));
        calTask.set("periodtype", period.getLong("periodtypeid"));
        calTask.set("calfrequency", period.getLong("periodcalfrequency.id"));

        calTask.set("STARTDATE", period.getDate("startdate"));
        calTask.set("ENDDATE", period.getDate("enddate"));
        calTask.set("exratedate", period.getDate("ratedate"));
        calTask.set("paydate", period.getDate("paydate"));

        // Without a perioddate the payroll year, month and date fields stay unset.
        Date payRollDate = period.getDate("perioddate");
        if (payRollDate != null) {
            int payrollYear = SWCDateTimeUtils.getYear(payRollDate);
            int month = SWCDateTimeUtils.getMonth(payRollDate);
            calTask.set("payrollyear", payrollYear);
            Calendar calendar = Calendar.getInstance();
            // Moves the calendar to the first day of the payroll month; month - 1 is needed
            // because Calendar months start at 0.
            calendar.set(payrollYear, month - 1, 1);
            calTask.set("payrollmonth", month);
            calTask.set("payrolldate", payRollDate);

            if (payrollYear != 0) {
                calendar.set(Calendar.YEAR, payrollYear);
                // payrollyearshow is the first day of the payroll month with the current time of
                // day, since the calendar began at now.
                calTask.set("payrollyearshow", calendar.getTime());
            }

        }
        // The creatorId argument becomes the tracker, while creator below is the current user.
        this.setMulBaseDataFieldValue(creatorId, calTask);
        calTask.set("creator", RequestContext.get().getCurrUserId());
        calTask.set("modifytime", null);
        calTask.set("modifier", 0L);
        calTask.set("status", "A");
        calTask.set("disabler", 0L);
        calTask.set("disabledate", null);

        calTask.set("enable", "1");
        calTask.set("index", 0);
        calTask.set("issyspreset", "0");
    }

    /**
     * Adds one row to the multi-basedata "tracker" property through its metadata: a new row of the
     * item type, filled with the user object loaded from cache by id.
     */
    private void setMulBaseDataFieldValue(Long currentUserId, DynamicObject calTaskDy) {
        MulBasedataProp mulBasedataProp =
            (MulBasedataProp)calTaskDy.getDataEntityType().getProperties().get("tracker");
        DynamicObjectType subEntityType = mulBasedataProp.getDynamicCollectionItemPropertyType();
        BasedataProp basedataProp = (BasedataProp)subEntityType.getProperties().get("fbasedataid");

        DynamicObjectCollection rows = (DynamicObjectCollection)mulBasedataProp.getValue(calTaskDy);
        DynamicObject newRow = new DynamicObject(subEntityType);
        rows.add(newRow);
        DynamicObject newBasedataObj = BusinessDataServiceHelper.loadSingleFromCache(currentUserId,
            basedataProp.getDynamicComplexPropertyType());
        basedataProp.setValue(newRow, newBasedataObj);
    }

    /**
     * Returns the id of the latest rule version (by bsed descending) in a valid data status whose
     * dates fit the period. The result is cached under "ruleId_periodId". When no version is found
     * it returns null and caches nothing.
     */
    private Long getCalRuleVid(Long calRuleId, DynamicObject period) {
        Long calRuleVid = calRuleCacheMap.get(String.format("%s_%s",calRuleId,period.getLong("id")));
        if(calRuleVid != null){
            return calRuleVid;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        QFilter filter = new QFilter("boid", "=", calRuleId);
        filter.and(ImportTaskUtils.getDateFilter(period.getDate("startdate"), period.getDate("enddate")));
        filter.and(new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus()));
        BaseDataHisHelper.addHisVerFilter(filter);
        String fields = "id";
        DynamicObject result = helper.queryOriginalOne(fields, new QFilter[] {filter}, "bsed desc");
        if(result == null){
            calRuleVid = null;
        } else {
            calRuleVid = result.getLong("id");
            calRuleCacheMap.put(String.format("%s_%s",calRuleId,period.getLong("id")),calRuleVid);
        }
        return calRuleVid;
    }

    /**
     * Returns the latest scene version whose dates fit the period, filtered on datastatus "1"
     * only, and caches it under "sceneId_periodId". It may return null.
     */
    private DynamicObject getPayRollSceV(Long payRollSceId, DynamicObject period) {
        DynamicObject payRollSce = payRollSceCacheMap.get(String.format("%s_%s",payRollSceId,period.getLong("id")));
        if(payRollSce != null){
            return payRollSce;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");
        QFilter filter = new QFilter("boid", "=", payRollSceId);
        filter.and(ImportTaskUtils.getDateFilter(period.getDate("startdate"), period.getDate("enddate")));
        filter.and(new QFilter("datastatus", "=", "1"));
        BaseDataHisHelper.addHisVerFilter(filter);
        String fields = "id,calrule.id,callistview.id,aftercal,callistrule.id, isenableatt,islimitadd,groupcontent";
        payRollSce = helper.queryOriginalOne(fields, new QFilter[]{filter}, "bsed desc");
        payRollSceCacheMap.put(String.format("%s_%s",payRollSceId,period.getLong("id")),payRollSce);
        return payRollSce;
    }

    /**
     * Returns the latest group version in a valid status whose dates fit the period, with its id
     * and country. It is cached under "groupId_periodId" and may be null.
     */
    private DynamicObject getPayRollGrpV(Long payRollGrpId, DynamicObject period) {
        DynamicObject payRollGrp = payRollGrpCacheMap.get(String.format("%s_%s",payRollGrpId,period.getLong("id")));
        if(payRollGrp != null){
            return payRollGrp;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter filter = new QFilter("boid", "=", payRollGrpId);
        filter.and(ImportTaskUtils.getDateFilter(period.getDate("startdate"), period.getDate("enddate")));
        filter.and(new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus()));
        BaseDataHisHelper.addHisVerFilter(filter);
        String fields = "id,country.id";
        payRollGrp = helper.queryOriginalOne(fields, new QFilter[] {filter}, "bsed desc");
        payRollGrpCacheMap.put(String.format("%s_%s",payRollGrpId,period.getLong("id")), payRollGrp);
        return payRollGrp;
    }

    /**
     * 设置错误数据
     *
     * @param temporaryList 暂存数据
     * @param type          实体类型
     */
    private void addErrorData(List<DynamicObject> temporaryList, DynamicObjectType type) {
        // Every row of the key gets its own verify detail with the multiple-task message.
        for (DynamicObject obj : temporaryList) {
            verifyDetailList.add(ImportTaskUtils
                .getVerifyDetailObj(type, obj,
                    FAILTYPE_ISEXIST, ImportTaskFailMsgEnum.CALTASK_HAS_MULTIPLE_OPTIONS, verifyRecordId));
        }
    }

    /**
     * Writes the task id and name onto each row, marks it processed and adds it to
     * successDataList. Rows without a file number also go to matchFileList, so dataPreDeal fills
     * them later.
     */
    private void setCalTaskName(List<DynamicObject> temporaryList, Long calTaskId, String calTaskName,
        DynamicObjectCollection matchFileList) {
        for (DynamicObject obj : temporaryList) {
            obj.set("caltask", calTaskId);
            obj.set("caltaskname", calTaskName);
            obj.set("datastatus", "1");
            obj.set("modifier", RequestContext.get().getCurrUserId());
            obj.set("modifytime", new Date());
            successDataList.add(obj);
            if (SWCStringUtils.isEmpty(obj.getString("filenumber"))) {
                matchFileList.add(obj);
            }
        }
    }

    /**
     * 获取算薪任务信息
     *
     * @param payRollGrpIdSet     薪资福利方案id
     * @param payRollSceIdSet     算薪场景id
     * @param periodIdSet         薪资期间
     * @return 算薪任务对象
     */
    private Map<String, List<DynamicObject>> getCalTaskMap(Set<Long> payRollGrpIdSet, Set<Long> payRollSceIdSet,
        Set<Long> periodIdSet) {

        // Reads non-disused tasks of type "2" for the collected groups, scenes and periods.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String fields = "id,name,payrollgroup.id,payrollscene.id,period.id";
        // The three sets filter each column on its own, so combinations that no row uses can come
        // back. Grouping them by the same key as temporaryMap means only exact matches are found.
        QFilter filter = new QFilter("payrollgroup.id", "in", payRollGrpIdSet);
        filter.and("payrollscene.id", "in", payRollSceIdSet);
        filter.and("period.id", "in", periodIdSet);
        filter.and("taskstatus", "!=", CalPayrollTaskStateEnum.DISUSED.getCode());
        filter.and("tasktype", "=", "2");
        DynamicObjectCollection result = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        return (Map<String, List<DynamicObject>>)result.stream()
            .collect(Collectors.groupingBy(obj -> this.getMapKey(obj.getLong("payrollgroup.id"),
                obj.getLong("payrollscene.id"), obj.getLong("period.id"))));
    }

    /**
     * Longs are printed with %s, so a null id would appear as "null" in the key.
     */
    private String getMapKey(Long payRollGrpId, Long payRollSceId, Long periodId) {
        return String.format("%s_%s_%s", payRollGrpId, payRollSceId, periodId);
    }

    /**
     * 获取薪资福利方案薪资项目信息对象
     *
     * @param payRollGrpIdSet 薪资福利方案集合
     * @return 薪资福利方案薪资项目信息对象
     */
    private Map<Long, Map<Long, DynamicObject>> getPayRollGrpMap(Set<Long> payRollGrpIdSet) {
        // The query returns one row per scene entry of each current, audited (status "C") and
        // enabled group. The rows are folded into group id to scene id to row.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        String fields = "id,name,payrollsceneentry.payrollscene.id,payrollsceneentry.payrollscene.periodtype.id";
        QFilter filter = new QFilter("id", "in", payRollGrpIdSet);
        filter.and(BaseDataHisHelper.getHisCurrFilter());
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        DynamicObjectCollection result = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        Map<Long, Map<Long, DynamicObject>> payRollGrpMap = new HashMap<>(result.size());
        Map<Long, DynamicObject> payRollSceMap = null;
        for (DynamicObject obj : result) {
            payRollSceMap = payRollGrpMap.getOrDefault(obj.getLong("id"), new HashMap<>(16));
            payRollSceMap.put(obj.getLong("payrollsceneentry.payrollscene.id"), obj);
            payRollGrpMap.put(obj.getLong("id"), payRollSceMap);
        }
        return payRollGrpMap;
    }

    /**
     * 获取期间类型map
     *
     * @param periodTypeNameSet
     * @return 期间类型信息 Key：期间类型名称 Value：期间类型ID
     */
    private Map<String, Long> getPeriodTypeMap(Set<String> periodTypeNameSet) {
        // Maps enabled, audited period type names to ids. Two such types with the same name would
        // make Collectors.toMap throw IllegalStateException.
        SWCDataServiceHelper periodHelper = new SWCDataServiceHelper("hsbs_calperiodtype");
        String fields = "id,name";
        QFilter filter = new QFilter("name", "in", periodTypeNameSet);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        DynamicObjectCollection result = periodHelper.queryOriginalCollection(fields, new QFilter[] {filter});
        return result.stream().collect(Collectors.toMap(obj -> obj.getString("name"), obj -> obj.getLong("id")));
    }

    /**
     * 获取期间map
     *
     * @param periodNameSet
     * @return 期间map
     */
    public Map<String, Map<Long, DynamicObject>> getPeriodMap(Set<String> periodNameSet) {
        // The same period name can exist under several period types, so the map is name to period
        // type id to period. A later row with the same name and type replaces an earlier one.
        SWCDataServiceHelper periodHelper = new SWCDataServiceHelper("hsbs_calperiod");
        String fields =
            "id,name,periodtypeid,startdate,enddate,ratedate,periodyear,perioddate,paydate,periodcalfrequency.id";
        QFilter filter = new QFilter("name", "in", periodNameSet);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        DynamicObjectCollection result = periodHelper.queryOriginalCollection(fields, new QFilter[] {filter});
        Map<String, Map<Long, DynamicObject>> periodMap = new HashMap<>(16);
        Map<Long, DynamicObject> tempMap = null;
        for (DynamicObject obj : result) {
            tempMap = periodMap.getOrDefault(obj.getString("name"), new HashMap<>(16));
            tempMap.put(obj.getLong("periodtypeid"), obj);
            periodMap.put(obj.getString("name"), tempMap);
        }
        return periodMap;
    }

}
