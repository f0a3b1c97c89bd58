/*
 * Groups helpers around the payroll calculation task entity "hsas_calpayrolltask". getTaskInfo
 * reads one task into a string map, and getCalTableListForm turns that map into the parameters for
 * opening the calc-person list; openCalPersonListView shows that list or an error if the task is
 * gone. getSerialIndex and saveSerialNumber work as a pair on "hsas_serialnumber": the first
 * computes the next number for a prefix, the second persists it. checkCalPayRollTaskIsMutex takes
 * a distributed lock per task and asks PayrollTaskHelper whether another operation already holds
 * the task, returning a message when one does.
 */
package kd.swc.hsas.business.calpayrolltask;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.vo.CalPayRollTaskMutex;

public class CalPayrollTaskHelper {

    private static final Log LOGGER = LogFactory.getLog(CalPayrollTaskHelper.class);

    public static DynamicObject queryTaskInfoById(Long id) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String selPros =
            "id,number,taskstatus, name, startdate, enddate, ishandleproration,taxitemschemev,country,org,calrulev,"
                + "paysubjectv,calversionno,tasktype,payrollgroupv.currency.amtprecision,islimitadd";
        // The property list includes payrollgroupv.currency.amtprecision, a path through the
        // salary group version to its currency's amount precision.
        return helper.queryOne(selPros, id);
    }

    /**
     * 查询核算任务的原始单据
     */
    public static DynamicObject queryOriginalTaskInfoById(String selectProp,Long id) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // The caller chooses which properties to load; the query uses queryOriginalOne rather than
        // queryOne.
        return helper.queryOriginalOne(selectProp, id);
    }

    /**
     * 获取指定任务的核算表table列表
     *
     * @param parentPageId 调用该方法的父页面id
     * @return 获取指定任务的核算表table列表
     */
    public static ListShowParameter getCalTableListForm(String parentPageId, long calTaskId) {
        Map<String, String> taskInfo = getTaskInfo(calTaskId);
        // A null map means no task row for the id; openCalPersonListView relies on this null to
        // show its "data no longer exists" error.
        if (taskInfo == null){
            return null;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("hsas_calpersonlist");
        showParameter.setBillFormId("hsas_calperson");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Several keys are renamed on the way from the map to the form, e.g. "calCount" becomes
        // "calTimes" and "calPeriodVId" becomes "calPeriodId"; the receiving form reads the names
        // set here.
        showParameter.setCustomParam("payrolltaskdatanumber", taskInfo.get("payrolltaskdatanumber"));
        showParameter.setCustomParam("payrolltaskdataid", calTaskId);
        showParameter.setCustomParam("org", taskInfo.get("orgId"));
        showParameter.setCustomParam("name", taskInfo.get("name"));
        showParameter.setCustomParam("startdate", taskInfo.get("startdate"));
        showParameter.setCustomParam("enddate", taskInfo.get("enddate"));
        showParameter.setCustomParam("calListViewVid", taskInfo.get("calListViewVid"));
        showParameter.setCustomParam("payrollgroup", taskInfo.get("payrollgroup"));
        showParameter.setCustomParam("payrollgroupv", taskInfo.get("payrollgroupv"));
        showParameter.setCustomParam("payrolldate", taskInfo.get("payrolldate"));
        showParameter.setCustomParam("calTaskType", taskInfo.get("calTaskType"));
        showParameter.setCustomParam("payRollSceneVId", taskInfo.get("payRollSceneVId"));
        showParameter.setCustomParam("calPeriodId", taskInfo.get("calPeriodVId"));
        showParameter.setCustomParam("calRuleId", taskInfo.get("calRuleId"));
        showParameter.setCustomParam("calRuleVId", taskInfo.get("calRuleVId"));
        showParameter.setCustomParam("calTimes", taskInfo.get("calCount"));
        showParameter.setCustomParam("orgName", taskInfo.get("orgName"));
        showParameter.setCustomParam("taskstatus", taskInfo.get("taskstatus"));
        showParameter.setCustomParam("countryId", taskInfo.get("countryId"));
        // The list opens read-only and split across pages, with salary items hidden.
        showParameter.setCustomParam("isEdit", Boolean.FALSE);
        showParameter.setCustomParam("isSplitPage", Boolean.TRUE);
        showParameter.setCustomParam("isShowNotCover", Boolean.TRUE);
        showParameter.setCustomParam("notShowColumns", null);
        showParameter.setCustomParam("editColumns", null);
        showParameter.setCustomParam("isShowSalaryItem", Boolean.FALSE);
        // The page id is derived from the parent page and the task, e.g. parent "p1" and task 42
        // give "p1bill42", so the same parent and task always produce the same id.
        showParameter.setPageId(parentPageId + "bill" + calTaskId);
        return showParameter;
    }

    /**
     * 根据任务id获取指定任务的信息
     */
    private static Map<String, String> getTaskInfo(Long taskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        Map<String, String> map = new HashMap<>(16);
        // Reference fields are read through their ".id" and ".name" paths, so each value comes
        // back as a plain string rather than a nested object.
        DynamicObject dy = helper.queryOne(
            "number,org.id,name,startdate,enddate,calcount,calrule.id,calrulev.id,org.name,taskstatus,country.id,payrollgroup.id,payrolldate,payrollgroupv.id,tasktype,payrollscenev.id,period.id,callistviewv.id",
            taskId);
        if (null == dy) {
            return null;
        }
        String orgStr = dy.getString("org.id");
        String name = dy.getString("name");
        String startDate = dy.getString("startdate");
        String endDate = dy.getString("enddate");
        String calCount = dy.getString("calcount");
        String calRuleId = dy.getString("calrule.id");
        String calRuleVId = dy.getString("calrulev.id");
        String orgName = dy.getString("org.name");
        String taskstatus = dy.getString("taskstatus");
        String calListViewVid = dy.getString("callistviewv.id");
        // countryId is read as a long and stored with String.valueOf, so every value in the map is
        // a String.
        long countryId = dy.getLong("country.id");
        String calTaskType = dy.getString("tasktype");
        String payRollSceneId = dy.getString("payrollscenev.id");
        String calPeriodId = dy.getString("period.id");
        map.put("payrolltaskdatanumber", dy.getString("number"));
        map.put("orgId", orgStr);
        map.put("name", name);
        map.put("startdate", startDate);
        map.put("enddate", endDate);
        map.put("calCount", calCount);
        map.put("calRuleId", calRuleId);
        map.put("calRuleVId", calRuleVId);
        map.put("orgName", orgName);
        map.put("taskstatus", taskstatus);
        map.put("countryId", String.valueOf(countryId));
        map.put("payrollgroup", dy.getString("payrollgroup.id"));
        map.put("payrollgroupv", dy.getString("payrollgroupv.id"));
        map.put("payrolldate", dy.getString("payrolldate"));
        map.put("calTaskType", calTaskType);
        map.put("payRollSceneVId", payRollSceneId);
        map.put("calPeriodVId", calPeriodId);
        map.put("calListViewVid", calListViewVid);
        return map;
    }

    /**
     * 获取任务状态
     */
    public static Map<String, Object> getStatusMap(Long pkId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // pkId is matched by id only, so at most one task is expected back.
        QFilter qFilter = new QFilter("id", "=", pkId);
        String selectProps = "id, taskstatus, calpersoncount,tasktype";
        DynamicObject calPayrollTask = serviceHelper.queryOne(selectProps, new QFilter[] {qFilter});
        Map<String, Object> map = new HashMap<>(4);
        if (calPayrollTask == null) {
            // A missing task yields an empty map rather than null, so callers must test for the
            // keys they need.
            return map;
        }
        map.put("taskstatus", calPayrollTask.getString("taskstatus"));
        // calpersoncount is stored as an Integer while the other two values are Strings, hence the
        // Object value type.
        map.put("calpersoncount", calPayrollTask.getInt("calpersoncount"));
        map.put("taskType", calPayrollTask.getString("tasktype"));
        return map;
    }

    /**
     * 打开核算人员列表
     */
    public static void openCalPersonListView(AbstractFormPlugin formPlugin, Long calTaskId) {
        // The calling view's page id serves as the parent part of the new page id.
        ListShowParameter listShowParameter = getCalTableListForm(formPlugin.getView().getPageId(), calTaskId);
        if (listShowParameter == null){
            String errorTips = ResManager.loadKDString("数据已不存在。","CalPayrollTaskHelper_0", "swc-hsas-business");
            formPlugin.getView().showErrorNotification(errorTips);
            return;
        }
        formPlugin.getView().showForm(listShowParameter);
    }

    /**
     * 获取核算任务编号前缀的下一个流水号
     */
    public static int getSerialIndex(String number) {
        int serialIndex = 0;
        // Only reads the counter; nothing is saved until saveSerialNumber is called with the
        // returned value.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_serialnumber");
        QFilter filter = new QFilter("prefixserial", "=", number);
        // The entity id is fixed to the payroll task here, so only rows saved with entityName
        // "hsas_calpayrolltask" are found.
        filter.and(new QFilter("entityid", "=", "hsas_calpayrolltask"));
        DynamicObject dy = helper.queryOne("serialnumber", new QFilter[] {filter});
        if (null == dy) {
            // With no row for the prefix, numbering starts at 1; otherwise the stored value is
            // incremented, e.g. stored 7 gives 8.
            serialIndex = 1;
        } else {
            serialIndex = dy.getInt("serialnumber") + 1;
        }
        return serialIndex;
    }

    /**
     * 保存核算任务编号流水号
     */
    public static void saveSerialNumber(Integer serialIndex, String numberPrefix, String entityName) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_serialnumber");
        QFilter filter = new QFilter("entityid", "=", entityName);
        filter.and(new QFilter("prefixserial", "=", numberPrefix));
        DynamicObject dyObj = helper.queryOne("serialnumber", new QFilter[] {filter});
        // 如果不存在，则直接新增核算算任务流水号
        if (null == dyObj) {
            dyObj = helper.generateEmptyDynamicObject();
            dyObj.set("prefixserial", numberPrefix);
            dyObj.set("entityid", entityName);
            dyObj.set("serialnumber", serialIndex);
            helper.saveOne(dyObj);
        } else {
            // The stored value is overwritten with whatever is passed, without comparing it to the
            // current one.
            dyObj.set("serialnumber", serialIndex);
            helper.saveOne(dyObj);
        }
    }

    /**
     * 校验目标核算任务是否处于互斥状态
     */
    public static String checkCalPayRollTaskIsMutex(CalPayRollTask calPayRollTask,
        CalPersonOperationEnum calPersonOperationEnum) {

        // The key holds the task id, so the lock serializes checks for one task without blocking
        // other tasks.
        String lockKey = "calPayRolTaskMutexLock_" + calPayRollTask.getCalPayRollTaskId();

        String msg = null;
        try (DLock lock = DLock.create(lockKey)) {
            // 按任务来加锁。
            if (lock.tryLock(60000)) {
                CalPayRollTaskMutex calPayRollTaskMutex = PayrollTaskHelper.tryLock("hsas_calpayrolltask",
                    String.valueOf(calPayRollTask.getCalPayRollTaskId()), calPersonOperationEnum.getOperationKey());
                // A non-null result means another operation already holds the task; its enum
                // supplies the name of the running operation for the messages.
                if (calPayRollTaskMutex != null) {
                    LOGGER.info("operationMutexError:{}", calPersonOperationEnum.getOperationKey());
                    // 互斥失败
                    CalPersonOperationEnum currentOperation = calPayRollTaskMutex.getCalPersonOperationEnum();
                    msg = MessageFormat.format(
                        ResManager.loadKDString("当前核算任务正在{0}中，无法进行{1}操作。", "CalPayrollTaskHelper_2",
                            "swc-hsas-business", new Object[0]),
                        currentOperation.getOperationName(), calPersonOperationEnum.getOperationName());

                    // 将互斥失败信息记录到核算任务上
                    String errorMessage = ResManager.loadKDString("编码为{0}的核算任务：正在{1}中，无法{2}。",
                        "CalPayrollTaskHelper_3", "swc-hsas-business", new Object[0]);
                    // Besides the returned message, a second message carrying the task number is
                    // stored on the task object for validators that read it from there.
                    calPayRollTask.setCalPayRollTaskValidatorErrorMsg(MessageFormat.format(errorMessage,
                        calPayRollTask.getNumber(), currentOperation.getOperationName(),
                        calPersonOperationEnum.getOperationName()));
                }
                LOGGER.info("operationMutexSuccess:{}", calPersonOperationEnum.getOperationKey());
            }else {
                // On timeout msg stays null, the same as when there is no conflict.
                LOGGER.error("获取分布式锁超时");
            }
        } catch (Exception e) {
            // Any exception from locking or the check is logged and swallowed, leaving msg as it
            // was.
            LOGGER.error("checkCalPayRollTaskIsMutex  create DLock error", e);

        }
        // Null or the localized conflict text; a non-null value means the requested operation must
        // not proceed.
        return msg;
    }
}
