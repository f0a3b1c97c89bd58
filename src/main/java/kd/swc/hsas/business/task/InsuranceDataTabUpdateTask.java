/*
 * Backfills withholding dates and person ids in t_hsas_insurancedata for rows whose person id is
 * still 0. execute calls updateBizData repeatedly. Each call reads up to 1000 ids from one open
 * DataSet kept in the rows field, then applies three UPDATE statements limited to those ids inside
 * a new transaction. The loop stops when the dataset is exhausted or an exception escapes. In both
 * cases the finally block then disables the task's job and schedule.
 */
package kd.swc.hsas.business.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCDbUtil;

/**
 * @Description 升级用：补充hsas_insurancedata的代扣日期和人员数据
 */
public class InsuranceDataTabUpdateTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(InsuranceDataTabUpdateTask.class);
    private static final int batchSize = 1000;
    private static final String tableName = "t_hsas_insurancedata";
    private static final String sql = "select fid from t_hsas_insurancedata where fpersonid = 0";
    private static final String updatesql1= "update t_hsas_insurancedata set fwithholddate = fperioddate  where fusestatus = '0' and  fwithholddate is null and fid in  ";
    private static final String updatesql2= "update t_hsas_insurancedata i set fwithholddate = ( select  t.fpaydate  from t_hsas_calpayrolltask_a t where t.fid = i.fcaltaskid)  where i.fusestatus = '1' and  i.fwithholddate is null and i.fid in  ";
    private static final String updatesql3= "update t_hsas_insurancedata i set fpersonid = ( select e.fpersonid from t_hsas_employee e where e.fid = i.femployeeid) where i.fpersonid = 0 and exists ( select 1 from t_hsas_employee where fid = i.femployeeid ) and i.fid in ";

    /**
     * Cursor kept across updateBizData calls, so each call continues where the previous batch
     * stopped; queryBatch counts the full batches read from it.
     */
    private DataSet rows = null;
    private int queryBatch = 0;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        long startTime = System.currentTimeMillis();
        try {
            boolean flag = true;
            while (flag) {
                flag = updateBizData();
            }
        } catch (Exception e) {
            logger.error("InsuranceDataTabUpdateTask execute error:", e);
        } finally {
            disableTask();
        }
        logger.info("InsuranceDataTabUpdateTask total use time:{}", System.currentTimeMillis() - startTime);
    }

    private boolean updateBizData(){
        logger.info("start to deal bizdata ：{}", tableName);

        if(rows == null)
            rows = DB.queryDataSet("queryInsuranceDataSQl",SWCConstants.SWC_ROUETE,sql);

        // After 1000 full batches the query is reopened and reads the rows still matching
        // fpersonid = 0 from the start.
        if(queryBatch >= 1000) {//解决数据集查询过慢出现异常问题
            rows.close();
            rows = DB.queryDataSet("queryInsuranceDataSQl",SWCConstants.SWC_ROUETE,sql);
            queryBatch = 0;
            logger.info("完成1000批次查询后,dataset进行重置,防止超时!");
        }

        // Returning false ends the loop in execute.
        if(!rows.hasNext())
            return false;

        List<Long> insuranceDataIds = new ArrayList<>(batchSize);
        int count = 0;
        while(rows.hasNext()){
            Row row = rows.next();
            Long id = row.getLong("fid");
            insuranceDataIds.add(id);
            // A batch closes at 1000 ids; a shorter final batch does not increase queryBatch.
            if(++count >= batchSize) {
                queryBatch++;
                break;
            }
        }

        if(insuranceDataIds.size() > 0){
            // Each batch commits on its own. A failing statement rolls back only this batch's
            // three updates and is logged, and true is still returned, so the next batch runs.
            TXHandle txHandle = TX.requiresNew();
            try {
                // Builds an IN list such as (12,57,90) from the batch ids, dropping nulls.
                String condition = insuranceDataIds.stream().filter(Objects::nonNull).map(String::valueOf)
                        .collect(Collectors.joining(",", "(", ")"));

                SWCDbUtil.execute(SWCConstants.SWC_ROUETE,updatesql1 + condition);//代扣日期取期间日期

                SWCDbUtil.execute(SWCConstants.SWC_ROUETE,updatesql2 + condition);//代扣日期取核算任务的支付日期

                SWCDbUtil.execute(SWCConstants.SWC_ROUETE,updatesql3 + condition);//补充人员id

            } catch (Exception e) {
                logger.error("InsuranceDataTabUpdateTask update batch error, ids: " + insuranceDataIds, e);
                txHandle.markRollback();
            } finally {
                txHandle.close();
            }
        }

        return true;
    }

    /**
     * Looks up this task's own TaskInfo by the inherited taskId and disables both its job and its
     * schedule.
     */
    private void disableTask() {
        ScheduleManager service = ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }

}
