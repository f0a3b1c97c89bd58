/*
 * Fills the payroll-group field on approval bills whose payroll groups are empty, taking the
 * groups from the calculation tasks each bill references. A first pass over all bills collects the
 * nonzero task ids, and one query on hsas_calpayrolltask maps each task to its payroll group. A
 * second pass gives each empty bill the distinct groups of its tasks through
 * HSASCalApproveBillHelper.setPayRollGroups. The changed bills are saved in one update, and the
 * task then disables its own schedule.
 */
package kd.swc.hsas.business.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 更新审批单的算薪组字段
 */
public class ApproveBillPrgpUpdateTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(ApproveBillPrgpUpdateTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_approvebill");
        // An empty filter array loads every approval bill.
        DynamicObject[] approveBills = swcDataServiceHelper.query("id,caltasks.fbasedataid,payrollgroups", new QFilter[]{});
        if (ArrayUtils.isEmpty(approveBills)) {
            disableTask();
            return;
        }
        List<Long> calTaskIds = new ArrayList<>(approveBills.length);
        for (DynamicObject approveBill : approveBills) {
            DynamicObjectCollection caltasks = approveBill.getDynamicObjectCollection("caltasks");
            for (DynamicObject caltask : caltasks) {
                // A zero task id is logged and left out of the lookup.
                if (caltask.getLong("fbasedataid_id") != 0L) {
                    calTaskIds.add(caltask.getLong("fbasedataid_id"));
                } else {
                    LOGGER.error("approveBill：{}，caltaskid is zero", approveBill.getLong("id"));
                }
            }
        }
        swcDataServiceHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // One in-query covers all collected ids; a task shared by several bills may appear in the
        // list more than once.
        DynamicObject[] calPayRollTasks = swcDataServiceHelper.queryOriginalArray("id,payrollgroup.id", new QFilter[]{new QFilter("id", "in", calTaskIds)});
        Map<Long, Long> payRollGroupByCalTaskIdMap = new HashMap<>(calPayRollTasks.length);
        for (DynamicObject calPayRollTask : calPayRollTasks) {
            payRollGroupByCalTaskIdMap.put(calPayRollTask.getLong("id"), calPayRollTask.getLong("payrollgroup.id"));
        }
        List<DynamicObject> updateApproveBills = new ArrayList<>(approveBills.length);
        for (DynamicObject approveBill : approveBills) {
            DynamicObjectCollection payrollgroups = approveBill.getDynamicObjectCollection("payrollgroups");
            // Bills that already have payroll groups are left unchanged, so a rerun does not
            // overwrite them.
            if (payrollgroups.size() <= 0) {
                DynamicObjectCollection caltasks = approveBill.getDynamicObjectCollection("caltasks");
                Set<Long> payRollGroups = new HashSet<>(16);
                for (DynamicObject caltask : caltasks) {
                    // Tasks that were not found in the lookup are ignored; e.g. tasks 1 and 2 both
                    // in group 9 give the set {9}.
                    if (caltask.getLong("fbasedataid_id") != 0L && payRollGroupByCalTaskIdMap.get(caltask.getLong("fbasedataid_id")) != null) {
                        payRollGroups.add(payRollGroupByCalTaskIdMap.get(caltask.getLong("fbasedataid_id")));
                    }
                }
                // Bills with no resolvable group are not saved.
                if (payRollGroups.size() > 0) {
                    HSASCalApproveBillHelper.setPayRollGroups(approveBill, payRollGroups);
                    updateApproveBills.add(approveBill);
                }
            }
        }
        if (updateApproveBills.size() > 0) {
            swcDataServiceHelper = new SWCDataServiceHelper("hsas_approvebill");
            swcDataServiceHelper.update(updateApproveBills.toArray(new DynamicObject[]{}));
            // The logged number is the count of all bills loaded, not only those updated.
            LOGGER.info("ApproveBillPrgpUpdateTask is success ,upgrades nums is {}", approveBills.length);
        }
        disableTask();
    }

    /**
     * Disables the job and schedule found through the inherited taskId, so the task runs only
     * once.
     */
    private void disableTask() {
        ScheduleManager service = ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }
}
