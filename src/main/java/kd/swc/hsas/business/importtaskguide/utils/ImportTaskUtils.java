/*
 * Provides helpers for a salary data import flow. They turn Excel column letters into zero-based
 * indexes, and build and cache column-header descriptors for an import template. They also build
 * effective-date filters, update import task and verify record status and counts, report progress
 * to the app cache and background tasks, and fill temporary rows and item entries from parsed row
 * maps. In getColumnHeadList, template entries are split into per-type id sets, and addFixValue
 * and addItemValue resolve them into itemMap under type-prefixed keys. Those descriptors are then
 * emitted in template order with their column index. Both progress methods are static
 * synchronized, so their read-add-write steps run one at a time on this class within one JVM.
 */
package kd.swc.hsas.business.importtaskguide.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.common.enums.PresetItemEnum;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;
import kd.swc.hsbp.common.enums.WriteTaskTypeEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class ImportTaskUtils {

    /**
     * Prefixes put before an item id to build keys such as "sl1001", so ids from different item
     * entities stay apart in itemList, indexMap and itemMap; for non-fixed items the same string
     * is also stored as the descriptor's "key".
     */
    public static final String FIX  = "fix";
    public static final String FT = "ft";
    public static final String SL = "sl";
    public static final String BS = "bs";
    public static final String SP = "sp";

    /**
     * 获取某一列名对应的数字
     *
     * @param name excel列名（如 A、B、AA）
     * @return index 位置
     */
    public static int getExcelRowIndexByTitle(String name) {
        // Reads the letters as base-26 digits with A=1 and expects upper-case A to Z; for example
        // "AA" gives 1*26+1=27, so 26 is returned, "C" returns 2, and an empty string returns -1.
        int byteLength = name.length();
        int num = 0;
        for (int i = 0; i < byteLength; i++) {
            char c = name.charAt(i);
            num = num * 26 + (c - 65 + 1);
        }
        // num是从0开始的
        return num - 1;
    }
    
    /**
     * 获取预导入模板数据 
     * @param migrationTplId
     * @return
     */
    public static DynamicObject getMigrationTplData(Long migrationTplId, String fields, QFilter filter) {
        // Looks up one template row by id, with any extra filter ANDed onto the id condition, and
        // returns only the requested fields.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_migrationtpl");
        QFilter idFilter = new QFilter("id", "=", migrationTplId);
        if (filter != null) {
            idFilter.and(filter);
        }
        return helper.queryOne(fields, new QFilter[]{idFilter});
    }

    /**
     * 获取列名对象列表
     * @param migrationtplId 模板id
     * @return
     */
    public static List<Map<String,String>> getColumnHeadList(Long migrationtplId, Long importTaskId){
        List<Map<String,String>> columnHeadList = new ArrayList<Map<String,String>>(10);
        // The cache is used only when both ids are non-null and non-zero, under a key like "55_77"
        // (task id, then template id); a hit returns the deserialized JSON list at once, with no
        // database query.
        if(migrationtplId != null && migrationtplId != 0L && importTaskId != null && importTaskId != 0L) {
            //缓存处理
            String cacheKey = importTaskId + "_" + migrationtplId;
            ISWCAppCache appCache = SWCAppCache.get(cacheKey);
            String jsonString = (String)appCache.get("columnHeadList", String.class);
            if(SWCStringUtils.isNotEmpty(jsonString)) {
                columnHeadList = SerializationUtils.fromJsonString(jsonString, List.class);
                return columnHeadList;
            }
        }
        // Entries come back sorted by seq ascending, so itemList keeps the template's row order.
        DynamicObjectCollection list = getMigrationTplDataList(migrationtplId);
        // A template with no entries yields an empty list, and nothing is cached.
        if(list.size()==0) {
            return columnHeadList;
        }
        //key 为itemType+itemId
        List<String> itemList = new ArrayList<String>(10);
        //映射的项对象列表
        Map<String, Map<String, String>> itemMap = new HashMap<String, Map<String,String>>(list.size());
        //固定项
        Set<Long> fixSet = new HashSet<Long>(16);
        //取数项
        Set<Long> ftItemSet = new HashSet<Long>(16);
        //薪资项
        Set<Long> slItemSet = new HashSet<Long>(16);
        //支持项
        Set<Long> spItemSet = new HashSet<Long>(16);
        //业务项
        Set<Long> bsItemSet = new HashSet<Long>(16);
        //项id和excel列位置映射
        Map<String, Integer> indexMap = new HashMap<String, Integer>(16);
        for(DynamicObject obj : list) {
            String itemType = obj.getString("hsas_migrationtplent.itemtype");
            Long itemId = obj.getLong("hsas_migrationtplent.itemid");
            // Item type codes are "0" fixed, "4" fetch, "1" salary, "3" business and "2" support;
            // other codes are ignored. Each branch records the ordered key, the column index from
            // matchcolumn, and the id in its type set.
            if("0".equals(itemType)) { //固定项
                itemList.add(FIX + itemId);
                indexMap.put(FIX + itemId, getExcelRowIndexByTitle(obj.getString("hsas_migrationtplent.matchcolumn")));
                fixSet.add(itemId);
            }else if("4".equals(itemType)) {//取数项
                itemList.add(FT + itemId);
                indexMap.put(FT + itemId, getExcelRowIndexByTitle(obj.getString("hsas_migrationtplent.matchcolumn")));
                ftItemSet.add(itemId);
            }else if("1".equals(itemType)) {//薪资项
                itemList.add(SL + itemId);
                indexMap.put(SL + itemId, getExcelRowIndexByTitle(obj.getString("hsas_migrationtplent.matchcolumn")));
                slItemSet.add(itemId);
            }else if("3".equals(itemType)) {//业务项
                itemList.add(BS + itemId);
                indexMap.put(BS + itemId, getExcelRowIndexByTitle(obj.getString("hsas_migrationtplent.matchcolumn")));
                bsItemSet.add(itemId);
            }else if("2".equals(itemType)) {//支持项
                itemList.add(SP + itemId);
                indexMap.put(SP + itemId, getExcelRowIndexByTitle(obj.getString("hsas_migrationtplent.matchcolumn")));
                spItemSet.add(itemId);
            }
        }
        // Fixed items are resolved from the preset enum and the others from their own entities;
        // only ids that resolve get a descriptor in itemMap.
        addFixValue(fixSet,FIX,itemMap,"0");
        addItemValue(ftItemSet, FT, itemMap, "hsbs_fetchitem", "4");
        addItemValue(slItemSet, SL, itemMap, "hsbs_salaryitem", "1");
        addItemValue(bsItemSet, BS, itemMap, "hsbs_bizitem", "3");
        addItemValue(spItemSet, SP, itemMap, "hsbs_supportitem", "2");
        // If nothing resolved, an empty list is returned and nothing is cached.
        if(itemMap.size()==0) {
            return columnHeadList;
        }
        Integer columnIndex = null;
        Map<String,String> tempMap = null;
        for(String key : itemList) {
            tempMap = itemMap.get(key);
            // Keys with no resolved descriptor are dropped, so the result can be shorter than the
            // template entry list.
            if(tempMap==null) {
                continue;
            }
            columnIndex = indexMap.get(key);     
            // 记录列的索引
            tempMap.put("columnIndex", String.valueOf(columnIndex));
            columnHeadList.add(tempMap);
        }
        // The cache is written under the same id conditions and key format as the read at the top.
        if(migrationtplId != null && migrationtplId != 0L && importTaskId != null && importTaskId != 0L) {
            //缓存处理
            String cacheKey = importTaskId + "_" + migrationtplId;
            ISWCAppCache appCache = SWCAppCache.get(cacheKey);
            appCache.put("columnHeadList", SerializationUtils.toJsonString(columnHeadList));
        }
        return columnHeadList;
    }
    
    /**
     * 固定项值
     * @param itemSet
     */
    private static void addFixValue(Set<Long> itemSet, String itemKey, Map<String, Map<String, String>> itemMap, String itemType) {
        // An empty set returns at once. Otherwise each fixed id gets a descriptor with the preset
        // name, data type id, id, the temporary data field from getFixColumnKeyByItemId, and the
        // given item type.
        if(itemSet.size()==0) {
            return ;
        }
        Map<Long, PresetItemEnum> map = PresetItemEnum.getPresetItemEnumMap();
        PresetItemEnum itemEnum = null;
        Map<String,String> tempMap = null;
        for(Long itemId : itemSet) {
            itemEnum = map.get(itemId);
            tempMap = new HashMap<String,String>(16);
            tempMap.put("name", itemEnum.getItemName());
            tempMap.put("datatypeid", String.valueOf(itemEnum.getDataTypeId()));
            tempMap.put("id", String.valueOf(itemId));
            tempMap.put("key", getFixColumnKeyByItemId(itemId.toString()));
            tempMap.put("itemType", itemType);
            itemMap.put(itemKey+itemId, tempMap);
        }
    }
    
    /**
     * 获得固定字段key
     * @param itemId
     * @return
     */
    private static String getFixColumnKeyByItemId(String itemId) {
        // Maps a fixed item id to a temporary data field name. Ids 12 to 15 reuse the fields of
        // ids 1, 7, 8 and 9, and any other id gives null.
        String columnKey = null; 
        switch (itemId) {
            case "1":columnKey = "caltaskname";break;
            case "2":columnKey = "payrollgroup.name";break;
            case "3":columnKey = "payrollscene.name";break;
            case "4":columnKey = "periodtypename";break;
            case "5":columnKey = "periodname";break;
            case "6":columnKey = "paydate";break;
            case "7":columnKey = "empnumber";break;
            case "8":columnKey = "empname";break;
            case "9":columnKey = "filenumber";break;
            case "10":columnKey = "adminorgname";break;
            case "11":columnKey = "empgroupname";break;
            case "12":columnKey = "caltaskname";break;
            case "13":columnKey = "empnumber";break;
            case "14":columnKey = "empname";break;
            case "15":columnKey = "filenumber";break;
            case "16":columnKey = "workstartdate";break;
            default : break;
        }  
        return columnKey;
    }
    
    /**
     * 项值
     * @param itemSet
     */
    private static void addItemValue(Set<Long> itemSet, String itemKey, Map<String, Map<String, String>> itemMap, String entityId, String itemType) {
        // An empty set skips the query. Otherwise all ids are fetched in one "in" query, and ids
        // not found in the entity get no descriptor.
        if(itemSet.size()==0) {
            return ;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityId);
        String fields = "id,datatype.id,name";
        DynamicObjectCollection result = helper.queryOriginalCollection(fields, new QFilter[] {
                new QFilter("id", "in", itemSet)
        });
        
        Map<String,String> tempMap = null;
        for(DynamicObject obj : result) {
            tempMap = new HashMap<String,String>(16);
            tempMap.put("name", obj.getString("name"));
            tempMap.put("datatypeid", String.valueOf(obj.getLong("datatype.id")));
            tempMap.put("id", String.valueOf(obj.getLong("id")));
            // The descriptor key matches the itemMap key (prefix plus id), which is how
            // getColumnHeadList finds it again.
            tempMap.put("key", itemKey + obj.getLong("id"));
            tempMap.put("itemType", itemType);
            itemMap.put(itemKey + obj.getLong("id"), tempMap);
        }
    }

    /**
     * 获取导入模板项和列的映射表
     * @param migrationtplId 模板id
     * @return
     */
    private static DynamicObjectCollection getMigrationTplDataList(Long migrationtplId){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_migrationtpl");
        String fields = "hsas_migrationtplent.itemtype,hsas_migrationtplent.itemid,hsas_migrationtplent.matchcolumn";
        // Reads only the entry fields needed for the mapping: item type, item id and matched Excel
        // column.
        QFilter qFilter = new QFilter("id", "=", migrationtplId);
        return helper.queryOriginalCollection(fields, new QFilter[]{qFilter}, "hsas_migrationtplent.seq asc");
    }

    /**
     * 生效日期过滤器 
     * @param startDate
     * @param endDate
     * @return
     */
    public static QFilter getDateFilter(Date startDate, Date endDate) {
        // Moves the start to the beginning of its day and the end to the end of its day, so both
        // boundary days count in full.
        startDate = HandleProrationHelper.replaceDateTime(startDate, "00:00:00");
        endDate = HandleProrationHelper.replaceDateTime(endDate, "23:59:59");
        // 生效日期在归属期间内 
        QFilter dateFilter = new QFilter("bsed", "<=", endDate);
        QFilter filter2 = new QFilter("bsled", ">=", startDate);
        filter2.or(QFilter.isNull("bsled"));
        dateFilter.and(filter2);
        return dateFilter;
    }
    
    /**
     * 按临时数据条数更新导入任务状态
     * @param importTaskId
     */
    public static void updateImportTaskStatus(Long importTaskId) {
        //更新导入任务状态
        SWCDataServiceHelper temporaryHelper = new SWCDataServiceHelper("hsas_temporarydata");
        // With 0 temporary rows the status becomes "0". If every row has datastatus "5", the
        // status becomes "2"; for example 10 rows with 10 at "5". If only 7 of 10 are at "5", the
        // status is left unchanged and only the count is refreshed.
        QFilter importTaskFilter = new QFilter("importtask", "=", importTaskId);
        int count = temporaryHelper.count(new QFilter[] {importTaskFilter});
        if (count == 0) {
            updateImportTaskByDelete(importTaskId,"0",count);
            return;
        }
        QFilter importeFilter = new QFilter("datastatus", "=", "5");
        int writedCount = temporaryHelper.count(new QFilter[] {importTaskFilter, importeFilter});
        if (count == writedCount) {
            updateImportTaskByDelete(importTaskId,"2",count);
            return;
        }
        updateImportTaskByDelete(importTaskId,null,count);
    }
    
    /**
     * 更新导入任务状态（同时带出数据条数）
     * @param importTaskId
     * @param taskStatus
     * @param count
     */
    private static void updateImportTaskByDelete(Long importTaskId, String taskStatus, int count) {
        // Sets the status only when one is given, but always writes the row count, modify time and
        // current user before saving.
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_importtask");
        DynamicObject task = taskHelper.queryOne(importTaskId);
        if(taskStatus!=null) {
            task.set("taskstatus", taskStatus);
        }
        task.set("count", count);
        task.set("modifytime",new Date());
        task.set("modifier",RequestContext.get().getCurrUserId());
        taskHelper.updateOne(task);
    }
    
    /**
     * 更新导入任务状态
     * @param importTaskId
     * @param taskStatus
     */
    public static void updateImportTaskStatus(Long importTaskId, String taskStatus) {
        // Unlike the count-based overload, this always writes the given status and leaves the
        // stored count untouched.
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_importtask");
        DynamicObject task = taskHelper.queryOne(importTaskId);
        task.set("taskstatus", taskStatus);
        task.set("modifytime",new Date());
        task.set("modifier",RequestContext.get().getCurrUserId());
        taskHelper.updateOne(task);
    }
    
    /**
     * 更新预处理进度
     * @param successCount 成功条数
     * @param failCount 失败条数
     * @param verifyRecordId
     */
    public static synchronized boolean updatePreDaalProgress(int successCount, int failCount, Long verifyRecordId) {
        // Adds this batch to the stored counts, and finishes when success plus fail equals
        // totalcount, which also sets endtime and status "2". For example, stored 40/5 plus a
        // batch of 3/2 with a total of 100 gives 43/7, a sum of 50 and progress 50.
        boolean isFinish = false;
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_verifyrecord");
        String fields = "id,failcount,sucesscount,totalcount,endtime,status,modifytime";
        DynamicObject result = helper.queryOne(fields, verifyRecordId);
        int dbSuccCount = result.getInt("sucesscount") + successCount;
        int dbFailCount = result.getInt("failcount") + failCount;
        int sumCount = dbSuccCount + dbFailCount;
        int totalCount = result.getInt("totalcount");
        if(sumCount == totalCount) {
            isFinish = true;
            result.set("endtime", new Date());
            result.set("status", "2");
        }
        result.set("sucesscount", dbSuccCount);
        result.set("failcount", dbFailCount);
        result.set("modifytime", new Date());
        helper.updateOne(result);
        //用于向界面传递
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "datapredeal_cache_%s", verifyRecordId));
        appCache.put("successCount", dbSuccCount);
        appCache.put("failCount", dbFailCount);
        //后台任务进度
        ISWCAppCache bgAppCache = SWCAppCache.get(String.format(Locale.ROOT, "bggroud_taskid_%s", verifyRecordId));
        String bgTaskId = (String)bgAppCache.get("bgTaskId", String.class);
        // Progress is fed back only when a background task id is cached for the same verify record
        // id.
        if(SWCStringUtils.isNotEmpty(bgTaskId)) {
            int progress = 0;
            if(isFinish) {
                progress = 100;
            }else {
                // Integer division rounds down, and the result is held at 99 unless finished, so
                // 100 is only reported once sum equals total; for example 199 of 200 gives 99.
                progress = sumCount*100/totalCount;
                if(progress == 100) {
                    progress = 99; //全部完成才能为100%
                }
            }
            HRBackgroundTaskHelper.getInstance().feedbackProgress(bgTaskId, progress, "", null);
        }
        return isFinish;
    }
    
    /**
     * 批量修改进度
     * @param successCount
     * @param failCount
     * @param cacheKey
     * @param fileUrl
     */
    public static synchronized void updateImportDataProgress(int successCount, int failCount,String cacheKey, String fileUrl) {
        //用于向界面传递
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "import_cache_%s", cacheKey));
        // Counts here build up only in the cache, not in a database row; a missing value starts
        // from 0.
        Integer existSuccCount = (Integer)appCache.get("successCount", Integer.class);
        Integer existFailCount = (Integer)appCache.get("failCount", Integer.class);
        if(existSuccCount==null) {
            existSuccCount = 0;
        }
        if(existFailCount==null) {
            existFailCount = 0;
        }
        existSuccCount += successCount;
        existFailCount += failCount;
        appCache.put("successCount", existSuccCount);
        appCache.put("failCount", existFailCount);
        // A null fileUrl keeps any earlier cached value.
        if(fileUrl!=null) {
            appCache.put("fileUrl", fileUrl);
        }
        Integer sumCount = existSuccCount + existFailCount;
        //后台任务进度
        ISWCAppCache bgAppCache = SWCAppCache.get(String.format(Locale.ROOT, "bggroud_taskid_%s", cacheKey));
        String bgTaskId = (String)bgAppCache.get("bgTaskId", String.class);
        if(SWCStringUtils.isNotEmpty(bgTaskId)) {
            // A missing total is treated as 0, and a total of 0 returns before any progress is
            // computed or reported.
            Integer totalCount = bgAppCache.get("totalCount", Integer.class)==null ?Integer.valueOf(0):(Integer)bgAppCache.get("totalCount", Integer.class);
            if(totalCount==0) {
                return;
            }
            int progress = 0;
            // Integer.equals compares by value; for example 30 done of 120 gives 30*100/120 = 25.
            if(sumCount.equals(totalCount)) {
                progress = 100;
               
            }else {
                progress = sumCount*100/totalCount;
                if(progress == 100) {
                    progress = 99; //全部完成才能为100%
                }
            }
            HRBackgroundTaskHelper.getInstance().feedbackProgress(bgTaskId, progress, "", null);
        }
    }
    
    /**
     * Reads the cancel flag "isCancel_<id>" from the same "datapredeal_cache_<id>" region that
     * updatePreDaalProgress writes counts to; a missing flag means not cancelled.
     */
    public static boolean isCancelPreDeal(Long cacheKey) {
        String key = String.format(Locale.ROOT, "datapredeal_cache_%s", cacheKey);
        ISWCAppCache appCache = SWCAppCache.get(key);
        Boolean flag = (Boolean)appCache.get(String.format(Locale.ROOT, "isCancel_%s", cacheKey), Boolean.class);
        if(flag!=null && flag == true) {
            return true;
        }
        return false;
    }
    
    /**
     * 预导入失败元素
     * @param type
     * @param temporary
     * @param failType
     * @param faileTypeEnum
     * @param verifyRecordId
     * @return
     */
    public static DynamicObject getVerifyDetailObj(DynamicObjectType type, DynamicObject temporary, String failType,  ImportTaskFailMsgEnum faileTypeEnum, Long verifyRecordId){
        // Builds an unsaved failure detail row linked to the verify record and the temporary row.
        // It copies the employee name, file number and task name from the temporary row, takes the
        // fail code and error element from the enum, and sets the current user as both creator and
        // modifier.
        DynamicObject verifyObj = (DynamicObject)type.createInstance();
        verifyObj.set("verifyrecord", verifyRecordId);
        verifyObj.set("temporarydata", temporary.getLong("id"));
        verifyObj.set("creator", RequestContext.get().getCurrUserId());
        verifyObj.set("createtime", new Date());
        verifyObj.set("modifier", RequestContext.get().getCurrUserId());
        verifyObj.set("modifytime", new Date());
        verifyObj.set("name", temporary.getString("empname"));
        verifyObj.set("salaryfilenumber", temporary.getString("filenumber"));
        verifyObj.set("caltaskname", temporary.getString("caltaskname"));
        verifyObj.set("failtype", failType);
        verifyObj.set("failmsg", faileTypeEnum.getCode());
        verifyObj.set("errorelement", faileTypeEnum.getErrorElement());
        return verifyObj;
    }


    /**
     * 设置历史数据导入的默认数据
     * @param temporary
     * @param rowMap
     * @param adminOrgMap
     * @param hasWorkStartDate 是否包含"入职时间"列
     */
    public static void setTemporaryValueForHisDataImoport(DynamicObject temporary, Map<Integer, Object> rowMap,
            Map<String, DynamicObject> adminOrgMap, boolean hasWorkStartDate){
        // Row keys 0 to 10 follow fixed item ids 1 to 11 minus one, with key 9 used as the admin
        // org lookup key. A missing task name or employee group becomes a single space, and a
        // missing payroll scene becomes 0L.
        temporary.set("caltaskname", rowMap.get(0) == null ? " " : rowMap.get(0));
        temporary.set("payrollgroup", rowMap.get(1));
        temporary.set("payrollscene", rowMap.get(2) == null ? 0L : rowMap.get(2));
        temporary.set("periodtypename", rowMap.get(3));
        temporary.set("periodname", rowMap.get(4));
        temporary.set("paydate", rowMap.get(5));
        temporary.set("empnumber", rowMap.get(6));
        temporary.set("empname", rowMap.get(7));
        temporary.set("filenumber", rowMap.get(8));
        temporary.set("empgroupname", rowMap.get(10) == null ? " " : rowMap.get(10));
        // Key 11 is read only when the sheet has the work start date column.
        if(hasWorkStartDate) {
            temporary.set("workstartdate", rowMap.get(11));
        }
        // With no lookup map, or no match for the key 9 value, the admin org name and id stay
        // unset.
        if(adminOrgMap == null) {
            return;
        }
        DynamicObject adminOrg = adminOrgMap.get(rowMap.get(9));
        if(adminOrg != null) {
            temporary.set("adminorgname", adminOrg.getString("name"));
            temporary.set("adminorg", adminOrg.getLong("id"));
        }
    }


    /**
     * 设置数据查询的默认数据
     * @param temporary
     * @param rowMap
     */
    public static void setTemporaryValueForCommon(DynamicObject temporary, Map<Integer, Object> rowMap){
        // Keys 0 to 3 hold task name, employee number, name and file number, the fields of fixed
        // ids 12 to 15. Payroll group and scene come from keys -1 and -2, which
        // getExcelRowIndexByTitle never returns for upper-case letter names.
        temporary.set("caltaskname", rowMap.get(0));
        temporary.set("payrollgroup", rowMap.get(-1));
        temporary.set("payrollscene", rowMap.get(-2));
        temporary.set("empnumber", rowMap.get(1));
        temporary.set("empname", rowMap.get(2));
        temporary.set("filenumber", rowMap.get(3));
    }

    /**
     * 获取项目分录对象列表
     *
     * @param rowMap
     * @param columnIndexMap
     * @param entryType
     * @return
     */
    public static DynamicObjectCollection getItemEntryList(Map<Integer, Object> rowMap,
                                                           Map<Integer, List<Map<String, String>>> columnIndexMap,
                                                           EntityType entryType) {
        // Each column index can map to several item descriptors, and each gets its own entry with
        // the same cell value. Null cells are skipped, and seq counts only created entries from 0,
        // in the map's iteration order.
        DynamicObjectCollection itemEntryList = new DynamicObjectCollection();
        Object itemValue = null;
        DynamicObject item = null;
        int seq = 0;
        for(Map.Entry<Integer, List<Map<String, String>>> entry : columnIndexMap.entrySet()) {
            itemValue = rowMap.get(entry.getKey());
            if(itemValue == null) {
                continue;
            }
            for(Map<String, String> itemMap : entry.getValue()) {
                item = (DynamicObject)entryType.createInstance();
                item.set("itemvalue", itemValue);
                item.set("itemtype", itemMap.get("itemType"));
                item.set("seq", seq);
                // The "id", "datatypeid" and "itemType" keys are those written by addFixValue and
                // addItemValue, and both numbers are parsed from their string form.
                item.set("itemid", Long.valueOf(itemMap.get("id")));
                item.set("datatype", Long.valueOf(itemMap.get("datatypeid")));
                seq++;
                itemEntryList.add(item);
            }
        }
        return itemEntryList;
    }

    /**
     * 获取导入导出模板需要导出的固定列索引
     *
     * @return
     */
    public static Set<Integer> getExportTplRequireColumnSet(String writeTaskType){
        Set<Integer> requireFixColumnSet = new HashSet<>(16);
        // 历史数据导入必需固定列： 薪资组，期间类型，期间，员工工号，姓名
        if (WriteTaskTypeEnum.HISDATAIMPORT.getCode().equals(writeTaskType)){
            requireFixColumnSet.add(1);
            requireFixColumnSet.add(3);
            requireFixColumnSet.add(4);
            requireFixColumnSet.add(6);
            requireFixColumnSet.add(7);
        } else {
            // 其他导入必需固定列： 算薪任务，员工工号，姓名，薪资档案编号
            requireFixColumnSet.add(0);
            requireFixColumnSet.add(1);
            requireFixColumnSet.add(2);
            requireFixColumnSet.add(3);
        }
        return requireFixColumnSet;
    }
}
