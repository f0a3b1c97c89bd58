/*
 * Recomputes the usage count of each personal data record in t_hsas_bizdatarecord by summing the
 * usagecount of its hsas_nonrecurbizdata rows, and keeps its progress in an hsas_upgraderecord
 * entry identified by a fixed number. dealBizDataRecordData reads the progress entry, then pages
 * through records by ascending fid in pages of 1000. Each page goes through queryData, which also
 * collects the pages' fbsed dates, then a summing query, then updateBizDataCount in its own
 * transaction. The last committed fid and a success flag are saved back to the progress entry, and
 * execute then disables the task's job and schedule.
 */
package kd.swc.hsas.business.task;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;

/**
 * 个人数据记录，每次按1000行分页查询，累计非周期业务数据的使用次数，
 * 并更新到个人数据记录表，记录升级进度
 */
public class BizDataRecordUpgradeTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(BizDataRecordUpgradeTask.class);
    /**
     * Number of the hsas_upgraderecord entry that stores this upgrade's cursor, start time and
     * success flag.
     */
    private static final String BIZDATA_RECORED_USAGECOUNT = "bizdatarecord_usagecountupdate_hsas";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        logger.info("BizDataRecordUpgradeTask start");

        //累计并更新个人数据的使用次数
        dealBizDataRecordData();

        //关闭本任务
        disableTask();

        logger.info("BizDataRecordUpgradeTask end");
    }

    /**
     * 累计非周期业务数据的使用次数
     */
    private void dealBizDataRecordData(){
        // Reads the saved progress, so a rerun resumes after the last committed record instead of
        // starting over.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_upgraderecord");
        QFilter qFilter = new QFilter("number","=",BIZDATA_RECORED_USAGECOUNT);
        DynamicObject upgradeData = helper.queryOne("id,lastdataid,upgradetime,issuccess",new QFilter[]{qFilter});

        long lastFid = 0L;
        Date endDate = null;
        if(upgradeData != null){
            // lastdataid resumes the cursor. upgradetime bounds fcreatetime, so a rerun only
            // covers records that existed when the entry was first written.
            lastFid = upgradeData.getLong("lastdataid");
            endDate = upgradeData.getDate("upgradetime");
        }
        boolean isSuccess = true;
        try {
            //每次按1000条进行查询
            while (true){
                StringBuilder querySql = new StringBuilder();
                querySql.append("select top 1000 fid,fbsed from t_hsas_bizdatarecord where fid > ");
                querySql.append(lastFid);

                Object[] paramArr = new Object[0];
                // On the first run there is no progress entry, so no creation-time bound is added
                // and every record is eligible.
                if(endDate != null){
                    querySql.append("  and fcreatetime <= ? ");
                    paramArr = new Object[]{endDate};

                }
                querySql.append("  order by fid asc ");
                //查询结果集
                Set<Date> bsedSet = new HashSet<>(16);
                logger.info("querySql : {}", querySql.toString());
                List<Long> bizDateRecordIdList =  queryData(querySql,bsedSet,paramArr);
                // The loop ends only on an empty page, so a final short page is followed by one
                // more query that returns nothing.
                if(bizDateRecordIdList.size() == 0){
                    logger.info("bizDateRecordIdList is empty");
                    return;
                }
                //查询非周期业务数据进行累计
                SWCDataServiceHelper nonDataService = new SWCDataServiceHelper("hsas_nonrecurbizdata");
                // Limits the non-recurring rows to this page's records and to the fbsed dates
                // collected from the page by queryData.
                QFilter filter = new QFilter("bizdatarecord","in",bizDateRecordIdList);
                filter.and("bsed","in",bsedSet);
                DynamicObjectCollection nonBizDataColl = nonDataService.queryOriginalCollection("id,usagecount,bizdatarecord", new QFilter[]{filter});

                Map<Long,Integer> recordIdAndUseCountMap = new HashMap<>(16);
                // Sums usagecount per record. Example: record 7 with rows of usagecount 2 and 3
                // gets 5. Records with no matching rows are not in the map and keep their old
                // count.
                for(DynamicObject obj : nonBizDataColl){
                    Integer existUseCount = recordIdAndUseCountMap.get(obj.getLong("bizdatarecord"));
                    if(existUseCount == null)
                    {existUseCount = 0;}

                    existUseCount += obj.getInt("usagecount");
                    recordIdAndUseCountMap.put(obj.getLong("bizdatarecord"),existUseCount);
                }

                //更新数据
                updateBizDataCount(recordIdAndUseCountMap);

                // Advances only after the page's update is committed, so on failure lastFid still
                // points at the last good page.
                lastFid = bizDateRecordIdList.get(bizDateRecordIdList.size() - 1);

            }
        }catch (Exception ex){

            logger.error("dealBizDataRecordData error",ex);
            isSuccess = false;
        }finally {
            // A new progress entry takes the current time as upgradetime. An existing entry keeps
            // its original upgradetime, so the fcreatetime bound stays fixed across reruns.
            if(upgradeData == null){
                upgradeData = helper.generateEmptyDynamicObject();
                upgradeData.set("number",BIZDATA_RECORED_USAGECOUNT);
                upgradeData.set("upgradetime",new Date());
                upgradeData.set("issuccess",isSuccess);
                upgradeData.set("lastdataid",lastFid);
            }else{
                upgradeData.set("issuccess", isSuccess);
                upgradeData.set("lastdataid",lastFid);
            }
            helper.saveOne(upgradeData);
        }
    }

    /**
     * 更新个人数据的统计信息
     * @param recordIdAndUseCountMap
     */
    private void updateBizDataCount(Map<Long, Integer> recordIdAndUseCountMap) throws Exception {
        String updateSql = " update t_hsas_bizdatarecord set fusagecount = ? , fmodifytime = ?  where fid = ? ";

        // All rows of one batch share the same modify time.
        List<Object[]> updateParamList = new ArrayList<>(recordIdAndUseCountMap.size());
        Date modifyTime = new Date();
        for(Map.Entry<Long, Integer> entry : recordIdAndUseCountMap.entrySet()){
            Object[] param = {entry.getValue(),modifyTime, entry.getKey()};
            updateParamList.add(param);
        }

        // Each page commits in its own new transaction. On error it is rolled back and rethrown so
        // the paging loop stops and the progress is saved as unsuccessful.
        TXHandle  txHandle = TX.requiresNew();
        try {
            DB.executeBatch(SWCConstants.SWC_ROUETE, updateSql, updateParamList);
        }catch (Exception ex){
            logger.error("updateBizDataCount error",ex);
            txHandle.markRollback();
            throw new Exception(ex);
        }finally {
            txHandle.close();
        }

    }

    /**
     * 查询个人数据数据
     * @param querysb
     * @param bsedSet
     * @param paramArr
     * @return
     */
    private List<Long> queryData(StringBuilder querysb, Set<Date> bsedSet, Object[] paramArr) {
        List<Long> queryList =  DB.query(SWCConstants.SWC_ROUETE, querysb.toString(), paramArr, new ResultSetHandler< List<Long>>() {
            @Override
            public  List<Long> handle(ResultSet rs) throws Exception {
                // Fills bsedSet as a side effect. The caller passes a fresh set for each page, so
                // dates from earlier pages do not reach the next filter.
                List< Long> retList = new ArrayList<Long>(1000);
                while (rs.next()){
                    long fid = rs.getLong("fid");
                    retList.add(fid);
                    bsedSet.add(rs.getDate("fbsed"));
                }
                return retList;
            }
        });

        return queryList;
    }


    /**
     * 关闭本任务
     */
    private void disableTask() {
        // taskId is inherited from AbstractTask; disabling both the job and its schedule keeps the
        // upgrade from running again automatically.
        ScheduleManager service = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }
}
