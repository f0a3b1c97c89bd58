/*
 * Backfills the use-registration and use-organization side tables for accumulator records with
 * status A, B or C. It loads those records and the data ids already present in both side tables.
 * Insert rows are then built only for ids that are missing, with use-registration rows added only
 * for statuses other than A. Both inserts run in one new transaction, which is rolled back on
 * failure before the exception is rethrown. The task disables itself only when there is nothing to
 * read or after the inserts finish without error.
 */
package kd.swc.hsas.business.task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCDbUtil;

public class AccumulatorDataUpgradeTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(AccumulatorDataUpgradeTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("AccumulatorDataUpgradeTask start");

        // step 1 , 查出 状态为 A、B、C 的 数据
        QFilter qFilter = new QFilter("status", "in", new String[] {"A", "B", "C"});
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accumulator");
        DynamicObjectCollection result = helper.queryOriginalCollection("id,createorg.id,ctrlstrategy,status",
                new QFilter[] {qFilter});

        // With no matching accumulators there is nothing to backfill, so the task disables itself
        // at once.
        if (result == null || result.size() == 0) {
            disableTask();
            return;
        }

        // step 2 , 查出 副表已有相关数据，去除更新过的
        // 使用登记表
        String queryUseRegSql = "select fdataid from t_hsas_accumulatorusereg";
        // The existing ids let a rerun skip records that already have side rows instead of
        // inserting duplicates.
        Set<Long> userRegIdSet = DB.query(SWCConstants.SWC_ROUETE, queryUseRegSql, new Object[0], rs -> {
            Set<Long> idSet = new HashSet<Long>(16);
            while (rs.next()) {
                long id = rs.getLong(1);
                idSet.add(id);
            }
            return idSet;
        });

        // 使用组织表
        String queryUSql = "select fdataid from t_hsas_accumulator_u";
        Set<Long> uIdSet = DB.query(SWCConstants.SWC_ROUETE, queryUSql, new Object[0], rs -> {
            Set<Long> idSet = new HashSet<Long>(16);
            while (rs.next()) {
                long id = rs.getLong(1);
                idSet.add(id);
            }
            return idSet;
        });

        List<Object[]> saveUseRegList = new ArrayList<>(result.size());
        List<Object[]> saveUList = new ArrayList<>(result.size());
        for (DynamicObject obj : result) {
            Object[] saveObj = null;
            // Status A records get only a use-organization row; for example, a status B record
            // with id 7 that is absent from both tables gets one row in each.
            if (!"A".equals(obj.getString("status"))) {
                addUseRegData(userRegIdSet, saveUseRegList, obj);
            }

            // This check is independent of the use-registration check, so a record can still get a
            // use-organization row when it already has a registration row.
            if (uIdSet.contains(obj.getLong("id"))) {
                continue;
            }

            // The creating organization is stored as the use organization.
            saveObj = new Object[] {obj.getLong("id"), obj.getLong("createorg.id")};
            saveUList.add(saveObj);
        }

        // step 3 , 填充遗漏的数据 , 一个事务内
        TXHandle tx = TX.requiresNew();
        try {

            if (!saveUseRegList.isEmpty()) {
                String saveUserRegInsertSql = "insert into t_hsas_accumulatorusereg(fdataid, fuseorgid, fcreateorgid, fctrlstrategy, fisassign, fadminorgid, fassignorgid) values(?,?,?,?,?,?,?)";
                SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, saveUserRegInsertSql, saveUseRegList);
            }

            if (saveUList.size() > 0) {
                String insertSql = "insert into t_hsas_accumulator_u(fdataid, fuseorgid) values(?,?)";
                SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, insertSql, saveUList);
            }
        } catch (Exception ex) {
            logger.error("AccumulatorDataUpgradeTask update error.", ex);
            // Marks the transaction for rollback and rethrows, which skips the disableTask call
            // below, so the schedule stays enabled.
            tx.markRollback();
            throw ex;
        } finally {
            tx.close();
        }

        disableTask();
        logger.info("AccumulatorDataUpgradeTask end");
    }

    private void addUseRegData(Set<Long> userRegIdSet, List<Object[]> saveUseRegList, DynamicObject obj) {
        Object[] saveObj;
        if (userRegIdSet.contains(obj.getLong("id"))) {
            return;
        }

        // Values follow the insert column order: data id, then the create org as both use org and
        // create org, control strategy, assigned flag "0", admin org 0 and assign org null.
        saveObj = new Object[] {obj.getLong("id"), obj.getLong("createorg.id"), obj.getLong("createorg.id"),
                obj.getString("ctrlstrategy"), "0", 0L, null};
        saveUseRegList.add(saveObj);
    }

    private void disableTask() {
        // Looks up this task through the taskId inherited from AbstractTask and disables both its
        // job and its schedule, so the upgrade runs only once.
        ScheduleManager service = ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }
}
