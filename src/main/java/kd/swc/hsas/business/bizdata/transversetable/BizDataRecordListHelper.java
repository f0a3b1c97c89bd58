/*
 * Loads business-item groups, enabled data types and non-recurring business data rows through
 * SWCDataServiceHelper queries. The batched read of hsas_nonrecurbizdata first counts matching
 * rows and splits them into fixed-size pages. It then submits one MultithreadedQueryTask per page
 * to a shared pool, waits on a common latch and concatenates the page results in page order.
 * getNonBizDataRecordDatasByIds is the single-query counterpart with fewer fields.
 */
package kd.swc.hsas.business.bizdata.transversetable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.task.MultithreadedQueryTask;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;

import org.apache.commons.lang.ArrayUtils;

public class BizDataRecordListHelper {
	
	/**
	 * Records failures of parallel page queries before getData rethrows them.
	 */
	public final Log log = LogFactory.getLog(BizDataRecordListHelper.class);
	
	/**
	 * Returns the group row with its entry bizitem values, with entries ordered by seq so the
	 * items come back in the group's configured sequence.
	 */
	public DynamicObject getBizItemInfoByBizItemGroupId(long bizItemGroupId){
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitemgroup");
		String selectProperties = "entryentity.bizitem";
		QFilter queryFilter = new QFilter("id", QCP.equals, bizItemGroupId);
		String orderby = "entryentity.seq asc";
		return helper.queryOne(selectProperties, new QFilter[]{queryFilter}, orderby);
	}
	
    public DynamicObject[] getDataType(){
    SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_datatype");
    String selectProperties = "id,storagetype";
    // A data type is returned only if it is enabled ("1") and also has status "C".
    QFilter queryFilter = new QFilter("enable", QCP.equals, "1");
    queryFilter.and("status", QCP.equals, "C");
	return helper.query(selectProperties, new QFilter[]{queryFilter});
	}
    
	public DynamicObject[] batchQueryNonBizDataRecordDatas(Set<Long> bizDataRecordIsSet, int totalDataBitchSize) {
		QFilter filter = new QFilter("bizdatarecord",QCP.in, bizDataRecordIsSet);
		String selectProperties = "id,bizitem,datavalue,bizdatarecord,currency,salaryfile.id,org.id,payrollregion.id,payrollgroup.id,"
			+ "adminorg.id,empgroup.id,salaryfile.person.id,salaryfile.org.id,salaryfile.payrollregion.id";
		// Stays null if the waiting thread is interrupted, so the caller then gets null rather
		// than an empty array.
		DynamicObject[] coll = null;
		try {
			coll = getData("hsas_nonrecurbizdata", selectProperties, new QFilter[] {filter}, "id", totalDataBitchSize);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so code further up the stack can still see the
			// interruption.
			Thread.currentThread().interrupt();
		}
		return coll;
	}
	
	// Splits the query into pages of batchSize and runs them in parallel on the query thread pool
	private DynamicObject[] getData(String entityName, String selectProperties, QFilter[] filters, String orderBy, int batchSize) 
		throws InterruptedException {
		// Counts the matching rows first so the page count is known before any task is submitted;
		// batchSize must be positive for the page arithmetic below.
		int total =  new SWCDataServiceHelper(entityName).count(filters);
		DynamicObject[] coll = null;
		int num = 1;
		
		// Ceiling division: 2,500 rows with batchSize 1,000 gives 2 full pages plus one partial
		// page, so num is 3. A total of 1,000 rows or fewer, including none, stays at one page.
		if (total > batchSize) {
			num = total / batchSize;
			if (total % batchSize > 0) {
				num++;
			}
		}
		
		// The latch holds one count per page and the same latch goes to every task; the wait below
		// ends when all counts are released or the time limit passes.
		final CountDownLatch latch = new CountDownLatch(num);
		List<Future<DynamicObject[]>> futureList = new ArrayList<>(num);
		for (int index = 0; index < num; index++) {
			int currPageIndex = index;
			int currPageSize = batchSize;
			MultithreadedQueryTask task = new MultithreadedQueryTask(entityName, selectProperties, filters, orderBy,
					currPageIndex, currPageSize, latch);
			// Each task gets its own page index and size, so pages are read independently and may
			// finish in any order.
			Future<DynamicObject[]> future = SWCThreadPoolFactory.getBizdataRecordQueryThreadpool().submit(task);
			futureList.add(future);
		}
		
		try {
			// On timeout any partial results are discarded and an empty array is returned rather
			// than null.
			boolean flag = latch.await(10, TimeUnit.MINUTES);
			if (!flag) {
				return new DynamicObject[] {};
			}
			// Futures are read in submission order, so the concatenated array keeps page order and
			// with it the orderBy sort across pages.
			for (Future<DynamicObject[]> future : futureList) {
				if (coll == null) {
					coll = future.get();
				} else {
					coll = (DynamicObject[]) ArrayUtils.addAll(coll, future.get());
				}
			}
		} catch (ExecutionException e) {
			log.error(e);
			// A single failed page aborts the whole batch: the cause is logged and rethrown as an
			// unchecked exception.
			throw new IllegalStateException(e);
		}
		return coll;
	}
	
	/**
	 * Unpaged single query that returns only the core value fields, without the salary file and
	 * organisation columns of the batched read.
	 */
	public DynamicObject[] getNonBizDataRecordDatasByIds(Set<Long> bizDataRecordIsSet){
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
		QFilter filter = new QFilter("bizdatarecord",QCP.in, bizDataRecordIsSet);
		String selectProperties = "id,bizitem,datavalue,bizdatarecord,currency";
		DynamicObject[] coll = helper.query(selectProperties, new QFilter[] {filter});
		return coll;
	}
	
}
