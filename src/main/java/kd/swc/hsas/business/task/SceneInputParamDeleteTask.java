/*
 * Deletes a fixed set of scene input parameter rows, matched by entry id, from the hmp database
 * route, as a task meant to run once, but only while no payroll accounting data exists. It counts
 * all records of hpdi_collarulesal and hsas_payrollactg. If the sum is zero, it runs the delete
 * and then clears the cached entity types of both entities. The task's job and schedule are
 * disabled afterwards whether or not the delete ran.
 */
package kd.swc.hsas.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * @desc: 不存在薪资核算相关数据时，删除指定的场景输入参数数据
 */
public class SceneInputParamDeleteTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(SceneInputParamDeleteTask.class);
    private static final String SQL = "DELETE FROM t_brm_sceneinput WHERE FENTRYID in (1822414059606138880,1822414059606138881,1822414059606138883,"
            + "1822414059606138884,1822414059606138886,1822414059606138887,1822414059606138889,1822414059606138890,1822414059606138892,"
            + "1822414059606138893,1822414059606138895,1822414059606138896,1822414059606138898,1822414059606138899,1822414059606138901,"
            + "1822414059606138902)";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("SceneInputParamDeleteTask begin...");
        deleteSceneInputParam();
        disableTask();
        LOGGER.info("SceneInputParamDeleteTask end...");
    }

    private void deleteSceneInputParam() {
        // Always-true filter, so each count covers every record of its entity.
        QFilter filter = new QFilter("1", "=", 1);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hpdi_collarulesal");
        int count = helper.count(new QFilter[]{filter});
        SWCDataServiceHelper actgHelper = new SWCDataServiceHelper("hsas_payrollactg");
        int oldCount = actgHelper.count(new QFilter[]{filter});
        int totalCount = count + oldCount;
        LOGGER.info("collarulesal data size：{}", totalCount);
        // Any record in either entity skips the delete, for example counts of 0 and 3 giving a
        // total of 3; the task is still disabled afterwards, so it does not try again.
        if (totalCount > 0) {
            return;
        }

        LOGGER.info("...Execute delete sql...");
        // The delete runs as plain SQL on the hmp route rather than through the entity data
        // helpers.
        DB.execute(new DBRoute("hmp"), SQL);
        // An empty object is built only to get the entity's DynamicObjectType for removeCache.
        BusinessDataServiceHelper.removeCache(helper.generateEmptyDynamicObject().getDynamicObjectType());
        BusinessDataServiceHelper.removeCache(actgHelper.generateEmptyDynamicObject().getDynamicObjectType());
    }

    private void disableTask() {
        ScheduleManager service = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(this.taskId);
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }
}
