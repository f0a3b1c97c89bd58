/*
 * Starts a bulk update-and-add of calculation persons for a payroll task and waits for its
 * outcome. The task is loaded first, and a missing, discarded or approved task is rejected. The
 * refresh is then dispatched to the ICalPersonService business service of the hscs app. A shared
 * app cache entry keyed by the task id is polled until its progress record reports 100. The added,
 * updated and deleted id sets from that record are returned under three fixed keys.
 */
package kd.swc.hsas.business.sdkservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.swc.hsas.service.spi.CalPersonListService;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Description: 批量更新核算人员的服务接口实现类
 *
 */
public class CalPersonListServiceImpl implements CalPersonListService {

    /**
     * Blocks the caller for up to about 300 seconds. Throws KDBizException for a missing or closed
     * task, an interrupted sleep, or a timeout.
     */
    @Override
    public Map<String, Set<Long>> getUpdateInfoByTaskId(Long taskId) {
        // 1.“审批通过”或“已废弃”的核算任务不允许更新/新增核算人员。
        DynamicObject calPayRollTask = CalPayrollTaskHelper
                .queryTaskInfoById(taskId);
        if (calPayRollTask == null) {
            throw new KDBizException(
                    ResManager.loadKDString("核算任务不存在。", "CalPersonListServiceImpl_0", "swc-hsas-business",
                            new Object[0]));
        }
        String taskStatus = calPayRollTask
                .getString("taskstatus");
        // Only these two states are refused; any other status, including a null one, goes on to
        // the refresh.
        if (SWCStringUtils.equals(CalPayrollTaskStateEnum.DISUSED.getCode(), taskStatus) || SWCStringUtils
                .equals(CalPayrollTaskStateEnum.APPROVALED.getCode(), taskStatus)) {
            throw new KDBizException(ResManager.loadKDString("薪资核算任务的状态为“审批通过”或“已废弃”，无可更新核算人员。", "CalPersonListServiceImpl_1",
                    "swc-hsas-business", new Object[0]));

        }
        // 2.执行批量更新核算人员。
        DispatchServiceHelper.invokeBizService("swc", "hscs", "ICalPersonService", "getCalRefreshList",
                new Object[]{taskId, new ArrayList<>(10), "updateandadd"});

        // 3.获取批量更新结果
        ISWCAppCache cache = SWCAppCache.get("cachekey_hsas_calperson_refresh");

        // 4.如果明细结果在cache中，则直接返回，否则每秒轮询一次，最多300次
        int maxTime = 300;
        // The counter is decremented before each poll, so the loop runs at most 300 times. A
        // missing record, or one below 100, means the refresh has not finished.
        while (maxTime > 0) {
            maxTime--;
            CalPersonRefreshProgressInfo temp = cache
                    .get(String.format(Locale.ROOT, "cache_getrefreshlist_progress_%s", taskId),
                            CalPersonRefreshProgressInfo.class);
            if (temp != null && temp.getProgress() == 100) {
                Map<String, Set<Long>> map = new HashMap<>(3);
                // Callers must match these fixed keys: addFileHisIds holds getAddIds,
                // updateFileIds holds getUpdateIds and delFileIds holds getDelIds.
                map.put("addFileHisIds", temp.getAddIds());
                map.put("updateFileIds", temp.getUpdateIds());
                map.put("delFileIds", temp.getDelIds());
                return map;

            }
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                // An interruption ends the wait at once, and its text is carried inside a
                // KDBizException.
                throw new KDBizException(e, new ErrorCode("", e.toString()), new Object[0]);
            }

        }
        // This is reached only after all 300 polls found no completed record.
        throw new KDBizException("time out");

    }
}
