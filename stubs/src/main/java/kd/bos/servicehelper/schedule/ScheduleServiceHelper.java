// Stand-in for the host platform's ScheduleServiceHelper: the in-memory list of scheduled tasks, jobs and schedules.
// The runner registers the task it starts; ScheduleManager (from ServiceFactory) disables jobs and schedules here.
package kd.bos.servicehelper.schedule;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;

public class ScheduleServiceHelper {

    private static final Map<String, TaskInfo> TASKS = new LinkedHashMap<>();
    /** Job or schedule id -> enabled. */
    private static final Map<String, Boolean> JOBS = new LinkedHashMap<>();
    private static final Map<String, Boolean> SCHEDULES = new LinkedHashMap<>();

    /** Forgets what an earlier run left; used by the runner. */
    public static synchronized void clear() {
        TASKS.clear();
        JOBS.clear();
        SCHEDULES.clear();
    }

    /** Adds a task of an enabled job and schedule; used by the runner before it starts the task. */
    public static synchronized TaskInfo register(String taskId, String jobId, String scheduleId) {
        TaskInfo task = new TaskInfo(taskId, jobId, scheduleId);
        TASKS.put(taskId, task);
        JOBS.put(jobId, Boolean.TRUE);
        SCHEDULES.put(scheduleId, Boolean.TRUE);
        return task;
    }

    /** The task, or null when no task has that id. */
    public static synchronized TaskInfo queryTask(String taskId) {
        return TASKS.get(taskId);
    }

    public static synchronized boolean isJobEnabled(String jobId) {
        return Boolean.TRUE.equals(JOBS.get(jobId));
    }

    public static synchronized boolean isScheduleEnabled(String scheduleId) {
        return Boolean.TRUE.equals(SCHEDULES.get(scheduleId));
    }

    /** The ScheduleManager service that ServiceFactory hands out. */
    public static ScheduleManager manager() {
        return new ScheduleManager() {
            @Override
            public void disableJob(String jobId) {
                synchronized (ScheduleServiceHelper.class) {
                    if (JOBS.containsKey(jobId)) {
                        JOBS.put(jobId, Boolean.FALSE);
                    }
                }
            }

            @Override
            public void disableSchedule(String scheduleId) {
                synchronized (ScheduleServiceHelper.class) {
                    if (SCHEDULES.containsKey(scheduleId)) {
                        SCHEDULES.put(scheduleId, Boolean.FALSE);
                    }
                }
            }
        };
    }
}
