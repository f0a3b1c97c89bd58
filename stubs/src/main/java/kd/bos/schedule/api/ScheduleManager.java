// Stand-in for the host platform's ScheduleManager service: switches jobs and schedules off.
package kd.bos.schedule.api;

public interface ScheduleManager {

    void disableJob(String jobId);

    void disableSchedule(String scheduleId);
}
