/*
 * Disables the job and schedule of the scheduled task with the given id, and does nothing when
 * either the task lookup or the ScheduleManager service returns null.
 */
package kd.swc.hsas.business.task;

import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * 升级任务工具类
 */
public final class UpgradeTaskHelper {

    /**
     * 禁用任务
     *
     * @param taskId
     */
    public static void disableTask(String taskId) {
        ScheduleManager service = ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        if (taskInfo != null && service != null) {
            service.disableJob(taskInfo.getJobId());
            service.disableSchedule(taskInfo.getScheduleId());
        }
    }
}
