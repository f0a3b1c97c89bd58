/*
 * Validates batches of payroll calculation task requests, creates hsas_calpayrolltask records and
 * adds calculation persons through the hscs ICalPersonService. Creation runs in two phases on one
 * instance. First, checkCreateTaskParams or checkCreateTaskAndPersonParams loads groups, scenes,
 * periods, period types and salary files into instance maps and returns a unionId-to-message map
 * for rejected requests. For each passing unionId it also stores the objects a task needs in
 * paramDyObjMap and any task to reuse in existTaskIdMap. Then createTaskAndAddPerson or
 * createTaskAndAddPersonAuto reads only those maps, so a unionId without a paramDyObjMap entry is
 * skipped. Person addition follows the same order: checkPersonParams fills the count and
 * invalid-file maps that addPerson turns into result messages, while checkCreateParamType and
 * checkParamType type-check raw request maps before they are bound.
 */
package kd.swc.hsas.business.calpayrolltask;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsas.business.calpayrolltask.entity.AddPersonRequest;
import kd.swc.hsas.business.calpayrolltask.entity.AddPersonResult;
import kd.swc.hsas.business.calpayrolltask.entity.CreateAndCalResult;
import kd.swc.hsas.business.calpayrolltask.entity.CreateTaskAddPersonRequest;
import kd.swc.hsas.business.calpayrolltask.entity.CreateTaskAddPersonResult;
import kd.swc.hsas.business.calpayrolltask.entity.CreateTaskRequest;
import kd.swc.hsas.business.calpayrolltask.entity.CreateTaskResult;
import kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskService;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.ObjectUtils;

/**
 * 创建核算任务服务类
 */
public class TaskService{

    /**
     * Logger used to trace the existTaskIdMap contents, the created task ids and the person ids
     * returned by the person service.
     */
    private static final Log logger = LogFactory.getLog(TaskService.class);

    /**
     * Per unionId, the seven objects fillCalTaskDy copies onto a new task, under the keys
     * payrollgroup, payrollgroupv, payrollscene, payrollscenev, callistviewv, period and calrulev.
     * An entry is written only after a request passes every check, so both create loops and
     * createTask treat a missing or empty entry as do not create. Entries are never removed, so
     * they stay for the life of the instance.
     */
    private Map<String,Map<String,DynamicObject>> paramDyObjMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Salary file rows keyed by boid, each list holding every version that passed the filters in
     * queryParamDyObjs. The map is replaced, not merged, when that method finds rows.
     * checkSalaryFile reads a per-request copy, so its pruning never shrinks these lists.
     */
    private Map<Long,List<DynamicObject>> salaryFileMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Payroll group rows by id, holding only rows that passed the status C and enable 1 filter. A
     * group id absent here makes checkValid reject the request. The rows also feed default task
     * names and the payrollgroup key of paramDyObjMap.
     */
    private Map<Long,DynamicObject> groupMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Payroll scene rows by id, filled with put for each scene found, so earlier entries are kept
     * across calls on the same instance. checkValid rejects a scene id missing here, and the row
     * supplies calrule.id for the rule version lookup.
     */
    private Map<Long,DynamicObject> sceneMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Period rows by id from hsbs_calperiod, replaced by queryParamDyObjs when any match. They
     * carry the start, end, rate, pay and period dates that fillCalTaskDy copies onto the task.
     */
    private Map<Long,DynamicObject> periodMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Maps a payroll group id to the scene ids listed in its payrollsceneentry rows. A request
     * whose scene is not in its group's list is rejected as a mismatch.
     */
    private Map<Long,List<Long>> groupSceneMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Maps a scene id to the ids of the rows in the scene's periodtype.entryentity. The requested
     * period id must appear in this list.
     */
    private Map<Long,List<Long>> scenePeriodMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Period type rows by id, loaded only for the types referenced by the periods found.
     * checkValid looks up each period's periodtypeid here.
     */
    private Map<Long,DynamicObject> periodTypeMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Resource project name passed with every ResManager.loadKDString key and every
     * MultiLangEnumBridge in this class.
     */
    private final static String SYSTEM_TYPE = "swc-hsas-business";

    /**
     * Maps a unionId to the id of an existing task that a create loop uses instead of creating
     * one. Only the two checkTaskType overloads write it, and both keep just the first matching id
     * when several tasks qualify.
     */
    private Map<String,Long> existTaskIdMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Checks a batch of auto-add requests in this order: duplicate unionId, duplicate
     * group-scene-period-type combination, required fields, and validity of group, scene, period
     * and period type. It then checks the group-scene and scene-period match, the task type and
     * naming, a calculation rule version at the period end, and attendance periods when the scene
     * enables them. The first failing check sets the message and skips the rest. Passing requests
     * get their paramDyObjMap entry, which createTaskAndAddPersonAuto needs.
     */
    public Map<String,String> checkCreateTaskAndPersonParams(List<CreateTaskAddPersonRequest> params){
        Map<String,String> checkMsgMap = new HashMap<>(params.size());
        List<Long> payrollGrpIds = Lists.newArrayListWithCapacity(10);
        List<Long> payrollSceneIds = Lists.newArrayListWithCapacity(10);
        List<Long> periodIds = Lists.newArrayListWithCapacity(10);
        // Only non-null positive ids are collected. The null salary file list tells
        // queryParamDyObjs to skip the salary file query, since these requests carry no files.
        assembleParamsIds(params,payrollGrpIds,payrollSceneIds,periodIds);
        queryParamDyObjs(null,payrollGrpIds,payrollSceneIds,periodIds);
        // These lists live for the whole batch. The first two catch repeats among the requests.
        // existTaskNameList lets checkAndSetTaskName number names that collide within the batch
        // before they reach the database.
        List<String> existUniqueCodeList = new ArrayList<>(10);
        List<String> existTaskIdStrList = new ArrayList<>(10);
        List<String> existTaskNameList = new ArrayList<>(10);
        for (CreateTaskAddPersonRequest param : params) {
            String uniqueCode = param.getUnionId();
            // 校验头是否存在重复的唯一标记
            if (existUniqueCodeList.contains(uniqueCode)) {
                // Only the first request with a given unionId is checked. A later one writes this
                // message under the same key, so the map keeps one message per unionId.
                checkMsgMap.put(uniqueCode,ResManager.loadKDString("该组唯一编码参数重复。", "TaskService_9", SYSTEM_TYPE,new Object[0]));
                continue;
            }
            existUniqueCodeList.add(uniqueCode);

            // 判断参数重复
            Long payrollGroupId = param.getPayrollGroupId();
            Long payrollSceneId = param.getPayrollSceneId();
            Long periodId = param.getPeriodId();
            String taskType = param.getTaskType();

            // Keys the combination as text; for example, group 10, scene 20, period 30 and type 0
            // give 10-20-30-0. This check runs before the required-field check, so null ids appear
            // as null in the key and still count as a repeat.
            String taskParamStr = getTaskParamStr(payrollGroupId + "",payrollSceneId + "",periodId + "",taskType);
            if(existTaskIdStrList.contains(taskParamStr)){
                checkMsgMap.put(uniqueCode,
                        ResManager.loadKDString("该组参数重复。","TaskService_10", SYSTEM_TYPE,new Object[0]));
                continue;
            }
            existTaskIdStrList.add(taskParamStr);

            // 判断必填参数
            boolean emptyCheck = checkMustInputParam(param);
            // checkMustInputParam returns true when something required is missing, including the
            // autoAddPerson and repeat flags that this request type adds.
            if(emptyCheck){
                checkMsgMap.put(uniqueCode,
                        ResManager.loadKDString("创建任务失败，必填字段为空。","TaskService_0", SYSTEM_TYPE,new Object[0]));
                continue;
            }

            // 校验薪资核算组和薪资核算场景是否有效可用
            String validCheckMsg = checkValid(param.getPayrollGroupId(), param.getPayrollSceneId(), param.getPeriodId());
            // checkValid reads only the maps queryParamDyObjs filled. A row that is missing, not
            // status C or not enabled therefore gives the same message as an unknown id.
            if(SWCStringUtils.isNotEmpty(validCheckMsg)){
                checkMsgMap.put(uniqueCode,validCheckMsg);
                continue;
            }

            // 校验薪资核算组和薪资核算场景是否匹配
            List<Long> sceneIdList = groupSceneMap.get(payrollGroupId);
            // A group with no scene entries has no groupSceneMap entry, which is treated as a
            // mismatch just like a scene outside the list.
            if(sceneIdList == null || !sceneIdList.contains(param.getPayrollSceneId())){
                checkMsgMap.put(uniqueCode,
                        ResManager.loadKDString("薪资核算组与薪资核算场景不匹配。","TaskService_5", SYSTEM_TYPE,new Object[0]));
                continue;
            }
            // The period must be one of the ids held for the scene in scenePeriodMap, so a scene
            // without period rows rejects every period.
            List<Long> periodIdList = scenePeriodMap.get(payrollSceneId);
            if(SWCListUtils.isEmpty(periodIdList) || !periodIdList.contains(periodId)){
                checkMsgMap.put(uniqueCode,
                        ResManager.loadKDString("薪资核算场景与薪资期间不匹配。","TaskService_12", SYSTEM_TYPE,new Object[0]));
                continue;
            }

            // 校验任务类型
            String taskTypeCheckMsg = checkTaskType(param,existTaskNameList);
            // checkTaskType also fixes the task name on the request. When repeat is false, it may
            // reject the request because a matching visible task exists.
            if(SWCStringUtils.isNotEmpty(taskTypeCheckMsg)){
                checkMsgMap.put(uniqueCode,taskTypeCheckMsg);
                continue;
            }

            // 查询期间结束日期对应的计算规则版本
            DynamicObject sceneDyObj = sceneMap.get(payrollSceneId);
            DynamicObject periodDyObj = periodMap.get(periodId);
            // periodMap holds this id because checkValid passed, so the end date is available. It
            // selects the calculation rule version in force at the period end.
            Date endDate = periodDyObj.getDate("enddate");
            DynamicObject[] calRuleVArr = PayRollTaskHelper.queryCalRuleVersionArr(sceneDyObj.getLong("calrule.id"), endDate);
            // Only the first version returned is used. An empty array, or a first row with id 0,
            // means the scene has no usable rule version, and no entry is stored for this request.
            if(calRuleVArr.length == 0 || calRuleVArr[0].getLong("id") == 0L){
                checkMsgMap.put(param.getUnionId(), ResManager.loadKDString("任务创建失败。薪资核算场景未关联计算规则版本。","TaskService_6", SYSTEM_TYPE,new Object[0]));
            } else {
                // 组装必填参数信息
                Map<String,DynamicObject> singleParamDyObjMap = Maps.newHashMapWithExpectedSize(16);
                // 薪资核算场景
                DynamicObject sceneVObj = queryDyVObjById(payrollSceneId,"hsas_payrollscene",
                        "id,callistview.id,periodtype.id,calrule.id,callistrule.id,aftercal, isenableatt, matchattperiod,islimitadd");
                // 若启用了考勤则需判断是否存在上个期间、上上个期间
                if (sceneVObj.getBoolean("isenableatt")) {
                    // With attendance enabled, the task needs attendance start and end dates
                    // derived from earlier periods. When getAttDateRange finds none, the request
                    // is rejected here, before any task is saved.
                    PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
                    DynamicObject attPeriodObj = payRollTaskService.getAttDateRange(sceneVObj, periodDyObj, sceneVObj.getDynamicObject("periodtype"));
                    if (SWCObjectUtils.isEmpty(attPeriodObj)) {
                        checkMsgMap.put(param.getUnionId(), ResManager.loadKDString("任务创建失败。当前薪资期间无可用的“上个期间”或“上上个期间”。考勤起止日期生成失败。","TaskService_24", SYSTEM_TYPE,new Object[0]));
                        continue;
                    }
                }
                // 薪资核算组
                DynamicObject grpVObj = queryDyVObjById(payrollGroupId,"hsas_payrollgrp","id,name,org,country.id");
                // 计算规则
                DynamicObject ruleVObj = queryDyVObjById(calRuleVArr[0].getLong("boid"),"hsas_calrule","id,name");
                // 计算名单视图
                long calListViewId = sceneVObj.getLong("callistview.id");
                // The list view is read by its plain id, unlike the group, scene and rule, which
                // are read as the current valid version of a boid.
                DynamicObject calListViewVObj = queryDyObjById(calListViewId,"hsas_callistview","id,name");
                // The group and scene master rows come from the maps, while the keys ending in v
                // hold the version rows; fillCalTaskDy reads both kinds.
                singleParamDyObjMap.put("payrollgroup",groupMap.get(payrollGroupId));
                singleParamDyObjMap.put("payrollgroupv",grpVObj);
                singleParamDyObjMap.put("payrollscene",sceneDyObj);
                singleParamDyObjMap.put("payrollscenev",sceneVObj);
                singleParamDyObjMap.put("callistviewv",calListViewVObj);
                singleParamDyObjMap.put("period",periodDyObj);
                singleParamDyObjMap.put("calrulev",ruleVObj);
                // Storing the map is what marks the request as ready to create.
                paramDyObjMap.put(uniqueCode,singleParamDyObjMap);
            }
        }
        return checkMsgMap;
    }

    /**
     * Runs the same sequence as checkCreateTaskAndPersonParams for requests that carry salary file
     * ids and a hide flag, with two differences. checkTaskType here may point the request at an
     * existing task or rewrite its file list, and checkSalaryFile prunes the file ids once a rule
     * version is found. Its paramDyObjMap entries are what createTaskAndAddPerson needs.
     */
    public Map<String,String> checkCreateTaskParams(List<CreateTaskRequest> params){
        Map<String,String> checkMsgMap = new HashMap<>(params.size());
        List<Long> salaryFileIds = Lists.newArrayListWithCapacity(10);
        List<Long> payrollGrpIds = Lists.newArrayListWithCapacity(10);
        List<Long> payrollSceneIds = Lists.newArrayListWithCapacity(10);
        List<Long> periodIds = Lists.newArrayListWithCapacity(10);
        assembleParamsIdList(params,salaryFileIds,payrollGrpIds,payrollSceneIds,periodIds);
        // Salary file rows are loaded here as well, so checkSalaryFile can test each file against
        // the requested group and period.
        queryParamDyObjs(salaryFileIds,payrollGrpIds,payrollSceneIds,periodIds);
        List<String> existUniqueCodeList = new ArrayList<>(10);
        List<String> existTaskIdStrList = new ArrayList<>(10);
        for (CreateTaskRequest param : params) {
            String uniqueCode = param.getUnionId();
            // 校验头是否存在重复的唯一标记
            if (existUniqueCodeList.contains(uniqueCode)) {
                checkMsgMap.put(uniqueCode,ResManager.loadKDString("该组唯一编码参数重复。", "TaskService_9", SYSTEM_TYPE,new Object[0]));
                continue;
            }
            existUniqueCodeList.add(uniqueCode);

            // 判断参数重复
            Long payrollGroupId = param.getPayrollGroupId();
            Long payrollSceneId = param.getPayrollSceneId();
            Long periodId = param.getPeriodId();
            String taskType = param.getTaskType();

            String taskParamStr = getTaskParamStr(payrollGroupId + "",payrollSceneId + "",periodId + "",taskType);
            if(existTaskIdStrList.contains(taskParamStr)){
                checkMsgMap.put(uniqueCode,
                        ResManager.loadKDString("该组参数重复。","TaskService_10", SYSTEM_TYPE,new Object[0]));
                continue;
            }
            existTaskIdStrList.add(taskParamStr);

            // 判断必填参数
            boolean emptyCheck = checkMustInputParam(param);
            if(emptyCheck){
                checkMsgMap.put(uniqueCode,
                        ResManager.loadKDString("创建任务失败，必填字段为空。","TaskService_0", SYSTEM_TYPE,new Object[0]));
                continue;
            }

            // 校验薪资核算组和薪资核算场景是否有效可用
            String validCheckMsg = checkValid(param.getPayrollGroupId(), param.getPayrollSceneId(), param.getPeriodId());
            if(SWCStringUtils.isNotEmpty(validCheckMsg)){
                checkMsgMap.put(uniqueCode,validCheckMsg);
                continue;
            }

            // 校验薪资核算组和薪资核算场景是否匹配
            List<Long> sceneIdList = groupSceneMap.get(payrollGroupId);
            if(sceneIdList == null || !sceneIdList.contains(param.getPayrollSceneId())){
                checkMsgMap.put(uniqueCode,
                        ResManager.loadKDString("薪资核算组与薪资核算场景不匹配。","TaskService_5", SYSTEM_TYPE,new Object[0]));
                continue;
            }
            List<Long> periodIdList = scenePeriodMap.get(payrollSceneId);
            if(SWCListUtils.isEmpty(periodIdList) || !periodIdList.contains(periodId)){
                checkMsgMap.put(uniqueCode,
                        ResManager.loadKDString("薪资核算场景与薪资期间不匹配。","TaskService_12", SYSTEM_TYPE,new Object[0]));
                continue;
            }

            // 校验任务类型
            String taskTypeCheckMsg = checkTaskType(param);
            // Apart from an invalid type, only an add-on task (type 1) can be rejected by this
            // overload. A regular task always passes, with any reusable task id recorded in
            // existTaskIdMap.
            if(SWCStringUtils.isNotEmpty(taskTypeCheckMsg)){
                checkMsgMap.put(uniqueCode,taskTypeCheckMsg);
                continue;
            }

            // 查询期间结束日期对应的计算规则版本
            DynamicObject sceneDyObj = sceneMap.get(payrollSceneId);
            DynamicObject periodDyObj = periodMap.get(periodId);
            Date endDate = periodDyObj.getDate("enddate");
            // The start date is needed only for the salary file overlap test in checkSalaryFile.
            Date startDate = periodDyObj.getDate("startdate");
            DynamicObject[] calRuleVArr = PayRollTaskHelper.queryCalRuleVersionArr(sceneDyObj.getLong("calrule.id"), endDate);
            if(calRuleVArr.length == 0 || calRuleVArr[0].getLong("id") == 0L){
                checkMsgMap.put(param.getUnionId(), ResManager.loadKDString("任务创建失败。薪资核算场景未关联计算规则版本。","TaskService_6", SYSTEM_TYPE,new Object[0]));
            } else {
                // 校验档案是否有效存在
                String salaryFileCheckMsg = checkSalaryFile(param,startDate,endDate);
                // A non-empty message means no requested file survived. When some survive, the
                // request's own list has already been cut down to them.
                if(SWCStringUtils.isNotEmpty(salaryFileCheckMsg)){
                    checkMsgMap.put(uniqueCode,salaryFileCheckMsg);
                    continue;
                }

                // 组装必填参数信息
                Map<String,DynamicObject> singleParamDyObjMap = Maps.newHashMapWithExpectedSize(16);
                // 薪资核算场景
                DynamicObject sceneVObj = queryDyVObjById(payrollSceneId,"hsas_payrollscene",
                        "id,callistview.id,periodtype.id,calrule.id,callistrule.id,aftercal, isenableatt, matchattperiod,islimitadd");
                // 若启用了考勤则需判断是否存在上个期间、上上个期间
                if (sceneVObj.getBoolean("isenableatt")) {
                    PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
                    DynamicObject attPeriodObj = payRollTaskService.getAttDateRange(sceneVObj, periodDyObj, sceneVObj.getDynamicObject("periodtype"));
                    if (SWCObjectUtils.isEmpty(attPeriodObj)) {
                        checkMsgMap.put(param.getUnionId(), ResManager.loadKDString("任务创建失败。当前薪资期间无可用的“上个期间”或“上上个期间”。考勤起止日期生成失败。","TaskService_24", SYSTEM_TYPE,new Object[0]));
                        continue;
                    }
                }
                // 薪资核算组
                DynamicObject grpVObj = queryDyVObjById(payrollGroupId,"hsas_payrollgrp","id,name,org,country.id");
                // 计算规则
                DynamicObject ruleVObj = queryDyVObjById(calRuleVArr[0].getLong("boid"),"hsas_calrule","id,name");
                // 计算名单视图
                long calListViewId = sceneVObj.getLong("callistview.id");
                DynamicObject calListViewVObj = queryDyObjById(calListViewId,"hsas_callistview","id,name");
                singleParamDyObjMap.put("payrollgroup",groupMap.get(payrollGroupId));
                singleParamDyObjMap.put("payrollgroupv",grpVObj);
                singleParamDyObjMap.put("payrollscene",sceneDyObj);
                singleParamDyObjMap.put("payrollscenev",sceneVObj);
                singleParamDyObjMap.put("callistviewv",calListViewVObj);
                singleParamDyObjMap.put("period",periodDyObj);
                singleParamDyObjMap.put("calrulev",ruleVObj);
                paramDyObjMap.put(uniqueCode,singleParamDyObjMap);
            }
        }
        return checkMsgMap;
    }

    /**
     * Keeps in the request's salary file list only ids that have at least one loaded version in
     * the requested group whose bsed-to-bsled range overlaps the period from startDate to endDate.
     * The other ids are removed from that list in place. It returns a message only when no id
     * remains, so partly valid lists pass with the invalid ids dropped.
     */
    private String checkSalaryFile(CreateTaskRequest param,Date startDate,Date endDate){
        List<Long> salaryFileIdList = param.getSalaryFileIdList();
        Iterator<Long> iterator = salaryFileIdList.iterator();
        // Copying each list lets the inner iterator drop versions for this request without
        // emptying salaryFileMap for later requests that share a file.
        Map<Long,List<DynamicObject>> salaryFileMapTemp = new HashMap<>(salaryFileMap.size());
        for (Map.Entry<Long, List<DynamicObject>> entry : salaryFileMap.entrySet()) {
            List<DynamicObject> tempList = new ArrayList<>(10);
            tempList.addAll(entry.getValue());
            salaryFileMapTemp.put(entry.getKey(),tempList);
        }
        while (iterator.hasNext()){
            Long salaryFileId = iterator.next();
            List<DynamicObject> salaryFileObjs = salaryFileMapTemp.get(salaryFileId);
            // An id with no loaded version, because it was not found or failed the status filters,
            // is dropped at once.
            if(SWCListUtils.isEmpty(salaryFileObjs)){
                iterator.remove();
                continue;
            }
            Iterator<DynamicObject> fileIterator = salaryFileObjs.iterator();
            while (fileIterator.hasNext()){
                DynamicObject salaryFileObj = fileIterator.next();
                long tempGrpId = salaryFileObj.getLong("payrollgroup.id");
                Date bsed = salaryFileObj.getDate("bsed");
                Date bsled = salaryFileObj.getDate("bsled");
                // A version is dropped when its group differs or its range misses the period, that
                // is, when it starts after the period end or ends before the period start.
                // Touching ranges, such as bsled equal to startDate, are kept.
                if(param.getPayrollGroupId() - tempGrpId != 0 || bsed.after(endDate) || bsled.before(startDate)){
                    // 删除薪资核算组不同或者日期无交集的
                    fileIterator.remove();
                }
            }
            // Once all versions of a file are dropped, the file id itself is removed from the
            // request.
            if(salaryFileObjs.size() == 0) {
                iterator.remove();
            }
        }
        if(salaryFileIdList.size() == 0){
            return ResManager.loadKDString("薪资档案与薪资核算组不匹配，或者薪资档案生失效日期与期间无交集。","TaskService_8", SYSTEM_TYPE,new Object[0]);
        }
        return "";
    }

    /**
     * Validates the type for auto-add requests. When repeat is false, it rejects the request if a
     * non-hidden task with the same group, scene, period and type exists, listing every such id in
     * the message. The first id is also stored in existTaskIdMap, but since the caller counts the
     * message as a failure, this request gets no paramDyObjMap entry. Passing requests then get a
     * final, possibly numbered, name.
     */
    private String checkTaskType(CreateTaskAddPersonRequest param,List<String> existTaskNameList){
        String msg = "";
        String taskType = param.getTaskType();
        // Only the strings 1 and 0 are accepted; null or any other text fails here.
        if(!SWCStringUtils.equals("1",taskType) && !SWCStringUtils.equals("0",taskType)){
            return ResManager.loadKDString("入参字段“任务类型”值非法。","TaskService_11", SYSTEM_TYPE,new Object[0]);
        }
        Boolean repeat = param.getRepeat();
        // repeat cannot be null here, because checkMustInputParam rejected null earlier. A true
        // value skips the existing-task lookup entirely.
        if(!repeat){
            // 校验组合维度的核算任务
            String uniqueCode = param.getUnionId();
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
            QFilter filter = new QFilter("payrollgroup.id","=",param.getPayrollGroupId());
            filter.and("payrollscene.id","=",param.getPayrollSceneId());
            filter.and("period.id","=",param.getPeriodId());
            filter.and("tasktype","=",param.getTaskType());
            // The hide != TRUE condition leaves out hidden tasks, so only visible tasks count as
            // an existing match.
            filter.and("hide","!=",Boolean.TRUE);
            DynamicObjectCollection taskObjs = helper.queryOriginalCollection("id",new QFilter[]{filter});
            if(!SWCListUtils.isEmpty(taskObjs)){
                existTaskIdMap.put(uniqueCode,taskObjs.get(0).getLong("id"));
                StringJoiner joiner = new StringJoiner(",");
                for (DynamicObject taskObj : taskObjs) {
                    joiner.add(taskObj.getLong("id") + "");
                }
                return ResManager.loadKDString("已存在相同薪资核算组、薪资核算场景、期间、任务类型的核算任务，任务ID：{0}。",
                        "TaskService_15",SYSTEM_TYPE,new Object[]{joiner.toString()});
            }
        }
        String taskName = param.getTaskName();
        // Without a given name, the default is built from the group, scene and period names with
        // no index and is capped at 96 characters; for example, G-S-P.
        if(SWCStringUtils.isEmpty(taskName)){
            // 自动创建任务名称
            taskName = getCalPayRollTaskDefaultName(groupMap.get(param.getPayrollGroupId()).getString("name"),
                    sceneMap.get(param.getPayrollSceneId()).getString("name"),
                    periodMap.get(param.getPeriodId()).getString("name"), "");
        }
        // checkAndSetTaskName writes the final name onto the request, so after this point the
        // method always returns an empty message.
        checkAndSetTaskName(taskName,param,existTaskNameList,false);
        return msg;
    }

    /**
     * 校验并设置任务名称，名称重复时追加三位序号
     * @param param
     */
    private void checkAndSetTaskName(String taskName,CreateTaskAddPersonRequest param,List<String> existTaskNameList,boolean inner){
        // Sets a task name that is unique both within the batch and among saved tasks, appending a
        // three-digit suffix when needed. A name not yet used in the batch is added to
        // existTaskNameList and checked against saved names that start with it. A name already
        // used in the batch takes its number from the greatest name in that list. After setting a
        // numbered name, the method calls itself with inner true to recheck the new name and
        // replace its suffix until a free name is found.
        int index = 0;
        // Names are cut to 100 characters first. Later, a numbered name is cut to 96 so that the
        // dash and three digits bring it back to at most 100.
        if(taskName.length() > 100){
            taskName = taskName.substring(0,100);
        }
        // Batch collision: with [G-S-P] in the list, a second G-S-P takes the last sorted name,
        // G-S-P. Its last dash part, P, is not three digits, so index becomes 1 and G-S-P-001 is
        // tried next.
        if(existTaskNameList.contains(taskName)){
            // Sorting reorders the shared batch list in place. The last element is the greatest
            // name in the whole list, not only among names that share this prefix.
            Collections.sort(existTaskNameList);
            String tempTaskName = existTaskNameList.get(existTaskNameList.size() - 1);
            // Both tests must hold: the name must end in three digits, and its final
            // dash-separated part must be exactly three characters. For example, G-S-P1234 ends in
            // digits, but its last part has four characters, so it yields index 1.
            boolean isLastThreeDigits = tempTaskName.matches(".*\\d{3}$");
            String[] split = tempTaskName.split("-");
            if(isLastThreeDigits && split.length > 1 && split[split.length -1].length() == 3){
                // 截取后三位 + 1
                index = Integer.parseInt(split[split.length - 1]) + 1;
            } else {
                index = 1;
            }
        } else {
            // The name is recorded before the database check, so a later request in the batch with
            // the same name takes the batch branch even if this one ends up numbered.
            existTaskNameList.add(taskName);
            // 查询数据库是否创建过
            QFilter nameFilter = new QFilter("name","like",taskName + "%");
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
            DynamicObjectCollection taskObjs = helper.queryOriginalCollection("id,name", new QFilter[]{nameFilter}, "name desc");
            if(SWCListUtils.isEmpty(taskObjs)){
                // 系统首次创建
                param.setTaskName(taskName);
                return;
            }
            List<String> taskNameList = taskObjs.stream().map(single -> single.getString("name")).collect(Collectors.toList());
            // Names that merely start with this name do not block it; only an exact saved match
            // forces numbering.
            if(!taskNameList.contains(taskName)){
                param.setTaskName(taskName);
                return;
            }
            // For example, saved names G-S-P, G-S-P-001 and G-S-P-002 put G-S-P-002 first, giving
            // index 3 and the candidate G-S-P-003.
            String maxName = taskNameList.get(0);
            boolean isLastThreeDigits = maxName.matches(".*\\d{3}$");
            String[] split = maxName.split("-");
            if(isLastThreeDigits && split.length > 1 && split[split.length -1].length() == 3){
                // 截取后三位 + 1
                index = Integer.parseInt(split[split.length - 1]) + 1;
            } else {
                index = 1;
            }
        }
        // The index is zero-padded to three digits under Locale.ROOT, so 7 becomes 007.
        String indexStr = String.format(Locale.ROOT,"%03d",index);
        if(taskName.length() > 96){
            taskName = taskName.substring(0,96);
        }
        // On a recursive call the name already ends with a dash and a suffix, so the text after
        // its last dash is replaced rather than a second suffix being added. For example,
        // G-S-P-003 with index 4 becomes G-S-P-004.
        if(inner){
            taskName = taskName.substring(0,taskName.lastIndexOf('-')) + "-" + indexStr;
        } else {
            taskName = taskName + "-" + indexStr;
        }
        param.setTaskName(taskName);
        // The recursion stops when the candidate is new to the batch and either no saved name
        // starts with it or none equals it exactly.
        checkAndSetTaskName(taskName,param,existTaskNameList,true);
    }

    /**
     * Validates the type for requests that carry salary files and hide flags. It loads every task
     * of the same group, scene and period, whatever its type or hidden flag, and sorts them into
     * three groups: regular tasks, regular tasks whose hidden flag equals the request's, and
     * hidden add-on tasks. It then finds persons in the regular tasks who hold the requested
     * files. From that it records a task to reuse, narrows the file list, or rejects the request,
     * and finally swaps a taken name for the default name.
     */
    private String checkTaskType(CreateTaskRequest param){
        String msg = "";
        String taskType = param.getTaskType();
        if(!SWCStringUtils.equals("1",taskType) && !SWCStringUtils.equals("0",taskType)){
            return ResManager.loadKDString("入参字段“任务类型”值非法。","TaskService_11", SYSTEM_TYPE,new Object[0]);
        }
        // 校验组合维度的核算任务
        String uniqueCode = param.getUnionId();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("payrollgroup.id","=",param.getPayrollGroupId());
        filter.and("payrollscene.id","=",param.getPayrollSceneId());
        filter.and("period.id","=",param.getPeriodId());
        DynamicObjectCollection taskObjs = helper.queryOriginalCollection("id,tasktype,hide",new QFilter[]{filter});
        // With no task at all in the combination, a regular task may be created, but an add-on
        // task is refused because it needs a regular task to add to.
        if(SWCListUtils.isEmpty(taskObjs)){
            if(SWCStringUtils.equals("1",taskType)){
                msg = ResManager.loadKDString("任务创建失败。无法找到“薪资核算组”、“薪资核算场景”和“期间”对应的常规任务。", "TaskService_7", SYSTEM_TYPE,new Object[0]);
            }
        } else {
            List<DynamicObject> existCommonObjs = new ArrayList<>(10);
            List<DynamicObject> existHideCommonObjs = new ArrayList<>(10);
            List<DynamicObject> existAddObjs = new ArrayList<>(10);
            Boolean paramHide = param.getHide();
            for (DynamicObject taskObj : taskObjs) {
                // 获取已存在的常规任务
                boolean hide = taskObj.getBoolean("hide");
                String type = taskObj.getString("tasktype");
                if(SWCStringUtils.equals("0",type)){
                    existCommonObjs.add(taskObj);
                    // existHideCommonObjs gathers regular tasks whose hidden flag matches the
                    // request's flag, whether that flag is true or false. paramHide is non-null
                    // here because checkMustInputParam rejected null.
                    if(Boolean.compare(hide,paramHide) == 0){
                        existHideCommonObjs.add(taskObj);
                    }
                } else if(SWCStringUtils.equals("1",type) && hide){
                    // Only add-on tasks that are hidden are collected; visible add-on tasks play
                    // no part in the decisions below.
                    existAddObjs.add(taskObj);
                }
            }
            List<Long> salaryFileIdList = param.getSalaryFileIdList();
            // 设置常规任务ID
            List<Long> existTaskIdList = existCommonObjs.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
            existTaskIdList.addAll(existHideCommonObjs.stream().map(single -> single.getLong("id")).collect(Collectors.toList()));
            helper = new SWCDataServiceHelper("hsas_calperson");
            // Persons are looked up only in regular tasks of the combination and only for the
            // requested salary files. Each row carries its task's hidden flag for the branches
            // below.
            QFilter personFilter = new QFilter("caltask.id","in",existTaskIdList);
            personFilter.and("salaryfile.id","in", salaryFileIdList);
            DynamicObjectCollection personObjs = helper.queryOriginalCollection("salaryfile.id,caltask.id,caltask.hide",new QFilter[]{personFilter});
            // 入参校验任务类型
            if(SWCStringUtils.equals("0",taskType)){
                // 常规任务
                if(paramHide){
                    // 隐藏
                    if(SWCListUtils.isEmpty(existHideCommonObjs) || SWCListUtils.isEmpty(personObjs)){
                        // 初次添加或者没有对应的人员，可以创建
                    } else {
                        // For a hidden regular request, the first person found in a hidden regular
                        // task decides which task is reused. Persons in visible tasks are ignored.
                        List<DynamicObject> existHideTasks = personObjs.stream().filter(val-> val.getBoolean("caltask.hide")).collect(Collectors.toList());
                        if(!SWCListUtils.isEmpty(existHideTasks)){
                            List<Long> existTaskIds = existHideTasks.stream().map(single -> single.getLong("caltask.id")).collect(Collectors.toList());
                            existTaskIdMap.put(uniqueCode,existTaskIds.get(0));
                        }
                    }
                } else {
                    // 不隐藏，正式的任务
                    if(SWCListUtils.isEmpty(existCommonObjs) || SWCListUtils.isEmpty(personObjs)){
                        // 初次添加或者没有对应的人员，可以创建
                    } else {
                        // For a visible regular request, the task of the first person found in a
                        // visible regular task is reused. A request whose files sit only in hidden
                        // tasks still creates a new task.
                        List<Long> existTaskIds = personObjs.stream().filter(val -> !val.getBoolean("caltask.hide"))
                                .map(single -> single.getLong("caltask.id")).collect(Collectors.toList());
                        if(!SWCListUtils.isEmpty(existTaskIds)){
                            existTaskIdMap.put(uniqueCode,existTaskIds.get(0));
                        }
                    }
                }
            } else {
                // 加签任务
                if(SWCListUtils.isEmpty(existCommonObjs)){
                    // An add-on request needs at least one regular task in the combination, hidden
                    // or not.
                    msg = ResManager.loadKDString("任务创建失败。无法找到“薪资核算组”、“薪资核算场景”和“期间”对应的常规任务。", "TaskService_7", SYSTEM_TYPE,new Object[0]);
                } else {
                    if(!SWCListUtils.isEmpty(existAddObjs)){
                        // An existing hidden add-on task is reused for the add-on request, whether
                        // or not the requested files are found in regular tasks.
                        existTaskIdMap.put(uniqueCode,existAddObjs.get(0).getLong("id"));
                    }
                    if(SWCListUtils.isEmpty(personObjs)){
                        // 无加签人员
                        DynamicObject sceneVObj = queryDyVObjById(param.getPayrollSceneId(), "hsas_payrollscene", "id,islimitadd");
                        // When none of the requested files is in a regular task, the request fails
                        // only if the scene version restricts add-on tasks to people already in a
                        // regular task. Otherwise its file list stays as given.
                        boolean isLimitAdd = sceneVObj.getBoolean("islimitadd");
                        if(isLimitAdd){
                            // 只有限定人员加签的场景存在人员不存在时报错
                            msg = ResManager.loadKDString("任务创建失败。档案不存在于常规任务中。","TaskService_13", SYSTEM_TYPE,new Object[0]);
                        }
                    } else {
                        // 重新设置有效档案
                        List<Long> validSalaryFielIdList = personObjs.stream().map(single -> single.getLong("salaryfile.id")).collect(Collectors.toList());
                        // The file list becomes one entry per matching person row. Files outside
                        // the regular tasks are dropped, and a file held in two regular tasks
                        // appears twice.
                        param.setSalaryFileIdList(validSalaryFielIdList);
                    }
                }
            }
        }
        String taskName = param.getTaskName();
        if(SWCStringUtils.isNotEmpty(taskName)){
            // 校验名称，名称已存在则改用默认名称
            helper = new SWCDataServiceHelper("hsas_calpayrolltask");
            QFilter nameFilter = new QFilter("name", "=", taskName);
            // A name that already exists exactly is replaced by the group-scene-period default,
            // capped at 255 characters, with no numbering. A missing name is left empty for
            // fillCalTaskDy to fill.
            boolean exists = helper.isExists(new QFilter[]{nameFilter});
            if(exists){
                // 自动创建任务名称
                String defaultName = getCalPayRollTaskDefaultName(groupMap.get(param.getPayrollGroupId()),
                                                                  sceneMap.get(param.getPayrollSceneId()),
                                                                  periodMap.get(param.getPeriodId()));
                param.setTaskName(defaultName);
            }
        }
        return msg;
    }

    /**
     * 查询有效的最新版本信息
     * @param objVid boid版本id
     * @param entity 实体标识
     * @return {@linkplain DynamicObject}
     */
    private DynamicObject queryDyVObjById(Long objVid,String entity,String fields){
        // Looks up the row whose boid equals the given id with datastatus 1, plus the
        // history-version filter from BaseDataHisHelper, and returns the single row that queryOne
        // gives.
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entity);
        QFilter filterId = new QFilter("boid", "=", objVid);
        QFilter validFilter = new QFilter("datastatus", "=", "1");
        BaseDataHisHelper.addHisVerFilter(validFilter);
        return helper.queryOne(fields,new QFilter[]{filterId, validFilter});
    }

    /**
     * 根据id查询数据
     * @param objId 数据id
     * @param entity 实体标识
     * @return {@linkplain DynamicObject}
     */
    private DynamicObject queryDyObjById(Long objId,String entity,String fields){
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entity);
        // Plain lookup by primary id with no status or version filter.
        QFilter filterId = new QFilter("id", "=", objId);
        return helper.queryOne(fields,new QFilter[]{filterId});
    }

    /**
     * 校验薪资核算组、核算场景、薪资期间是否有效
     * @param payrollGroupId
     * @param payrollSceneId
     * @return
     */
    private String checkValid(Long payrollGroupId, Long payrollSceneId, Long periodId) {
        // Checks in this order and returns the first failure: group, scene, period, then the
        // period's type, read through its periodtypeid field. An empty string means all four were
        // found in the maps filled by queryParamDyObjs.
        if (groupMap.get(payrollGroupId) == null) {
            return ResManager.loadKDString("薪资核算组不为已审核或不可用。", "TaskService_2", SYSTEM_TYPE,new Object[0]);
        }
        if (sceneMap.get(payrollSceneId) == null) {
            return ResManager.loadKDString("薪资核算场景不为已审核或不可用。", "TaskService_3", SYSTEM_TYPE,new Object[0]);
        }
        DynamicObject periodObj = periodMap.get(periodId);
        if(periodObj == null){
            return ResManager.loadKDString("薪资期间不为已审核或不可用。", "TaskService_4", SYSTEM_TYPE,new Object[0]);
        }
        long periodTypeId = periodObj.getLong("periodtypeid");
        DynamicObject periodTypeObj = periodTypeMap.get(periodTypeId);
        if(periodTypeObj == null){
            return ResManager.loadKDString("薪资期间类型不为已审核或不可用。", "TaskService_14", SYSTEM_TYPE,new Object[0]);
        }
        return "";
    }

    /**
     * 查询必填参数数据信息
     * @param salaryFileIdList
     * @param payrollGrpIdList
     * @param payrollSceneIdList
     * @param periodIdList
     */
    private void queryParamDyObjs(List<Long> salaryFileIdList, List<Long> payrollGrpIdList, List<Long> payrollSceneIdList, List<Long> periodIdList) {
        // 查询已审核有效的薪资档案
        QFilter validFilter = new QFilter("status","=","C");
        // validFilter (status C and enable 1) is reused for every query below, so groups, scenes,
        // periods and period types that are not approved or not enabled never reach the maps.
        // Salary files must also have paystatus 1, a salary file status other than E, the
        // history-version filter and a valid datastatus.
        validFilter.and("enable","=","1");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        if(!SWCListUtils.isEmpty(salaryFileIdList)){
            QFilter salaryFileFilter = new QFilter("boid","in",salaryFileIdList);
            salaryFileFilter.and("paystatus","=","1");
            salaryFileFilter.and("salaryfile.status","!=","E");
            BaseDataHisHelper.addHisVerFilter(salaryFileFilter);
            salaryFileFilter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
            DynamicObjectCollection salaryFileObjs = helper.queryOriginalCollection("id,boid,payrollgroup.id,bsed,bsled",new QFilter[]{validFilter, salaryFileFilter});
            if(!SWCListUtils.isEmpty(salaryFileObjs)){
                // Grouping by boid keeps every matching version of a file, because checkSalaryFile
                // must test each version's group and date range.
                salaryFileMap = salaryFileObjs.stream().collect(Collectors.groupingBy(file -> file.getLong("boid")));
            }
        }

        // 查询已审核、有效的薪资核算组
        helper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter grpFilter = new QFilter("id","in",payrollGrpIdList);
        DynamicObject[] grpDyObjs = helper.query("id,name,bsed,bsled,payrollsceneentry.payrollscene",new QFilter[]{validFilter, grpFilter});
        if(grpDyObjs != null  && grpDyObjs.length > 0) {
            // groupMap is replaced with the rows found, while groupSceneMap below only gains
            // entries.
            groupMap = Arrays.stream(grpDyObjs).collect(Collectors.toMap(grp -> grp.getLong("id"), Function.identity()));
            for (DynamicObject grpDyObj : grpDyObjs) {
                // 薪资核算组的有效核算场景
                long groupId = grpDyObj.getLong("id");
                DynamicObjectCollection groupSceneObjs = grpDyObj.getDynamicObjectCollection("payrollsceneentry");
                if(!SWCListUtils.isEmpty(groupSceneObjs)){
                    // Scene ids come from the group's scene entry rows. groupSceneMap then drives
                    // the group-scene match test.
                    List<Long> sceneIdList = groupSceneObjs.stream().map(single -> single.getLong("payrollscene.id")).collect(Collectors.toList());
                    groupSceneMap.put(groupId,sceneIdList);
                }
            }
        }

        // 查询已审核、有效的薪资核算场景
        helper = new SWCDataServiceHelper("hsas_payrollscene");
        QFilter sceneFilter = new QFilter("id","in",payrollSceneIdList);
        DynamicObject[] sceneDyObjs = helper.query("id,name,calrule,periodtype.entryentity",new QFilter[]{validFilter, sceneFilter});
        if(sceneDyObjs != null && sceneDyObjs.length > 0){
            for (DynamicObject sceneDyObj : sceneDyObjs) {
                long sceneId = sceneDyObj.getLong("id");
                sceneMap.put(sceneId,sceneDyObj);
                DynamicObjectCollection periodObjs = sceneDyObj.getDynamicObjectCollection("periodtype.entryentity");
                if(!SWCListUtils.isEmpty(periodObjs)){
                    // Each scene's allowed period ids come from the entry rows of its period type,
                    // read through periodtype.entryentity.
                    scenePeriodMap.put(sceneId,periodObjs.stream().map(single -> single.getLong("id")).collect(Collectors.toList()));
                }
            }
        }

        // 查询已审核、有效的薪资期间
        helper = new SWCDataServiceHelper("hsbs_calperiod");
        QFilter periodFilter = new QFilter("id","in",periodIdList);
        DynamicObjectCollection periodDyObjs = helper.queryOriginalCollection("id,name,periodcalfrequency.id,startdate,enddate,ratedate,paydate,perioddate,periodtypeid",new QFilter[]{validFilter, periodFilter});
        if(!SWCListUtils.isEmpty(periodDyObjs)){
            periodMap = periodDyObjs.stream().collect(Collectors.toMap(period -> period.getLong("id"), Function.identity()));
            // Only the period types referenced by the found periods are queried, and only when at
            // least one period was found.
            Set<Long> peroidTypeIdSet = periodDyObjs.stream().map(single -> single.getLong("periodtypeid")).collect(Collectors.toSet());
            helper = new SWCDataServiceHelper("hsbs_calperiodtype");
            QFilter typeIdFilter = new QFilter("id","in",peroidTypeIdSet);
            DynamicObjectCollection periodTypeDyObjs = helper.queryOriginalCollection("id,name",new QFilter[]{validFilter, typeIdFilter});
            if(!SWCListUtils.isEmpty(periodTypeDyObjs)){
                periodTypeMap = periodTypeDyObjs.stream().collect(Collectors.toMap(single -> single.getLong("id"), Function.identity()));
            }
        }
    }

    /**
     * 组装入参集合的id
     * @param params
     * @param salaryFileIdList
     * @param payrollGrpIdList
     * @param payrollSceneIdList
     * @param periodIdList
     */
    private void assembleParamsIdList(List<CreateTaskRequest> params, List<Long> salaryFileIdList, List<Long> payrollGrpIdList, List<Long> payrollSceneIdList, List<Long> periodIdList) {
        // 组装参数Id
        for (CreateTaskRequest param : params) {
            // Collects ids from every request, duplicates included, skipping null or non-positive
            // group, scene and period ids. A negative id is never queried, so it later fails
            // checkValid.
            List<Long> fileIdList = param.getSalaryFileIdList();
            Long grpId = param.getPayrollGroupId();
            Long sceneId = param.getPayrollSceneId();
            Long periodId = param.getPeriodId();
            if(!SWCListUtils.isEmpty(fileIdList)){
                salaryFileIdList.addAll(fileIdList);
            }
            if(grpId != null && grpId > 0L){
                payrollGrpIdList.add(grpId);
            }
            if(sceneId != null && sceneId > 0L){
                payrollSceneIdList.add(sceneId);
            }
            if(periodId != null && periodId > 0L){
                periodIdList.add(periodId);
            }
        }
    }

    private void assembleParamsIds(List<CreateTaskAddPersonRequest> params, List<Long> payrollGrpIdList, List<Long> payrollSceneIdList, List<Long> periodIdList) {
        // 组装参数Id
        for (CreateTaskAddPersonRequest param : params) {
            // Same collection for auto-add requests, which carry no salary file ids.
            Long grpId = param.getPayrollGroupId();
            Long sceneId = param.getPayrollSceneId();
            Long periodId = param.getPeriodId();
            if(grpId != null && grpId > 0L){
                payrollGrpIdList.add(grpId);
            }
            if(sceneId != null && sceneId > 0L){
                payrollSceneIdList.add(sceneId);
            }
            if(periodId != null && periodId > 0L){
                periodIdList.add(periodId);
            }
        }
    }

    /**
     * 校验必填参数
     * @param param
     * @return
     */
    private boolean checkMustInputParam(CreateTaskRequest param) {
        // Returns true when anything required is missing. Null ids default to 0, so one comparison
        // per id covers both null and 0. A negative id passes here and is left for checkValid.
        // hide and a non-empty salary file list are also required.
        String taskType = param.getTaskType();
        String uniqueCode = param.getUnionId();
        Long payrollGroupId = (Long)ObjectUtils.defaultIfNull(param.getPayrollGroupId(),0L);
        Long payrollSceneId = (Long)ObjectUtils.defaultIfNull(param.getPayrollSceneId(),0L);
        List<Long> salaryFileIdList = param.getSalaryFileIdList();
        Long periodId = (Long)ObjectUtils.defaultIfNull(param.getPeriodId(),0L);
        Boolean hide = param.getHide();
        return hide == null
                || SWCStringUtils.isEmpty(uniqueCode)
                || SWCStringUtils.isEmpty(taskType)
                || payrollGroupId == 0L
                || payrollSceneId == 0L
                || periodId == 0L
                || SWCListUtils.isEmpty(salaryFileIdList);
    }

    /**
     * 校验必填参数
     * @param param
     * @return
     */
    private boolean checkMustInputParam(CreateTaskAddPersonRequest param) {
        // Same rule for auto-add requests, which need autoAddPerson and repeat instead of hide and
        // salary files.
        String taskType = param.getTaskType();
        String uniqueCode = param.getUnionId();
        Long payrollGroupId = (Long)ObjectUtils.defaultIfNull(param.getPayrollGroupId(),0L);
        Long payrollSceneId = (Long)ObjectUtils.defaultIfNull(param.getPayrollSceneId(),0L);
        Long periodId = (Long)ObjectUtils.defaultIfNull(param.getPeriodId(),0L);
        Boolean autoAddPerson = param.getAutoAddPerson();
        Boolean repeat = param.getRepeat();
        return autoAddPerson == null
                || SWCStringUtils.isEmpty(uniqueCode)
                || SWCStringUtils.isEmpty(taskType)
                || payrollGroupId == 0L
                || payrollSceneId == 0L
                || periodId == 0L
                || repeat == null;
    }

    /**
     * 创建核算任务和添加核算人员
     * @param params
     * @return
     */
    public List<CreateTaskResult> createTaskAndAddPerson(List<CreateTaskRequest> params) {
        // For each request that passed checkCreateTaskParams on this instance, reuses the task
        // recorded in existTaskIdMap or creates one. It then adds the request's salary files as
        // persons and refreshes the task's person count. Requests without a paramDyObjMap entry
        // produce no result, so the result list can be shorter than the input.
        List<CreateTaskResult> resultList = new ArrayList<>(params.size());
        logger.info("existTaskIdMap:{}", existTaskIdMap.toString());
        for (CreateTaskRequest param : params) {
            String uniqueCode = param.getUnionId();
            Map<String,DynamicObject> paramObjsMap = paramDyObjMap.get(uniqueCode);
            if(paramObjsMap == null || paramObjsMap.size() == 0){
                // 没有可用参数默认不创建
                logger.info("paramObjsMap is null,unionId:{},paramDyObjMap.keyset:{}",uniqueCode,paramDyObjMap.keySet());
                continue;
            }
            Long existTaskId = existTaskIdMap.get(uniqueCode);
            CreateTaskResult ret = new CreateTaskResult(uniqueCode);
            Long taskId;
            // A reused task is not modified here; only persons are added to it.
            if (existTaskId == null) {
                //创建核算任务
                taskId = createTask(param.getUnionId(),param.getPayrollGroupId(),param.getPayrollSceneId(),param.getPeriodId(),
                    param.getTaskType(),param.getTaskName(),param.getTracker(),param.getHide());
                logger.info( "createTask finish taskId:{}",taskId);
            } else {
                taskId = existTaskId;
            }
            ret.setTaskId(taskId);
            // createTask returns 0 when the request has no paramDyObjMap entry, which the check at
            // the top of the loop already excludes. In that case the result holds an empty person
            // list.
            if (taskId == 0L) {
                ret.setPersonIdList(new ArrayList<>(0));
            } else {
                // 添加核算人员
                //判断【隐藏任务】下是否需要对【相同组合维度】中已存在的人员进行更新
                Boolean updateExistPerson = param.getUpdateExistPerson() == null ? Boolean.FALSE : param.getUpdateExistPerson();
                // Existing persons are updated only for hidden tasks with updateExistPerson true.
                // A null updateExistPerson counts as false, while hide is non-null after the
                // checks.
                Boolean updatePerson = param.getHide() && updateExistPerson;
                // The file list passed on is the request's own list, already pruned by
                // checkSalaryFile or replaced by checkTaskType.
                List<Long> personIdList = addCalPerson(param.getSalaryFileIdList(), taskId, updatePerson);
                logger.info( "addCalPerson personIdList:{}",personIdList);
                ret.setPersonIdList(personIdList);
                // 更新人数
                PayrollTaskHelper.updateCalpayrollTaskPersonCount(taskId);
            }
            resultList.add(ret);
        }
        return resultList;
    }

    /**
     * 创建核算任务并按需自动添加核算人员
     * @param params
     * @return
     */
    public List<CreateTaskAddPersonResult> createTaskAndAddPersonAuto(List<CreateTaskAddPersonRequest> params) {
        // For each request that passed checkCreateTaskAndPersonParams, creates a visible task, or
        // uses the id held in existTaskIdMap for the unionId when repeat is false. For a positive
        // task id, it either starts automatic person addition or just reports the id, then writes
        // one save entry to the operation log. A task id of 0 gets a result with no message and no
        // log entry.
        List<CreateTaskAddPersonResult> resultList = new ArrayList<>(params.size());
        logger.info("existTaskIdMap:{}", existTaskIdMap.toString());
        for (CreateTaskAddPersonRequest param : params) {
            String unionId = param.getUnionId();
            Map<String,DynamicObject> paramObjsMap = paramDyObjMap.get(unionId);
            if(paramObjsMap == null || paramObjsMap.size() == 0){
                // 没有可用参数默认不创建
                logger.info("paramObjsMap is null,unionId:{},paramDyObjMap.keyset:{}",unionId,paramDyObjMap.keySet());
                continue;
            }
            Long existTaskId = existTaskIdMap.get(unionId);
            CreateTaskAddPersonResult ret = new CreateTaskAddPersonResult(unionId);
            Long taskId;
            // A repeat value of true always creates a new task, even when one exists for the same
            // combination.
            if (!param.getRepeat()) {
                if(existTaskId != null){
                    taskId = existTaskId;
                } else {
                    //创建核算任务
                    taskId = createTask(param.getUnionId(),param.getPayrollGroupId(),param.getPayrollSceneId(),
                            param.getPeriodId(),param.getTaskType(),param.getTaskName(),param.getTracker(),Boolean.FALSE);
                }
            } else {
                //创建核算任务
                taskId = createTask(param.getUnionId(),param.getPayrollGroupId(),param.getPayrollSceneId(),
                        param.getPeriodId(),param.getTaskType(),param.getTaskName(),param.getTracker(),Boolean.FALSE);
            }
            logger.info( "createTask finish taskId:{}",taskId);
            ret.setTaskId(taskId);
            if (taskId > 0L) {
                MultiLangEnumBridge opDescBridge;
                if(param.getAutoAddPerson()){
                    PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
                    // autoAddCalPerson returns an empty code on success, and the success message
                    // then reports the persons as being added.
                    String errorCode = payRollTaskService.autoAddCalPerson(taskId);
                    if(SWCStringUtils.isNotEmpty(errorCode)){
                        // An error code is shown through its CalPersonLockEnum description when it
                        // has one, otherwise as the raw code. The operation log then records a
                        // failed save.
                        String desc = CalPersonLockEnum.getDesc(errorCode);
                        if(SWCStringUtils.isEmpty(desc)){
                            ret.setMessage(errorCode);
                        } else {
                            ret.setMessage(desc);
                        }
                        opDescBridge = new MultiLangEnumBridge("保存失败。", "TaskService_23",SYSTEM_TYPE);
                    } else {
                        opDescBridge = new MultiLangEnumBridge("保存成功。", "TaskService_22",SYSTEM_TYPE);
                        // The resource text contains %s, which String.format fills with the task
                        // id under Locale.ROOT.
                        ret.setMessage(String.format(Locale.ROOT,
                                ResManager.loadKDString("任务创建成功，核算人员添加中，任务ID：%s。", "TaskService_18",SYSTEM_TYPE,new Object[0]), taskId));
                    }
                } else {
                    opDescBridge = new MultiLangEnumBridge("保存成功。", "TaskService_22",SYSTEM_TYPE);
                    ret.setMessage(String.format(Locale.ROOT,ResManager.loadKDString("任务创建成功，任务ID：%s。", "TaskService_19",SYSTEM_TYPE,new Object[0]), taskId));
                }
                MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("保存", "TaskService_21",SYSTEM_TYPE);
                // Writes one log entry per task with a positive id, recording the save operation
                // on hsas_calpayrolltask with the success or failure description chosen above.
                SWCOpLogServiceHelper.addOpLog("/UHMBBGZQ65X", "hsas_calpayrolltask",
                        "save", opNameBridge, null, opDescBridge, null);
            }
            resultList.add(ret);
        }
        return resultList;
    }

    /**
     * Computes the next batch number for the combination. Tasks with the same group, scene, period
     * and type that are not disused are passed to queryTotalCalCount, and one is added: a return
     * of 2 gives the new task 3, and 0 gives 1.
     */
    public String getCalCount(Long payRollGroupId,Long payRollSceneId,Long payPeriodId,String taskType){
        QFilter filter = new QFilter("payrollgroup","=",payRollGroupId);
        filter.and("payrollscene","=",payRollSceneId);
        filter.and("period","=",payPeriodId);
        filter.and("tasktype","=",taskType);
        filter.and("taskstatus","!=",CalPayrollTaskStateEnum.DISUSED.getCode());
        int maxCount = PayRollTaskHelper.queryTotalCalCount(filter);
        return (maxCount + 1) + "";
    }

    /**
     * 添加核算人员
     * @param salaryFileIdList
     * @param taskId
     * @return
     */
    private List<Long> addCalPerson(List<Long> salaryFileIdList, Long taskId,Boolean updatePerson) {
        // Delegates to the hscs ICalPersonService addCalPersonForApi operation with the task id,
        // file ids and update flag in that order. The reply is cast to the list of created person
        // ids.
        return (List<Long>) SWCMServiceUtils.invokeSWCService("hscs", "ICalPersonService","addCalPersonForApi", new Object[]{taskId, salaryFileIdList , updatePerson});
    }

    /**
     * 创建核算任务
     * @param payrollGroupId
     * @param payrollSceneId
     * @param periodId
     * @param taskType
     * @param taskTracer
     * @param hide
     * @return
     */
    private Long createTask(String unionId, Long payrollGroupId, Long payrollSceneId, Long periodId, String taskType, String taskName, List<Long> taskTracer,Boolean hide) {
        // Builds a new task object, fills it with fillCalTaskDy, numbers it through the coding
        // rule and saves it, returning the generated id. It returns 0 without saving when the
        // request has no paramDyObjMap entry.
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_calpayrolltask");
        DynamicObject calTask = (DynamicObject)type.createInstance();
        Map<String,DynamicObject> paramObjsMap = paramDyObjMap.get(unionId);
        if(paramObjsMap == null || paramObjsMap.size() == 0){
            logger.info("createTask.paramObjsMap is null ");
            return 0L;
        }
        Long payrollTaskId = fillCalTaskDy(unionId,payrollGroupId, payrollSceneId, periodId, taskType,taskName,taskTracer,calTask,hide);
        // 生成编码
        String number = CodeRuleHelper.getNumber(calTask, null);
        // The number is generated from the already filled task object, so this step comes after
        // fillCalTaskDy.
        calTask.set("number", number);

        // The save runs in a new transaction of its own. On failure the transaction is marked for
        // rollback, the error is logged and rethrown as KDBizException, and the handle is closed
        // in every case.
        TXHandle txHandle = TX.requiresNew();
        try {
            calTaskHelper.saveOne(calTask);
        } catch (Exception e) {
            txHandle.markRollback();
            logger.error("TaskService.createTask error: ", e);
            throw new KDBizException(e, new ErrorCode("", e.toString()));
        } finally {
            txHandle.close();
        }
        return payrollTaskId;
    }

    /**
     * 填充核算任务的主表信息
     * @param payrollGroupId
     * @param payrollSceneId
     * @param periodId
     * @param taskType
     * @param calTask
     * @return
     */
    private Long fillCalTaskDy(String unionId,Long payrollGroupId, Long payrollSceneId, Long periodId, String taskType,String taskName,List<Long> taskTracer,DynamicObject calTask,Boolean hide) {
        // Copies the objects stored in paramDyObjMap for the unionId onto the new task and sets
        // the fixed defaults of a fresh task. The entry must exist, which createTask checks first.
        // Returns the generated id that was set as both id and masterid.
        Map<String,DynamicObject> paramObjsMap = paramDyObjMap.get(unionId);
        // 薪资核算组
        DynamicObject payrollGroupInfo = paramObjsMap.get("payrollgroup");
        // 薪资核算组版本
        DynamicObject payrollGroupVInfo = paramObjsMap.get("payrollgroupv");
        // 薪资核算场景
        DynamicObject payrollSceneInfo = paramObjsMap.get("payrollscene");
        // 薪资核算场景版本
        DynamicObject payrollSceneVInfo = paramObjsMap.get("payrollscenev");
        // 计算名单视图模板
        DynamicObject calListViewVInfo = paramObjsMap.get("callistviewv");
        // 薪资期间
        DynamicObject periodInfo = paramObjsMap.get("period");
        // 计算规则版本信息
        DynamicObject calRuleVInfo = paramObjsMap.get("calrulev");

        // The batch number is derived from tasks already saved, so it is computed before this task
        // is stored.
        String calCount = getCalCount(payrollGroupId, payrollSceneId, periodId, taskType);
        calTask.set("calcount",calCount); // 核算批次
        // The id is generated up front, set as both id and masterid, and returned to the caller,
        // which uses it to add persons.
        long payrollTaskId = DB.genLongId("hsas_calpayrolltask");// 落库的id
        calTask.set("masterid", payrollTaskId);
        calTask.set("id",payrollTaskId);
        // An empty name falls back to the group, scene and period names joined by dashes and
        // capped at 255 characters.
        if(SWCStringUtils.isNotEmpty(taskName)){
            calTask.set("name",taskName);
        } else {
            calTask.set("name", getCalPayRollTaskDefaultName(payrollGroupInfo,payrollSceneInfo,periodInfo));// 任务名称
        }
        calTask.set("hide",hide);
        calTask.set("simplename","");// 任务简称
        calTask.set("calpersoncount",0);// 核算人数
        calTask.set("handlestate","0"); // 未处理

        calTask.set("viewdetailfield","0");

        calTask.set("handlestate","0"); // 未处理

        calTask.set("tasktype",taskType); // 任务类型
        // 核算参数
        calTask.set("payrollgroup",payrollGroupInfo.getLong("id"));
        // The country comes from the group version row, not the master row.
        calTask.set("country",payrollGroupVInfo.getLong("country.id")); // 国别
        calTask.set("payrollscene",payrollSceneInfo.getLong("id"));
        calTask.set("payrollscenev",payrollSceneVInfo);
        calTask.set("callistviewv",calListViewVInfo);
        calTask.set("period",periodInfo.getLong("id")); // id
        calTask.set("isautoaddperson",false);
        // Trackers are written only when given; an empty or null list leaves the tracker field
        // untouched.
        if(!SWCListUtils.isEmpty(taskTracer)){
            // 对多基础数据字段赋值
            copyMulBaseDataField(taskTracer,calTask);
        }
        // 是否限定加签人员
        if(SWCStringUtils.equals("0",taskType)) {
            // Regular tasks (type 0) never restrict add-on persons, while add-on tasks (type 1)
            // copy the islimitadd flag of the scene version.
            calTask.set("islimitadd", Boolean.FALSE);
        }else if(SWCStringUtils.equals("1",taskType)){
            calTask.set("islimitadd",payrollSceneVInfo.getBoolean("islimitadd"));
        }

        calTask.set("description","");

        // 计算规则版本
        calTask.set("calrule",payrollSceneVInfo.getDynamicObject("calrule"));
        // The rule master comes from the scene version, while calrulev is the version chosen at
        // the period end during the checks.
        calTask.set("calrulev",calRuleVInfo);
        DynamicObject periodTypeInfo = payrollSceneVInfo.getDynamicObject("periodtype");
        calTask.set("periodtype",periodTypeInfo);
        calTask.set("calfrequency",periodInfo.getLong("periodcalfrequency.id"));

        // Task dates come straight from the period: start, end, exchange-rate date and pay date.
        calTask.set("STARTDATE",periodInfo.getDate("startdate"));
        calTask.set("ENDDATE",periodInfo.getDate("enddate"));
        calTask.set("exratedate",periodInfo.getDate("ratedate"));
        calTask.set("paydate",periodInfo.getDate("paydate"));

        // 薪资所属年月取期间的所属日期
        Date payRollDate = periodInfo.getDate("perioddate");
        // Year, month and date are set only when the period has a period date. The calendar is
        // moved to day 1 of that month, treating getMonth as 1-based. For a date in month 3 of
        // year Y, this yields payrollyear Y, payrollmonth 3, and payrollyearshow set to day 1 of
        // month 3, keeping the current time of day from Calendar.getInstance.
        if(payRollDate != null){
            int payrollYear = SWCDateTimeUtils.getYear(payRollDate);
            int month = SWCDateTimeUtils.getMonth(payRollDate);
            calTask.set("payrollyear",payrollYear);
            Calendar calendar = Calendar.getInstance();
            calendar.set(payrollYear,month - 1,1);
            calTask.set("payrollmonth",month);
            calTask.set("payrolldate",payRollDate);
            if(payrollYear != 0){
                calendar.set(Calendar.YEAR, payrollYear);
                calTask.set("payrollyearshow",calendar.getTime());
            }
        }
        calTask.set("payrollgroupv",payrollGroupVInfo);
        // The org comes from the group version row.
        calTask.set("org",payrollGroupVInfo.getDynamicObject("org"));

        calTask.set("aftercal",payrollSceneVInfo.getString("aftercal"));
        // 任务生成模式
        calTask.set("tasknewmethod", "1");
        // 任务生成历史数据
        calTask.set("tasknewtplhis",null);
        // 任务状态 new属性
        calTask.set("taskstatus", CalPayrollTaskStateEnum.CREATE.getCode());
        // 创建时间
        calTask.set("createtime", new Date());
        // 创建人
        calTask.set("creator", RequestContext.get().getCurrUserId());
        // 修改时间
        calTask.set("modifytime", null);
        // 修改人
        calTask.set("modifier", 0L);
        // 数据状态
        calTask.set("status", "A");
        // 停用人
        calTask.set("disabler", 0L);
        // 停用时间
        calTask.set("disabledate", null);
        // 可用
        calTask.set("enable", "1");
        // 序号
        calTask.set("index", 0);
        // 系统预置
        calTask.set("issyspreset", "0");
        // 是否执行按比例折算方案
        calTask.set("ishandleproration", PayRollTaskHelper.getProrationCalValue(payrollGroupVInfo.getLong("id"),payrollSceneInfo.getLong("id")));
        // 考勤起止日期
        PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
        // Attendance dates are set only when the scene version enables attendance and
        // getAttDateRange returns a range. The checks already rejected requests where no range
        // could be found.
        if (payrollSceneVInfo.getBoolean("isenableatt")) {
            DynamicObject calPeriodObj = payRollTaskService.getAttDateRange(payrollSceneVInfo,periodInfo,periodTypeInfo);
            if (!SWCObjectUtils.isEmpty(calPeriodObj)) {
                calTask.set("ATTSTARTDATE", calPeriodObj.getDate("STARTDATE"));
                calTask.set("ATTENDDATE", calPeriodObj.getDate("ENDDATE"));
            }
        }
        // 是否执行折算
        calTask.set("ishandleproration", PayRollTaskHelper.getProrationCalValue(payrollGroupVInfo.getLong("id"),payrollSceneInfo.getLong("id")));
        return payrollTaskId;
    }

    /**
     * Fills the tracker multi-basedata field. For each user id, a new row of the field's item type
     * is added to the collection, then its fbasedataid value is set to the object loaded from
     * cache by that id. Duplicate ids give duplicate rows.
     */
    private void copyMulBaseDataField(List<Long> tracker,DynamicObject calTask){
        MulBasedataProp mulBasedataProp = (MulBasedataProp) calTask.getDataEntityType().getProperties().get("tracker");
        DynamicObjectType subEntityType = mulBasedataProp.getDynamicCollectionItemPropertyType();
        BasedataProp baseDataProp = (BasedataProp) subEntityType.getProperties().get("fbasedataid");
        DynamicObjectCollection rows = (DynamicObjectCollection) mulBasedataProp.getValue(calTask);
        // 将选择的跟踪人加入到集合
        for (Long userId : tracker) {
            DynamicObject newRow = new DynamicObject(subEntityType);
            rows.add(newRow);
            DynamicObject newBaseDataObj = BusinessDataServiceHelper.loadSingleFromCache(userId, baseDataProp.getDynamicComplexPropertyType());
            baseDataProp.setValue(newRow, newBaseDataObj);
        }
    }

    /**
     * 获取核算任务名称
     * {薪资核算组名称}-{薪资核算场景名称}-{期间名称}
     * @param payrollGroupInfo
     * @param payrollSceneInfo
     * @param periodInfo
     * @return
     */
    private String getCalPayRollTaskDefaultName(DynamicObject payrollGroupInfo, DynamicObject payrollSceneInfo, DynamicObject periodInfo) {
        // Joins the group, scene and period names with dashes, for example G-S-P, and cuts the
        // result to 255 characters. It is used for empty names and for names that already exist.
        StringJoiner taskName = new StringJoiner("-");
        taskName.add(payrollGroupInfo.getString("name"));
        taskName.add(payrollSceneInfo.getString("name"));
        taskName.add(periodInfo.getString("name"));
        return taskName.toString().length() > 255 ? taskName.toString().substring(0,255) : taskName.toString();
    }

    /**
     * 获取核算任务名称
     * {薪资核算组名称}-{薪资核算场景名称}-{期间名称}[-{序号}]
     * @return
     */
    private String getCalPayRollTaskDefaultName(String groupName, String sceneName, String periodName,String index) {
        // Same join with an optional index as a fourth part, cut to 96 characters so that a later
        // dash and three-digit suffix fit within 100.
        StringJoiner taskName = new StringJoiner("-");
        taskName.add(groupName);
        taskName.add(sceneName);
        taskName.add(periodName);
        if(SWCStringUtils.isNotEmpty(index)){
            taskName.add(index);
        }
        return taskName.toString().length() > 96 ? taskName.toString().substring(0,96) : taskName.toString();
    }

    private String getTaskParamStr(String groupIdStr,String sceneIdStr,String periodIdStr,String taskType){
        // Builds the combination key used to spot repeated requests. The type is compared as
        // given, so 0 and a null type yield different keys.
        StringJoiner taskParamStr = new StringJoiner("-");
        taskParamStr.add(groupIdStr);
        taskParamStr.add(sceneIdStr);
        taskParamStr.add(periodIdStr);
        taskParamStr.add(taskType);
        return taskParamStr.toString();
    }

    public void delHideCommonTask(Set<Long> taskIdSet) {
        // Deletes the given tasks, then every person row attached to them, in two separate filter
        // deletes.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id","in",taskIdSet);
        helper.deleteByFilter(new QFilter[]{filter});

        helper = new SWCDataServiceHelper("hsas_calperson");
        filter = new QFilter("caltask.id","in",taskIdSet);
        helper.deleteByFilter(new QFilter[]{filter});
    }

    public boolean checkCreateParamType(Map<String, Object> param, List<CreateAndCalResult> resultList){
        // Type-checks a raw request map before it is bound to a request object. unionId becomes
        // the text null when absent. updateExistPerson may be missing but must be Boolean if
        // present, hide must be a Boolean and so cannot be missing, and each tracker element must
        // be a Long or Integer. The first problem adds one error result and returns false.
        String unionId = String.valueOf(param.get("unionId"));
        Object updateExistPerson = param.get("updateExistPerson");
        Object hide = param.get("hide");
        List<Object> tracker = (List<Object>) param.get("tracker");
        if(updateExistPerson != null && !(updateExistPerson instanceof Boolean)){
            CreateAndCalResult errResult = new CreateAndCalResult(unionId,null,
                    ResManager.loadKDString("入参字段“更新已存在的名单”值非法。", "TaskService_32", SYSTEM_TYPE,new Object[0]));
            resultList.add(errResult);
            return false;
        }
        if(!(hide instanceof Boolean)){
            CreateAndCalResult errResult = new CreateAndCalResult(unionId,null,
                    ResManager.loadKDString("入参字段“是否隐藏”值非法。", "TaskService_33", SYSTEM_TYPE,new Object[0]));
            resultList.add(errResult);
            return false;
        }
        if(!SWCListUtils.isEmpty(tracker)){
            for (Object val : tracker) {
                if(!(val instanceof Long) && !(val instanceof Integer)){
                    CreateAndCalResult errResult = new CreateAndCalResult(unionId,null,
                            ResManager.loadKDString("跟踪人字段值类型错误。", "TaskService_20", SYSTEM_TYPE,new Object[0]));
                    resultList.add(errResult);
                    return false;
                }
            }
        }
        return true;
    }

    public boolean checkParamType(Map<String, Object> param, List<CreateTaskAddPersonResult> resultList){
        // Same check for auto-add maps: autoAddPerson and repeat are both required Booleans, and
        // tracker elements must be Long or Integer.
        String unionId = String.valueOf(param.get("unionId"));
        Object autoAddPerson = param.get("autoAddPerson");
        Object repeat = param.get("repeat");
        List<Object> tracker = (List<Object>) param.get("tracker");
        if(!(autoAddPerson instanceof Boolean)){
            CreateTaskAddPersonResult errResult = new CreateTaskAddPersonResult(unionId,null,
                    ResManager.loadKDString("自动添加名单字段值类型错误。", "TaskService_16", SYSTEM_TYPE,new Object[0]));
            resultList.add(errResult);
            return false;
        }
        if(!(repeat instanceof Boolean)){
            CreateTaskAddPersonResult errResult = new CreateTaskAddPersonResult(unionId,null,
                    ResManager.loadKDString("“允许重复创建字段值”类型错误。", "TaskService_17", SYSTEM_TYPE,new Object[0]));
            resultList.add(errResult);
            return false;
        }
        if(!SWCListUtils.isEmpty(tracker)){
            for (Object val : tracker) {
                if(!(val instanceof Long) && !(val instanceof Integer)){
                    CreateTaskAddPersonResult errResult = new CreateTaskAddPersonResult(unionId,null,
                            ResManager.loadKDString("跟踪人字段值类型错误。", "TaskService_20", SYSTEM_TYPE,new Object[0]));
                    resultList.add(errResult);
                    return false;
                }
            }
        }
        return true;
    }

    public Map<String, String> checkPersonParams(List<AddPersonRequest> paramList, Map<Long,Integer> taskPersonCountMap, Map<String,List<Long>> invalidFileIdMap) {
        // Checks person-addition requests and fills the two maps addPerson reads.
        // taskPersonCountMap gets the requested file count per task, and invalidFileIdMap gets,
        // per unionId, the file ids with no valid version. A request fails when its task is
        // missing, not enabled or in status 4 or 6, when none of its files is valid, or when the
        // type filters leave no file. For passing requests, the file list is filtered in place.
        Map<String,String> checkMsgMap = new HashMap<>(16);
        Set<Long> taskIdSet = new HashSet<>(16);
        Set<Long> salaryFileIdSet = new HashSet<>(16);
        List<String> existUniqueIdList = new ArrayList<>(10);
        assembleParamsIds(paramList,checkMsgMap, taskIdSet,salaryFileIdSet,existUniqueIdList);
        // When every request already has a message from the basic checks, the task and file
        // queries are skipped.
        if(checkMsgMap.size() == paramList.size()){
            // 都不通过
            return checkMsgMap;
        }
        // Task status codes for which the message below refuses person addition.
        List<String> invalidStatusList = Arrays.asList("4","6");
        Map<Long,Map<String,Object>> validTaskIdMap = assembleValidTaskObjs(taskIdSet);
        Map<Long,List<Long>> validSalaryFileMap = assembleValidSalaryFileMap(salaryFileIdSet);
        for (AddPersonRequest param : paramList) {
            // 校验参数信息
            String unionId = param.getUnionId();
            Long taskId = param.getTaskId();
            Map<String,Object> taskMap = validTaskIdMap.get(taskId);
            // assembleValidTaskObjs keeps only enabled tasks, so a disabled task is reported as
            // not existing.
            if(taskMap == null){
                // 核算任务不存在
                checkMsgMap.put(unionId,ResManager.loadKDString("入参字段核算任务不存在。","TaskService_31",SYSTEM_TYPE,new Object[0]));
                continue;
            }
            String taskStatus = (String)taskMap.get("taskStatus");
            if(invalidStatusList.contains(taskStatus)){
                // 核算任务状态不允许添加人员
                checkMsgMap.put(unionId,ResManager.loadKDString("薪资核算任务状态为“审批通过”或“已废弃”，不可以添加核算人员。","TaskService_26",SYSTEM_TYPE,new Object[0]));
                continue;
            }

            List<Long> salaryFiles = param.getSalaryFiles();
            // Requests with an empty or null list were already rejected in assembleParamsIds, but
            // they still reach this loop, so the list is sized only after its emptiness check.
            if(SWCListUtils.isEmpty(salaryFiles)){
                // 薪资档案不能为空
                checkMsgMap.put(unionId,ResManager.loadKDString("薪资档案不能为空。","TaskService_28",SYSTEM_TYPE,new Object[0]));
                continue;
            }
            // fileList holds the version ids of requested files that passed the salary file
            // filters. It is only tested for emptiness, to tell whether any requested file is
            // valid.
            List<Long> fileList = new ArrayList<>(salaryFiles.size());
            // The list is created even when no file is invalid, so addPerson finds an entry for
            // every unionId checked this far.
            List<Long> invalidFiles = invalidFileIdMap.computeIfAbsent(unionId, single -> new ArrayList<>(10));
            for (Long salaryFile : salaryFiles) {
                List<Long> personIdList = validSalaryFileMap.get(salaryFile);
                if(!SWCListUtils.isEmpty(personIdList)){
                    fileList.addAll(personIdList);
                } else {
                    // 无效档案
                    invalidFiles.add(salaryFile);
                }
            }
            // 记录总的人数
            taskPersonCountMap.put(taskId,salaryFiles.size());

            // The count recorded just before is the file count before the type filters below,
            // keyed by task, so a later request for the same task overwrites it. For example, five
            // files with two already in another regular task record 5, while the list shrinks to
            // 3.
            if(SWCListUtils.isEmpty(fileList)){
                // 没有有效的薪资档案
                checkMsgMap.put(unionId,ResManager.loadKDString("薪资档案不存在或不是“已审核”。","TaskService_27",SYSTEM_TYPE,new Object[0]));
                continue;
            }
            // 校验名单
            String taskType = (String)taskMap.get("taskType");
            Long payrollGroupId = (Long)taskMap.get("payrollGroupId");
            Long payrollSceneId = (Long)taskMap.get("payrollSceneId");
            Long periodId = (Long)taskMap.get("periodId");
            // A missing islimitadd counts as false.
            Boolean isLimitAdd = taskMap.get("isLimitAdd") == null ? Boolean.FALSE : (Boolean)taskMap.get("isLimitAdd");
            // 该周期的常规核算人员
            Set<Long> existFileSet = queryExistFile(taskId,payrollGroupId,payrollSceneId,periodId);
            // For a regular task, files already held by another regular task of the same group,
            // scene and period are removed from the request's list.
            if(SWCStringUtils.equals("0",taskType)){
                // 常规任务：排除已存在于其他常规任务中的档案
                salaryFiles.removeIf(single -> existFileSet.contains(single));
                if(SWCListUtils.isEmpty(salaryFiles)){
                    checkMsgMap.put(unionId,ResManager.loadKDString("不符合核算名单添加条件。","TaskService_34",SYSTEM_TYPE,new Object[0]));
                    continue;
                }
            }
            // For an add-on task that restricts persons, only files already in a regular task of
            // the combination are kept. An add-on task without the restriction keeps its whole
            // list.
            if(SWCStringUtils.equals("1",taskType) && isLimitAdd){
                // 加签任务的限定人员任务，必须限定在常规任务中
                salaryFiles.removeIf(single -> !existFileSet.contains(single));
                if(SWCListUtils.isEmpty(salaryFiles)){
                    checkMsgMap.put(unionId,ResManager.loadKDString("不符合核算名单添加条件。","TaskService_34",SYSTEM_TYPE,new Object[0]));
                    continue;
                }
            }
        }
        return checkMsgMap;
    }

    private Set<Long> queryExistFile(Long taskId, Long payrollGroupId, Long payrollSceneId, Long periodId){
        // Collects the salary file ids of persons in the other regular tasks of the same group,
        // scene and period, leaving out taskId itself. Returns an empty set when there are no such
        // tasks or persons.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id","!=",taskId);
        filter.and("payrollgroup.id","=",payrollGroupId);
        filter.and("payrollscene.id","=",payrollSceneId);
        filter.and("period.id","=",periodId);
        filter.and("tasktype","=","0"); // 任务类型
        DynamicObjectCollection taskObjs = helper.queryOriginalCollection("id",new QFilter[]{filter});
        if(SWCListUtils.isEmpty(taskObjs)){
            return new HashSet<>(0);
        }
        List<Long> existTaskIds = taskObjs.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
        helper = new SWCDataServiceHelper("hsas_calperson");
        filter = new QFilter("caltask.id","in",existTaskIds);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection("salaryfile.id",new QFilter[]{filter});
        if(SWCListUtils.isEmpty(personObjs)){
            return new HashSet<>(0);
        }
        return personObjs.stream().map(single -> single.getLong("salaryfile.id")).collect(Collectors.toSet());
    }

    private Map<Long,List<Long>> assembleValidSalaryFileMap(Set<Long> salaryFileIdSet) {
        // Maps each requested file boid to the ids of its versions that pass the status, pay
        // status, history-version and datastatus filters. A boid with no such version is absent,
        // which checkPersonParams treats as an invalid file.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter validFilter = new QFilter("status","=","C");
        validFilter.and("enable","=","1");
        validFilter.and("paystatus","=","1");
        validFilter.and("salaryfile.status","!=","E");
        QFilter filter3 = new QFilter("boid","in",salaryFileIdSet);
        BaseDataHisHelper.addHisVerFilter(filter3);
        filter3.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        DynamicObjectCollection salaryfileObjs = helper.queryOriginalCollection("id,boid",new QFilter[]{filter3,validFilter});
        if(SWCListUtils.isEmpty(salaryfileObjs)){
            return new HashMap<>(0);
        }
        Map<Long,List<Long>> validSalaryFileMap = salaryfileObjs.stream().collect(
                Collectors.groupingBy(single -> single.getLong("boid"),
                        Collectors.mapping(obj -> obj.getLong("id"), Collectors.toList())
                )
        );
        return validSalaryFileMap;
    }

    private Map<Long,Map<String,Object>> assembleValidTaskObjs(Set<Long> taskIdSet) {
        // Reads enabled tasks by id into a per-task map of field name to value. checkPersonParams
        // reads the keys taskStatus, taskType, payrollGroupId, payrollSceneId, periodId and
        // isLimitAdd.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter validFilter = new QFilter("enable","=","1");
        QFilter filter = new QFilter("id","in",taskIdSet);
        DynamicObjectCollection taskObjs = helper.queryOriginalCollection("id, taskstatus,tasktype, payrollgroup.id,payrollscene.id,period.id,islimitadd",new QFilter[]{filter,validFilter});
        if(SWCListUtils.isEmpty(taskObjs)){
            return new HashMap<>(0);
        }
        Map<Long,Map<String,Object>> taskMap = new HashMap<>(16);
        for (DynamicObject taskObj : taskObjs) {
            Long taskId = taskObj.getLong("id");
            Map<String, Object> singleMap = taskMap.computeIfAbsent(taskId, single -> new HashMap<>(16));
            singleMap.put("taskStatus",taskObj.getString("taskstatus"));
            singleMap.put("taskType",taskObj.getString("tasktype"));
            singleMap.put("payrollGroupId",taskObj.getLong("payrollgroup.id"));
            singleMap.put("payrollSceneId",taskObj.getLong("payrollscene.id"));
            singleMap.put("periodId",taskObj.getLong("period.id"));
            singleMap.put("isLimitAdd",taskObj.getBoolean("islimitadd"));
        }
        return taskMap;
    }

    private void assembleParamsIds(List<AddPersonRequest> paramList, Map<String, String> checkMsgMap,
                                   Set<Long> taskIdSet, Set<Long> salaryfileIdSet, List<String> existUniqueIdList){
        // Rejects a request with a missing unionId, task id or file list, then one whose unionId
        // repeats. Passing ids are gathered for the bulk queries. A missing unionId is stored
        // under a null key, which HashMap allows.
        for (AddPersonRequest request : paramList) {
            String unionId = request.getUnionId();
            Long taskId = request.getTaskId();
            List<Long> salaryFiles = request.getSalaryFiles();
            if(SWCStringUtils.isEmpty(unionId) || taskId == null || SWCListUtils.isEmpty(salaryFiles)){
                checkMsgMap.put(unionId,ResManager.loadKDString("必填数据存在空值，请重新填写。","TaskService_25",SYSTEM_TYPE,new Object[0]));
                continue;
            }
            if(existUniqueIdList.contains(unionId)){
                checkMsgMap.put(unionId,ResManager.loadKDString("该组唯一编码参数重复。","TaskService_9",SYSTEM_TYPE,new Object[0]));
                continue;
            }
            existUniqueIdList.add(unionId);
            taskIdSet.add(taskId);
            salaryfileIdSet.addAll(salaryFiles);
        }
    }

    /**
     * Calls the hscs ICalPersonService addPerson operation for each request with its possibly
     * filtered file list. It builds a result with a summary, a failure detail and the created
     * person ids. A failing call is logged and treated as zero persons created. One operation log
     * entry is written after the loop, using the description set by the last request.
     */
    public List<AddPersonResult> addPerson(List<AddPersonRequest> paramList, Map<Long,Integer> taskPersonCountMap,Map<String,List<Long>> invalidFileIdMap){
        List<AddPersonResult> resultList = Lists.newArrayListWithExpectedSize(paramList.size());
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("添加成功。", "TaskService_37",SYSTEM_TYPE);
        for (AddPersonRequest param : paramList) {
            Long taskId = param.getTaskId();
            String unionId = param.getUnionId();
            // A null file list is treated as empty.
            List<Long> salaryFiles = param.getSalaryFiles() == null ? new ArrayList<>(0) : param.getSalaryFiles();
            List<Long> totalFilesList = new ArrayList<>(salaryFiles.size());
            // The copy keeps the requested ids, so failures can be computed after the call.
            totalFilesList.addAll(salaryFiles);
            List<Long> personIdList = new ArrayList<>(10);
            try {
                personIdList = (List<Long>) SWCMServiceUtils.invokeSWCService("hscs", "ICalPersonService", "addPerson", new Object[]{taskId, salaryFiles});
            } catch (Exception exception){
                logger.error("addPerson error",exception);
            }
            Integer total = taskPersonCountMap.getOrDefault(taskId, salaryFiles.size());
            // Example: total 5 with 3 people created gives "共5人，添加成功3人，失败2人". total comes from
            // taskPersonCountMap, or from the request's file count when the task is missing there.
            String message = ResManager.loadKDString("人员添加完成，共{0}人，添加成功{1}人，失败{2}人。","TaskService_29",SYSTEM_TYPE,new Object[]{total,personIdList.size(),total - personIdList.size()});
            // 组装成功的档案ID
            List<Long> succSalaryFileList = new ArrayList<>(10);
            if(!SWCListUtils.isEmpty(personIdList)){
                // Created persons are mapped back to their salary file ids to work out which files
                // succeeded.
                succSalaryFileList = assembleSuccFileId(personIdList);
            }
            // 剩余的即为失败的档案id及无效的
            totalFilesList.removeAll(succSalaryFileList);
            List<Long> invalidFiles = invalidFileIdMap.getOrDefault(unionId, new ArrayList<>(0));
            totalFilesList.addAll(invalidFiles);
            String msg = "";
            if(!SWCListUtils.isEmpty(totalFilesList)){
                List<String> salaryFileIdStrList = totalFilesList.stream().map(single -> single + "").collect(Collectors.toList());
                String fileIdStr = String.join(",",salaryFileIdStrList);
                msg = ResManager.loadKDString("失败原因：“不符合核算名单添加条件”，失败明细：{0}",
                                                "TaskService_30",SYSTEM_TYPE,new Object[]{fileIdStr});
                opDescBridge = new MultiLangEnumBridge("添加失败。", "TaskService_36",SYSTEM_TYPE);
            } else {
                opDescBridge = new MultiLangEnumBridge("添加成功。", "TaskService_37",SYSTEM_TYPE);
            }
            // The result message is the summary, a full-width comma and the failure detail, which
            // is empty when nothing failed.
            AddPersonResult result= new AddPersonResult(unionId,message + "，" + msg,personIdList);
            resultList.add(result);
        }
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("添加人员", "TaskService_35",SYSTEM_TYPE);
        SWCOpLogServiceHelper.addOpLog("/UHMBBGZQ65X", "hsas_calperson",
                "save", opNameBridge, null, opDescBridge, null);
        return resultList;
    }

    private List<Long> assembleSuccFileId(List<Long> personIdList) {
        // Reads the salary file id of each created person; an empty result means no success can be
        // matched to a file.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id","in",personIdList);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection("id,salaryfile.id",new QFilter[]{filter});
        if(SWCListUtils.isEmpty(personObjs)){
            return new ArrayList<>(0);
        }
        return personObjs.stream().map(single -> single.getLong("salaryfile.id")).collect(Collectors.toList());
    }
}
