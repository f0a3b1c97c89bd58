/*
 * Copies person master data into two payroll person entities, professional qualification
 * certificates and first education, as a one-off upgrade task. For each source/destination pair in
 * formIdMap, in insertion order, it pages through current destination ids in ascending order,
 * 15000 at a time, and passes each page to SyncPersonHelper. Each page is split into chunks of
 * 5000 that go to the shared payroll thread pool with the caller's request and operation context.
 * Every worker then syncs its chunk 500 ids at a time. When both pairs are done, a fixed schedule
 * id is disabled.
 */
package kd.swc.hsas.business.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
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
import kd.swc.hsbp.common.enums.SWCUnifiedTaskTypeEnum;

/**
 * @desc: 将人员主数据的信息同步到薪酬的人员对象[专业资格证书、第一学历信息]中
 */
public class PerprotitleDataUpgradeTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(PerprotitleDataUpgradeTask.class);

    /**
     * LinkedHashMap keeps insertion order, so certificates are synced before education records.
     */
    private static Map<String, String> formIdMap = new LinkedHashMap<String, String>();

    static {
        formIdMap.put("hrpi_perprotitle", "hsas_perprotitlehr");//专业资格证书
        formIdMap.put("hrpi_pereduexp", "hsas_pereduexp");//第一学历信息
    }

    /**
     * Page size of each id query against the destination entity.
     */
    public static final int DEAL_SIZE = 15000;

    /**
     * Ids per thread-pool task; a full page of 15000 ids yields three tasks.
     */
    public static final int DEFAULT_SIZE = 5000;

    /**
     * Ids per syncPersonOneEntity call inside a task, so a 5000-id task makes ten calls.
     */
    public static final int SAVE_DATA_SIZE = 500;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        // 数据升级
        doUpgrade(paramMap);
        ScheduleManager service = ServiceFactory.getService(ScheduleManager.class);
        // The schedule id is a constant rather than looked up from taskId, and only the schedule
        // is disabled here, not the job. This line is reached only if doUpgrade returns without
        // throwing.
        service.disableSchedule("48E6H33WE+OV");
    }

    private void doUpgrade(Map<String, Object> paramMap) {
        LOGGER.info("PerprotitleDataUpgradeTask...Start");

        formIdMap.forEach((orgEntity, destEntity) -> syncPersonInfo(orgEntity, destEntity));
    }

    private void syncPersonInfo(String orgEntity, String destEntity) {
        SWCDataServiceHelper desthelper = new SWCDataServiceHelper(destEntity);
        // Only the two destination entities in formIdMap have a case; a new map entry also needs a
        // case here, or the default branch skips it without any message.
        switch (destEntity) {
            case "hsas_perprotitlehr":
            case "hsas_pereduexp":
                // Always-true filter, so every current destination record is paged through.
                QFilter qFilter = QFilter.of("1 = 1");
                syncPersonWithBoid(orgEntity, destEntity, desthelper, qFilter);
                break;
            default:
                break;
        }
    }


    private void syncPersonWithBoid(String orgEntity, String destEntity, SWCDataServiceHelper desthelper, QFilter qFilter) {
        // Keyset paging: each query asks for ids greater than the previous page's highest id,
        // sorted by id, so pages do not overlap and the loop ends on the first empty page.
        Long maxBoId = (long) 0;
        while (true){
            QFilter hisCurrFilter = BaseDataHisHelper.getHisCurrFilter();
            hisCurrFilter.and("id", ">", maxBoId);
            DynamicObject[] orgdys = desthelper.query("id", new QFilter[]{qFilter,hisCurrFilter},"id", DEAL_SIZE);
            if (null == orgdys || orgdys.length == 0) {
                return;
            }
            // The last element holds the highest id because the query sorts by id.
            maxBoId = orgdys[orgdys.length - 1].getLong("id");
            Set<Long> entityBoIds = Arrays.stream(orgdys).map(single -> single.getLong("id")).collect(Collectors.toSet());
            dealSyncPersonEntity(orgEntity,destEntity, entityBoIds);
        }
    }

    private void dealSyncPersonEntity(String orgEntity, String destEntity, Set<Long> resBoIds) {
        LOGGER.info(
                "PerprotitleDataUpgradeTask...sync begin orgEntity:{}, destEntity:{}, resBoIds.size:{}",
                orgEntity, destEntity, resBoIds.size());
        // The ids pass through a Set, so chunks are not in id order.
        List<List<Long>> subList = Lists.partition(new ArrayList<>(resBoIds), DEFAULT_SIZE);
        SyncPersonHelper syncPersonHelper = new SyncPersonHelper();
        List<Future<Boolean>> futureList = new ArrayList<>(subList.size());
        for (List<Long> empList : subList) {
            // Each task captures its empList and the shared syncPersonHelper instance; the current
            // RequestContext and OperationContext are passed so the worker runs with the caller's
            // context.
            Future<Boolean> future = SWCUnifiedThreadPoolFactory.SERVICE.submit(() -> {
                List<List<Long>> subEntityBoIds = Lists.partition(empList, SAVE_DATA_SIZE);
                for (List<Long> currentEntityBoIds : subEntityBoIds) {
                    syncPersonHelper.syncPersonOneEntity(orgEntity, destEntity, currentEntityBoIds);

                }
                return Boolean.TRUE;
            }, SWCUnifiedTaskTypeEnum.SWC_HSAS_PERSONSYNCTHREADPOOL.getKey(), RequestContext.get(), OperationContext.get());

            futureList.add(future);
        }
        // Waits for this page's tasks before the next page is queried. Failures are logged, and
        // once all futures of this page are awaited the first one is rethrown so the upgrade stops.
        syncPersonHelper.awaitSyncTasks(futureList);
    }
}
