/*
 * Updates pay settings for a list of salary files in chunks of at most 5000 ids, each chunk
 * handled by an UpdatePaySettingThread. run submits every chunk to a shared pool, waits on a latch
 * sized to the chunk count, merges the chunk results, and then resets the "updatepaysettinglock"
 * entry in the "hsas" app cache to "0". synRun calls the chunks one after another in the current
 * thread and returns the merged result. Both copy the stored request context onto the running
 * thread before any work.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingResult;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCListUtils;

public class PaySettingBatchThread implements Runnable {

    private static final Log logger = LogFactory.getLog(PaySettingBatchThread.class);

    /**
     * Largest number of salary file ids in one chunk.
     */
    private static final int DEFAULT_COUNT = 5000;

    private RequestContext requestContext;

    private String recordId;

    private List<Long> salaryFileIdList;

    private Boolean isHandUpdateBankCard;

    public PaySettingBatchThread(RequestContext requestContext, String recordId, List<Long> salaryFileIdList, Boolean isHandUpdateBankCard) {
        this.requestContext = requestContext;
        this.recordId = recordId;
        this.salaryFileIdList = salaryFileIdList;
        this.isHandUpdateBankCard = isHandUpdateBankCard;
    }

    /**
     * Leaves recordId null, and that null is passed on to every chunk's worker.
     */
    public PaySettingBatchThread(RequestContext requestContext, List<Long> salaryFileIdList, Boolean isHandUpdateBankCard){
        this.requestContext = requestContext;
        this.salaryFileIdList = salaryFileIdList;
        this.isHandUpdateBankCard = isHandUpdateBankCard;
    }

    @Override
    public void run(){
        // A pool thread does not carry the caller's request context, so the context is copied in
        // before the chunks are built.
        RequestContext.copyAndSet(this.requestContext);
        // For example, 12000 ids split into chunks of 5000, 5000 and 2000.
        List<List<Long>> salaryFileIdSplit = SWCListUtils.split(this.salaryFileIdList, DEFAULT_COUNT);
        List<Future<UpdatePaySettingResult>> futureList = new ArrayList<>(salaryFileIdSplit.size());
        UpdatePaySettingResult result = UpdatePaySettingResult.getInstance();
        // One count per chunk; the same latch is handed to the worker of each chunk.
        CountDownLatch latch = new CountDownLatch(salaryFileIdSplit.size());
        salaryFileIdSplit.forEach(file -> {
            UpdatePaySettingThread updatePaySettingThread = new UpdatePaySettingThread(this.requestContext, this.recordId, latch, file, this.isHandUpdateBankCard);
            Future<UpdatePaySettingResult> errorResult = SWCThreadPoolFactory.getPaysettingUpdateThreadpool().submit(updatePaySettingThread);
            futureList.add(errorResult);
        });

        boolean isSuccess = false;
        try {
            // Waits 5 seconds per batch, so 3 batches get 15 seconds; if time runs out no batch
            // results are merged, but the lock is kept until every batch has ended.
            isSuccess = latch.await(salaryFileIdSplit.size() * 5, TimeUnit.SECONDS);
            if (isSuccess) {
                futureList.forEach(e -> {
                    try{
                        // A chunk whose future throws is logged and left out, so the merged counts
                        // cover only chunks that returned.
                        UpdatePaySettingResult batchResult = e.get();
                        result.addResult(batchResult);
                    }catch (Exception el){
                        logger.error("Update PaySetting : {}", el.getMessage());
                    }
                });
            } else {
                latch.await();
            }
        } catch (InterruptedException e) {
            logger.error("Update PaySetting : {}", e.getMessage());
        }finally {
            // Runs even when the wait was interrupted, so the lock entry is cleared on every path
            // out of run.
            ISWCAppCache appCache = SWCAppCache.get("hsas");
            appCache.put("updatepaysettinglock", "0");
        }
    }

    public UpdatePaySettingResult synRun() {
        RequestContext.copyAndSet(this.requestContext);
        List<List<Long>> salaryFileIdSplit = SWCListUtils.split(this.salaryFileIdList, DEFAULT_COUNT);
        UpdatePaySettingResult result = UpdatePaySettingResult.getInstance();
        try {
            for (List<Long> salaryFileIdList : salaryFileIdSplit) {
                // No latch is passed because each chunk runs to the end in this thread before the
                // next one starts.
                UpdatePaySettingThread updatePaySettingThread = new UpdatePaySettingThread(requestContext, recordId, null, salaryFileIdList, isHandUpdateBankCard);
                UpdatePaySettingResult updatePaySettingResult = updatePaySettingThread.call();
                result.addResult(updatePaySettingResult);
            }
        } catch (Exception e) {
            logger.error("Update PaySetting error:{}", e.getMessage());
        }
        return result;
    }

}
