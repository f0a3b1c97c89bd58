// Stand-in for the sibling module's SWCMultithreadedQueryService: pages a store query across a real thread pool.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.task.MultithreadedQueryTask;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;

public class SWCMultithreadedQueryService {

    private static final Log LOGGER = LogFactory.getLog(SWCMultithreadedQueryService.class);
    private static final SWCMultithreadedQueryService INSTANCE = new SWCMultithreadedQueryService();

    public static SWCMultithreadedQueryService getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] getData(String entityName, String selectProperties, QFilter[] filters, String orderBy,
        int batchSize) throws InterruptedException {
        int total = new SWCDataServiceHelper(entityName).count(filters);
        int pages = Math.max(1, (total + batchSize - 1) / batchSize);
        CountDownLatch latch = new CountDownLatch(pages);
        List<Future<DynamicObject[]>> futures = new ArrayList<>(pages);
        for (int index = 0; index < pages; index++) {
            futures.add(SWCThreadPoolFactory.getBizdataRecordQueryThreadpool()
                .submit(new MultithreadedQueryTask(entityName, selectProperties, filters, orderBy, index, batchSize, latch)));
        }
        latch.await();
        List<DynamicObject> result = new ArrayList<>(total);
        for (Future<DynamicObject[]> future : futures) {
            try {
                for (DynamicObject obj : future.get()) {
                    result.add(obj);
                }
            } catch (ExecutionException e) {
                LOGGER.error("SWCMultithreadedQueryService page query failed", e);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }
}
