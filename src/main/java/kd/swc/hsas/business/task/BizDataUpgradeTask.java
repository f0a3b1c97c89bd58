/*
 * Assigns identify numbers to recurring and non-recurring business data rows whose identify number
 * is a single space. For each table it collects the ids of those rows, asks the hsbs
 * getBizDataCodes service for that many codes with the HSAS prefix, and pairs codes with ids by
 * list position. Both tables are then updated in one new transaction. Errors in the queries or
 * service calls are not caught, so they leave execute and the task stays enabled.
 */
package kd.swc.hsas.business.task;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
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
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * <p>为标识号为空的周期与非周期异动数据批量生成并更新标识号</p>
 *
 */
public class BizDataUpgradeTask extends AbstractTask {

    /**
     * Prefix passed to the code service for each request.
     */
    private static final String codePrefix = "HSAS";
    private static final Log logger = LogFactory.getLog(BizDataUpgradeTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        queryNeedUpgradeData();
    }

    private void queryNeedUpgradeData()  {

        logger.info("BizDataUpgradeService begin.");

        String recurSql = "SELECT FID from T_HSAS_RECURBIZDATA WHERE FIDENTIFYNUMBER = ' '";

        List<Long> recurIdList = new ArrayList<>(10);
        try (DataSet recurDataSet = SWCDbUtil.queryDataSet("queryRecurBizDataSQL", SWCConstants.SWC_ROUETE, recurSql);) {
            while (recurDataSet.hasNext()) {
                Row row = recurDataSet.next();
                Long id = row.getLong("FID");

                recurIdList.add(id);
            }
        }

        logger.info("recurIdList is: {}", JSON.toJSONString(recurIdList));

        // Requests exactly one code per collected id. The code at position i goes to the id at
        // position i, so the returned list needs at least as many entries as the id list.
        List<String> bizDataCodeList =
            (List<String>) SWCMServiceUtils.invokeSWCService("hsbs", "IHSBSBizDataCodeService", "getBizDataCodes",
                new Object[] {codePrefix, recurIdList.size()});

        List<Object[]> updateParamList = new ArrayList<>(recurIdList.size());
        // Example: ids [10, 11] with codes [A, B] give the parameters (A, 10) and (B, 11),
        // matching the SET placeholder and then the WHERE placeholder.
        for (int index = 0; index < recurIdList.size(); index++) {
            Long bizDataId = recurIdList.get(index);
            String bizDataCode = bizDataCodeList.get(index);
            updateParamList.add(new Object[] {bizDataCode, bizDataId});
        }

        String nonRecurSql = "SELECT FID from T_HSAS_NONRECURBIZDATA WHERE FIDENTIFYNUMBER = ' '";

        List<Long> nonRecurIdList = new ArrayList<>(10);
        try (DataSet nonRecurDataSet =
            SWCDbUtil.queryDataSet("queryNonRecurBizDataSQL", SWCConstants.SWC_ROUETE, nonRecurSql);) {
            while (nonRecurDataSet.hasNext()) {
                Row row = nonRecurDataSet.next();
                Long id = row.getLong("FID");

                nonRecurIdList.add(id);
            }
        }

        logger.info("nonRecurIdList is: {}", JSON.toJSONString(nonRecurIdList));

        // Separate request for the non-recurring rows, so each table gets its own list of codes.
        List<String> nonRecurbizDataCodeList =
            (List<String>) SWCMServiceUtils.invokeSWCService("hsbs", "IHSBSBizDataCodeService", "getBizDataCodes",
                new Object[] {codePrefix, nonRecurIdList.size()});

        List<Object[]> updateNonRecurParamList = new ArrayList<>(nonRecurIdList.size());
        for (int index = 0; index < nonRecurIdList.size(); index++) {
            Long bizDataId = nonRecurIdList.get(index);
            String bizDataCode = nonRecurbizDataCodeList.get(index);
            updateNonRecurParamList.add(new Object[] {bizDataCode, bizDataId});
        }

        String updateRecurSql = "UPDATE T_HSAS_RECURBIZDATA  SET FIDENTIFYNUMBER = ? WHERE FID = ?";
        String updateNonRecurSql = "UPDATE T_HSAS_NONRECURBIZDATA  SET FIDENTIFYNUMBER = ? WHERE FID = ?";

        // Both updates run in a new transaction, so they either succeed or fail together. A
        // failure rolls the transaction back and is logged, and the task stays enabled.
        TXHandle txHandle = TX.requiresNew();
        try {
            // An empty list skips its batch, so a table with no matching rows sends no update
            // statement.
            if (!SWCListUtils.isEmpty(updateParamList)) {
                SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, updateRecurSql, updateParamList);
            }
            if (!SWCListUtils.isEmpty(updateNonRecurParamList)) {
                SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, updateNonRecurSql, updateNonRecurParamList);
            }

            logger.info("BizDataUpgradeService end");
        } catch (Exception e) {
            txHandle.markRollback();
            logger.error("BizDataUpgradeService error,", e);
            return;
        } finally {
            txHandle.close();
        }

        // Reached only when both updates ran without an exception, because the return in the catch
        // block skips it.
        disableTask();

    }

    /**
     * Disables the job and schedule found through this task's inherited taskId, so it does not run
     * again.
     */
    private void disableTask() {
        ScheduleManager service = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }
}
