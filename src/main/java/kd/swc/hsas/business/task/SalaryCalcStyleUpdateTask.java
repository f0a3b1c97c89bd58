/*
 * Re-submits every system-preset salary calculation style as a scheduled task meant to run once.
 * It first sets the matching records back to status A and saves them. It then re-queries them with
 * all history base data properties and runs the submit operation on them with the permission and
 * data-permission option variables set to true, and after that saves them with status C. The task
 * disables its own job and schedule only when submit succeeds; otherwise it logs the primary keys
 * of the failing records and leaves them enabled.
 */
package kd.swc.hsas.business.task;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;

public class SalaryCalcStyleUpdateTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(SalaryCalcStyleUpdateTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // 1、将所有的预置数据取回，并设状态为（暂存）
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salarycalcstyle");
        QFilter filter = new QFilter("issyspreset",
                "=", "1");

        // Only id and status are loaded, which is enough to change the status and save it.
        DynamicObject[] salaryItemArray = helper.query("id,status",
                new QFilter[]{filter});
        for (DynamicObject salaryItem : salaryItemArray) {
            salaryItem.set("status", "A");
        }
        helper.save(salaryItemArray);
        // 2、重新获取全字段dy，调用submit操作将他们置为(有效)
        salaryItemArray = helper.query(SWCHisBaseDataHelper.getSelectProperties("hsas_salarycalcstyle"), new QFilter[]{filter});
        OperationServiceImpl opImpl = new OperationServiceImpl();

        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("skipCheckDataPermission", "true");

        OperationResult result = opImpl.localInvokeOperation("submit", salaryItemArray, operateOption);
        // Status is set to C and saved whether or not submit succeeded.
        for (DynamicObject salaryItem : salaryItemArray) {
            salaryItem.set("status", "C");
        }
        helper.save(salaryItemArray);

        if (result.isSuccess()) {
            ScheduleManager serviceManager = ServiceFactory.getService(ScheduleManager.class);
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(this.taskId);
            serviceManager.disableJob(taskInfo.getJobId());
            serviceManager.disableSchedule(taskInfo.getScheduleId());
        } else {
            List<IOperateInfo> infoList = result.getAllErrorOrValidateInfo();
            List<String> ids = infoList.stream().map(data -> data.getPkValue().toString())
                    .collect(Collectors.toList());

            // Builds text such as “1” 、“2”: each id is wrapped in Chinese quotation marks and the
            // ids are joined by an enumeration comma.
            StringJoiner joiner = new StringJoiner("” 、“", "“", "”");
            ids.forEach(joiner::add);
            logger.info("error ids is :{0}", joiner.toString());
        }
    }
}
