/*
 * Resolves migration-template data items against salary, support, business and fetch item base
 * data, and exposes the fixed preset items used by template write tasks. There are two entry
 * paths, and both sort rows into four categories and query each category's entity.
 * analyzeItemDatas matches by unique code and keys the result by that code, while analyzeMatchItem
 * matches by item id and keys by type prefix plus id. The per-category results are merged with
 * putAll, so a key produced by a later category replaces an earlier one. Preset items live in
 * static lists and id-keyed maps that are filled once when the class loads.
 */
package kd.swc.hsas.business.migrationtpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.common.enums.PresetItemEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 数据迁移模板工具类
 */
public class MigrationTemplateHelper {
    /**
     * Fixed preset item sets for write task type "0" (common and add) and type "1" (history data);
     * the maps index the same enums by item id for getPresetItemEnum. getPresetItemEnumList
     * returns these list instances themselves, so a caller that changes one changes it for every
     * later caller.
     */
    private static List<PresetItemEnum> commonAndAddPresetItemEnumList = new ArrayList<PresetItemEnum>(4);
    private static List<PresetItemEnum> hisDataPresetItemEnumList = new ArrayList<PresetItemEnum>(11);
    private static Map<Long,PresetItemEnum> commonAndAddPresetItemEnumMap = new HashMap<Long,PresetItemEnum>(4);
    private static Map<Long,PresetItemEnum> hisDataPresetItemEnumMap = new HashMap<Long,PresetItemEnum>(11);
    static {
        commonAndAddPresetItemEnumList.add(PresetItemEnum.CALTASK_COMMON_AND_ADD);
        commonAndAddPresetItemEnumList.add(PresetItemEnum.EMP_NUMBER_COMMON_AND_ADD);
        commonAndAddPresetItemEnumList.add(PresetItemEnum.NAME_COMMON_AND_ADD);
        commonAndAddPresetItemEnumList.add(PresetItemEnum.SALARYFILE_NUMBER_COMMON_AND_ADD);

        hisDataPresetItemEnumList.add(PresetItemEnum.CALTASK);
        hisDataPresetItemEnumList.add(PresetItemEnum.PAYROLLGROUP);
        hisDataPresetItemEnumList.add(PresetItemEnum.PAYROLLSCENE);
        hisDataPresetItemEnumList.add(PresetItemEnum.CALPERIOD_TYPE);
        hisDataPresetItemEnumList.add(PresetItemEnum.CALPERIOD);
        hisDataPresetItemEnumList.add(PresetItemEnum.PAYTIME);
        hisDataPresetItemEnumList.add(PresetItemEnum.EMP_NUMBER);
        hisDataPresetItemEnumList.add(PresetItemEnum.NAME);
        hisDataPresetItemEnumList.add(PresetItemEnum.SALARYFILE_NUMBER);
        hisDataPresetItemEnumList.add(PresetItemEnum.ADMINORG);
        hisDataPresetItemEnumList.add(PresetItemEnum.EMPGROUP);
        hisDataPresetItemEnumList.add(PresetItemEnum.WORKSTARTDATE);

        // The maps are filled from the lists, so an item id repeated within one list keeps the
        // last enum added for it.
        for(PresetItemEnum presetItemEnum : commonAndAddPresetItemEnumList){
            commonAndAddPresetItemEnumMap.put(presetItemEnum.getItemId(), presetItemEnum);
        }
        for(PresetItemEnum presetItemEnum : hisDataPresetItemEnumList){
            hisDataPresetItemEnumMap.put(presetItemEnum.getItemId(), presetItemEnum);
        }
    }

    /**
     * 根据发放项目数据按项目类别查询项目，获取itemParamMap
     *
     * @param itemDatas 发放项目数据
     * @param existItemDataMap 已存在的发放项目数据
     */
    public static Map<String, Map<String, Object>> analyzeItemDatas(DynamicObjectCollection itemDatas, Map<Long, Map<String, Object>> existItemDataMap){
        // Rows with any other category fall into no list and so get no entry in the result.
        List<String> SLUnicodeList = new ArrayList<String>(itemDatas.size());
        List<String> SPUnicodeList = new ArrayList<String>(itemDatas.size());
        List<String> BSUnicodeList = new ArrayList<String>(itemDatas.size());
        List<String> FTUnicodeList = new ArrayList<String>(itemDatas.size());
        // 统计ID集合
        for (DynamicObject itemData : itemDatas) {
            // BS and ATTBS rows are both looked up in hsbs_bizitem and tagged with item type "3".
            String itemCategory = itemData.getString("itemcategory");
            String uniCode = itemData.getString("itemunicodeid");
            // 数据分类
            // SL对应hsbs_salaryitem，SP对应hsbs_supportitem，BS和ATTBS对应hsbs_bizitem，FT对应hsbs_fetchitem
            if(SWCStringUtils.equals("SL" , itemCategory)){
                SLUnicodeList.add(uniCode);
            }else if(SWCStringUtils.equals("SP" , itemCategory)){
                SPUnicodeList.add(uniCode);
            }else if(SWCStringUtils.equals("BS" , itemCategory) || SWCStringUtils.equals("ATTBS" , itemCategory)){
                BSUnicodeList.add(uniCode);
            }else if(SWCStringUtils.equals("FT" , itemCategory)){
                FTUnicodeList.add(uniCode);
            }
        }

        Map<String, Map<String, Object>> itemParamMap = new HashMap<String, Map<String, Object>>(itemDatas.size());
        // Queried in this order, so if two categories return the same unique code, the later
        // category's params win: fetch items over business items over support items over salary
        // items. No org is passed, so no use-organization filter applies.
        itemParamMap.putAll(getItemParamMap("uniquecode", SLUnicodeList, "1", "hsbs_salaryitem", existItemDataMap, null));
        itemParamMap.putAll(getItemParamMap("uniquecode", SPUnicodeList, "2", "hsbs_supportitem", existItemDataMap, null));
        itemParamMap.putAll(getItemParamMap("uniquecode", BSUnicodeList, "3", "hsbs_bizitem", existItemDataMap, null));
        itemParamMap.putAll(getItemParamMap("uniquecode", FTUnicodeList, "4", "hsbs_fetchitem", existItemDataMap, null));

        return itemParamMap;
    }

    /**
     * 获取itemParamMap
     * @param key uniquecode、itemnumber
     * @param keyList uniquecodeList、itemnumberList
     * @param itemType 项目类型标识值
     * @param entityName 数据项实体
     * @param existItemDataMap 已存在的项目数据，按项目id
     * @param orgId 组织id
     * @return 发放项目数据map
     */
    public static Map<String, Map<String, Object>> getItemParamMap(String key, List<String> keyList, String itemType, String entityName, Map<Long, Map<String, Object>> existItemDataMap, Long orgId) {
        // An empty or null key list returns an empty map without querying. Every other call
        // filters on enable = "1", adds status = "C" for every entity except hsbs_fetchitem, and
        // adds the use-organization base data filter only when orgId is given.
        if(CollectionUtils.isEmpty(keyList)){
            return new HashMap<String, Map<String,Object>>(0);
        }
        if(existItemDataMap == null){
            existItemDataMap = new HashMap<Long, Map<String,Object>>(0);
        }
        Map<String, Map<String, Object>> itemParamMap = new HashMap<String, Map<String,Object>>(keyList.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
        QFilter filter = new QFilter(key,"in",keyList);
        if (!SWCStringUtils.equals(entityName, "hsbs_fetchitem")) {
            filter.and(new QFilter("status", "=", "C"));
        }
        filter.and(new QFilter("enable", "=", "1"));
        if (orgId != null) {
            QFilter useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter(entityName, orgId);
            filter.and(useOrgFilter);
        }
        DynamicObjectCollection items = helper.queryOriginalCollection("id,number,uniquecode,datatype.id,name", new QFilter[]{filter});
        Long itemId;
        Long dataTypeId;
        Map<String, Object> itemParam;
        Map<String, Object> existItemData;
        // Each matched item yields id, dataTypeId, itemType and itemname. It also gets matchcolumn
        // and comment copied from existItemDataMap when that map holds the item's id. The result
        // key is the item's value in the key field, so items that share that value overwrite each
        // other.
        for(DynamicObject item :items){
            itemId = item.getLong("id");
            dataTypeId = item.getLong("datatype.id");
            itemParam = new HashMap<String, Object>(6);
            existItemData = existItemDataMap.get(itemId);

            itemParam.put("id", itemId);
            itemParam.put("dataTypeId", dataTypeId);
            itemParam.put("itemType", itemType);
            itemParam.put("itemname", item.getString("name"));
            if (null != existItemData) {
                itemParam.put("matchcolumn", existItemData.get("matchcolumn"));
                itemParam.put("comment", existItemData.get("comment"));
            }
            itemParamMap.put(item.getString(key), itemParam);
        }

        return itemParamMap;
    }

    /**
     * 根据现有模板数据项获取itemParamMap
     * @param entryDatas 模板数据项
     */
    public static Map<String, Map<String, Object>> analyzeMatchItem(DynamicObjectCollection entryDatas) {
        // 空值判断
        if(CollectionUtils.isEmpty(entryDatas)){
            // An empty or null template entry collection gives an empty map without any query.
            return new HashMap<String, Map<String,Object>>(0);
        }
        List<Long> SLItemIdList = new ArrayList<Long>(entryDatas.size());
        List<Long> SPItemIdList = new ArrayList<Long>(entryDatas.size());
        List<Long> BSItemIdList = new ArrayList<Long>(entryDatas.size());
        List<Long> FTItemIdList = new ArrayList<Long>(entryDatas.size());
        // 获取不同类型的项目的ID集合
        String itemType;
        Long itemId;
        // Item types "1" to "4" select the entity to query; rows with any other type are dropped.
        for(DynamicObject entry : entryDatas){
            itemType = entry.getString("itemtype");
            itemId = entry.getLong("itemid");
            // 将itemId按itemType分类
            // 1：hsbs_salaryitem，2：hsbs_supportitem，3：hsbs_bizitem，4：hsbs_fetchitem
            if(SWCStringUtils.equals("1" , itemType)){
                SLItemIdList.add(itemId);
            }else if(SWCStringUtils.equals("2" , itemType)){
                SPItemIdList.add(itemId);
            }else if(SWCStringUtils.equals("3" , itemType)){
                BSItemIdList.add(itemId);
            }else if(SWCStringUtils.equals("4" , itemType)){
                FTItemIdList.add(itemId);
            }
        }

        Map<String, Map<String, Object>> itemParamMap = new HashMap<String, Map<String,Object>>(entryDatas.size());
        // Passing false skips the status, enable and organization filters, so disabled or
        // unapproved items still resolve for an existing template. Keys carry the type prefix, so
        // the same id in two entities gives two entries, for example "1-1001" and "3-1001".
        itemParamMap.putAll(getItemParamMap(SLItemIdList, "1", "hsbs_salaryitem", null, false));
        itemParamMap.putAll(getItemParamMap(SPItemIdList, "2", "hsbs_supportitem", null, false));
        itemParamMap.putAll(getItemParamMap(BSItemIdList, "3", "hsbs_bizitem", null, false));
        itemParamMap.putAll(getItemParamMap(FTItemIdList, "4", "hsbs_fetchitem", null, false));

        return itemParamMap;
    }

    /**
     * 获取itemParamMap
     * @param itemIdList 项目ID集合
     * @param itemType 项目类型标识值
     * @param entityName 数据项实体
     * @param orgId 组织id
     * @return 发放项目数据map
     */
    public static Map<String, Map<String, Object>> getItemParamMap(List<Long> itemIdList, String itemType, String entityName, Long orgId) {
        // Shorthand that always applies the status, enable and organization filters.
        return getItemParamMap(itemIdList, itemType, entityName, orgId, true);
    }
    /**
     * 获取itemParamMap
     * @param itemIdList 项目ID集合
     * @param itemType 项目类型标识值
     * @param entityName 数据项实体
     * @param orgId 组织id
     * @param filterUnSelectedData 是否按审核状态、启用状态和使用组织过滤
     * @return 发放项目数据map
     */
    public static Map<String, Map<String, Object>> getItemParamMap(List<Long> itemIdList, String itemType, String entityName,
                                                                   Long orgId, boolean filterUnSelectedData) {
        // 空值判断
        if(CollectionUtils.isEmpty(itemIdList)){
            return new HashMap<String, Map<String,Object>>(0);
        }
        // The status filter and the useorg.id field apply only to entities other than
        // hsbs_fetchitem, so fetch items never carry an org param.
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
        QFilter filter = new QFilter("id", "in", itemIdList);
        String fields = "id,number,name,uniquecode";
        if (!SWCStringUtils.equals(entityName, "hsbs_fetchitem")) {
            if (filterUnSelectedData) {
                filter.and(new QFilter("status", "=", "C"));
            }
            fields += ",useorg.id";
        }
        if (filterUnSelectedData) {
            filter.and(new QFilter("enable", "=", "1"));
            if (orgId != null) {
                QFilter useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter(entityName, orgId);
                filter.and(useOrgFilter);
            }
        }
        DynamicObjectCollection items = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        Map<String, Object> itemParam;
        Map<String, Map<String, Object>> itemParamMap = new HashMap<String, Map<String,Object>>(items.size());
        for(DynamicObject item :items){
            itemParam = new HashMap<String, Object>(4);
            itemParam.put("itemnumber", item.getString("number"));
            itemParam.put("itemname", item.getString("name"));
            itemParam.put("uniquecode", item.getString("uniquecode"));
            if (!SWCStringUtils.equals(entityName, "hsbs_fetchitem")) {
                itemParam.put("org", item.getLong("useorg.id"));
            }

            // 在id前加项目类型标识，保证不同类型之间key值唯一
            itemParamMap.put(itemType + '-' +item.getLong("id"), itemParam);
        }

        return itemParamMap;
    }

    /**
     * 获取预置数据项枚举
     * @param itemId 数据项id
     */
    public static PresetItemEnum getPresetItemEnum(Long itemId) {
        // Checks the common-and-add map first, so an id present in both sets resolves to its
        // common-and-add enum; an id in neither returns null.
        PresetItemEnum presetItemEnum = commonAndAddPresetItemEnumMap.get(itemId);
        return presetItemEnum == null ? hisDataPresetItemEnumMap.get(itemId) : presetItemEnum;
    }

    /**
     * 按写入任务类型获取预置数据项枚举列表，0：通用及新增，1：历史数据，其他返回null
     * @param writeTaskType 写入任务类型
     */
    public static List<PresetItemEnum> getPresetItemEnumList(String writeTaskType) {
        if(SWCStringUtils.equals(writeTaskType, "0")){
            return commonAndAddPresetItemEnumList;
        }else if(SWCStringUtils.equals(writeTaskType, "1")){
            return hisDataPresetItemEnumList;
        }else {
            return null;
        }

    }
}
