/*
 * Moves every row of t_hsas_calbizdatarel whose fisrecur is '0' into t_hsas_calnonbizdatarel,
 * adding to each row the payroll date of its hsas_calpayrolltask, then deletes the source rows and
 * switches off its own schedule. execute runs updateCalBizDataRel and then disableTask.
 * updateCalBizDataRel pages through the source table by ascending fid. For each page, queryData
 * reads the rows, payroll dates for task ids not yet seen are added to a map kept across pages,
 * and insertCalBizData then delCalBizData run inside one new transaction. A failed page is rolled
 * back and ends the run, and a page shorter than batchSize ends it normally.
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
 * 计算结果 业务数据关联关系 改造任务
 */
public class BizDataCalTaskRelTransTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(BizDataCalTaskRelTransTask.class);
    /**
     * Page size, used both as the TOP limit of the query and as the threshold that decides whether
     * another page is read.
     */
    private final static int batchSize = 1000;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Long startTime = System.currentTimeMillis();

        // Errors are logged and not rethrown, so the scheduler never sees a failure; rows from
        // pages that were not committed remain in the source table.
        try{
            updateCalBizDataRel();

        }catch (Exception ex){
            logger.error("BizDataCalTaskRelTransTask execute error:",ex);
        }finally {
            // Runs in finally so the job is switched off after one run whether the migration
            // finished or failed, and a later run needs the schedule re-enabled.
            disableTask();
        }
        logger.info("BizDataCalTaskRelTransTask total use time:{}",System.currentTimeMillis() - startTime);

    }

    /**
     * 关闭本任务
     */
    private void disableTask() {
        // taskId is inherited from AbstractTask; the job and its schedule are both disabled so the
        // scheduler neither fires nor keeps the schedule active.
        ScheduleManager service = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }

    private void updateCalBizDataRel(){
        // Cache of payroll task id to payroll date that lives for the whole run, so a task
        // referenced on many pages is looked up only once.
        Map<Long, Date> calTaskInfoMap = new HashMap<Long, Date>(16);

        // Keyset cursor: each page reads rows with fid strictly greater than the last fid of the
        // previous full page, starting from 0.
        long beforeFid = 0L;

        StringBuilder sbSql = new StringBuilder();
        // The SQL stays open after "fid >" so each page only appends the cursor value and the
        // ordering; the column order here must match the positional getters in queryData.
        sbSql.append("select top ").append(batchSize)
                .append(" fid,fbizdataid,fcaltasknumber,fcalperiodid,fcalpersonid,fbizitemid,fcaltaskid,fcreatorid,fcreatetime,fmodifierid,fmodifytime ")
                .append("from ").append("t_hsas_calbizdatarel")
                .append(" where fisrecur = '0' and fid > ");

        int currentCount = 1;
        while(true){
            logger.info("current page is:{}", currentCount);
            //结果集
            StringBuilder querysb = new StringBuilder();
            // Example: the first page reads "fid > 0 order by fid asc"; if its 1000th row has fid
            // 5123, the next page reads "fid > 5123".
            querysb.append(sbSql).append(beforeFid).append(" order by fid asc ");
            List<Map<String, Object>> queryList = queryData(querysb);

            Set<Long> calTaskIdSet = new HashSet<Long>(queryList.size());
            for(Map<String, Object> queryMap : queryList){
                Long calTaskId = (Long)queryMap.get("fcaltaskid");
                // Only ids missing from the cache are queried. An id whose task is not found never
                // enters the cache, so it is asked for again on later pages and its rows get a
                // null payroll date.
                if(calTaskInfoMap.get(calTaskId) == null){
                    calTaskIdSet.add(calTaskId);
                }
            }
            if(calTaskIdSet.size() > 0){
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
                QFilter filter = new QFilter("id", "in", calTaskIdSet);
                DynamicObjectCollection calTaskColl = helper.queryOriginalCollection("id,payrolldate", new QFilter[]{filter});
                if(calTaskColl != null && calTaskColl.size() > 0){
                    for(DynamicObject dynamicObject : calTaskColl){
                        calTaskInfoMap.put(dynamicObject.getLong("id"), dynamicObject.getDate("payrolldate"));
                    }
                }
            }

            // Insert and delete share one new transaction, so a page is either fully moved or left
            // untouched in the source table.
            TXHandle txHandle = TX.requiresNew();
            try{
                if(queryList.size() > 0){
                    //插入
                    insertCalBizData(queryList, calTaskInfoMap);
                    //删除
                    delCalBizData(queryList);
                }
            }catch (Exception ex){
                txHandle.markRollback();
                logger.error("BizDataCalTaskRelTransTask page migrate error:", ex);
                // Stops the whole migration at the first failed page; earlier pages stay
                // committed.
                return;
            }
            finally {
                txHandle.close();
            }
            // A full page may mean more rows follow, so the cursor advances to its last fid. A
            // short or empty page means the table is exhausted. Example: 1000 rows loop again, 437
            // rows finish the run.
            if(queryList != null && queryList.size() > 0 && queryList.size() >= batchSize){
                Map<String, Object> lastMap = queryList.get(queryList.size() - 1);
                beforeFid = (long)lastMap.get("fid");
            }else{
                return;
            }
            currentCount++;
        }
    }

    /**
     * 删除数据
     * @param queryList
     */
    private void delCalBizData(List<Map<String, Object>> queryList) {
        // Deletes by primary key only the fids that were read and inserted in the same
        // transaction.
        String delSql = "delete from t_hsas_calbizdatarel where fid = ?";
        List<Object[]> delList = new ArrayList<Object[]>(queryList.size());
        for(Map<String, Object> map : queryList){
            long fid = (long)map.get("fid");
            Object[] obj = new Object[1];
            obj[0] = fid;
            delList.add(obj);
        }
        DB.executeBatch(SWCConstants.SWC_ROUETE, delSql, delList);
    }

    /**
     * 插入数据
     * @param queryList
     */
    private void insertCalBizData(List<Map<String, Object>> queryList, Map<Long, Date> calTaskInfoMap) {
        // The new table has the same columns plus fpayrolldate, and the source fid is reused as
        // the new row's fid, so each moved row keeps its id.
        String insertSql = "insert into t_hsas_calnonbizdatarel(fid,fbizdataid,fcaltasknumber,fcalperiodid,fcalpersonid,fbizitemid,fcaltaskid,fpayrolldate,fcreatorid,fcreatetime,fmodifierid,fmodifytime)"
                + " values(?,?,?,?,?,?,?,?,?,?,?,?)";
        List<Object[]> insertList = new ArrayList<Object[]>(queryList.size());
        for(Map<String, Object> map : queryList){
            long fid = (long)map.get("fid");
            long fbizdataid = (long)map.get("fbizdataid");
            String fcaltasknumber = (String)map.get("fcaltasknumber");
            long fcalperiodid = (long)map.get("fcalperiodid");
            long fcalpersonid = (long)map.get("fcalpersonid");
            long fbizitemid = (long)map.get("fbizitemid");
            long fcaltaskid = (long)map.get("fcaltaskid");
            // Comes from the task cache rather than the row; null when the task was not found.
            Date fpayrolldate = calTaskInfoMap.get(fcaltaskid);
            long fcreatorid = (long)map.get("fcreatorid");
            Date fcreatetime = (Date)map.get("fcreatetime");
            long fmodifierid = (long)map.get("fmodifierid");
            Date fmodifytime = (Date)map.get("fmodifytime");
            Object[] obj = new Object[12];
            obj[0] = fid;
            obj[1] = fbizdataid;
            obj[2] = fcaltasknumber;
            obj[3] = fcalperiodid;
            obj[4] = fcalpersonid;
            obj[5] = fbizitemid;
            obj[6] = fcaltaskid;
            obj[7] = fpayrolldate;
            obj[8] = fcreatorid;
            obj[9] = fcreatetime;
            obj[10] = fmodifierid;
            obj[11] = fmodifytime;
            insertList.add(obj);
        }
        DB.executeBatch(SWCConstants.SWC_ROUETE, insertSql, insertList);
    }

    /**
     * 获取信息
     * @param querysb
     * @return
     */
    private List<Map<String, Object>> queryData(StringBuilder querysb) {
        // Runs with no bind parameters because the cursor value is a long concatenated into the
        // SQL.
        List<Map<String, Object>> queryList = DB.query(SWCConstants.SWC_ROUETE, querysb.toString(), new Object[0], new ResultSetHandler<List<Map<String, Object>>>() {
            @Override
            public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                // Sized to batchSize because the query returns at most that many rows.
                List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>(batchSize);
                while (rs.next()){
                    // Columns are read by position, in the order of the select list in
                    // updateCalBizDataRel.
                    long fid = rs.getLong(1);
                    long fbizdataid = rs.getLong(2);
                    String fcaltasknumber = rs.getString(3);
                    long fcalperiodid = rs.getLong(4);
                    long fcalpersonid = rs.getLong(5);
                    long fbizitemid = rs.getLong(6);
                    long fcaltaskid = rs.getLong(7);
                    long fcreatorid = rs.getLong(8);
                    // getTimestamp keeps the time of day, so copied create and modify times stay whole.
                    Date fcreatetime = rs.getTimestamp(9);
                    long fmodifierid = rs.getLong(10);
                    Date fmodifytime = rs.getTimestamp(11);
                    Map<String, Object> retMap = new HashMap<String, Object>(15);
                    retMap.put("fid",fid);
                    retMap.put("fbizdataid",fbizdataid);
                    retMap.put("fcaltasknumber",fcaltasknumber);
                    retMap.put("fcalperiodid",fcalperiodid);
                    retMap.put("fcalpersonid",fcalpersonid);
                    retMap.put("fbizitemid",fbizitemid);
                    retMap.put("fcaltaskid",fcaltaskid);
                    retMap.put("fcreatorid",fcreatorid);
                    retMap.put("fcreatetime",fcreatetime);
                    retMap.put("fmodifierid",fmodifierid);
                    retMap.put("fmodifytime",fmodifytime);
                    retList.add(retMap);
                }
                return retList;
            }
        });
        return queryList;
    }
}
