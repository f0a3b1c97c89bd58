/*
 * Serves data in batches per key: hasNextData tells whether getNextData has more to give, and
 * completeBatch takes back a batch.
 */
package kd.swc.hsas.business.bankoffer.excel;

import kd.swc.hsas.business.bankoffer.vo.DataBatch;

/**
 * 写入excel的数据提供者，按数据key分批提供
 */
public interface DataProvider {

    boolean hasNextData(String dataKey);

    DataBatch getNextData(String dataKey);

    void completeBatch(DataBatch dataBatch);
}
