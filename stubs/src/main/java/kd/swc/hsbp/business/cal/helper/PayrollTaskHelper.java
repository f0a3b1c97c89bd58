// Stand-in for the sibling module's PayrollTaskHelper: operation locks on payroll tasks, kept as rows of
// "standin_tasklock" {entity, taskid, opkey} (a run's data may hold one), and the task's person count and
// status kept in step with its calculation persons.
package kd.swc.hsbp.business.cal.helper;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.vo.CalPayRollTaskMutex;

public class PayrollTaskHelper {

    private static final Log LOGGER = LogFactory.getLog(PayrollTaskHelper.class);
    private static final String LOCK_ENTITY = "standin_tasklock";

    private PayrollTaskHelper() {
    }

    // Null when the task is now held by the operation; else the holder (the task stays with it).
    public static synchronized CalPayRollTaskMutex tryLock(String entityName, String taskId, String operationKey) {
        DynamicObject lock = findLock(entityName, taskId);
        if (lock == null) {
            lock = DataStore.newObject(LOCK_ENTITY);
            lock.set("entity", entityName);
            lock.set("taskid", taskId);
            lock.set("opkey", operationKey);
            DataStore.save(lock);
            return null;
        }
        LOGGER.info("payroll task {} {} is held by {}, {} refused", entityName, taskId, lock.getString("opkey"), operationKey);
        return new CalPayRollTaskMutex(CalPersonOperationEnum.getByOperationKey(lock.getString("opkey")));
    }

    // Releases the task only when the given operation holds it.
    public static synchronized void release(String entityName, String taskId, String operationKey) {
        DynamicObject lock = findLock(entityName, taskId);
        if (lock != null && operationKey != null && operationKey.equals(lock.getString("opkey"))) {
            DataStore.delete(LOCK_ENTITY, new QFilter[] {new QFilter("id", "=", lock.getPkValue())});
        }
    }

    private static DynamicObject findLock(String entityName, String taskId) {
        for (DynamicObject lock : DataStore.rows(LOCK_ENTITY)) {
            if (entityName.equals(lock.getString("entity")) && String.valueOf(taskId).equals(lock.getString("taskid"))) {
                return lock;
            }
        }
        return null;
    }

    public static void updateCalpayrollTaskPersonCount(Long taskId) {
        int count = new SWCDataServiceHelper("hsas_calperson").count(new QFilter[] {new QFilter("caltask", "=", taskId)});
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOne("id,calpersoncount", taskId);
        if (task != null) {
            task.set("calpersoncount", count);
            taskHelper.updateOne(task);
        }
    }

    // A task whose persons are all uncalculated (or that has none left) goes back to "created";
    // discarded and approved tasks keep their status.
    public static void updateCalPayRollTaskStatus(Long taskId) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOne("id,taskstatus", taskId);
        if (task == null) {
            return;
        }
        String status = task.getString("taskstatus");
        if (CalPayrollTaskStateEnum.DISUSED.getCode().equals(status)
            || CalPayrollTaskStateEnum.APPROVALED.getCode().equals(status)) {
            return;
        }
        DynamicObjectCollection persons = new SWCDataServiceHelper("hsas_calperson")
            .queryOriginalCollection("id,calstatus", new QFilter[] {new QFilter("caltask", "=", taskId)});
        for (DynamicObject person : persons) {
            if (!CalStateEnum.UNCAL.getCode().equals(person.getString("calstatus"))) {
                return;
            }
        }
        task.set("taskstatus", CalPayrollTaskStateEnum.CREATE.getCode());
        taskHelper.updateOne(task);
    }
}
