/*
 * Serves lists of rows to the sheet writers in pages of 500. addData splits a list into DataBatch
 * pages, each tagged with its key and its start row, and queues them. A page counter per key falls
 * only when completeBatch reports a page done. Consumers loop on hasNextData, poll getNextData and
 * call completeBatch for each batch they take, so the loop ends once every page is completed, not
 * merely taken. A key must be added before its consumer first asks, because an unknown key reports
 * no data.
 */
package kd.swc.hsas.business.bankoffer.excel;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.exception.KDBizException;
import kd.swc.hsas.business.bankoffer.vo.DataBatch;
import kd.swc.hsbp.common.util.SWCListUtils;

import org.apache.poi.ss.formula.functions.T;

/**
 *
 * 分页批次的数据提供者
 *
 *
 */
public abstract class PageBatchDataProvider implements DataProvider{

    /**
     * Holds the count of pages not yet completed for each data key.
     */
    private final Map<String, Item> itemMap = new ConcurrentHashMap<>(4);

    /**
     * Holds the pages not yet taken for each data key.
     */
    private final Map<String, ArrayBlockingQueue<DataBatch>> dataListMap = new ConcurrentHashMap<>(4);

    @Override
    public boolean hasNextData(String dataKey) {
        Item item = itemMap.get(dataKey);
        if (item == null) {
            return false;
        }
        return item.hasNext();
    }

    @Override
    public DataBatch getNextData(String dataKey) {
        ArrayBlockingQueue<DataBatch> dataQueue = dataListMap.get(dataKey);
        if (dataQueue == null) {
            return null;
        }
        // poll does not block, so an empty queue gives null, which fillSheet answers by waiting
        // and asking again.
        return dataQueue.poll();
    }

    @Override
    public void completeBatch(DataBatch dataBatch) {
        // A batch whose key was never added is ignored.
        Item item = itemMap.get(dataBatch.getDataKey());
        if (item == null) {
            return;
        }
        item.completeIncr();
    }

    public PageBatchDataProvider addData(List splitPayDetail) {
        return addData("defaultData", splitPayDetail);
    }

    public PageBatchDataProvider addData(String dataKey, List splitPayDetail) {
        // Each key may be added only once; a second call with the same key throws.
        if (itemMap.containsKey(dataKey)) {
            throw new KDBizException("Data repeat added");
        }
        Item item = new Item(splitPayDetail.size(), 500);
        int size = item.leftPage();
        // 队列容量至少为1，空数据时也能创建
        ArrayBlockingQueue<DataBatch> dataQueue = new ArrayBlockingQueue<>(Math.max(size, 1));
        // The counter and the queue are registered before any page is queued, so a consumer may
        // start polling while pages are still being added.
        itemMap.put(dataKey, item);
        dataListMap.put(dataKey, dataQueue);
        List<List<T>> splitPayDetailMapList = SWCListUtils.split(splitPayDetail, 500);
        for (int i = 0; i < splitPayDetailMapList.size(); i++) {
            List<T> payDetails = splitPayDetailMapList.get(i);
            int startRow = i * 500;
            List<?> data = payDetails;
            if (data == null) {
                data = Collections.emptyList();
            }
            DataBatch dataBatch = new DataBatch(data, startRow, dataKey);
            try {
                dataQueue.put(dataBatch);
            } catch (InterruptedException e) {
                rePutData(dataQueue, dataBatch);
                Thread.currentThread().interrupt();
            }
        }
        return this;
    }

    /**
     * 数据添加失败的情况，进行重新写入
     * @param dataQueue
     * @param dataBatch
     */
    private void rePutData(ArrayBlockingQueue<DataBatch> dataQueue, DataBatch dataBatch) {
        try {
            TimeUnit.MILLISECONDS.sleep(500);
            dataQueue.put(dataBatch);
        } catch (InterruptedException e) {
            rePutData(dataQueue, dataBatch);
            Thread.currentThread().interrupt();
        }
    }

    /**
     *
     * 数据的分页处理项
     *
     *
     */
    static class Item {

        /**
         * 剩余的未完成页数
         */
        private final AtomicInteger unCompleteCount;

        public Item(int totalSize, int pageSize) {
            //总页数
            int pageCount = totalSize/pageSize;
            if (totalSize % pageSize > 0) {
                //有余数时补一页
                pageCount ++;
            }
            this.unCompleteCount = new AtomicInteger(pageCount);
        }

        /**
         * 未完成的页数统计
         */
        public int leftPage() {
            return unCompleteCount.intValue();
        }

        /**
         * 完成一页，未完成页数减一
         */
        public void completeIncr() {
            unCompleteCount.decrementAndGet();
        }


        /**
         * This is true while some page has not been reported complete, whether or not it is still
         * queued.
         */
        public boolean hasNext(){
            return unCompleteCount.intValue() > 0;
        }
    }
}
