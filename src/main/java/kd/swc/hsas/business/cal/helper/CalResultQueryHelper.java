/*
 * Reads payroll calculation results and the business data that was consumed to produce them. One
 * path pages the primary keys of a query entity and then loads the chosen fields for those keys.
 * Another path pivots result-table entry rows into a map per person or per result-table id, keyed
 * by item id, and uses metadata from getCalItemMap to pick each item's value column. The
 * request-map path first validates the input and resolves person ids to result-table ids. It then
 * loads the salary-to-business-item links with their segment dates and sorts the business items
 * into four groups. For each group it loads the consumed records keyed "personId@bizItemId", and
 * finally filters each link's candidates by date and reduces them by consume method.
 */
package kd.swc.hsas.business.cal.helper;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRQueryEntityHelper;
import kd.sdk.swc.hsas.common.enums.SalaryItemTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizConsumeMethodEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDateUtils;
import kd.swc.hsbp.common.util.SWCListUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 薪资核算结果查询帮助类
 */
public class CalResultQueryHelper {

    /**
     * Traces the start and end of the request path and its loaders, and records any exception
     * caught there.
     */
    private static final Log LOGGER = LogFactory.getLog(CalResultQueryHelper.class);

    /**
     * Entity key whose metadata getQueryEntityType loads; both paged person queries run against
     * this query entity.
     */
    private static final String HSAS_SALARYCALRESULTQUERY = "hsas_salarycalresultquery";
    /**
     * Value of a business item's attitemtype that sends an attendance item to the summary set in
     * splitItemType; every other value sends it to the detail set.
     */
    private static final String ATTITEMTYPE_SUMMARY = "1";// 考勤项目分组 考勤
    private static final String ATTITEMTYPE_DETAIL = "0"; // 考勤项目分组 考勤明细
    /**
     * Serves several roles: classification "1" marks an attendance item, cycle "1" marks a
     * recurring item, and as a cycle-type argument it selects the recurring or summary entities.
     */
    private static final String CYCLE_YES = "1";
    /**
     * Passed as the cycle-type argument to select the non-recurring and attendance-detail
     * entities.
     */
    private static final String CYCLE_NO = "0";

    /**
     * 查询薪资核算结果查询实体的主键
     * 
     * @param qFilters 过滤条件
     * @param orderBys 排序
     * @param start 起始行
     * @param limit 返回结果数
     * @return 主键列表
     */
    public List<Long> getCalPersonIds(QFilter[] qFilters, String orderBys, int start, int limit) {
        // Paging by start and limit happens here, on keys only, so each page counts persons rather
        // than joined rows.
        List<Object> pkObjList = HRQueryEntityHelper.getInstance().queryAllPkByKSql(this.getQueryEntityType(), qFilters, orderBys,start,limit);
        // Starts as an empty list, so a null key result still returns an empty list instead of
        // null.
        List<Long> pkList = Lists.newArrayListWithExpectedSize(16);
        if (pkObjList != null) {
            // Each key goes through toString and Long.parseLong; a key whose text is not a whole
            // number throws NumberFormatException.
            pkList = pkObjList.stream().map(obj -> Long.parseLong(obj.toString())).collect(Collectors.toList());
        }
        return pkList;
    }
     
    /**
     * 查询薪资核算结果明细数据<br>
     * 列表的所有字段见动态实体的引用字段<br>
     * 先按过滤条件分页查询主键，再按主键查询明细<br>
     * 
     * @param calPersonFields 查询字段
     * @param qFilters 过滤条件
     * @param orderBys 排序
     * @param start 起始行
     * @param limit 返回结果数
     * @return
     */
    public DynamicObjectCollection getCalPersonInfos(List<String> calPersonFields,
        QFilter[] qFilters, String orderBys, int start,  int limit) {
        // Keys are fetched first so that the requested page is applied to persons before any
        // detail fields are joined in.
        List<Long> pkList = this.getCalPersonIds(qFilters, orderBys, start, limit);
        // The keys are already paged, so the second query passes start 0 and limit -1 to return
        // every row for them.
        return this.getCalPersonInfos(calPersonFields, pkList, orderBys, 0, -1); 
    }
    
    /**
     * 按主键查询薪资核算结果明细数据<br>
     * 列表的所有字段见动态实体的引用字段<br>
     * 
     * 返回结果数 limit<br>
     * 小于等于0为返回全部结果
     * 
     * @param calPersonFields 查询字段
     * @param pkList 主键列表
     * @param orderBys 排序
     * @param start 起始行
     * @param limit 返回结果数
     * @return
     */
    public DynamicObjectCollection getCalPersonInfos(List<String> calPersonFields, List<Long> pkList,
        String orderBys,int start, int limit) {
        // Fields are joined with commas, so ["id","name"] becomes "id,name".
        String selectProperties = String.join(",", calPersonFields); 
        QFilter qFilter = new QFilter("id", QCP.in, pkList);
        DynamicObjectCollection coll = null;
        boolean isLimitCount = true;
        // A limit of zero or less clears the flag; per the method's own doc comment, this returns
        // all matching rows.
        if (limit <= 0) {
        	isLimitCount = false;
        }
        // The data set is closed by try-with-resources once it has been copied into a plain
        // collection.
        try (
                DataSet dataSet = HRQueryEntityHelper.getInstance().getQueryDataSet(getQueryEntityType(),
                    selectProperties, new QFilter[] {qFilter},orderBys,isLimitCount,start,limit)){
        	coll =  ORM.create().toPlainDynamicObjectCollection(dataSet);
        }
        return coll;
    }
    /**
     * 查询薪资项目结果和薪资项目对应的核算项目结果
     * @param pkList 核算名单ID
     * @param itemType 项目类型
     * @param itemIdList 项目ID列表
     * @return 
     *      key calperson id
     *      value : {
     *          key: item id,value: item value
     *      }
     */
    public Map<Long, Map<Long, Object>> getCalResult(List<Long> pkList, String itemType,
        List<Long> itemIdList) {
        // Item metadata is loaded first because buildEntryData reads each item's storageType from
        // it to choose the value column.
        Map<Long, Map<String, Object>> itemInfoMap = this.getCalItemMap(itemType, itemIdList);
        Map<Long, Map<Long, Object>> resultMap = this.buildEntryData("calpersonid", pkList, itemType, itemIdList,
            itemInfoMap);
        return resultMap;
    }
    
    /**
     * 查询薪资项目结果和薪资项目对应的核算项目结果
     * @param pkList 核算名单ID
     * @param itemType 项目类型
     * @param itemInfoMap
     * @return 
     *      key calperson id
     *      value : {
     *          key: item id,value: item value
     *      }
     */
    public Map<Long, Map<Long, Object>> getCalResult(List<Long> pkList, String itemType,
        Map<Long, Map<String, Object>> itemInfoMap) {
        // A null metadata map returns an empty result without running any query.
        if (itemInfoMap == null) {
            return new HashMap<>(16);
        }
        // The item ids come from the metadata keys, so only items that have metadata are queried.
        List<Long> itemIdList = new ArrayList<>(itemInfoMap.keySet());
        Map<Long, Map<Long, Object>> resultMap = this.buildEntryData("calpersonid", pkList, itemType, itemIdList,
            itemInfoMap);
        return resultMap;
    }
    
    /**
     * Pivots result-table entry rows into keyValue → (itemId → value); keyField is the column that
     * groups the rows, "calpersonid" or "id". The item type code fixes the item field, the value
     * fields and the select list through SalaryItemTypeEnum.
     */
    private Map<Long, Map<Long, Object>> buildEntryData(String keyField, List<Long> pkList, String itemType,
        List<Long> itemIds, Map<Long, Map<String, Object>> itemInfoMap) {
        SalaryItemTypeEnum itemEnum = SalaryItemTypeEnum.getEnumByCode(itemType);
        // Restricts the entry rows to the requested items, while the key filter restricts them to
        // the requested persons or tables.
        QFilter entryFilter = new QFilter(itemEnum.getWholeItemFieldCode(), QCP.in, itemIds);
        QFilter keyFilter = new QFilter(keyField,QCP.in, pkList);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hsas_caltable");
        Map<Long, Map<Long, Object>> dataMap = new HashMap<>(itemIds.size());
        
        String selectProperties = itemEnum.getSelectProperties();
        // The proration index column is added only for salary and basic items, because the loop
        // below reads it to choose one row per item.
        if (itemEnum == SalaryItemTypeEnum.ITEMSL) {
            selectProperties +=",hsas_caltableentry.slprorationindex";
        }else if (itemEnum == SalaryItemTypeEnum.ITEMBS) {
            selectProperties +=",hsas_calbsentry.bsprorationindex";
        }  
        try (
            DataSet dataSet = helper.queryDataSet(
            "QueryServiceHelper.hsas_caltable", selectProperties,
            new QFilter[] {keyFilter, entryFilter})) {
            Long keyId;
            Long itemId; 
            Map<Long, Object> rowMap = null;
            String storageType; 
            // Highest basic-item proration index seen so far for each key and item; only the
            // ITEMBS branch reads or writes it.
            Map<Long, Map<Long, Integer>> allProrationIndexMap = new HashMap<>(16);
            for (Row row : dataSet) {
                keyId = row.getLong(keyField);
                // The inner map is created before any skip check, so a key whose rows are all
                // skipped still appears with an empty map.
                rowMap = dataMap.get(keyId);
                if (rowMap == null) {
                    rowMap = new HashMap<>(16);
                    dataMap.put(keyId, rowMap);
                }
                itemId = row.getLong(itemEnum.getWholeItemFieldCode());
               
                // For salary items only the row with segment index 0 is kept; rows with indexes 0,
                // 1 and 2 yield the value from index 0.
                if (itemEnum == SalaryItemTypeEnum.ITEMSL) {
                    //薪资项目结果只取分段数为0的值
                    if (row.getInteger("hsas_caltableentry.slprorationindex") != 0) {
                        continue;
                    }
                }else if (itemEnum == SalaryItemTypeEnum.ITEMBS) {
                    //核算基础项目取分段数最大的值
                    Map<Long, Integer> prorationIndexMap = allProrationIndexMap.computeIfAbsent(keyId,key->new HashMap<>(16));
                    int prorationIndex = prorationIndexMap.getOrDefault(itemId, 0);
                    int newIndex = row.getInteger("hsas_calbsentry.bsprorationindex");
                    if (newIndex < prorationIndex) {
                        continue;
                    }
                    prorationIndexMap.put(itemId, newIndex); 
                }
                    
                // storageType selects which typed value column holds the item's value;
                // MapUtils.getString yields null when the item has no metadata.
                storageType = MapUtils.getString(itemInfoMap.get(itemId), "storageType");
                // For item types other than salary and basic items, every row is written, so the
                // last row read for a key and item wins.
                rowMap.put(itemId,
                    row.get(itemEnum.getWholeValueFieldCode(storageType)));
            }
        } 
        return dataMap;
    }
    
    /**
     * 查询薪资项目结果和薪资项目对应的核算项目结果 key为核算结果表ID
     * @param pkList 核算结果表ID
     * @param itemType 项目类型
     * @param itemIdList 项目ID列表
     * @return 
     *      key caltable id
     *      value : {
     *          key: item id,value: item value
     *      }
     */
    public Map<Long, Map<Long, Object>> getCalResultByCalTableId(List<Long> pkList, String itemType,
        List<Long> itemIdList) {
        Map<Long, Map<String, Object>> itemInfoMap = this.getCalItemMap(itemType, itemIdList);
        // Same pivot as getCalResult, but grouped by the result-table id instead of the person id.
        Map<Long, Map<Long, Object>> resultMap = this.buildEntryData("id", pkList, itemType, itemIdList, itemInfoMap);
        return resultMap;
    } 
    /**
     * 查询薪资项目结果和薪资项目对应的核算项目结果 key为核算结果表ID
     * @param pkList 核算结果表ID
     * @param itemType 项目类型
     * @param itemInfoMap
     * @return 
     *      key caltable id
     *      value : {
     *          key: item id,value: item value
     *      }
     */
    public Map<Long, Map<Long, Object>> getCalResultByCalTableId(List<Long> pkList, String itemType,
        Map<Long, Map<String, Object>> itemInfoMap) {
        // A null metadata map returns an empty result without running any query.
        if (itemInfoMap == null) {
            return new HashMap<>(16);
        }
        List<Long> itemIdList = new ArrayList<>(itemInfoMap.keySet());
        Map<Long, Map<Long, Object>> resultMap = this.buildEntryData("id", pkList, itemType, itemIdList, itemInfoMap);
        return resultMap;
    }
    
    /**
     * Loads item metadata as itemId → {number, name, storageType, showType, uniqueCode, scale, …}
     * from the entity that the type enum names. For basic items, scale comes from scalelimit and
     * no dataround is stored. For ITEMFT, scale and dataround are stored but no datalength. Every
     * other type stores all three. buildEntryData reads storageType from this map.
     */
    public Map<Long, Map<String, Object>> getCalItemMap(String itemType, List<Long> itemIdList) {
        
        SalaryItemTypeEnum itemTypeEnum = SalaryItemTypeEnum.getEnumByCode(itemType);
        HRBaseServiceHelper itemSlHelper = new HRBaseServiceHelper(itemTypeEnum.getEntityCode());
        QFilter qFilter = new QFilter("id", QCP.in, itemIdList);
        String selectProperties =
            "id,number,name,uniquecode,datatype.showtype,datatype.storagetype";
        // The extra columns depend on the type, and the puts below read only the columns selected
        // here; adding a put means adding its column in the matching branch.
        if (SalaryItemTypeEnum.ITEMBS.getCode().equals(itemType)) {
            selectProperties += ",scalelimit";
        }else if (SalaryItemTypeEnum.ITEMFT.getCode().equals(itemType)) {
            selectProperties += ",dataprecision.scale,dataround.id";
        } else {
            selectProperties += ",dataprecision.scale,dataround.id,datalength";
        }     
        DynamicObject[] itemDys = itemSlHelper.query(selectProperties, qFilter.toArray());
        Map<Long, Map<String, Object>> resultMap = new HashMap<>(itemIdList.size());
        Long itemId;
        Map<String, Object> itemInfoMap;
        for (DynamicObject item : itemDys) {
            itemId = item.getLong("id");
            // Rows sharing an id write into the same inner map, so later rows overwrite earlier
            // values.
            itemInfoMap = resultMap.get(itemId);
            if (itemInfoMap == null) {
                itemInfoMap = new HashMap<>(16);
                resultMap.put(itemId, itemInfoMap);
            }
            itemInfoMap.put("number", item.getString("number"));
            itemInfoMap.put("name", item.getString("name"));
            itemInfoMap.put("storageType", item.getString("datatype.storagetype"));
            itemInfoMap.put("showType", item.getString("datatype.showtype"));
            itemInfoMap.put("uniqueCode", item.getString("uniquecode"));
            if (SalaryItemTypeEnum.ITEMBS.getCode().equals(itemType)) {
                itemInfoMap.put("scale", item.getInt("scalelimit"));
            } else {
                itemInfoMap.put("scale", item.getInt("dataprecision.scale"));
                itemInfoMap.put("dataround", item.getLong("dataround.id"));
                if (!SalaryItemTypeEnum.ITEMFT.getCode().equals(itemType)) {
                    itemInfoMap.put("datalength", item.getInt("datalength"));
                } 
            } 
        }
        return resultMap;
    }
    
    private QueryEntityType getQueryEntityType() {
        // The cast assumes the metadata registered under this key is a query entity; any other
        // entity type throws ClassCastException.
        QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType(HSAS_SALARYCALRESULTQUERY);
        return queryEntityType;
    }
    
    
    /**
     * 获取核算结果表薪酬项目与业务数据关联关系的核算结果
     * @param requestMap
     * @return
     */
    public Map<String, Object> getSalaryItemRelBizItemResult(Map<String, Object> requestMap) {
        // The request holds calPersonIdList, isNeedProrationDate, an optional salaryItemIdList,
        // bizDataPropList and bizItemPropIdList. The response holds success, message and data.
        // data is a list of {calPersonId, itemRelList}, with one entry per requested person in
        // request order.
        LOGGER.info("getSalaryItemRelBizItemResult start");
        Map<String, Object> responseMap = new HashMap<>(16);
        // On invalid input checkParam has already filled success, message and data, so the
        // response is returned as is.
        if (!checkParam(requestMap, responseMap)) {
            return responseMap;
        }
        LOGGER.info("requestMap = {}", requestMap.toString());
        try {
            // These casts are unchecked; a value of the wrong type fails later with
            // ClassCastException, which the catch below turns into a failed response.
            List<Long> calPersonIdList = (List<Long>) requestMap.get("calPersonIdList");
            List<Long> salaryItemIdList = (List<Long>) requestMap.get("salaryItemIdList");
            Boolean isNeedProrationDate = (Boolean) requestMap.get("isNeedProrationDate");

            List<Long> calTableIdList = getCalTableIdList(calPersonIdList);

            // Output parameter: getCalTableSlBsRelData adds the id of every linked business item
            // to this set.
            Set<Long> bizItemIdSet = new HashSet<>(16);
            Map<Long, List<Map<String, Object>>> slBsRelInfoMap =
                getCalTableSlBsRelData(calTableIdList, salaryItemIdList, isNeedProrationDate,
                    bizItemIdSet);
            // With no links at all, every person still gets an entry with an empty itemRelList,
            // and the call reports success.
            if (slBsRelInfoMap.size() == 0) {
                responseMap.put("success", Boolean.TRUE);
                responseMap.put("message", null);
                responseMap.put("data", buildEmptyDataList(calPersonIdList));
                return responseMap;
            }
            DynamicObjectCollection bizDataList = getBizItemInfoData(bizItemIdSet);
            Set<Long> recBizItemIdSet = new HashSet<>(16);
            Set<Long> nonRecBizItemIdSet = new HashSet<>(16);
            Set<Long> attItemSumIdSet = new HashSet<>(16);
            Set<Long> attItemIdSet = new HashSet<>(16);

            // splitItemType fills the four id sets and returns bizItemId → consume method, which
            // the reducers use below.
            Map<Long, String> bizItemMap =
                splitItemType(bizDataList, recBizItemIdSet, nonRecBizItemIdSet, attItemSumIdSet,
                    attItemIdSet);

            // The two optional property lists default to empty, so the loaders never receive null.
            List<String> bizDataPropList = (List<String>) requestMap.get("bizDataPropList");
            if (bizDataPropList == null) {
                bizDataPropList = new ArrayList<>(0);
            }
            List<Long> bizItemPropIdList = (List<Long>) requestMap.get("bizItemPropIdList");
            if (bizItemPropIdList == null) {
                bizItemPropIdList = new ArrayList<>(0);
            }

            // All four loaders key their results by "personId@bizItemId", the same key that
            // handleBizDataResult builds from a link.
            Map<String, List<Map<String, Object>>> recBizDataMap = getBizDataMap(recBizItemIdSet,
                calPersonIdList, bizDataPropList, bizItemPropIdList, CYCLE_YES);
            Map<String, List<Map<String, Object>>> nonRecBizDataMap = getBizDataMap(
                nonRecBizItemIdSet, calPersonIdList, bizDataPropList, bizItemPropIdList, CYCLE_NO);
            Map<String, List<Map<String, Object>>> attrBizDataSumMap =
                getAttrBizData(attItemSumIdSet, calPersonIdList, CYCLE_YES);
            Map<String, List<Map<String, Object>>> attrBizDataDetailMap =
                getAttrBizData(attItemIdSet, calPersonIdList, CYCLE_NO);

            List<Map<String, Object>> dataList = new ArrayList<>(calPersonIdList.size());
            Map<String, Object> dataMap = null;
            List<Map<String, Object>> relDataList = null;
            List<Map<String, Object>> itemRelList = null;
            // A person with no link rows gets an empty itemRelList instead of being left out.
            for (Long calPersonId : calPersonIdList) {
                relDataList = slBsRelInfoMap.get(calPersonId);
                dataMap = new HashMap<>(2);
                dataMap.put("calPersonId", calPersonId);
                if (relDataList == null) {
                    dataMap.put("itemRelList", new ArrayList<>(0));
                    dataList.add(dataMap);
                    continue;
                }
                itemRelList = new ArrayList<>(10);
                // splitItemType puts each business item into exactly one of the four sets, so only
                // the map built from that set can hold entries under this link's key; the other
                // three calls return early. The attendance maps pass true so that dates are
                // checked against the attendance period.
                for (Map<String, Object> temMap : relDataList) {

                    handleBizDataResult(temMap, recBizDataMap, itemRelList, isNeedProrationDate,
                        false, bizItemMap);

                    handleBizDataResult(temMap, nonRecBizDataMap, itemRelList, isNeedProrationDate,
                        false, bizItemMap);

                    handleBizDataResult(temMap, attrBizDataSumMap, itemRelList, isNeedProrationDate,
                        true, bizItemMap);

                    handleBizDataResult(temMap, attrBizDataDetailMap, itemRelList,
                        isNeedProrationDate, true, bizItemMap);
                }
                dataMap.put("itemRelList", itemRelList);
                dataList.add(dataMap);
            }

            responseMap.put("success", Boolean.TRUE);
            responseMap.put("message", null);
            responseMap.put("data", dataList);
            LOGGER.info("getSalaryItemRelBizItemResult end");
            return responseMap;
        } catch (Exception ex) {
            LOGGER.error("getSalaryItemRelBizItemResult error.", ex);
            responseMap.put("success", Boolean.FALSE);
            responseMap.put("message", ex.getMessage());
            responseMap.put("data", null);
            return responseMap;
        }
    }

    /**
     * Builds the key "calPersonId@bizItemId", for example "1001@2002", and filters the candidate
     * records with isMatchCondition. For AVE and SUM, every matching record is added. For MIN,
     * MAX, NEWEST and EARLIEST, one record is picked from the matches. Any other consume method
     * collects the matches but adds nothing, because matchMap stays null.
     */
    private void handleBizDataResult(Map<String, Object> slBsRelMap,
        Map<String, List<Map<String, Object>>> bizDataMap, List<Map<String, Object>> itemRelList,
        Boolean isNeedProrationDate, boolean isAttrItem, Map<Long, String> bizItemMap) {

        String dataKey = slBsRelMap.get("calPersonId") + "@" + slBsRelMap.get("bizItemId");
        List<Map<String, Object>> tempList = bizDataMap.get(dataKey);
        // No records under this key means this map is not the link's group, or no data was
        // consumed, so nothing is added.
        if (SWCListUtils.isEmpty(tempList)) {
            return;
        }
        Long bizItemId = (Long) slBsRelMap.get("bizItemId");
        String consumeMethod = bizItemMap.get(bizItemId);
        List<Map<String, Object>> bizDataList = new ArrayList<>(tempList.size());
        for (Map<String, Object> temMap : tempList) {
            if (!isMatchCondition(temMap, slBsRelMap, isAttrItem, bizItemMap)) {
                continue;
            }
            if (BizConsumeMethodEnum.AVE.getCode().equals(consumeMethod)
                || BizConsumeMethodEnum.SUM.getCode().equals(consumeMethod)) {
                addItemRelListData(slBsRelMap, itemRelList, isNeedProrationDate, temMap);
            } else {
                bizDataList.add(temMap);
            }
        }
        // When every candidate failed the date check, or all were added directly for AVE and SUM,
        // there is nothing to reduce.
        if (bizDataList.size() == 0) {
            return;
        }
        Map<String, Object> matchMap = null;
        if (BizConsumeMethodEnum.MIN.getCode().equals(consumeMethod)) {
            matchMap = getMinValueObj(bizDataList);
        } else if (BizConsumeMethodEnum.MAX.getCode().equals(consumeMethod)) {
            matchMap = getMaxValueObj(bizDataList);
        } else if (BizConsumeMethodEnum.NEWEST.getCode().equals(consumeMethod)) {
            matchMap = getNewEstObj(bizDataList, isAttrItem);
        } else if (BizConsumeMethodEnum.EARLIEST.getCode().equals(consumeMethod)) {
            matchMap = getEarliestObj(bizDataList, isAttrItem);
        }
        if (matchMap == null) {
            return;
        }
        addItemRelListData(slBsRelMap, itemRelList, isNeedProrationDate, matchMap);
    }

    /**
     * Merges the link and a data record into a new map that is added to itemRelList. The record is
     * put last, so its values win on any shared key. The new map keeps the shared record maps from
     * being changed. Working fields are removed, and the segment dates are kept only when the
     * caller asked for them.
     */
    private void addItemRelListData(Map<String, Object> slBsRelMap,
        List<Map<String, Object>> itemRelList, Boolean isNeedProrationDate,
        Map<String, Object> temMap) {
        Map<String, Object> itemRelMap = new HashMap<>(16);

        itemRelMap.putAll(slBsRelMap);
        itemRelMap.putAll(temMap);
        
        itemRelMap.remove("calPersonId");
        itemRelMap.remove("bsed");
        itemRelMap.remove("attStartDate");
        itemRelMap.remove("attEndDate");
        // The unboxing is safe only because checkParam rejects a null isNeedProrationDate before
        // this path runs.
        if (!isNeedProrationDate) {
            itemRelMap.remove("startDate");
            itemRelMap.remove("endDate");
        }
        itemRelList.add(itemRelMap);
    }

    /**
     * Picks the record with the earliest date: the attendance start for attendance items,
     * otherwise bsed. The strict comparison keeps the first record on ties.
     */
    private Map<String, Object> getEarliestObj(List<Map<String, Object>> bizDataList,
        boolean isAttrItem) {
        Map<String, Object> earliestMap = null;
        Date earliestDate = null;
        for (Map<String, Object> tempMap : bizDataList) {
            Date tempDate = null;
            if (isAttrItem) {
                tempDate = (Date) tempMap.get("attStartDate");
            } else {
                tempDate = (Date) tempMap.get("bsed");
            }
            if (earliestDate == null) {
                earliestDate = tempDate;
                earliestMap = tempMap;
                continue;
            }
            // For records dated d1 before d2 in list order, compareTo(d1, d2) is negative, so d1
            // is kept; d2 replaces it only when it is strictly earlier.
            if (earliestDate.compareTo(tempDate) > 0) {
                earliestDate = tempDate;
                earliestMap = tempMap;
            }
        }

        return earliestMap;
    }

    /**
     * Picks the record with the latest date: the attendance end for attendance items, otherwise
     * bsed. The strict comparison keeps the first record on ties.
     */
    private Map<String, Object> getNewEstObj(List<Map<String, Object>> bizDataList,
        boolean isAttrItem) {
        Map<String, Object> newEstMap = null;
        Date newEstDate = null;
        for (Map<String, Object> tempMap : bizDataList) {
            Date tempDate = null;
            if (isAttrItem) {
                tempDate = (Date) tempMap.get("attEndDate");
            } else {
                tempDate = (Date) tempMap.get("bsed");
            }
            if (newEstDate == null) {
                newEstDate = tempDate;
                newEstMap = tempMap;
                continue;
            }
            if (newEstDate.compareTo(tempDate) < 0) {
                newEstDate = tempDate;
                newEstMap = tempMap;
            }
        }

        return newEstMap;
    }

    /**
     * Picks the record with the largest itemValue, keeping the first on ties. Values must be
     * BigDecimal, so text or date values throw ClassCastException, which the request method
     * catches.
     */
    private Map<String, Object> getMaxValueObj(List<Map<String, Object>> bizDataList) {
        BigDecimal maxValue = null;
        Map<String, Object> maxObjMap = null;
        for (Map<String, Object> tempMap : bizDataList) {
            BigDecimal tempVal = (BigDecimal) tempMap.get("itemValue");
            if (maxValue == null) {
                maxValue = tempVal;
                maxObjMap = tempMap;
                continue;
            }
            if (tempVal.compareTo(maxValue) > 0) {
                maxValue = tempVal;
                maxObjMap = tempMap;
            }
        }
        return maxObjMap;
    }

    /**
     * Picks the record with the smallest itemValue, keeping the first on ties. As with the
     * maximum, the values must be BigDecimal.
     */
    private Map<String, Object> getMinValueObj(List<Map<String, Object>> bizDataList) {
        BigDecimal minValue = null;
        Map<String, Object> minObjMap = null;
        for (Map<String, Object> tempMap : bizDataList) {
            BigDecimal tempVal = (BigDecimal) tempMap.get("itemValue");
            if (minValue == null) {
                minValue = tempVal;
                minObjMap = tempMap;
                continue;
            }
            if (tempVal.compareTo(minValue) < 0) {
                minValue = tempVal;
                minObjMap = tempMap;
            }
        }
        return minObjMap;
    }

    /**
     * Decides whether a record applies to a link's segment from startDate to endDate. Attendance
     * records must lie inside the segment. Recurring records must overlap it. Non-recurring
     * records must start inside it, although with NEWEST or EARLIEST in a segment past index 0 any
     * start up to the segment end is accepted.
     */
    private boolean isMatchCondition(Map<String, Object> temMap, Map<String, Object> slBsRelMap,
        boolean isAttrItem, Map<Long, String> bizItemMap) {

        Date endDate = (Date) slBsRelMap.get("endDate");
        Date startDate = (Date) slBsRelMap.get("startDate");

        // For an attendance record, a segment from the 1st to the 30th accepts an attendance
        // period from the 5th to the 20th. It rejects a period from the 25th of the previous month
        // to the 10th, because the segment starts after that period starts.
        if (isAttrItem) {
            Date attStartDate = (Date) temMap.get("attStartDate");
            Date attEndDate = (Date) temMap.get("attEndDate");
            if (SWCDateUtils.after(startDate, attStartDate)
                || SWCDateUtils.before(endDate, attEndDate)) {
                return false;
            }
            return true;
        }

        Date bsed = (Date) temMap.get("bsed");
        Date bsled = (Date) temMap.get("bsled");
        // isRecu is set only by getBizDataMap; attendance records never reach this line because
        // the branch above returns first.
        boolean isRecu = (Boolean) temMap.get("isRecu");
        // Rejected when the record starts after the segment ends, or ends before the segment
        // starts; a null bsled counts as open-ended.
        if (isRecu) {
            if (SWCDateUtils.after(bsed, endDate)
                || (bsled != null && SWCDateUtils.before(bsled, startDate))) {
                return false;
            }
            return true;
        }

        Long bizItemId = (Long) slBsRelMap.get("bizItemId");
        String consumeMethod = bizItemMap.get(bizItemId);
        // Unboxed below; getCalTableSlBsRelData always stores it from getInt.
        Integer prorationIndex = (Integer) slBsRelMap.get("prorationIndex");
        if (!SWCDateUtils.after(bsed, endDate)) {
            // With prorationIndex 0 and SUM, a record starting inside the segment passes and one
            // starting before it fails; with index 2 and NEWEST, both pass.
            if (prorationIndex > 0 && (BizConsumeMethodEnum.NEWEST.getCode().equals(consumeMethod)
                || BizConsumeMethodEnum.EARLIEST.getCode().equals(consumeMethod))) {
                return true;
            }
            if (!SWCDateUtils.before(bsed, startDate)) {
                return true;
            }
            return false;
        }
        return false;

    }

    /**
     * Sorts each business item into one of four sets. Classification "1" marks an attendance item,
     * which goes to the summary set when attitemtype is "1" and to the detail set otherwise. Any
     * other classification goes to the recurring set when cycle is "1" and to the non-recurring
     * set otherwise. The returned map records every item's consume method.
     */
    private Map<Long, String> splitItemType(DynamicObjectCollection bizDataList,
        Set<Long> recBizItemIdSet, Set<Long> nonRecBizItemIdSet, Set<Long> attItemSumIdSet,
        Set<Long> attItemIdSet) {
        Map<Long, String> bizItemMap = new HashMap<>(16);
        for (DynamicObject bizItem : bizDataList) {
            bizItemMap.put(bizItem.getLong("id"), bizItem.getString("consumemethod"));
            if (CYCLE_YES.equals(bizItem.getString("classification"))) {
                if (ATTITEMTYPE_SUMMARY.equals(bizItem.getString("attitemtype"))) {
                    attItemSumIdSet.add(bizItem.getLong("id"));
                } else {
                    attItemIdSet.add(bizItem.getLong("id"));
                }
            } else {
                if (CYCLE_YES.equals(bizItem.getString("cycle"))) {
                    recBizItemIdSet.add(bizItem.getLong("id"));
                } else {
                    nonRecBizItemIdSet.add(bizItem.getLong("id"));
                }
            }
        }
        return bizItemMap;
    }

    /**
     * Works in three steps. Link rows come from two relation entities, filtered by person, item
     * and actualcomsume "1". They are inverted into dataId → list of keys, because one record can
     * feed several persons or items. The records are then loaded and converted, and each is filed
     * under each of its keys. The first parameter carries non-recurring ids when cycleType is
     * CYCLE_NO.
     */
    private Map<String, List<Map<String, Object>>> getBizDataMap(Set<Long> recBizItemIdSet,
        List<Long> calPersonIdList, List<String> bizDataPropList, List<Long> bizItemPropIdList,
        String cycleType) {
        LOGGER.info("getBizDataMap start,cycleType = {}", cycleType);
        // An empty id set returns an empty map without querying.
        if (recBizItemIdSet.size() == 0) {
            return new HashMap<>(0);
        }
        QFilter filter = new QFilter("calpersonid", QCP.in, calPersonIdList);
        filter.and("bizitem.id", QCP.in, recBizItemIdSet);
        filter.and("actualcomsume", QCP.equals, "1");
        SWCDataServiceHelper helper = null;
        if (CYCLE_YES.equals(cycleType)) {
            helper = new SWCDataServiceHelper("hsas_calbizdatarel");
        } else {
            helper = new SWCDataServiceHelper("hsas_calnonbizdatarel");
        }
        String fields = "calpersonid,bizitem.id,bizdataid";
        DynamicObjectCollection calBizDataRelList =
            helper.queryOriginalCollection(fields, new QFilter[] {filter});

        // The same helper is reused by switching its entity name, and the unchanged filter and
        // fields must therefore exist on both relation entities.
        if (CYCLE_YES.equals(cycleType)) {
            helper.setEntityName("hsas_calbsnocntrel");
        } else {
            helper.setEntityName("hsas_noncalbsnocntrel");
        }
        calBizDataRelList.addAll(helper.queryOriginalCollection(fields, new QFilter[] {filter}));
        Map<Long, List<String>> bizDataMap = new HashMap<>(16);
        List<String> tempList = null;
        for (DynamicObject obj : calBizDataRelList) {
            // Record 77 linked to person 1 and to person 2 for item 5 gives 77 → ["1@5", "2@5"].
            tempList = bizDataMap.get(obj.getLong("bizdataid"));
            if (tempList == null) {
                tempList = new ArrayList<>(10);
                bizDataMap.put(obj.getLong("bizdataid"), tempList);
            }
            tempList.add(obj.getLong("calpersonid") + "@" + obj.getLong("bizitem.id"));
        }
        if (bizDataMap.size() == 0) {
            LOGGER.info("bizDataMap is empty");
            return new HashMap<>(0);
        }
        LOGGER.info("bizDataMap : {}", bizDataMap.toString());
        // The filter is replaced here so that the record query matches on record id rather than on
        // person and item.
        filter = new QFilter("id", QCP.in, bizDataMap.keySet());
        if (CYCLE_YES.equals(cycleType)) {
            helper.setEntityName("hsas_recurbizdata");
        } else {
            helper.setEntityName("hsas_nonrecurbizdata");
        }
        StringBuilder fieldsSb = new StringBuilder();
        // datavalue and currency.id are always needed for the value map, so they are added only
        // when the caller has not already listed them.
        if (!bizDataPropList.contains("datavalue")) {
            fieldsSb.append("datavalue,");
        }
        if (!bizDataPropList.contains("currency.id")) {
            fieldsSb.append("currency.id,");
        }
        // Recurring records also load their property entry rows, which getBizItemPropMap reads.
        if (CYCLE_YES.equals(cycleType)) {
            fieldsSb.append("id,bizitem.datatype.id,bsed,bsled,"
                + "recurbizpropentry,recurbizpropentry.bizitemprop,recurbizpropentry.propdatavalue");
        } else {
            fieldsSb.append("id,bizitem.datatype.id,bsed,bsled");
        }
        // Caller fields are appended after a comma, so ["a","b"] turns the select list into
        // "…,bsed,bsled,a,b".
        if (bizDataPropList.size() > 0) {
            fields = fieldsSb.append(',').append(String.join(",", bizDataPropList)).toString();
        } else {
            fields = fieldsSb.toString();
        }

        // Ordered by bsed descending, so each key's list runs from newest to oldest; the pickers
        // keep the first record on equal dates.
        DynamicObject[] bizDataList = helper.query(fields, new QFilter[] {filter}, "bsed desc");
        Map<String, List<Map<String, Object>>> recBizDataMap = new HashMap<>(bizDataList.length);
        Map<String, Object> tempMap = null;
        List<Map<String, Object>> tempBizist = null;
        for (DynamicObject obj : bizDataList) {
            tempMap = new HashMap<>(16);
            tempMap.put("currencyId", obj.getLong("currency.id"));
            tempMap.put("bizDataId", obj.getLong("id"));
            tempMap.put("dataTypeId", obj.getLong("bizitem.datatype.id"));
            tempMap.put("bsed", obj.getDate("bsed"));
            tempMap.put("bsled", obj.getDate("bsled"));
            tempMap.put("itemValue",
                dealValue(obj.getString("datavalue"), obj.getLong("bizitem.datatype.id")));

            // Both property maps are always present, though possibly empty, so every merged result
            // carries the same keys.
            tempMap.put("bizDataPropMap", getBizDataPropMap(bizDataPropList, obj));
            if (CYCLE_YES.equals(cycleType)) {
                tempMap.put("bizItemPropMap", getBizItemPropMap(bizItemPropIdList, obj));
                tempMap.put("isRecu", true);
            } else {
                tempMap.put("isRecu", false);
                tempMap.put("bizItemPropMap", new HashMap<>(0));
            }

            // Never null, because every loaded id came from the keys of bizDataMap.
            tempList = bizDataMap.get(obj.getLong("id"));
            for (String dataKey : tempList) {
                tempBizist = recBizDataMap.get(dataKey);
                if (tempBizist == null) {
                    tempBizist = new ArrayList<>(10);
                    recBizDataMap.put(dataKey, tempBizist);
                }
                // One map instance is shared by all keys of a record; addItemRelListData copies it
                // rather than changing it.
                tempBizist.add(tempMap);
            }
        }

        LOGGER.info("getBizDataMap end,cycleType = {}", cycleType);
        return recBizDataMap;
    }

    /**
     * Keeps only the requested property ids from the record's property entries and converts each
     * value by the property's own data type. With no ids requested, or no entries, the method
     * returns an empty map.
     */
    private Map<Long, Object> getBizItemPropMap(List<Long> bizItemPropIdList,
        DynamicObject obj) {
        if (SWCListUtils.isEmpty(bizItemPropIdList)) {
            return new HashMap<>(0);
        }
        Map<Long, Object> bizItemPropMap = new HashMap<>(bizItemPropIdList.size());
        DynamicObjectCollection propDataList = obj.getDynamicObjectCollection("recurbizpropentry");
        if (propDataList.size() == 0) {
            return new HashMap<>(0);
        }
        for (DynamicObject temp : propDataList) {
            if (!bizItemPropIdList.contains(temp.getLong("bizitemprop.id"))) {
                continue;
            }
            bizItemPropMap.put(temp.getLong("bizitemprop.id"), dealValue(temp.getString("propdatavalue"),
                temp.getLong("bizitemprop.datatype.id")));
        }
        return bizItemPropMap;
    }

    /**
     * Copies each requested field of the record as read, keyed by the field name exactly as the
     * caller wrote it.
     */
    private Map<String, Object> getBizDataPropMap(List<String> bizDataPropList, DynamicObject obj) {
        if (SWCListUtils.isEmpty(bizDataPropList)) {
            return new HashMap<>(0);
        }
        Map<String, Object> bizDataPropMap = new HashMap<>(bizDataPropList.size());
        for (String field : bizDataPropList) {
            bizDataPropMap.put(field, obj.get(field));
        }
        return bizDataPropMap;
    }

    /**
     * Converts stored text by data type. Amount and numeric text becomes BigDecimal, so "12.50"
     * becomes 12.50, while unparsable text throws NumberFormatException. Date text is parsed as
     * yyyy-MM-dd; on failure the error is logged and null is returned. Any other type is returned
     * unchanged.
     */
    private Object dealValue(String value, long dataTypeId) {
        Object result = null;
        if ((DataTypeEnum.AMOUNT.getDbId() == dataTypeId)
            || (DataTypeEnum.NUMBERIC.getDbId() == dataTypeId)) {
            result = new BigDecimal(value);
        } else if (DataTypeEnum.DATE.getDbId() == dataTypeId) {
            try {
                result = SWCDateTimeUtils.parseDate(value, "yyyy-MM-dd");
            } catch (ParseException e) {
                LOGGER.error("dealValue error", e);
            }
        } else {
            result = value;
        }
        return result;
    }

    private DynamicObjectCollection getBizItemInfoData(Set<Long> bizItemIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        QFilter filter = new QFilter("id", QCP.in, bizItemIdSet);
        // Selects the columns splitItemType reads: classification, attitemtype, cycle and
        // consumemethod.
        String fields = "id,datatype.id,classification,attitemtype,cycle,consumemethod";
        DynamicObjectCollection bizDataList =
            helper.queryOriginalCollection(fields, new QFilter[] {filter});
        return bizDataList;
    }

    /**
     * Builds the response data for the case with no links: one entry per person, each with an
     * empty itemRelList.
     */
    private List<Map<String, Object>> buildEmptyDataList(List<Long> calPersonIdList) {
        List<Map<String, Object>> dataList = new ArrayList<>(calPersonIdList.size());
        Map<String, Object> tempMap = null;
        for (Long calPersonId : calPersonIdList) {
            tempMap = new HashMap<>(2);
            tempMap.put("calPersonId", calPersonId);
            tempMap.put("itemRelList", new ArrayList<>(0));
            dataList.add(tempMap);
        }
        return dataList;
    }

    /**
     * Runs two queries on the result table. The first reads the salary-to-basic links, limited to
     * salaryItemIdList when it is given. The second reads the salary result rows for the linked
     * salary items with their segment dates. They are joined on
     * "personId@salaryItemId@prorationIndex", for example "1001@30@2", and the result is grouped
     * by person while bizItemIdSet is filled.
     */
    private Map<Long, List<Map<String, Object>>> getCalTableSlBsRelData(List<Long> calTableIdList,
        List<Long> salaryItemIdList, Boolean isNeedProrationDate, Set<Long> bizItemIdSet) {
        LOGGER.info("getCalTableSlBsRelData start");

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", QCP.in, calTableIdList);
        // A null or empty salaryItemIdList keeps the links of every salary item.
        if (!SWCListUtils.isEmpty(salaryItemIdList)) {
            filter.and("hsas_calslbsrelentry.slitem.id", QCP.in, salaryItemIdList);
        }

        String fields = "id,calpersonid,hsas_calslbsrelentry.slitem.id,"
            + "hsas_calslbsrelentry.bsitem.id,hsas_calslbsrelentry.relprorationindex";
        DynamicObjectCollection slBsRelDataList =
            helper.queryOriginalCollection(fields, new QFilter[] {filter});
        if (slBsRelDataList.size() == 0) {
            LOGGER.info("slBsRelDataList is empty");
            return new HashMap<>(0);
        }
        // The distinct linked salary items limit the second query to result rows that a link can
        // match.
        Set<Long> slItemIdSet = slBsRelDataList.stream()
            .map(obj -> obj.getLong("hsas_calslbsrelentry.slitem.id")).collect(Collectors.toSet());

        filter = new QFilter("id", QCP.in, calTableIdList);
        filter.and("hsas_caltableentry.salaryitem.id", QCP.in, slItemIdSet);
        fields = "id,calpersonid,hsas_caltableentry.salaryitem.id,"
            + "hsas_caltableentry.slstartdate,hsas_caltableentry.slenddate,hsas_caltableentry.slprorationindex";
        DynamicObjectCollection slResultList =
            helper.queryOriginalCollection(fields, new QFilter[] {filter});
        // Collectors.toMap throws IllegalStateException when two result rows share a key; the
        // request method catches it.
        Map<String, DynamicObject> slResultMap =
            slResultList.stream()
                .collect(Collectors
                    .toMap(
                        obj -> obj.getLong("calpersonid") + "@"
                            + obj.getLong("hsas_caltableentry.salaryitem.id") + "@"
                            + obj.getInt("hsas_caltableentry.slprorationindex"),
                        obj -> obj));

        Map<Long, List<Map<String, Object>>> slBsRelInfoMap = new HashMap<>(16);
        List<Map<String, Object>> tempList = null;
        Map<String, Object> tempMap = null;
        DynamicObject slResult = null;
        String groupKey = null;
        for (DynamicObject tempObj : slBsRelDataList) {
            tempList = slBsRelInfoMap.get(tempObj.getLong("calpersonid"));
            if (tempList == null) {
                tempList = new ArrayList<>(10);
                slBsRelInfoMap.put(tempObj.getLong("calpersonid"), tempList);
            }
            bizItemIdSet.add(tempObj.getLong("hsas_calslbsrelentry.bsitem.id"));

            tempMap = new HashMap<>(16);
            tempMap.put("calPersonId", tempObj.getLong("calpersonid"));
            tempMap.put("salaryItemId", tempObj.getLong("hsas_calslbsrelentry.slitem.id"));

            tempMap.put("bizItemId", tempObj.getLong("hsas_calslbsrelentry.bsitem.id"));
            tempMap.put("prorationIndex", tempObj.getInt("hsas_calslbsrelentry.relprorationindex"));

            // The index is read with getLong here and getInt in the map key; both render the same
            // digits, so the keys match.
            groupKey = tempObj.getLong("calpersonid") + "@"
                + tempObj.getLong("hsas_calslbsrelentry.slitem.id") + "@"
                + tempObj.getLong("hsas_calslbsrelentry.relprorationindex");
            slResult = slResultMap.get(groupKey);
            // A link without a matching result row gets null start and end dates.
            if (slResult != null) {
                tempMap.put("startDate", slResult.getDate("hsas_caltableentry.slstartdate"));
                tempMap.put("endDate", slResult.getDate("hsas_caltableentry.slenddate"));

            } else {
                tempMap.put("startDate", null);
                tempMap.put("endDate", null);
            }

            tempList.add(tempMap);
        }

        LOGGER.info("getCalTableSlBsRelData end");
        return slBsRelInfoMap;
    }

    /**
     * Maps person ids to their calresultid, in query order and with duplicates kept.
     */
    private List<Long> getCalTableIdList(List<Long> calPersonIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", QCP.in, calPersonIdList);
        DynamicObjectCollection calPersonDataList =
            helper.queryOriginalCollection("id,calresultid", new QFilter[] {filter});
        return (List<Long>) calPersonDataList.stream().map(obj -> obj.getLong("calresultid"))
            .collect(Collectors.toList());
    }

    /**
     * Runs its checks in order: a null or empty request, an empty person list, a null date flag,
     * then more than 500 persons. The first failure fills a localized message and returns false.
     * 500 ids pass and 501 are rejected.
     */
    private boolean checkParam(Map<String, Object> requestMap, Map<String, Object> responseMap) {
        if (requestMap == null || requestMap.size() == 0) {
            responseMap.put("success", Boolean.FALSE);
            responseMap.put("message", ResManager.loadKDString("接口入参对象集合为空",
                "CalResultQueryHelper_0", "swc-hsas-business", new Object[] {}));
            responseMap.put("data", null);
            return false;
        }
        List<Long> calPersonIdList = (List<Long>) requestMap.get("calPersonIdList");
        Boolean isNeedProrationDate = (Boolean) requestMap.get("isNeedProrationDate");
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            responseMap.put("success", Boolean.FALSE);
            responseMap.put("message", ResManager.loadKDString("核算名单ID集合为空",
                "CalResultQueryHelper_1", "swc-hsas-business", new Object[] {}));
            responseMap.put("data", null);
            return false;
        }
        if (isNeedProrationDate == null) {
            responseMap.put("success", Boolean.FALSE);
            responseMap.put("message", ResManager.loadKDString("是否返回分段日期为空",
                "CalResultQueryHelper_2", "swc-hsas-business", new Object[] {}));
            responseMap.put("data", null);
            return false;
        }
        if (calPersonIdList.size() > 500) {
            responseMap.put("success", Boolean.FALSE);
            responseMap.put("message", ResManager.loadKDString("核算名单ID参数个数每批不能超过500",
                "CalResultQueryHelper_3", "swc-hsas-business", new Object[] {}));
            responseMap.put("data", null);
            return false;
        }
        return true;
    }

    /**
     * Mirrors getBizDataMap for attendance data. It uses the summary entities for CYCLE_YES and
     * the detail entities otherwise, keys by attbizitem, reads values from typed columns and adds
     * the attendance period. The property maps are always empty, and no bsed or isRecu is set, so
     * only attendance handling may read these records.
     */
    private Map<String, List<Map<String, Object>>> getAttrBizData(Set<Long> attItemSumIdSet,
        List<Long> calPersonIdList, String type) {
        LOGGER.info("getAttrBizData start,type = {}", type);
        // An empty id set returns an empty map without querying.
        if (attItemSumIdSet.size() == 0) {
            return new HashMap<>(0);
        }
        QFilter filter = new QFilter("calpersonid", QCP.in, calPersonIdList);
        filter.and("attbizitem.id", QCP.in, attItemSumIdSet);
        filter.and("actualcomsume", QCP.equals, "1");
        SWCDataServiceHelper helper = null;
        if (CYCLE_YES.equals(type)) {
            helper = new SWCDataServiceHelper("hsas_calattbizdatarel");
        } else {
            helper = new SWCDataServiceHelper("hsas_calattbsdetailrel");
        }
        String fields = "calpersonid,attbizitem.id,attbizdataid";
        DynamicObjectCollection calAttrBizDataRelList =
            helper.queryOriginalCollection(fields, new QFilter[] {filter});

        if (CYCLE_YES.equals(type)) {
            helper.setEntityName("hsas_calattnocntrel");
        } else {
            helper.setEntityName("hsas_calattdetnocntrel");
        }
        calAttrBizDataRelList.addAll(helper.queryOriginalCollection(fields, new QFilter[] {filter}));
        Map<Long, List<String>> bizDataMap = new HashMap<>(16);
        List<String> tempList = null;
        for (DynamicObject obj : calAttrBizDataRelList) {
            tempList = bizDataMap.get(obj.getLong("attbizdataid"));
            if (tempList == null) {
                tempList = new ArrayList<>(10);
                bizDataMap.put(obj.getLong("attbizdataid"), tempList);
            }
            tempList.add(obj.getLong("calpersonid") + "@" + obj.getLong("attbizitem.id"));
        }
        if (bizDataMap.size() == 0) {
            LOGGER.info("attr bizDataMap is empty");
            return new HashMap<>(0);
        }
        LOGGER.info("attr bizDataMap : {}", bizDataMap.toString());
        filter = new QFilter("id", QCP.in, bizDataMap.keySet());
        if (CYCLE_YES.equals(type)) {
            helper.setEntityName("hsas_attbizdatasummary");
        } else {
            helper.setEntityName("hsas_attbizdatadetail");
        }
        fields =
            "id,currency.id,attbizitem.datatype.id," + "textvalue,datevalue,decimalvalue,amountvalue,"
                + "attstartdate,attenddate";
        // Unlike the non-attendance query this one has no ordering, so ties in the date pickers go
        // to whichever record the query returns first.
        DynamicObject[] recBizDataList = helper.query(fields, new QFilter[] {filter});
        Map<String, List<Map<String, Object>>> attrBizDataMap =
            new HashMap<>(recBizDataList.length);
        Map<String, Object> tempMap = null;
        List<Map<String, Object>> bizDataList = null;
        for (DynamicObject obj : recBizDataList) {
            tempMap = new HashMap<>(16);
            tempMap.put("currencyId", obj.getLong("currency.id"));
            tempMap.put("bizDataId", obj.getLong("id"));
            tempMap.put("dataTypeId", obj.getLong("attbizitem.datatype.id"));
            tempMap.put("itemValue",
                dealAttrBizDataValue(obj, obj.getLong("attbizitem.datatype.id")));
            tempMap.put("bizDataPropMap", new HashMap<>(0));
            tempMap.put("bizItemPropMap", new HashMap<>(0));
            tempMap.put("attStartDate", obj.getDate("attstartdate"));
            tempMap.put("attEndDate", obj.getDate("attenddate"));

            tempList = bizDataMap.get(obj.getLong("id"));
            for (String dataKey : tempList) {
                bizDataList = attrBizDataMap.get(dataKey);
                if (bizDataList == null) {
                    bizDataList = new ArrayList<>(10);
                    attrBizDataMap.put(dataKey, bizDataList);
                }
                bizDataList.add(tempMap);
            }
        }

        LOGGER.info("getAttrBizData end,type = {}", type);
        return attrBizDataMap;
    }

    /**
     * Picks the typed column that matches the data type: amountvalue, decimalvalue, datevalue, or
     * textvalue for any other type.
     */
    private Object dealAttrBizDataValue(DynamicObject obj, long dataTypeId) {
        Object result = null;
        if (DataTypeEnum.AMOUNT.getDbId() == dataTypeId) {
            result = obj.getBigDecimal("amountvalue");
        } else if (DataTypeEnum.NUMBERIC.getDbId() == dataTypeId) {
            result = obj.getBigDecimal("decimalvalue");
        } else if (DataTypeEnum.DATE.getDbId() == dataTypeId) {
            result = obj.getDate("datevalue");
        } else {
            result = obj.getString("textvalue");
        }
        return result;
    }
}
