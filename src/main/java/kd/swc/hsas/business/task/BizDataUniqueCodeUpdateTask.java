/*
 * Gives recurring and non-recurring business data rows a business unique code, then puts a unique
 * index on that column in both tables. For each table, updateBizData pages through rows ordered by
 * identify number ascending and create time descending. queryData turns each row into its id and a
 * base code made of the identify number plus the business item id in hex. updateUniqueCode writes
 * one page of codes as a batch update, and rows after the first in a run sharing an identify
 * number get _1, _2 and so on appended. The task disables its own job and schedule whether or not
 * this succeeds.
 */
package kd.swc.hsas.business.task;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;

public class BizDataUniqueCodeUpdateTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(BizDataUniqueCodeUpdateTask.class);
    /**
     * Default page size for the paged query, and the starting capacity of the result list and map.
     */
    private static final int batchSize = 1000;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Long startTime = System.currentTimeMillis();
        try {
            updateBizData("t_hsas_nonrecurbizdata");
            updateBizData("t_hsas_recurbizdata");
            // Runs only after both tables are updated, because a unique index cannot be created
            // while duplicate codes remain. The IF NOT EXISTS check on KSQL_INDEXES makes a rerun
            // skip an index that already exists.
            addUniqueIndex();
        } catch (Exception e) {
            BizDataUniqueCodeUpdateTask.logger.error("BizDataUniqueCodeUpdateTask execute error:", e);
        } finally {
            // Runs even after an error, which is only logged and not rethrown, so the task is
            // disabled either way.
            this.disableTask();
        }
        BizDataUniqueCodeUpdateTask.logger.info("BizDataIdentifyNumberUpdateTask total use time:{}", System.currentTimeMillis() - startTime);
    }

    private void addUniqueIndex(){
        logger.info("start to add unique index nonrecurbizdata");
        String sql = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_TABNAME = 'T_HSAS_NONRECURBIZDATA' AND KSQL_INDNAME = 'IDX_HSAS_NONRECURBIZDATA_UNC') CREATE UNIQUE INDEX IDX_HSAS_NONRECURBIZDATA_UNC ON T_HSAS_NONRECURBIZDATA ( FBIZUNIQUECODE )";
        DB.execute(SWCConstants.SWC_ROUETE, sql);
        logger.info("end to add unique index nonrecurbizdata");

        logger.info("start to add unique index recurbizdata");
        sql = " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_TABNAME = 'T_HSAS_RECURBIZDATA' AND KSQL_INDNAME = 'IDX_HSAS_RECURBIZDATA_UNC') CREATE UNIQUE INDEX IDX_HSAS_RECURBIZDATA_UNC ON T_HSAS_RECURBIZDATA ( FBIZUNIQUECODE )";
        DB.execute(SWCConstants.SWC_ROUETE, sql);
        logger.info("end to add unique index recurbizdata");
    }
    private void updateBizData(String tableName) {
        logger.info("start to deal bizdata indentifyNumber：{}", tableName);
        // Lower bound for the next page: the identify number of the last row of the previous page.
        String beforeIdenNumStr = "";
        Map<Long, String> updateDataMap = new HashMap<>(batchSize);
        // Identify number of the previous row, used to detect a run of rows sharing one number.
        String tmpIdentifyNumber = "";
        StringBuilder sbSql = new StringBuilder();
        // Fixed tail of the query; each page appends the bound, the closing quote and the
        // ordering. Column order here must match the positional reads in queryData.
        sbSql.append(" fid,fidentifynumber,fbizitemid from ").append(tableName)
            .append(" where fidentifynumber >= '");
        int pageSize = batchSize;
        int currentCount = 1;
        while (true){
            logger.info("{} current page is:{}",tableName,currentCount);
            StringBuilder querysb = new StringBuilder();
            // The bound uses >=, so rows with the previous page's last identify number are read
            // again on the next page. Because tmpIdentifyNumber is reset between pages, that group
            // restarts at its first row and its codes are computed and written again.
            querysb.append("select top ").append(pageSize).append(sbSql).append(beforeIdenNumStr).append("' order by fidentifynumber asc,fcreatetime desc");
            List<Map<String, Object>> queryList = queryData(querysb);
            int index = 1;
            if (queryList != null && queryList.size() > 0){
                for (Map<String, Object> queryMap : queryList){
                    String identifyNumber = (String)queryMap.get("identifynumber");
                    // Example: three rows with identify number N and business item ids 255, 255
                    // and 16, in sort order, get the codes Nff, Nff_1 and N10_2. The newest row by
                    // create time keeps the plain code.
                    if (tmpIdentifyNumber.equals(identifyNumber)){
                        Long id = (Long)queryMap.get("id");
                        String bizuniquecode = (String)queryMap.get("bizuniquecode");
                        updateDataMap.put(id,bizuniquecode+"_"+index);
                        index++;
                    }else {
                        Long id = (Long)queryMap.get("id");
                        String bizuniquecode = (String)queryMap.get("bizuniquecode");
                        updateDataMap.put(id,bizuniquecode);
                        tmpIdentifyNumber = identifyNumber;
                        index = 1;
                    }
                }
            }
            // Each page is written before the next query, and the map is cleared so that later
            // pages do not resend rows from earlier ones.
            if (updateDataMap.size() > 0){
                updateUniqueCode(tableName,updateDataMap);
                updateDataMap.clear();
            }
            if (queryList != null){
                // A page shorter than the requested size, including an empty one, means the last
                // rows have been read.
                if (queryList.size() < pageSize){
                    return;
                }
                tmpIdentifyNumber = "";
                // If one identify number fills the whole page, this value does not change, so the
                // page is enlarged until it reaches past that identify number's group.
                String lastIdenNumStr = (String)queryList.get(queryList.size() - 1).get("identifynumber");
                if (lastIdenNumStr != null && lastIdenNumStr.equals(beforeIdenNumStr)){
                    pageSize = pageSize * 2;
                } else {
                    // Once a page ends on a new identify number, the page size goes back to
                    // batchSize.
                    pageSize = batchSize;
                }
                beforeIdenNumStr = lastIdenNumStr;
            }
            currentCount++;
        }
    }


    /**
     * Runs the page query and reads each row by position: column 1 is the id, column 2 the
     * identify number and column 3 the business item id. The base code is the identify number plus
     * Long.toHexString of the item id, so item 255 adds ff.
     */
    private List<Map<String, Object>> queryData(StringBuilder querysb){
        List<Map<String, Object>> queryList = (List)DB.query(SWCConstants.SWC_ROUETE, querysb.toString(), new Object[0],
                new ResultSetHandler<List<Map<String, Object>>>() {
                    @Override
                    public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                        List<Map<String,Object>> retList = new ArrayList<>(batchSize);
                        while(rs.next()) {
                            long id=rs.getLong(1);
                            String identifyNumber = rs.getString(2);
                            long bizItemId = rs.getLong(3);
                            Map<String,Object> retMap = new HashMap<>(2);
                            retMap.put("id",id);
                            retMap.put("identifynumber",identifyNumber);
                            retMap.put("bizuniquecode",identifyNumber + Long.toHexString(bizItemId));
                            retList.add(retMap);
                        }
                        return retList;
                    }
                });
        return queryList;
    }

    /**
     * Turns the id-to-code map into (code, id) pairs in placeholder order and runs one batch
     * update; a null or empty map makes no database call.
     */
    private void updateUniqueCode(String tableName,Map<Long, String> updateDataMap){
        String updateSql = "update " + tableName +" set fbizuniquecode = ? where fid = ?";
        List<Object[]> saveList = new ArrayList<>(10);
        if (updateDataMap != null && updateDataMap.size() > 0) {
            for (Map.Entry<Long, String> entry : updateDataMap.entrySet()) {
                Long id = entry.getKey();
                String bizuniquecode = entry.getValue();
                Object[] obj = new Object[]{bizuniquecode, id};
                saveList.add(obj);
            }
            DB.executeBatch(SWCConstants.SWC_ROUETE, updateSql, saveList);
        }
    }

    /**
     * Disables the job and schedule found through this task's inherited taskId, so the task does
     * not run again.
     */
    private void disableTask() {
        ScheduleManager service = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }
}
