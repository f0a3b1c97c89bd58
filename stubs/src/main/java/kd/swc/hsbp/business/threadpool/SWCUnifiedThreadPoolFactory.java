// Stand-in for the sibling module's SWCUnifiedThreadPoolFactory: one shared real executor that runs each task
// under a copy of the submitter's request context.
package kd.swc.hsbp.business.threadpool;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;

public class SWCUnifiedThreadPoolFactory {

    public static final UnifiedService SERVICE = new UnifiedService(SWCThreadPoolFactory.pool("swc-unified", 8));

    private SWCUnifiedThreadPoolFactory() {
    }

    public static class UnifiedService {

        private final ExecutorService executor;

        UnifiedService(ExecutorService executor) {
            this.executor = executor;
        }

        public void execute(Runnable task, String taskType, RequestContext requestContext,
            OperationContext operationContext) {
            executor.execute(() -> {
                if (requestContext != null) {
                    RequestContext.set(requestContext);
                }
                task.run();
            });
        }

        public <T> Future<T> submit(Callable<T> task, String taskType, RequestContext requestContext,
            OperationContext operationContext) {
            return executor.submit(() -> {
                if (requestContext != null) {
                    RequestContext.set(requestContext);
                }
                return task.call();
            });
        }
    }
}
