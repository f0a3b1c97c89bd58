/*
 * Runs GenBizDataService.delGenBizData for one list of person ids and a task id as a Callable that
 * always returns null. It installs a copy of the request context given at construction, logs and
 * swallows any exception, and counts down the shared latch in every case. A caller waiting on the
 * latch is therefore released whether deletion succeeded or failed.
 */
package kd.swc.hsas.business.genbizdata;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DelGenBizDataTask implements Callable {

    private static final Log log = LogFactory.getLog(DelGenBizDataTask.class);

    private List<Long> personIdList;

    private Long taskId;

    private RequestContext requestContext;

    private CountDownLatch countDownLatch;

    public DelGenBizDataTask(List<Long> personIdList, Long taskId, RequestContext requestContext,CountDownLatch countDownLatch) {
        this.personIdList = personIdList;
        this.taskId = taskId;
        this.requestContext = requestContext;
        this.countDownLatch=countDownLatch;
    }

    @Override
    public Object call() {
        // The service runs under a copy of the context captured at construction, set on the
        // executing thread before any work starts.
        RequestContext.copyAndSet(requestContext);
        log.info("begin delgenbizdata ");
        GenBizDataService service = new GenBizDataService();
        try {
            service.delGenBizData(personIdList, taskId);
        } catch (Exception e) {
            log.error("delgenbizdata_error", e);
        }finally {
            // Counting down in finally keeps the latch in step with the submitted tasks even after
            // an exception; without it, an awaiting caller would stay blocked.
            countDownLatch.countDown();
        }
        return null;
    }
    public CountDownLatch getCountDownLatch() {
        return countDownLatch;
    }

    /**
     * Replacing the latch before call() runs changes which latch gets counted down.
     */
    public void setCountDownLatch(CountDownLatch countDownLatch) {
        this.countDownLatch = countDownLatch;
    }
}
