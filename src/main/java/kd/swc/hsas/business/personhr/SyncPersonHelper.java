/*
 * Copies person and employee records from the hrpi entities into their hsas counterparts and
 * tracks each run with a monitor record and per-employee failure logs. A manual run or a
 * caller-supplied employee list is split into batches of 500 in syncData. loopSyncData runs each
 * batch in its own transaction and walks the entity mapping from getFormIdMap in order. For each
 * pair, syncPersonInfo queries both sides with the same id filter, and the private
 * syncPersonOneEntity copies the fields both sides share, runs extension hooks and saves. All
 * batches of one run share a batch number, and saveMonitorDy adds each batch's counts to the
 * monitor row under a static lock.
 */
package kd.swc.hsas.business.personhr;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.hr.entity.property.HisModelBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.business.extpoint.person.ISyncPersonExtService;
import kd.sdk.swc.hsas.common.events.person.AfterSyncPersonCopyEvent;
import kd.sdk.swc.hsas.common.events.person.InitSyncPersonEvent;
import kd.swc.hsas.business.salaryfile.SalaryFileEmpPosOrgRelHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;

import org.jetbrains.annotations.NotNull;

public class SyncPersonHelper {
    private final Log logger = LogFactory.getLog(SyncPersonHelper.class);
    /**
     * Eager singleton that getInstance returns; the class keeps no per-run state in fields, so one
     * instance serves every caller.
     */
    private static final SyncPersonHelper service = new SyncPersonHelper();
    /**
     * One static monitor so the read-modify-write of a monitor row in saveMonitorDy cannot
     * interleave between threads syncing batches of the same run.
     */
    private static final Object lock1 = new Object();
    /**
     * Batch size used by syncData to partition the employee list; each partition gets its own
     * transaction and monitor update.
     */
    public final int SAVE_DATA_SIZE = 500;

    public static SyncPersonHelper getInstance() {
        return service;
    }

    /**
     * 人员一体化表单标识与人事人员相关表单标识的映射
     *
     * @return
     */
    @SuppressWarnings({"checkstyle:MethodLength"})
    public Map<String, String> getFormIdMap() {
        // A LinkedHashMap keeps insertion order, and loopSyncData syncs entities in this order, so
        // hrpi_person is always processed first and extension entries last.
        Map<String, String> formIdMap = new LinkedHashMap<>(16);
        formIdMap.put("hrpi_person", "hsas_personhr");
        formIdMap.put("hrpi_employee", "hsas_employee");
        formIdMap.put("hrpi_cmpemp", "hsas_cmpemp");
        formIdMap.put("hrpi_depemp", "hsas_depemp");
        formIdMap.put("hrpi_pernontsprop", "hsas_pernontsprop");
        formIdMap.put("hrpi_empentrel", "hsas_empentrel");
        formIdMap.put("hrpi_empjobrel", "hsas_empjobrel");
        formIdMap.put("hrpi_trialperiod", "hsas_trialperiod");
        formIdMap.put("hrpi_empposorgrel", "hsas_empposorgrelhr");
        formIdMap.put("hrpi_managingscope", "hsas_managingscope");
        formIdMap.put("hrpi_perprotitle", "hsas_perprotitlehr");
        formIdMap.put("hrpi_perserlen", "hsas_perserlen");
        formIdMap.put("hrpi_pertsprop", "hsas_pertsprop");
        formIdMap.put("hrpi_pereduexp", "hsas_pereduexp");
        formIdMap.put("hrpi_projectmember", "hsas_projectmember");
        // A new event and extension call happen on every invocation, so every batch rebuilds the
        // mapping from scratch.
        InitSyncPersonEvent initEvent = new InitSyncPersonEvent();
        invokeInitSyncPerson(initEvent);
        Map<String, String> formIdMapExt = initEvent.getFormIdMap();
        // putIfAbsent means an extension can add new source entities but cannot remap any of the
        // built-in source keys above.
        if (formIdMapExt != null) {
            for (Map.Entry<String, String> entry : formIdMapExt.entrySet()) {
                // 新表单加在最后
                formIdMap.putIfAbsent(entry.getKey(), entry.getValue());
            }
        }
        return formIdMap;
    }

    /**
     * 调用SDK扩展插件接口，更改映射关系
     * @param args
     */
    private void invokeInitSyncPerson(InitSyncPersonEvent args) {
        // The plugin proxy wraps the default SyncPersonExtService and is called with the shared
        // event object; any extra mappings come back through initEvent.getFormIdMap.
        ISyncPersonExtService iSalaryFileEditExtPlugin = new SyncPersonExtService();
        HRPluginProxy<ISyncPersonExtService> hrPluginProxy
            = HRPlugInProxyFactory.create(iSalaryFileEditExtPlugin, ISyncPersonExtService.class,
            ISyncPersonExtService.class.getName() + "#initSyncPerson", null);
        hrPluginProxy.callReplaceIfPresent(proxy -> {
            proxy.initSyncPerson(args);
            return null;
        });
    }

    public static String newRuleNumber() {
        // A blank monitor object is created only so the code rule for hsas_syncpersonmonitor can
        // be resolved and a number generated; the object itself is never saved here.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("hsas_syncpersonmonitor");
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dynamicObject.getDataEntityType().getName(),
            dynamicObject, null);
        return CodeRuleServiceHelper.getNumber(codeRule, dynamicObject);
    }

    /**
     * 保存同步人员相关需要记录的日志信息，以便后续排查同步失败信息
     *
     * @param orgEntity
     * @param destEntity
     * @param employeeIds
     * @param way
     * @param logDyList
     */
    public void buildSyncLogData(String orgEntity, String destEntity, List<Long> employeeIds, int way,
                                 List<DynamicObject> logDyList, String msg, String monitorNumber) {
        // Employees are loaded again by id so that a new log record can carry the employee number
        // and person name.
        SWCDataServiceHelper empHelper = new SWCDataServiceHelper("hrpi_employee");
        DynamicObject[] empDys = empHelper.query("id,empnumber,person",
            new QFilter[] {new QFilter("id", "in", employeeIds)});
        for (DynamicObject empDy : empDys) {
            boolean flag = false;
            long employee = empDy.getLong("id");
            // Only one log record per employee is kept in the list; a later failure for the same
            // employee extends the existing record instead of adding a second one.
            for (DynamicObject logDy : logDyList) {
                long existEmployee = logDy.getLong("employee");
                // Failures from hrpi_person never merge into an existing record; they always
                // produce a separate record.
                if (employee != existEmployee || "hrpi_person".equals(orgEntity)) {// 人员同步不保存两份
                    continue;
                }
                logDy.set("targetentity", logDy.getString("targetentity") + " " + destEntity);
                logDy.set("sourceentity", logDy.getString("sourceentity") + " " + orgEntity);
                String failReason = logDy.getString("syncfailurereason");
                // The reason grows only while it is non-empty and shorter than 1700 characters;
                // once past that length, later messages are dropped, while entity names are still
                // appended.
                if (StringUtils.isNotEmpty(failReason) && failReason.length() < 1700) {
                    logDy.set("syncfailurereason", failReason + " | " + msg);
                }
                flag = true;
                break;
            }
            if (!flag) {
                SWCDataServiceHelper logHelper = new SWCDataServiceHelper("hsas_syncpersonhrlog");
                DynamicObject dy = logHelper.generateEmptyDynamicObject();
                dy.set("targetentity", destEntity);
                dy.set("sourceentity", orgEntity);
                dy.set("syncfailurereason", msg);
                dy.set("employee", employee);
                dy.set("empnumber", empDy.getString("empnumber"));
                dy.set("empname", empDy.getString("person.name"));
                dy.set("sourceapplication", "hrpi");// 目前只处理hrpi同步到排薪的人员数据
                dy.set("syncway", way);// 1-定时 2-手动 3-Event通知
                // Every record built here is a failure record; loopSyncData counts the size of
                // this list as the batch's failure count.
                dy.set("syncstatus", "F");
                dy.set("syncdate", new Date());
                dy.set("batchnumber", monitorNumber);
                setSystemFieldValue(dy);
                logDyList.add(dy);
            }
        }
    }

    /**
     * Stamps creator, modifier and both times with the current user's numeric id and a single
     * shared now, so createtime equals modifytime on a new record.
     */
    public void setSystemFieldValue(DynamicObject destDy) {
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        destDy.set("creator", userId);
        destDy.set("modifier", userId);
        destDy.set("createtime", now);
        destDy.set("modifytime", now);
    }

    /**
     * 手工同步人员的处理逻辑
     *
     * @param param 手工同步人员传入的入参
     * @return
     */
    public Map<String, Object> syncData(Map<String, Object> param) {
        // 同步返回值
        Map<String, Object> result = new HashMap<>();
        // 生成批次号
        String monitorNumber = SyncPersonHelper.newRuleNumber();
        // The input map is only read for empnumbers; when that key is missing or not a List, no
        // filter is added and the method returns before any monitor record is written.
        List<QFilter> qfilters = new ArrayList<>(10);
        // 查询条件
        Object empnumbersObj = param.get("empnumbers");
        if (empnumbersObj instanceof List) {
            qfilters.add(new QFilter("empnumber", "in", empnumbersObj));
        }
        // 如果不传查询条件不执行查询
        if (qfilters.isEmpty()) {
            result.put("success", Boolean.FALSE);
            result.put("message", "no filter");
            return result;
        }
        // Restricts the load to current history versions, so each employee yields at most one row
        // for the batch list.
        qfilters.add(BaseDataHisHelper.getHisCurrFilter());
        DynamicObject[] empDys = BusinessDataServiceHelper.load("hrpi_employee", "id,person",
            qfilters.toArray(new QFilter[0]), "id", 100000);
        List<Map<Long, Long>> empList = getIdMap(empDys);
        // 记录批量开始数据
        int totalRows = empList.size();
        // A total of 0 would mean leave unchanged in saveMonitorDy, so an empty result is passed
        // as -1, which writes totalcount 0 explicitly.
        if (totalRows == 0) {
            totalRows = -1;
        }
        // Creates or updates the monitor row with status 1 before any batch runs, so batch counts
        // accumulate onto an existing row.
        SyncPersonHelper.getInstance().saveMonitorDy(totalRows, null, monitorNumber, "1");
        syncData(2, empList, monitorNumber);
        // After all batches, status 0 is written with totalCount 0 and no counts, so only the
        // status and modify time change.
        SyncPersonHelper.getInstance().saveMonitorDy(0, null, monitorNumber, "0");
        // Fills the same param map with the monitor totals; the result's data entry is that very
        // map.
        setMonitorLog(param, monitorNumber);
        result.put("success", Boolean.TRUE);
        result.put("data", param);
        result.put("monitorNumber", monitorNumber);
        return result;
    }

    private void setMonitorLog(Map<String, Object> param, String monitorNumber) {
        SWCDataServiceHelper monitorHelper = new SWCDataServiceHelper("hsas_syncpersonmonitor");
        // Reads back the counters accumulated by every batch of this run through saveMonitorDy.
        DynamicObject monitorDy = monitorHelper.queryOne("id,totalcount,successcount,failcount,syncstatus,modifytime",
            new QFilter[] {new QFilter("batchnumber", "=", monitorNumber)});
        param.put("monitorNumber", monitorNumber);
        param.put("total", 0);// 应该同步多少条数据
        param.put("success", 0);// 已经同步多少条数据
        param.put("fail", 0);// 同步失败多少条数据
        // When no monitor row exists, the zero defaults written just above stay in the map.
        if (!SWCObjectUtils.isEmpty(monitorDy)) {
            param.put("total", monitorDy.get("totalcount"));// 应该同步多少条数据
            param.put("success", monitorDy.get("successcount"));// 已经同步多少条数据
            param.put("fail", monitorDy.get("failcount"));// 同步失败多少条数据
        }
    }

    /**
     * 员工id与人员id的映射
     *
     * @param dys
     * @return
     */
    private List<Map<Long, Long>> getIdMap(DynamicObject[] dys) {
        // Each entry is a one-element map from employee id to person id; syncPersonInfo splits
        // them back into an employee id list and a person id list.
        List<Map<Long, Long>> empIds = new ArrayList<>(16);
        if (dys == null) {
            return empIds;
        }
        for (DynamicObject dy : dys) {
            Map<Long, Long> data = new HashMap<>(1);
            // person.id is read from the loaded person reference, so the load must include the
            // person field.
            data.put(dy.getLong("id"), dy.getLong("person.id"));
            empIds.add(data);
        }
        return empIds;
    }

    /**
     * 同步人员数据
     *
     * @param way        1-定时 2-手动 3-Event通知
     * @param empList 员工id与人员id的映射集合
     * @param monitorNumber 本次同步人员批次号
     */
    public void syncData(int way, List<Map<Long, Long>> empList, String monitorNumber) {
        // 批量保存数据 每次N * 500
        List<List<Map<Long, Long>>> subTmpList = Lists.partition(empList, SAVE_DATA_SIZE);
        for (List<Map<Long, Long>> currentList : subTmpList) {
            // 判断是否中断同步
            if (ifBreak()) {
                break;
            }
            // The counts map returned by loopSyncData is not used here; each batch already records
            // its own counts in the monitor.
            loopSyncData(way, currentList, monitorNumber, "1");
        }
    }

    /**
     * Returns true as soon as any hsas_employee row has mid equal to 9; that single query is the
     * only stop signal this loop reads.
     */
    private boolean ifBreak() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_employee");
        QFilter qFilter = new QFilter("mid", "=", 9);
        DynamicObject stopDy = helper.queryOne("id", new QFilter[]{qFilter});
        if (stopDy != null) {
            return true;
        }
        return false;
    }

    /**
     * 保存同步人员循环逻辑
     * @param way
     * @param currentList
     * @param monitorNumber
     * @param syncStatus
     * @return
     */
    public Map<String, Object> loopSyncData(int way, List<Map<Long, Long>> currentList,
                                            String monitorNumber, String syncStatus) {
        // Reference basedata caching is turned off for the whole batch and turned back on in the
        // finally block, whether the batch succeeds or fails.
        CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
        Map<String, Object> countMap = new HashMap<>(2);// 失败数量、成功数量
        List<DynamicObject> logDyList = new ArrayList<>();
        TXHandle txHandle = null;
        boolean isNormal = true;// 记录日志是否正常
        try {
            // requiresNew gives each batch its own transaction, so a failed batch rolls back only
            // its own entity writes and not earlier batches.
            txHandle = TX.requiresNew();
            Map<String, String> formIdMap = getFormIdMap();
            logger.info("SyncPersonDataList.syncAllPersons...execing...subList..loopSyncData..begin..."
                + "{}...{}", monitorNumber, currentList.get(0).toString());
            // orgEntity, destEntity
            formIdMap.forEach((key, value) ->
                syncPersonInfo(key, value, currentList, way, logDyList, monitorNumber));
            logger.info("SyncPersonDataList.syncAllPersons...execing...subList..loopSyncData..end..."
                + "{}...{}", monitorNumber, currentList.get(0).toString());
            // 提交事务
            txHandle.commit();
        } catch (Exception e) {
            if (txHandle != null) {
                txHandle.markRollback();
            }
            logger.error("loopSyncData error.logHelper.save.. ", e);
            logger.error("loopSyncData error.logHelper.logDyList.size.. ", logDyList.size());
            // 没有记录失败日志时，整批按失败计数
            if (logDyList.size() == 0) {
                isNormal = false;
            }
            // The returned map is the same object the finally block fills, so the caller still
            // receives the counts.
            return countMap;
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
            // Example: a batch of 500 with 3 log records gives failcount 3 and succcount 497.
            if (isNormal) {
                countMap.put("failcount", logDyList.size());
                countMap.put("succcount", currentList.size() - logDyList.size());
            } else {
                countMap.put("failcount", currentList.size());
                countMap.put("succcount", 0);
            }
            // The monitor update runs in its own requiresNew transaction under lock1, so it is not
            // undone by this batch's rollback.
            saveMonitorDy(0, countMap, monitorNumber, syncStatus);
            SWCDataServiceHelper logHelper = new SWCDataServiceHelper("hsas_syncpersonhrlog");
            // Failure logs are saved after the batch transaction is closed, so they are not part
            // of its rollback.
            logHelper.save(logDyList.toArray(new DynamicObject[logDyList.size()]));
            CachedLoadReferenceObjectManager.disableRefBasedataCache(false);
        }
        return countMap;
    }

    /**
     * 同步人员相关信息
     * @param orgEntity
     * @param destEntity
     * @param employeeDys 员工id与人员id的映射集合
     * @param way
     * @param logDyList
     * @param monitorNumber
     */
    private void syncPersonInfo(String orgEntity, String destEntity, List<Map<Long, Long>> employeeDys, int way,
                                List<DynamicObject> logDyList, String monitorNumber) {
        // Both lists are filled before any query, so the catch block can still log every employee
        // of the batch by id.
        List<Long> idList = new ArrayList<>(10);
        List<Long> personList = new ArrayList<>(10);
        try {
            logger.info("syncAllPersons..syncPersonInfo..begin.orgEntity:{}, destEntity:{}, id=:{}",
                orgEntity, destEntity, employeeDys.get(0).toString());
            if (CollectionUtils.isEmpty(employeeDys)) {
                return;
            }
            for (Map<Long, Long> idMap : employeeDys) {
                idList.addAll(idMap.keySet());
                personList.addAll(idMap.values());
            }
            SWCDataServiceHelper orgHelper = new SWCDataServiceHelper(orgEntity);
            QFilter qFilter;
            // The source entity decides which id the filter matches: the employee's boid, the
            // person's boid, a person reference, or, by default, an employee reference.
            switch (orgEntity) {
                case "hrpi_employee":
                    qFilter = new QFilter("boid", "in", idList);
                    break;
                case "hrpi_person":// 人员
                    qFilter = new QFilter("boid", "in", personList);
                    break;
                case "hrpi_pernontsprop":// 个人非在职属性
                case "hrpi_perprotitle":// 个人职称
                case "hrpi_pertsprop":// 个人专业技术任职资格
                case "hrpi_pereduexp":// 教育经历
                case "hrpi_managingscope":// 管理范围
                    // These entities hang off the person, so they are matched on person.boid with
                    // the person ids.
                    qFilter = new QFilter("person.boid", "in", personList);
                    break;
                default:
                    qFilter = new QFilter("employee.boid", "in", idList);
                    break;
            }
            // Only the fields both entities share with compatible types are read; List.toString
            // gives "[a, b]", which becomes the select string "a, b".
            List<String> commFieldList = getCommFieldList(orgEntity, destEntity);
            String fields = commFieldList.toString().replace("[", "").replace("]", "");
            DynamicObject[] orgDys = orgHelper.query(fields, new QFilter[] {qFilter});
            SWCDataServiceHelper desthelper = new SWCDataServiceHelper(destEntity);
            // The destination is queried with the same filter, so each hsas entity must expose the
            // same field path as its hrpi source.
            DynamicObject[] destDys = desthelper.query(SWCHisBaseDataHelper.getSelectProperties(destEntity),
                new QFilter[] {qFilter});
            logger.info("syncAllPersons..syncPersonInfo..execing.orgEntity:{}, destEntity:{}, id=:{}",
                orgEntity, destEntity, employeeDys.get(0).toString());
            syncPersonOneEntity(orgEntity, destEntity, commFieldList, orgDys, destDys);
            logger.info("syncAllPersons..syncPersonInfo..end.orgEntity:{}, destEntity:{}, id=:{}",
                orgEntity, destEntity, employeeDys.get(0).toString());
        } catch (Exception e) {
            logger.error("syncPersonInfo error. ", e);
            String msg = "";
            // Messages longer than 200 characters are cut to their first 190, for example a
            // 250-character message keeps 190 before the entity prefix is added.
            if (e.getMessage() != null && e.getMessage().length() > 200) {
                msg = e.getMessage().substring(0, 190);
            } else {
                msg = e.getMessage();
            }
            msg = "destEntity:" + destEntity + "(" + msg + ")";
            buildSyncLogData(orgEntity, destEntity, idList, way, logDyList, msg, monitorNumber);
            // Rethrowing makes loopSyncData roll back the batch after the failure has been
            // recorded in logDyList.
            throw new KDException(e, new ErrorCode("SYNCPERSONINFO ONE ENTITY ERROR", e.getMessage()));
        }
    }

    /**
     * 定时任务保存执行信息,定时任务统一人员批次号
     *
     * @param totalCount
     * @param countMap
     * @param syncstatus
     */
    public void saveMonitorDy(int totalCount, Map<String, Object> countMap, String monitorNumber, String syncstatus) {
        // The lock plus a new transaction make the lookup, increment and save of the monitor row
        // one unit per call.
        synchronized (lock1) {
            TXHandle txHandle = TX.requiresNew();
            try {
                SWCDataServiceHelper monitorHelper = new SWCDataServiceHelper("hsas_syncpersonmonitor");
                DynamicObject monitorDy = monitorHelper.queryOne("id,totalcount,successcount,failcount,"
                        + "syncstatus,modifytime",
                    new QFilter[] {new QFilter("batchnumber", "=", monitorNumber)});
                // The first call for a batch number creates the row with zero counters; later
                // calls find it by batchnumber.
                if (SWCObjectUtils.isEmpty(monitorDy)) {
                    monitorDy = monitorHelper.generateEmptyDynamicObject();
                    monitorDy.set("batchnumber", monitorNumber);
                    monitorDy.set("successcount", 0);
                    monitorDy.set("failcount", 0);
                    setSystemFieldValue(null, monitorDy);// 新增基础数据 字段
                }
                // 统一更新的基础数据 字段
                monitorDy.set("syncstatus", syncstatus);
                monitorDy.set("modifytime", new Date());
                // totalCount -1 writes 0, 0 leaves the stored total untouched, and any other value
                // overwrites it.
                if (totalCount == -1) {
                    monitorDy.set("totalcount", 0);
                } else if (totalCount != 0) {
                    monitorDy.set("totalcount", totalCount);
                }
                // Counts are added, not replaced: a stored successcount of 500 plus a batch
                // succcount of 497 gives 997.
                if (countMap != null) {
                    monitorDy.set("successcount", monitorDy.getLong("successcount")
                        + Long.parseLong(String.valueOf(countMap.get("succcount"))));
                    monitorDy.set("failcount", monitorDy.getLong("failcount")
                        + Long.parseLong(String.valueOf(countMap.get("failcount"))));
                }
                monitorHelper.saveOne(monitorDy);
                txHandle.commit();
            } catch (Exception e) {
                txHandle.markRollback();
                logger.error("saveMonitorDy error. ", e);
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            } finally {
                txHandle.close();
            }
        }
    }

    /**
     * Overload for new monitor rows; it stamps the user id taken as a string from the request
     * context.
     */
    private void setSystemFieldValue(DynamicObject orgDy, DynamicObject destDy) {
        String userId = RequestContext.get().getUserId();
        Date now = new Date();
        destDy.set("creator", userId);
        destDy.set("modifier", userId);
        destDy.set("createtime", now);
        destDy.set("modifytime", now);
    }

    /**
     * 获取orgEntity关联的目标的destEntity可以同步的字段集合
     * @param destEntity
     * @return
     */
    @NotNull
    public List<String> getCommFieldList(String destEntity) {
        // Reverse lookup by destination entity; the first mapping in insertion order whose value
        // matches wins, and an unknown destination yields an empty list.
        Map<String, String> formIdMap = getFormIdMap();
        for (Map.Entry<String, String> formMap : formIdMap.entrySet()) {
            if (formMap.getValue().equals(destEntity)) {
                return getCommFieldList(formMap.getKey(), formMap.getValue());
            }
        }
        return new ArrayList<>(1);
    }

    /**
     * 获取orgEntity和destEntity可以同步的字段集合
     * @param orgEntity
     * @param destEntity
     * @return
     */
    @NotNull
    public List<String> getCommFieldList(String orgEntity, String destEntity) {
        MainEntityType orgEntityType = EntityMetadataCache.getDataEntityType(orgEntity);
        // Field lists come from entity metadata; reference fields appear with a .id suffix, for
        // example person.id.
        List<String> orgFieldList = SWCHisBaseDataHelper.getEntityFieldsOnlyId(orgEntityType, orgEntity);
        MainEntityType destEntityType = EntityMetadataCache.getDataEntityType(destEntity);
        List<String> destFieldList = SWCHisBaseDataHelper.getEntityFieldsOnlyId(destEntityType, destEntity);
        // Only fields present in both entities survive, before id is added back explicitly so rows
        // can be matched by primary key.
        List<String> commFieldList = orgFieldList.stream().filter(orgField -> destFieldList.contains(orgField))
            .collect(Collectors.toList());

        commFieldList.add("id");

        // 去掉特殊字段
        commFieldList.remove("changedescription");
        commFieldList.remove("ismodify");
        Iterator<String> it = commFieldList.iterator();
        // 字段类型不同的去掉，文本与多语言文本、日期与日期时间、基础资料与历史模型基础资料可以相互赋值
        while (it.hasNext()) {
            // The .id suffix is stripped to look up the property, so person.id is checked as the
            // property person.
            String field = it.next().replace(".id", "");
            Object orgType = orgEntityType.getAllFields().get(field);
            Object destType = destEntityType.getAllFields().get(field);
            // id has no entry to compare and is always kept.
            if ("id".equals(field)) {
                continue;
            }
            if (orgType != null && destType != null) {
                // A field is kept when both property classes are equal, or when they form one of
                // the allowed pairs: text and multilingual text, date and date-time, basedata and
                // history-model basedata, in either direction.
                if (!orgType.getClass().equals(destType.getClass())
                    && !(orgType.getClass().isAssignableFrom(TextProp.class)
                    && destType.getClass().isAssignableFrom(MuliLangTextProp.class))
                    && !(orgType.getClass().isAssignableFrom(MuliLangTextProp.class)
                    && destType.getClass().isAssignableFrom(TextProp.class))
                    && !(orgType.getClass().isAssignableFrom(DateProp.class)
                    && destType.getClass().isAssignableFrom(DateTimeProp.class))
                    && !(orgType.getClass().isAssignableFrom(DateTimeProp.class)
                    && destType.getClass().isAssignableFrom(DateProp.class))
                    && !(orgType.getClass().isAssignableFrom(BasedataProp.class)
                    && destType.getClass().isAssignableFrom(HisModelBasedataProp.class))
                    && !(destType.getClass().isAssignableFrom(BasedataProp.class)
                    && orgType.getClass().isAssignableFrom(HisModelBasedataProp.class))) {
                    it.remove();
                    logger.info("syncPersonInfo..getCommFieldList..exists type not equal..field:{}", field);
                }
            } else {
                // A field missing from either entity's property map is dropped.
                it.remove();
            }
        }
        return commFieldList;
    }

    /**
     * 同步人员关联个实体互相之间相同的字段
     *
     * @param orgEntity
     * @param destEntity
     */
    public void syncPersonOneEntity(String orgEntity, String destEntity, List<Long> entityBoIds) {
        // Public variant for one entity pair matched by boid; it runs in its own new transaction
        // and shares the private copy routine with the batch path.
        CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
        TXHandle txHandle = TX.requiresNew();
        try {
            List<String> commFieldList = getCommFieldList(orgEntity, destEntity);
            SWCDataServiceHelper orgHelper = new SWCDataServiceHelper(orgEntity);
            String fields = commFieldList.toString().replace("[", "").replace("]", "");
            QFilter qFilter = new QFilter("boid", "in", entityBoIds);
            // The same boid filter is used for the destination query, so both sides are matched on
            // boid.
            DynamicObject[] entityDys = orgHelper.query(fields, new QFilter[] {qFilter});
            SWCDataServiceHelper desthelper = new SWCDataServiceHelper(destEntity);
            DynamicObject[] destDys = desthelper.query(SWCHisBaseDataHelper.getSelectProperties(destEntity),
                new QFilter[] {qFilter});
            syncPersonOneEntity(orgEntity, destEntity, commFieldList, entityDys, destDys);
            // 提交事务
            txHandle.commit();
        } catch (Exception ex) {
            // On failure the writes are rolled back and the error is rethrown; the cache flag is
            // restored in finally either way.
            txHandle.markRollback();
            logger.error("syncPersonOneEntity error. ", ex);
            throw new KDException(ex, new ErrorCode("SYNCPERSONINFO ONE ENTITY ERROR", ex.getMessage()));
        } finally {
            txHandle.close();
            CachedLoadReferenceObjectManager.disableRefBasedataCache(false);
        }
    }

    /**
     * Waits for every sync task; failures are logged, and once all tasks are awaited the first
     * one is rethrown.
     *
     * @param futureList the submitted sync tasks
     */
    public void awaitSyncTasks(List<Future<Boolean>> futureList) {
        Exception failure = null;
        // Every future is awaited even after a failure, so no task is left running unobserved.
        for (Future<Boolean> future : futureList) {
            try {
                future.get();
            } catch (ExecutionException | InterruptedException e) {
                logger.error(e);
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            if (failure instanceof InterruptedException) {
                // Restores the interrupt flag that Future.get cleared before the failure is
                // rethrown.
                Thread.currentThread().interrupt();
            }
            throw new IllegalStateException(failure);
        }
    }

    /**
     * 同步人员关联个实体互相之间相同的字段
     *
     * @param orgEntity   源
     * @param destEntity  同步的目标实体
     * @param entityDys   源实体的一体化Dy
     * @param commFieldList
     */
    private void syncPersonOneEntity(String orgEntity, String destEntity, List<String> commFieldList,
                                     DynamicObject[] entityDys, DynamicObject[] destDys) {
        SWCDataServiceHelper desthelper = new SWCDataServiceHelper(destEntity);
        // Existing destination rows are indexed by id; with duplicate ids the first row is kept.
        Map<Long, DynamicObject> dbDyMap = Arrays.stream(destDys).collect(
            Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));
        Set<Long> hrpiIds = new HashSet<>(16);
        List<DynamicObject> destDyList = new ArrayList<>();
        Arrays.stream(entityDys).forEach(orgDy -> {
            Long id = orgDy.getLong("id");
            hrpiIds.add(id);
            DynamicObject newDy = dbDyMap.get(id);
            // A source row with no destination row gets a new object with the same id; the type
            // comes from an existing destination row when there is one.
            if (newDy == null) {
                if (destDys != null && destDys.length >= 1) {
                    newDy = (DynamicObject) destDys[0].getDataEntityType().createInstance();
                } else {
                    newDy = desthelper.generateEmptyDynamicObject();
                }
                newDy.set("id", id);
            }
            // Copies only the shared fields from the source row onto the reused or new destination
            // row.
            SWCBaseUtils.copyFieldId(newDy, orgDy, commFieldList.toArray(new String[commFieldList.size()]));
            destDyList.add(newDy);
        });
        for (DynamicObject destDy : destDys) {
            // Destination rows whose id no longer appears in the source are kept but saved with
            // datastatus -1 and a fresh modify time.
            if (!hrpiIds.contains(destDy.getLong("id"))) {
                SWCBaseUtils.copyFieldId(destDy, destDy, commFieldList.toArray(
                    new String[commFieldList.size()]));
                // 数据状态置为-1
                destDy.set("datastatus", "-1");
                destDy.set("modifytime", new Date());
                destDyList.add(destDy);
            }
        }
        // 在调用save之前，调用扩展并设置显示名称
        doAfterCopy(destEntity, destDyList);
        logger.info("syncAllPersons..syncPersonOneEntity...save begin orgEntity:{}, destEntity:{}, entityDys.size:{}",
            orgEntity, destEntity, entityDys.length);
        DynamicObject[] waitSaveDestDys = destDyList.toArray(new DynamicObject[destDyList.size()]);
        desthelper.save(waitSaveDestDys);
        logger.info(
            "syncAllPersons..syncPersonOneEntity...save begining orgEntity:{}, destEntity:{}, entityDys.size:{} saveend",
            orgEntity, destEntity, entityDys.length);
        // 在调用save之后，刷新名字或处理其他字段
        doAfterSave(destEntity, destDyList);
        logger.info("syncAllPersons..syncPersonOneEntity...save end orgEntity:{}, destEntity:{}, entityDys.size:{}",
            orgEntity, destEntity, entityDys.length);
    }

    private void doAfterCopy(String destEntity, List<DynamicObject> destDyList) {
        // An empty list skips both the extension and the name lookups.
        if (CollectionUtils.isEmpty(destDyList)) {
            return;
        }
        AfterSyncPersonCopyEvent afterSyncPersonCopyEvent = new AfterSyncPersonCopyEvent();
        afterSyncPersonCopyEvent.setDestEntity(destEntity);
        afterSyncPersonCopyEvent.setDestDyList(destDyList);
        // The extension receives the same list object, so changes it makes to those rows are kept
        // for the save.
        invokeAfterSyncPersonCopy(afterSyncPersonCopyEvent);
        afterSyncPersonCopyEvent.getDestDyList();
        if ("hsas_employee".equals(destEntity)) {
            // For hsas_employee, showname is the person's name and datasource is set to C.
            Map<Long, String> nameMap = queryBaseDataNameMap(destDyList, "person", "hsas_personhr");
            for (DynamicObject newDy : destDyList) {
                newDy.set("showname", nameMap.get(newDy.get("person")));
                newDy.set("datasource", "C");
            }
        } else if ("hsas_empposorgrelhr".equals(destEntity)) {
            logger.info("syncAllPersons..syncPersonOneEntity...save begin orgEntity:{}...query hbpm_positionhr begin...",
                    destEntity);
            Map<Long, String> nameMap = queryBaseDataNameMap(destDyList, "position", "hbpm_positionhr");
            logger.info("syncAllPersons..syncPersonOneEntity...save begin orgEntity:{}...query hbpm_stposition begin...",
                destEntity);
            Map<Long, String> nameMapStd = queryBaseDataNameMap(destDyList, "stdposition", "hbpm_stposition");
            logger.info("syncAllPersons..syncPersonOneEntity...save begin orgEntity:{}...query hbpm_stposition end...",
                destEntity);
            for (DynamicObject newDy : destDyList) {
                String positionName = nameMap.get(newDy.get("position"));
                String stdpositionName = nameMapStd.get(newDy.get("stdposition"));
                // The position name wins; when it is empty the standard position name is used, and
                // when both are empty showname is null.
                String name = StringUtils.isNotEmpty(positionName) ? positionName :
                        StringUtils.isNotEmpty(stdpositionName) ? stdpositionName : null;
                newDy.set("showname",name);
            }
        } else if ("hsas_depemp".equals(destEntity)) {
            // For hsas_depemp, showname is the name of the duty work role.
            Map<Long, String> nameMap = queryBaseDataNameMap(destDyList, "dutyworkroles", "hbpm_dutyworkroles");
            for (DynamicObject newDy : destDyList) {
                newDy.set("showname", nameMap.get(newDy.get("dutyworkroles")));
            }
        }
    }

    private void invokeAfterSyncPersonCopy(AfterSyncPersonCopyEvent args) {
        ISyncPersonExtService iSalaryFileEditExtPlugin = new SyncPersonExtService();
        HRPluginProxy<ISyncPersonExtService> hrPluginProxy
                = HRPlugInProxyFactory.create(iSalaryFileEditExtPlugin, ISyncPersonExtService.class,
                ISyncPersonExtService.class.getName() + "#afterSyncPersonCopy", null);
        // Same proxy pattern as invokeInitSyncPerson, here for afterSyncPersonCopy.
        hrPluginProxy.callReplaceIfPresent(proxy -> {
            proxy.afterSyncPersonCopy(args);
            return null;
        });
    }

    @NotNull
    private Map<Long, String> queryBaseDataNameMap(List<DynamicObject> destDyList, String propName,
                                                   String entity) {
        // Collects the referenced ids for the given property; despite the variable name it is used
        // for any basedata entity.
        List<Long> personIds = destDyList.stream().map(dy -> dy.getLong(propName))
            .collect(Collectors.toList());
        // List.remove with 0L removes the first 0 entry; when no ids remain, the lookup is skipped
        // and an empty map returned.
        personIds.remove(0L);
        if (personIds.size() == 0) {
            return new HashMap<>(0);
        }
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper(entity);
        QFilter qFilter = new QFilter("id", "in", personIds);
        DynamicObjectCollection personDys = personHelper.queryOriginalCollection("id, name",
            new QFilter[] {qFilter});
        // Builds an id-to-name map from the original query collection; callers look names up by
        // each row's reference value.
        return personDys.stream().collect(Collectors.toMap(
            data -> data.getLong("id"),
            data -> data.getString("name")));
    }

    /**
     * 在人员保存之后操作：刷新档案姓名、更新任职保留标记、更新行政组织id路径
     *
     * @param destEntity
     * @param destDyList
     */
    private void doAfterSave(String destEntity, List<DynamicObject> destDyList) {
        // For hsas_personhr, salary file names are refreshed for every saved person id.
        if ("hsas_personhr".equals(destEntity)) {
            Set<Long> personIds = destDyList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
            SalaryFileHelper.refreshFileName(personIds);
        }
        if ("hsas_depemp".equals(destEntity)) {
            // Only current-version department-employee ids get the time-remained flag update,
            // while the employee flag update covers every employee in the list.
            Set<Long> depEmpIds = destDyList.stream().filter(item -> item.getBoolean("iscurrentversion"))
                .map(single -> single.getLong("id")).collect(Collectors.toSet());
            Set<Long> employeeIds = destDyList.stream().map(single -> single.getLong("employee"))
                .collect(Collectors.toSet());

            SalaryFileEmpPosOrgRelHelper.updateDepEmpTimeRemainedFlag(depEmpIds);
            SalaryFileEmpPosOrgRelHelper.updateEmployeeRemainedFlag(employeeIds);
        }
        if ("hsas_empposorgrelhr".equals(destEntity)) {
            // 任职信息修改后，行政组织id路径需要更新
            Set<Long> personIds = destDyList.stream().map(dy -> dy.getLong("person")).collect(Collectors.toSet());
            SalaryFileHelper.refreshAdminorgVid(personIds);
        }
    }

    /**
     * Builds hrpi_employee filters from optional map keys, with each non-empty list narrowing the
     * query; a null map gives an empty filter list.
     */
    public static List<QFilter> getReturnDataQFilters(Map<String, Object> returnDataMap) {
        List<QFilter> qfilters = new ArrayList<>(10);
        if (returnDataMap == null) {
            return qfilters;
        }
        List<Long> empIdList = (List<Long>) returnDataMap.get("empIdList");
        if (kd.bos.util.CollectionUtils.isNotEmpty(empIdList)) {
            QFilter qfilter = new QFilter("id", "in", empIdList);
            qfilters.add(qfilter);
        }
        List<String> empNumberOrNameList = (List<String>) returnDataMap.get("empNumberOrNameList");
        if (kd.bos.util.CollectionUtils.isNotEmpty(empNumberOrNameList)) {
            QFilter numberQfilter = new QFilter("empnumber", "in", empNumberOrNameList);
            // One filter matches either the employee number or the person name against the same
            // list.
            numberQfilter.or("person.name", "in", empNumberOrNameList);
            qfilters.add(numberQfilter);
        }
        List<Long> enterprise = (List<Long>) returnDataMap.get("enterprise");
        if (kd.bos.util.CollectionUtils.isNotEmpty(enterprise)) {
            QFilter qfilter = new QFilter("enterprise", "in", enterprise);
            qfilters.add(qfilter);
        }

        // 数据权限过滤
        String permEntity = "hsas_employee";
        String permItemId = "47150e89000000ac";
        long userId = RequestContext.get().getCurrUserId();
        QFilter entFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(
            userId, "/UHMBBGZQ65X", permEntity, "enterprise", permItemId);
        // When the user has an enterprise data rule, the query is limited to the enterprises that
        // rule allows. If the rule matches no enterprise, the query matches no employee.
        if (entFilter != null) {
            SWCDataServiceHelper empHelper = new SWCDataServiceHelper("hbss_enterprise");
            DynamicObject[] dynamicObject = empHelper.query("id", new QFilter[]{entFilter});
            List<Long> ids = Arrays.asList(dynamicObject).stream().map(o -> o.getLong("id"))
                .collect(Collectors.toList());
            if (kd.bos.util.CollectionUtils.isNotEmpty(ids)) {
                QFilter qfilter = new QFilter("enterprise", "in", ids);
                qfilters.add(qfilter);
            } else {
                qfilters.add(new QFilter("id", "=", 0L));
            }
        }

        List<Long> laborreltype = (List<Long>) returnDataMap.get("laborreltype");
        if (kd.bos.util.CollectionUtils.isNotEmpty(laborreltype)) {
            QFilter qfilter = new QFilter("laborreltype", "in", laborreltype);
            qfilters.add(qfilter);
        }
        QFilter typeFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(
            userId, "/UHMBBGZQ65X", permEntity, "laborreltype", permItemId);
        // Same rule as for enterprise: an allowed set of labor relation types narrows the query,
        // and an empty set adds id = 0 so no employee matches.
        if (typeFilter != null) {
            SWCDataServiceHelper empHelper = new SWCDataServiceHelper("hbss_laborreltype");
            DynamicObject[] dynamicObject = empHelper.query("id", new QFilter[] {typeFilter});
            List<Long> ids = Arrays.asList(dynamicObject).stream().map(o -> o.getLong("id"))
                .collect(Collectors.toList());
            if (kd.bos.util.CollectionUtils.isNotEmpty(ids)) {
                QFilter qfilter = new QFilter("laborreltype", "in", ids);
                qfilters.add(qfilter);
            } else {
                qfilters.add(new QFilter("id", "=", 0L));
            }
        }
        // The two date filters select employees whose period overlaps the given range: an employee
        // from March to June matches a range of May to August.
        Date startdate = (Date) returnDataMap.get("startdate");
        if (startdate != null) {
            QFilter qfilter = new QFilter("enddate", ">=", startdate);
            qfilters.add(qfilter);
        }
        Date enddate = (Date) returnDataMap.get("enddate");
        if (enddate != null) {
            QFilter qfilter = new QFilter("startdate", "<=", enddate);
            qfilters.add(qfilter);
        }
        return qfilters;
    }

    /**
     * Adds the current-version filter to the caller's list, so the list is changed; a null list
     * counts as 0 rows.
     */
    public static int queryTotalRows(List<QFilter> qfilters) {
        if (qfilters == null) {
            return 0;
        }
        // 当前数据
        QFilter currFilter = BaseDataHisHelper.getHisCurrFilter();
        qfilters.add(currFilter);
        SWCDataServiceHelper empHelper = new SWCDataServiceHelper("hrpi_employee");
        return empHelper.count(qfilters.toArray(new QFilter[0]));
    }

    /**
     * Also appends the current-version filter to the caller's list, so passing the same list here
     * after queryTotalRows adds it twice; a null list returns null.
     */
    public static List<Long> queryEmpIds(List<QFilter> qfilters) {
        if (qfilters == null) {
            return null;
        }
        // 当前数据
        QFilter currFilter = BaseDataHisHelper.getHisCurrFilter();
        qfilters.add(currFilter);
        SWCDataServiceHelper empHelper = new SWCDataServiceHelper("hrpi_employee");
        DynamicObject[] empDys = empHelper.query(qfilters.toArray(new QFilter[0]));
        return Arrays.stream(empDys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
    }
}
