// Stand-in for the sibling module's MultithreadedQueryTask: loads one page of an entity query and counts the latch down.
package kd.swc.hsbp.business.task;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class MultithreadedQueryTask implements Callable<DynamicObject[]> {

    private final String entityName;
    private final String selectProperties;
    private final QFilter[] filters;
    private final String orderBy;
    private final int pageIndex;
    private final int pageSize;
    private final CountDownLatch latch;

    public MultithreadedQueryTask(String entityName, String selectProperties, QFilter[] filters, String orderBy,
        int pageIndex, int pageSize, CountDownLatch latch) {
        this.entityName = entityName;
        this.selectProperties = selectProperties;
        this.filters = filters;
        this.orderBy = orderBy;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
        this.latch = latch;
    }

    @Override
    public DynamicObject[] call() {
        try {
            DynamicObject[] all = new SWCDataServiceHelper(entityName).query(selectProperties, filters, orderBy);
            if (all == null) {
                return new DynamicObject[0];
            }
            int from = Math.min(pageIndex * pageSize, all.length);
            int to = Math.min(from + pageSize, all.length);
            return Arrays.copyOfRange(all, from, to);
        } finally {
            latch.countDown();
        }
    }
}
