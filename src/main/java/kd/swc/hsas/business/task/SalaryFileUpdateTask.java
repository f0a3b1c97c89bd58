/*
 * Runs a fixed sequence of salary file maintenance calls once and then disables its own job and
 * schedule. File names are refreshed with a null argument, the bound labor relation records are
 * repaired, and the file code helper is refreshed and then cleared, in that order.
 */
package kd.swc.hsas.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hsas.business.file.SalaryFileCodeHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileHelper;

/**
 * @desc: 根据薪资档案历改递推规则表达式，更新员工薪资档案表中的【薪资档案全名】
 */
public class SalaryFileUpdateTask extends AbstractTask
{

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException
    {
        SalaryFileHelper.refreshFileName(null);
        SalaryFileHelper.refreshFileLaborrelrecord();//修复薪资档案绑定的劳动关系
        
        SalaryFileCodeHelper.refresh();
        SalaryFileCodeHelper.clear();
        ScheduleManager service = ServiceFactory.getService(ScheduleManager.class);
        // taskId is the running task's id and is used to look up its job and schedule.
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(this.taskId);
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }
}
