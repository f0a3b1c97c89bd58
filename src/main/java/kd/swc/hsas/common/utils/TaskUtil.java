package kd.swc.hsas.common.utils;

import kd.swc.hsas.common.constants.CalTableExportProgressConstants;
import kd.swc.hsas.common.vo.CalTableExportProgressInfo;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * Progress of background export tasks.
 */
public class TaskUtil {

    private TaskUtil() {
    }

    /**
     * Records the progress of an export and puts it into the app cache under the download task id,
     * where the download page reads it. Pages report from several threads, so the update is
     * serialised on the progress object.
     */
    public static void addTaskInfoToCache(CalTableExportProgressInfo progressInfo, int total, double progress,
                                          int complete, String taskId) {
        // This serialises only callers that pass the same progress object for a task.
        synchronized (progressInfo) {
            progressInfo.setTotal(total);
            progressInfo.setProgress(progress);
            // complete is capped at total: 120 of 100 is stored as 100.
            progressInfo.setComplete(Math.min(complete, total));
            ISWCAppCache appCache = SWCAppCache.get(CalTableExportProgressConstants.CACHE_REGION);
            // The put happens inside the lock, after all three fields are set.
            appCache.put(taskId, progressInfo);
        }
    }
}
