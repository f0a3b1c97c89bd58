/*
 * One-off upgrade job that re-syncs three source entities into their target entities wherever the
 * target's current version has a blank or zero key field. For each source/target pair, in map
 * order, it pages through matching target ids and hands each page to the unified thread pool in
 * chunks. It waits for all chunks of a page before moving on. Records of hsas_empposorgrelhr get a
 * second pass for rows whose number differs from the linked hsas_depemp row. When everything
 * returns normally, the fixed schedule is disabled so the job does not run again.
 */
package kd.swc.hsas.business.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.swc.hsas.business.personhr.SyncPersonHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCUnifiedThreadPoolFactory;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.SWCUnifiedTaskTypeEnum;

public class DepempDataUpgradeTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(DepempDataUpgradeTask.class);

    /**
     * Maps source entity to target entity. LinkedHashMap keeps insertion order, so hsas_depemp is
     * resynced before hsas_empposorgrelhr, whose number comparison joins against T_HSAS_DEPEMP.
     */
    private static Map<String, String> formIdMap = new LinkedHashMap<>();
    /** 每次返回15000 条主数据 */
    public static final int DEAL_SIZE = 15000;
    /** 每个线程处理的主数据size */
    public static final int DEFAULT_SIZE = 5000;

    /** 每次保存 500 条数据 */
    public static final int SAVE_DATA_SIZE = 500;


    static {
        // 人员子集
        formIdMap.put("hrpi_depemp", "hsas_depemp");
        // 任职经历
        formIdMap.put("hrpi_empposorgrel", "hsas_empposorgrelhr");
        // 关联公司信息
        formIdMap.put("hrpi_managingscope", "hsas_managingscope");
    }



    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Disabling is reached only if doUpgrade returns normally; a sync failure rethrown from
        // awaitSyncTasks skips it and leaves the schedule active.
        doUpgrade(map);

        ScheduleManager service = ServiceFactory.getService(ScheduleManager.class);
        service.disableSchedule("2R40OCRJI4BO");
    }


    private void doUpgrade(Map<String, Object> paramMap) {
        LOGGER.info("DepempDataUpgradeTaskStart");
        formIdMap.forEach(this::syncPersonInfo);
    }


    /**
     * 同步人员信息
     **/
    private void syncPersonInfo(String orgEntity, String destEntity) {

        SWCDataServiceHelper desthelper = new SWCDataServiceHelper(destEntity);
        // 按照FBASEDATAID 分批同步到目标实体
        switch (destEntity) {
            // Each case ORs together the missing-value tests for its target, either a reference
            // stored as 0 or a text field holding a single space, so a row matching any one test
            // is resynced.
            case "hsas_depemp": {
                QFilter qFilter = new QFilter("laborrelrecord", "=", 0);
                qFilter.or("assignno", "=", " ");
                qFilter.or("apositiontype", "=", " ");
                qFilter.or("number", "=", " ");
                qFilter.or("dutyworkroles", "=", 0);
                qFilter.or("orgteam", "=", 0);
                qFilter.or("otclassify", "=", 0);
                qFilter.or("showname", "=", " ");
                syncPersonWithBoid(orgEntity, destEntity, desthelper, qFilter);
                break;
            }

            case "hsas_empposorgrelhr": {
                QFilter qFilter = new QFilter("apositiontype", "=", " ");
                qFilter.or("number", "=", " ");
                qFilter.or("adminorgvid", "=", 0);
                qFilter.or(QFilter.isNull("adminorgvid"));
                syncPersonWithBoid(orgEntity, destEntity, desthelper, qFilter);
                break;
            }

            case "hsas_managingscope": {
                QFilter qFilter = new QFilter("cmpemp", "=", 0);
                qFilter.or(QFilter.isNull("cmpemp"));
                syncPersonWithBoid(orgEntity, destEntity, desthelper, qFilter);
                break;
            }
            // Any other target is ignored; only the three values put into formIdMap reach this
            // switch.
            default:
        }
    }

    private void syncPersonWithBoid(String orgEntity, String destEntity, SWCDataServiceHelper desthelper, QFilter qFilter) {
        Long maxBoId = 0L;
        while (true) {
            // 分批查询字段缺失的当前版本数据
            QFilter hisCurrFilter = BaseDataHisHelper.getHisCurrFilter();
            // Keyset paging reads only ids above the last one seen, ordered by id. Rows that still
            // match the filter after their sync are therefore not fetched again, and the loop ends
            // when a page comes back empty. Example: a page of 15000 ending at id 40210 makes the
            // next query start at id > 40210.
            hisCurrFilter.and(new QFilter("id", ">", maxBoId));
            DynamicObject[] orgdys = desthelper.query("id", new QFilter[]{qFilter, hisCurrFilter}, "id", DEAL_SIZE);
            if (orgdys == null || orgdys.length == 0) {
                break;
            }
            // Relies on the query's id ordering: the last element holds the largest id of this
            // page.
            maxBoId = orgdys[orgdys.length - 1].getLong("id");

            Set<Long> entityBoIds = Arrays.stream(orgdys)
                    .map(single -> single.getLong("id"))
                    .collect(Collectors.toSet());

            dealSyncPersonEntity(orgEntity, destEntity, entityBoIds);
        }

        // Runs after the paging loop, so number mismatches are checked only once this entity's
        // missing-field rows have been resynced.
        if ("hsas_empposorgrelhr".equals(destEntity)) {
            // 编号与人员子集不一致的任职经历重新同步
            Set<Long> resBoIds = compareNumber();
            dealSyncPersonEntity(orgEntity, destEntity, resBoIds);
        }
    }


    private void dealSyncPersonEntity(String orgEntity, String destEntity, Set<Long> resBoIds) {

        LOGGER.info("DepempDataUpgradeTask...sync begin orgEntity:{}, destEntity:{}, resBoIds.size:{}", orgEntity, destEntity, resBoIds.size());
        // Two-level split: 5000 ids per pool task, then 500 ids per syncPersonOneEntity call. For
        // example, 15000 ids give 3 tasks of 10 calls each. An empty set yields no tasks at all.
        List<List<Long>> subList = Lists.partition(new ArrayList<>(resBoIds), DEFAULT_SIZE);
        SyncPersonHelper syncPersonHelper = new SyncPersonHelper();
        List<Future<Boolean>> futureList = new ArrayList<>(subList.size());
        for (List<Long> empList : subList) {
            // The current RequestContext and OperationContext are handed to submit together with
            // the person-sync pool key.
            Future<Boolean> future = SWCUnifiedThreadPoolFactory.SERVICE.submit(() -> {
                List<List<Long>> subEntityBoIds = Lists.partition(empList, SAVE_DATA_SIZE);
                for (List<Long> currentEntityBoIds : subEntityBoIds) {
                    syncPersonHelper.syncPersonOneEntity(orgEntity, destEntity, currentEntityBoIds);
                }
                return Boolean.TRUE;
            }, SWCUnifiedTaskTypeEnum.SWC_HSAS_PERSONSYNCTHREADPOOL.getKey(), RequestContext.get(), OperationContext.get());
            futureList.add(future);
        }

        // Every future is awaited before returning, so the next entity is not started while this
        // one is still being written; failures are logged, and once all futures are awaited the
        // first one is rethrown so the upgrade stops.
        syncPersonHelper.awaitSyncTasks(futureList);
    }

    private Set<Long> compareNumber() {

        StringBuilder sql = new StringBuilder();
        // TOP 100000 caps one run at that many mismatched rows. Only current versions on both
        // sides are compared, joined through the history row's FDEPEMPID.
        sql.append("SELECT TOP 100000 ").append(" H.FBOID boid")
                .append(" FROM T_HSAS_EMPPOSORGRELHR H").append(" INNER JOIN T_HSAS_DEPEMP D")
                .append(" ON H.FDEPEMPID = D.FID").append(" AND H.FISCURRENTVERSION = '1'")
                .append(" AND D.FISCURRENTVERSION = '1'").append(" WHERE H.FNUMBER !=D.FNUMBER  ");

        DataSet ds = DB.queryDataSet(this.getClass().getName() + ".compareNumber", SWCConstants.SWC_ROUETE, sql.toString());
        // A null dataset gives an empty set, which dealSyncPersonEntity turns into no tasks;
        // duplicate boids collapse in the HashSet.
        if (ds != null) {
            Set<Long> numberBoIds = new HashSet<>(16);
            while (ds.hasNext()) {
                Row row = ds.next();
                numberBoIds.add(row.getLong("boid"));
            }
            ds.close();
            return numberBoIds;
        }
        return new HashSet<>(0);

    }

}
