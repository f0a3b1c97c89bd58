/*
 * Builds the catalogue of everything a salary formula can reference: functions, salary items,
 * fetch items, business and attendance items with their properties, support items, data grades and
 * accumulators. It then turns that catalogue into editor keyword lists and lookup results.
 * getAllItemAndFuncData and getAllItemDataForSubmit both delegate to dealItemAndFuncData. That
 * method runs one query per category, narrowed by the formula's country or area, creating
 * organization and calculation block, and files each category's name-keyed maps under a fixed
 * category key; the page cache or the application cache then holds the nested result. While the
 * queries run, a shared uniqueCodeRelMap collects unique-code-to-name pairs. The public finders
 * and getEditorKey read the nested map back.
 */
package kd.swc.hsas.business.formula.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.support.util.ObjectUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.common.entity.ItemTreeNode;
import kd.sdk.swc.hsas.common.events.formula.BeforeBuildItemTreeEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.formula.IFormulaItemTreeExtPlugin;
import kd.swc.hsas.business.formula.FormulaItemTreeExtPlugin;
import kd.swc.hsas.common.enums.AttBizItemtypeEnum;
import kd.swc.hsas.common.formula.enums.FormulaKeyEnum;
import kd.swc.hsas.common.formula.enums.OperatorEnum;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.constants.ProrationConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * All methods are static. The only data kept between calls is what the page cache and application
 * cache hold, so the same view or cache key returns the same catalogue until that cache entry is
 * replaced.
 */
public class FormulaDataServiceHelper {

    public static final String ATTBIZITEM = "1";

    /**
     * Returns one category of the catalogue, for example "funcKey" or "dmkey", as a list in the
     * map's insertion order. A null view gives an empty list, and so does a category name that is
     * not present, because mapToList turns null into an empty list. formulaObj only decides which
     * cache entry is read or built.
     */
    public static List<Map<String, Object>> getFuncData(IFormView view, String itemName, DynamicObject formulaObj) {
        if (view == null) {
            return new ArrayList<>();
        }
        Map<String, Map<String, Map<String, Object>>> dataMap = getAllItemAndFuncData(view, formulaObj);
        return mapToList(dataMap.get(itemName));
    }

    /**
     * 获取全部项目和函数数据，结果缓存在页面缓存中
     * @param view
     * @return
     */
    public static Map<String, Map<String, Map<String, Object>>> getAllItemAndFuncData(IFormView view, DynamicObject formulaObj) {
        // The cache key depends on the formula's usetype, so formulas with different uses get
        // separate catalogues. For example, usetype "1" reads and writes "allItemAndFuncData1",
        // while a null formulaObj uses the plain "allItemAndFuncData".
        SWCPageCache pageCache = new SWCPageCache(view);
        String cacheKey = "allItemAndFuncData";
        if (formulaObj != null) {
            //不同用途的公式使用不同的cacheKey
            cacheKey += formulaObj.getString("usetype");
        }
        Map<String, Map<String, Map<String, Object>>> dataMap = (Map<String, Map<String, Map<String, Object>>>) pageCache.get(cacheKey, Map.class);
        // A cached map that is empty is treated as a miss and rebuilt, so an empty catalogue is
        // never served from the cache.
        if (null != dataMap && dataMap.size() > 0) {
            return dataMap;
        }
        dataMap = new HashMap<>(16);
        Map<String, String> uniqueCodeRelMap = new HashMap<>(16);
        dealItemAndFuncData(formulaObj, dataMap, uniqueCodeRelMap);
        // The data map goes under the usetype-specific key, but the unique code map always goes
        // under the same fixed key. The last rebuild for any usetype therefore replaces the unique
        // code map for every usetype on the page.
        pageCache.put(cacheKey, dataMap);
        pageCache.put("uniqueCodeRelMap", uniqueCodeRelMap);
        return dataMap;
    }

    /**
     * 从缓存中获取算薪引用的项目和函数
     * @param formulaObj 当前公式
     * @param appKey
     * @param subKey
     * @return
     */
    public static Map<String, Map<String, Map<String, Object>>> getAllItemDataForSubmit(DynamicObject formulaObj, String appKey, String subKey) {
        // Same build as getAllItemAndFuncData, but the result is stored in the application cache
        // named by appKey, under subKey. The caller owns that key scheme, and a non-empty entry is
        // returned without any query. The uniqueCodeRelMap is passed only because
        // dealItemAndFuncData writes into it; this method keeps just the data map.
        ISWCAppCache appCache = SWCAppCache.get(appKey);
        Map<String, Map<String, Map<String, Object>>> dataMap = (Map<String, Map<String, Map<String, Object>>>) appCache.get(subKey, Map.class);
        if (dataMap != null && dataMap.size() > 0) {
            return dataMap;
        }
        dataMap = new HashMap<>(16);
        Map<String, String> uniqueCodeRelMap = new HashMap<>(16);
        dealItemAndFuncData(formulaObj, dataMap, uniqueCodeRelMap);
        appCache.put(subKey, dataMap);
        return dataMap;
    }

    /**
     *  获取工资项目和函数
     * @param formulaObj
     * @param dataMap
     * @param uniqueCodeRelMap
     */
    private static void dealItemAndFuncData(DynamicObject formulaObj, Map<String, Map<String, Map<String, Object>>> dataMap,
                                            Map<String, String> uniqueCodeRelMap) {
        // These defaults stand when formulaObj is null: no country or calculation block filter,
        // organization 0 and not a proration formula. The result is the widest catalogue, limited
        // only by each query's status and enable conditions.
        boolean isProrationFormula = false;
        //国家地区过滤条件
        QFilter countryQFilter = null;
        QFilter calBlockQFilter = null;
        DynamicObject salaryItemObj = null;
        long orgID = 0L;
        if (null != formulaObj) {
            long countryId = formulaObj.getLong("country.id");
            String areatype = formulaObj.getString("areatype");
            // The area filter may be absent, and every query below checks countryQFilter for null
            // before adding it.
            countryQFilter = AreaHelper.addAreaFilter(countryId, areatype);
            //1.工资项目只能引用自己的核算时点
            salaryItemObj = formulaObj.getDynamicObject("salaryitem");
            //归属组织
            DynamicObject orgDyObj = formulaObj.getDynamicObject("createorg");
            if (orgDyObj != null) {
                // orgID stays 0 when there is no creating organization. Each query adds a
                // use-organization filter only when orgId is greater than 0 and the permission
                // helper returns a filter.
                orgID = (Long) orgDyObj.getPkValue();
            }
            if (null != salaryItemObj) {
                // The calculation block filter is applied only to the salary item query, not to
                // any other category.
                String calBlock = salaryItemObj.getString("calblock");
                calBlockQFilter = getCalBlockFilter(calBlock);
            }
            // A usetype of "1" sets the proration flag. With it set, salary items, support items
            // and accumulators come back empty, and the function query no longer excludes the
            // proration function type.
            if (SWCStringUtils.equals(formulaObj.getString("usetype"), "1")) {
                isProrationFormula = true;
            }
        }
        // getBSItemList appends each business item's property rows to this list; getAttBSItemList
        // receives it but adds nothing. The categories are queried in the order below, so when two
        // categories share a unique code, the later query's name wins in uniqueCodeRelMap.
        List<Map<String, Object>> bizItemPropList = new ArrayList<>(10);
        // 所有函数
        Map<String, Map<String, Object>> funcMap = getFuncList(isProrationFormula);
        // 薪资项目
        Map<String, Map<String, Object>> salaryItemMap = getSalaryItemList(orgID, isProrationFormula, countryQFilter, calBlockQFilter, uniqueCodeRelMap);
        //取数项目
        Map<String, Map<String, Object>> ftItemMap = getFTItemList(countryQFilter, uniqueCodeRelMap);
        // 人员属性项目
        Map<String, Map<String, Object>> bsItemMap = getBSItemList(orgID, countryQFilter, bizItemPropList, uniqueCodeRelMap);
        // 考勤属性项目
        Map<String, Map<String, Object>> bsAttItemMap = getAttBSItemList(orgID, countryQFilter, bizItemPropList, uniqueCodeRelMap);
        //支持项目
        Map<String, Map<String, Object>> spItemMap = getSPItemList(orgID, isProrationFormula, countryQFilter, uniqueCodeRelMap);
        //数据等级
        Map<String, Map<String, Object>> dmItemMap = getDMItemList(orgID, countryQFilter);
        //累计器
        Map<String, Map<String, Object>> accMap = getAccDataMap(isProrationFormula, countryQFilter, uniqueCodeRelMap, orgID);
        // Property rows are re-keyed as business item name, "_@_", property name; for example item
        // "Dept" with property "Code" becomes "Dept_@_Code". Collectors.toMap throws
        // IllegalStateException if two rows produce the same key.
        Map<String, Map<String, Object>> bsItemPropMap = bizItemPropList.stream().collect(
                Collectors.toMap(obj -> obj.get("bizItemName") + "_@_" + obj.get("name"), obj -> obj));
        // These category keys are the names that getFuncData, the finders and getEditorKey use to
        // read the map back.
        dataMap.put("funcKey", funcMap);
        dataMap.put("salaryitemkey", salaryItemMap);
        dataMap.put("ftitemkey", ftItemMap);
        dataMap.put("bsitemkey", bsItemMap);
        dataMap.put("bsattitemkey", bsAttItemMap);
        dataMap.put("spitemkey", spItemMap);
        dataMap.put("dmkey", dmItemMap);
        dataMap.put("ackey", accMap);
        dataMap.put("bspropitemkey", bsItemPropMap);
    }

    /**
     * Accumulators are loaded in ascending number order into a LinkedHashMap keyed by name. If two
     * accumulators share a name, the later one by number replaces the earlier, and its unique code
     * is also recorded. A proration formula gets the empty map without any query.
     */
    private static Map<String, Map<String, Object>> getAccDataMap(boolean isProrationFormula, QFilter countryQFilter,
                                                                  Map<String, String> uniqueCodeRelMap, long orgId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accumulator");
        Map<String, Map<String, Object>> accMap = new LinkedHashMap<>(16);
        //排除核算薪酬的公式所有不可选
        if (isProrationFormula) {
            return accMap;
        }
        // The status and enable conditions are always applied; the country and use-organization
        // conditions are ANDed on only when they exist.
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        if (null != countryQFilter) {
            filter.and(countryQFilter);
        }
        if (orgId > 0) {
            QFilter useOrgQFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsas_accumulator", orgId);
            if (null != useOrgQFilter) {
                filter.and(useOrgQFilter);
            }
        }
        // The data type stored for an accumulator is its datatype's showtype value.
        String fields = "id,number,name,datatype.showtype,uniquecode";
        DynamicObjectCollection accDataList = helper.queryOriginalCollection(fields, new QFilter[]{filter}, "number asc");
        Map<String, Object> tempMap = null;
        for (DynamicObject acc : accDataList) {
            tempMap = new HashMap<>(5);
            tempMap.put("id", acc.getLong("id"));
            tempMap.put("name", acc.getString("name"));
            tempMap.put("number", acc.getString("number"));
            tempMap.put("datatype", acc.getString("datatype.showtype"));
            tempMap.put("uniquecode", acc.getString("uniquecode"));
            // Each accumulator is reachable both by name in accMap and by unique code through
            // uniqueCodeRelMap.
            accMap.put(acc.getString("name"), tempMap);
            uniqueCodeRelMap.put(acc.getString("uniquecode"), acc.getString("name"));
        }
        return accMap;
    }

    //非人事异动区的（核算时点为0的）
    private static QFilter getCalBlockFilter(String calBlock) {
        // Only a calculation block of "0" produces a filter restricting salary items to block "0".
        // Any other value returns null, and then salary items from all blocks are offered.
        if (SWCStringUtils.equals("0", calBlock)) {
            return new QFilter("calblock", "=", calBlock);
        }
        return null;
    }

    /**
     * 函数 ；区分薪酬项目和函数型；核算薪酬时不需要第四种函数型
     *
     * @return
     */
    private static Map<String, Map<String, Object>> getFuncList(boolean isProrationFormula) {
        // The filter array is sized exactly to the conditions used, so no null slot reaches the
        // query. A proration formula gets two conditions; any other formula gets a third that
        // drops functions of the proration function type.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_funcdefine");
        QFilter[] filters = null;
        if (isProrationFormula) {
            filters = new QFilter[2];
        } else {
            filters = new QFilter[3];
            filters[2] = new QFilter("functype.id", "!=",
                    ProrationConstants.PRORATION_FUNC_TYPE_ID);
        }
        filters[0] = new QFilter("enable", "=", "1");
        filters[1] = new QFilter("status", "=", "C");
        String queryField = "id,name,uniquecode,define,functype.number,functype.name,funcdatatype,entryentity.paramdatatype,entryentity.paramname,entryentity.paramdesc,description,example";
        // This sort order becomes the insertion order of funcMap, which is the order in which
        // mapToList later lists the functions.
        DynamicObject[] result = helper.query(queryField, filters,
                "functype.index asc,functype.number asc,index asc,number asc");
        // Functions are keyed by name, so a later function with the same name replaces an earlier
        // one in the map.
        Map<String, Map<String, Object>> funcMap = new LinkedHashMap<>(result.length);
        Map<String, Object> tempMap = null;
        for (DynamicObject func : result) {
            tempMap = new HashMap<>(12);
            // 用于显示在下拉框
            tempMap.put("name", func.getString("name"));
            tempMap.put("id", func.getLong("id"));
            tempMap.put("uniquecode", func.getString("uniquecode"));
            tempMap.put("functypeNumber", func.getString("functype.number"));
            tempMap.put("functypeName", func.getString("functype.name"));
            tempMap.put("funcdatatype", func.getString("funcdatatype"));
            tempMap.put("description", func.getString("description"));
            tempMap.put("define", func.getString("define"));
            tempMap.put("example", func.getString("example"));
            // Each function carries its parameter rows as a nested list of string maps under
            // "entryentity".
            tempMap.put("entryentity", getParameters(func.getDynamicObjectCollection("entryentity")));
            funcMap.put(func.getString("name"), tempMap);
        }
        return funcMap;
    }

    /**
     * 获取参数信息
     *
     * @param entryList
     * @return
     */
    private static List<Map<String, String>> getParameters(DynamicObjectCollection entryList) {
        // A null or empty entry collection yields an empty, mutable list. Otherwise one map is
        // built per parameter row, in row order, holding its data type, name and description.
        List<Map<String, String>> result = new ArrayList<>(10);
        if (entryList == null || entryList.size() == 0) {
            return result;
        }
        Map<String, String> tempMap = null;
        for (DynamicObject entry : entryList) {
            tempMap = new HashMap<>(3);
            // 用于显示在下拉框
            tempMap.put("paramdatatype", entry.getString("paramdatatype"));
            tempMap.put("paramname", entry.getString("paramname"));
            tempMap.put("paramdesc", entry.getString("paramdesc"));
            result.add(tempMap);
        }
        return result;
    }

    /**
     * 薪资项目
     *
     * @return
     */
    private static Map<String, Map<String, Object>> getSalaryItemList(Long orgId, boolean isProrationFormula, QFilter countryQFilter, QFilter calBlockQFilter,
                                                                      Map<String, String> uniqueCodeRelMap) {
        // Salary items are skipped entirely for a proration formula. Otherwise they are keyed by
        // name in query order, and each also becomes a tree node whose parent can be changed by an
        // extension.
        Map<String, Map<String, Object>> salaryItemMap = new LinkedHashMap<>(16);
        //排除核算薪酬的公式所有不可选
        if (isProrationFormula) {
            return salaryItemMap;
        }
        // Only the filters that exist are collected. The status and enable condition is added
        // last, so the query always has at least one filter.
        List<QFilter> qFilters = new ArrayList<>();
        //使用组织过滤
        if (orgId > 0) {
            QFilter useOrgQFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryitem", orgId);
            if (null != useOrgQFilter) {
                qFilters.add(useOrgQFilter);
            }
        }
        if (null != countryQFilter) {
            qFilters.add(countryQFilter);
        }
        if (null != calBlockQFilter) {
            qFilters.add(calBlockQFilter);
        }
        //薪资公式不需要对数据进行历史化处理
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        String queryField = "id,number,name,salaryitemtype.number,salaryitemtype.name," +
                "uniquecode,datatype.showtype,salaryitemtype.index";
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        qFilters.add(filter);
        // toArray fills the pre-sized array, which has exactly as many slots as collected filters.
        QFilter[] newFilters = new QFilter[qFilters.size()];
        newFilters = qFilters.toArray(newFilters);
        String orderBy = "salaryitemtype.index asc,salaryitemtype.number asc,index asc,number asc";
        // The order is item type index, then item type number, then item index, then item number.
        // Items of the same type are therefore grouped in the map.
        DynamicObjectCollection result = helper.queryOriginalCollection(queryField, newFilters, orderBy);
        Map<String, Object> tempMap = null;
        // The node list runs parallel to salaryItemMap. Both are filled in the same loop, and
        // nodes are matched back to map entries by item name.
        List<ItemTreeNode> itemTreeNodeList = new ArrayList<>(result.size());
        ItemTreeNode treeNode = null;
        for (DynamicObject item : result) {
            tempMap = new HashMap<>(6);
            tempMap.put("id", item.getLong("id"));
            tempMap.put("number", item.getString("number"));
            tempMap.put("name", item.getString("name"));
            tempMap.put("salaryitemtype_number", item.getString("salaryitemtype.number"));
            tempMap.put("salaryitemtype_name", item.getString("salaryitemtype.name"));
            tempMap.put("uniquecode", item.getString("uniquecode"));
            tempMap.put("showtype", item.getString("datatype.showtype"));
            salaryItemMap.put(item.getString("name"), tempMap);
            uniqueCodeRelMap.put(item.getString("uniquecode"), item.getString("name"));
            // 保存树节点
            treeNode = new ItemTreeNode(item.getLong("id"), item.getString("name"), item.getString("number"));
            treeNode.setParentName(item.getString("salaryitemtype.name"));
            treeNode.setParentNumber(item.getString("salaryitemtype.number"));
            itemTreeNodeList.add(treeNode);
        }
        // This runs only after salaryItemMap is fully built, so any parent changes from the
        // extension overwrite the type fields already stored there.
        invokeResetSalaryItemParentNode(itemTreeNodeList, salaryItemMap);
        return salaryItemMap;
    }

    /**
     * 修正树的父节点-算薪项目
     *
     * @param itemTreeNodeList
     * @param salaryItemMap
     */
    private static void invokeResetSalaryItemParentNode(List<ItemTreeNode> itemTreeNodeList, Map<String, Map<String, Object>> salaryItemMap) {
        // 扩展点生成树节点的父子关系完成后
        BeforeBuildItemTreeEvent event = new BeforeBuildItemTreeEvent(itemTreeNodeList);
        // FormulaItemTreeExtPlugin is the default implementation handed to the proxy, which is
        // bound to the resetSalaryItemParentNode extension point. callReplaceIfPresent passes the
        // event, carrying the node list, to resetSalaryItemParentNode; the lambda returns null
        // because no result is used.
        IFormulaItemTreeExtPlugin formulaItemTreeExtPlugin = new FormulaItemTreeExtPlugin();
        HRPluginProxy<IFormulaItemTreeExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(formulaItemTreeExtPlugin, IFormulaItemTreeExtPlugin.class,
                "kd.sdk.swc.hsas.formplugin.extpoint.formula.IFormulaItemTreeExtPlugin#resetSalaryItemParentNode", null);
        hrPluginProxy.callReplaceIfPresent(plugin -> {
            plugin.resetSalaryItemParentNode(event);
            return null;
        });
        // The node list is read back from the event, so the copy-back uses whatever list the event
        // holds after the extension call rather than the local reference.
        itemTreeNodeList = event.getItemTreeNodeList();
        Map<String, Object> tempMap = null;
        for (ItemTreeNode node : itemTreeNodeList) {
            // Nodes are matched to salary items by item name. A node whose name has no entry is
            // skipped, and only the type name and number fields of a matched item are changed.
            tempMap = salaryItemMap.get(node.getItemName());
            if (tempMap != null) {
                tempMap.put("salaryitemtype_name", node.getParentName());
                tempMap.put("salaryitemtype_number", node.getParentNumber());
            }
        }
    }

    /**
     *  人员属性项目
     * @param orgId
     * @param countryQFilter
     * @param bizItemPropList
     * @param uniqueCodeRelMap
     * @return
     */
    private static Map<String, Map<String, Object>> getBSItemList(long orgId, QFilter countryQFilter, List<Map<String, Object>> bizItemPropList,
                                                                  Map<String, String> uniqueCodeRelMap) {
        // Business items whose classification is not "1" are loaded from hsbs_bizitem.
        // getAttBSItemList loads those with classification "1" from hsbs_attbizitem. Each item
        // here also brings its property rows.
        Map<String, Map<String, Object>> bsItemMap = new LinkedHashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        String queryField = "id,number,name,bizitemcategory.number,bizitemcategory.name,uniquecode," +
                "datatype.showtype,isextprop,bizitemprop,classification";
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        // 人员属性项目，非考勤类型的
        filter.and(new QFilter("classification", "!=", "1"));
        if (orgId > 0) {
            QFilter useOrgQFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_bizitem", orgId);
            if (null != useOrgQFilter) {
                filter.and(useOrgQFilter);
            }
        }
        if (null != countryQFilter) {
            filter.and(countryQFilter);
        }
        String orderBy = "index asc";
        DynamicObject[] result = helper.query(queryField, new QFilter[]{filter}, orderBy);
        List<Map<String, Object>> tempPropList = null;
        Map<String, Object> tempMap = null;
        for (DynamicObject item : result) {
            tempMap = new HashMap<>(9);
            tempMap.put("id", item.getLong("id"));
            tempMap.put("number", item.getString("number"));
            tempMap.put("name", item.getString("name"));

            tempMap.put("bizTypeNumber", item.getString("bizitemcategory.number"));
            tempMap.put("bizTypeName", item.getString("bizitemcategory.name"));

            tempMap.put("datatype", item.getString("datatype.showtype"));
            tempMap.put("uniquecode", item.getString("uniquecode"));
            tempMap.put("classification", item.getString("classification"));
            // 处理此人员属性的属性项目
            tempPropList = getBsItemProp(item, uniqueCodeRelMap);
            bizItemPropList.addAll(tempPropList);
            tempMap.put("bizItemPropList", tempPropList);
            // Items are keyed by name. Property unique codes are recorded before the item's own
            // unique code.
            bsItemMap.put(item.getString("name"), tempMap);
            uniqueCodeRelMap.put(item.getString("uniquecode"), item.getString("name"));
        }
        return bsItemMap;
    }

    /**
     *  考勤属性项目
     * @param orgId
     * @param countryQFilter
     * @param bizItemPropList
     * @param uniqueCodeRelMap
     * @return
     */
    private static Map<String, Map<String, Object>> getAttBSItemList(long orgId, QFilter countryQFilter, List<Map<String, Object>> bizItemPropList,
                                                                  Map<String, String> uniqueCodeRelMap) {
        // Attendance business items are loaded with classification "1", keyed by name in index
        // order. Unlike regular business items, no property rows are collected for them.
        Map<String, Map<String, Object>> bsItemMap = new LinkedHashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_attbizitem");
        String queryField = "id,number,name,uniquecode,datatype.showtype,isextprop,bizitemprop,classification,attitemtype";
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        // 人员属性项目，考勤类型的
        filter.and(new QFilter("classification", "=", "1"));
        if (orgId > 0) {
            QFilter useOrgQFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_attbizitem", orgId);
            if (null != useOrgQFilter) {
                filter.and(useOrgQFilter);
            }
        }
        if (null != countryQFilter) {
            filter.and(countryQFilter);
        }
        String orderBy = "index asc";
        DynamicObject[] result = helper.query(queryField, new QFilter[]{filter}, orderBy);
        List<Map<String, Object>> tempPropList = null;
        Map<String, Object> tempMap = null;
        for (DynamicObject item : result) {
            tempMap = new HashMap<>(9);
            tempMap.put("id", item.getLong("id"));
            tempMap.put("number", item.getString("number"));
            tempMap.put("name", item.getString("name"));

            // The type number and type name come from the attitemtype code and
            // AttBizItemtypeEnum's description of it, not from a category reference.
            tempMap.put("bizTypeNumber", item.getString("attitemtype"));
            tempMap.put("bizTypeName", AttBizItemtypeEnum.getDesc(item.getString("attitemtype")));

            tempMap.put("datatype", item.getString("datatype.showtype"));
            tempMap.put("uniquecode", item.getString("uniquecode"));
            tempMap.put("classification", item.getString("classification"));
            // Attendance items go into their own map and later appear in the editor under the same
            // "BS" prefix as regular business items.
            bsItemMap.put(item.getString("name"), tempMap);
            uniqueCodeRelMap.put(item.getString("uniquecode"), item.getString("name"));
        }
        return bsItemMap;
    }

    /**
     * 得到业务项目的属性项目
     *
     * @param item
     * @param uniqueCodeRelMap
     * @return
     */
    private static List<Map<String, Object>> getBsItemProp(DynamicObject item, Map<String, String> uniqueCodeRelMap) {
        // Builds one map per property entry of the business item, in entry order. An item with no
        // property entries gives an empty list.
        List<Map<String, Object>> propList = new ArrayList<>(10);
        DynamicObjectCollection entryList = item.getDynamicObjectCollection("bizitempropentry");
        if (entryList.size() == 0) {
            return propList;
        }
        Map<String, Object> tempMap = null;
        for (DynamicObject entry : entryList) {
            tempMap = new HashMap<>(8);
            tempMap.put("bizItemName", item.getString("name"));
            tempMap.put("name", entry.getString("bizitemprop.name"));
            tempMap.put("number", entry.getString("bizitemprop.number"));
            // Unlike the other categories, a property's data type is stored as the string form of
            // its datatype id, not as a showtype value.
            tempMap.put("datatype", String.valueOf(entry.getLong("bizitemprop.datatype.id")));
            // The owning item's unique code travels with each property under "bizItemUiqueCode",
            // next to the property's own unique code.
            tempMap.put("bizItemUiqueCode", item.getString("uniquecode"));
            tempMap.put("uniquecode", entry.getString("bizitemprop.propuniquecode"));
            propList.add(tempMap);
            // A property's unique code maps to the property name alone, without the owning item's
            // name.
            uniqueCodeRelMap.put(entry.getString("bizitemprop.propuniquecode"), entry.getString("bizitemprop.name"));
        }
        return propList;
    }

    /**
     * 取数项目
     *
     * @param countryQFilter
     * @param uniqueCodeRelMap
     * @return
     */
    private static Map<String, Map<String, Object>> getFTItemList(QFilter countryQFilter, Map<String, String> uniqueCodeRelMap) {
        // 与薪酬提数项目关联的所有提数项目id
        List<Long> fetchItemIdList;
        // 所有提数项目集合
        Map<String, Map<String, Object>> bsItemMap = new LinkedHashMap<>(16);
        // 薪酬提数项目
        SWCDataServiceHelper ftItemRelHelper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        // Fetch items are offered only if some enabled hsbs_fetchconfigitem row references them.
        // When there are no such rows, the method returns the empty map without running the second
        // query.
        DynamicObjectCollection fetchConfigItemData = ftItemRelHelper.queryOriginalCollection("fetchitem.id",
                new QFilter[]{new QFilter("enable", "=", "1")});
        if (fetchConfigItemData.size() == 0) {
            return bsItemMap;
        }
        // Every referenced fetch item id is collected, and repeated ids are harmless in the "in"
        // condition below.
        fetchItemIdList = (List) fetchConfigItemData.stream().map(obj -> obj.getLong("fetchitem.id")).collect(Collectors.toList());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchitem");
        String queryField = "id,number,name,fetchitemgroupid.number,fetchitemgroupid.name,uniquecode,datatype.showtype";
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        // 只取与薪酬提数项目关联的提数项目
        filter.and(new QFilter("id", "in", fetchItemIdList));
        if (null != countryQFilter) {
            filter.and(countryQFilter);
        }
        String orderBy = "index asc";
        DynamicObjectCollection result = helper.queryOriginalCollection(queryField, new QFilter[]{filter}, orderBy);
        Map<String, Object> tempMap = null;
        for (DynamicObject item : result) {
            tempMap = new HashMap<>(8);
            tempMap.put("id", item.getLong("id"));
            tempMap.put("number", item.getString("number"));
            tempMap.put("name", item.getString("name"));
            tempMap.put("ftItemGroupNumber", item.getString("fetchitemgroupid.number"));
            tempMap.put("ftItemGroupName", item.getString("fetchitemgroupid.name"));
            tempMap.put("datatype", item.getString("datatype.showtype"));
            tempMap.put("uniquecode", item.getString("uniquecode"));
            // Fetch items are keyed by name in index order, together with their fetch item group
            // number and name.
            bsItemMap.put(item.getString("name"), tempMap);
            uniqueCodeRelMap.put(item.getString("uniquecode"), item.getString("name"));
        }
        return bsItemMap;
    }

    /**
     * 支持项目
     *
     * @return
     */
    private static Map<String, Map<String, Object>> getSPItemList(long orgId, boolean isProrationFormula, QFilter countryQFilter, Map<String, String> uniqueCodeRelMap) {
        // Support items are skipped for a proration formula. Otherwise they are loaded in index
        // order under the status, enable, country and use-organization conditions.
        Map<String, Map<String, Object>> spItemMap = new LinkedHashMap<>(16);
        // 核算薪酬，不可选的公式不需要支持项目
        if (isProrationFormula) {
            return spItemMap;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_supportitem");
        String queryField = "id,number,name,uniquecode,datatype.showtype";
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        if (null != countryQFilter) {
            filter.and(countryQFilter);
        }
        if (orgId > 0) {
            QFilter useOrgQFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_supportitem", orgId);
            if (null != useOrgQFilter) {
                filter.and(useOrgQFilter);
            }
        }
        String orderBy = "index asc";

        // The results come back as original collection rows, each read into a five-field map keyed
        // by name.
        DynamicObjectCollection result = helper.queryOriginalCollection(queryField, new QFilter[]{filter}, orderBy);
        Map<String, Object> tempMap = null;
        for (DynamicObject item : result) {
            tempMap = new HashMap<>(5);
            tempMap.put("id", item.getLong("id"));
            tempMap.put("number", item.getString("number"));
            tempMap.put("name", item.getString("name"));
            tempMap.put("datatype", item.getString("datatype.showtype"));
            tempMap.put("uniquecode", item.getString("uniquecode"));
            spItemMap.put(item.getString("name"), tempMap);
            uniqueCodeRelMap.put(item.getString("uniquecode"), item.getString("name"));
        }
        return spItemMap;
    }

    /**
     * 数据等级
     *
     * @return
     */
    private static Map<String, Map<String, Object>> getDMItemList(long orgId, QFilter countryQFilter) {
        // Data grades are read twice with the same filter: once flattened by condition entry and
        // once by result entry. Both passes merge into one map per grade id. That map is then
        // expanded into one catalogue entry per grade and result pair.
        Map<String, Map<String, Object>> dmItemMap = new LinkedHashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_datagrade");
        String queryField = "id,number,name,uniquecode,description,conditionentryidentify.conditionitemname,"
                + "conditionentryidentify.conditionid,conditionentryidentify.conditionvaltype.number,conditionentryidentify.conditionvaltype.name,conditionentryidentify.conditionaccuracy,"
                + "conditionentryidentify.conditionlength,conditionentryidentify.conditioncurrency.name";
        // getQFilter also restricts the grades to the currently valid history version, so both
        // queries see the same set of grades.
        QFilter filter = getQFilter(orgId, countryQFilter);
        String orderBy = "index asc,conditionentryidentify.seq asc";
        // Each row is one condition entry joined to its grade. Sorting by grade index, then entry
        // sequence, keeps each grade's conditions in their entry order.
        DynamicObjectCollection conditionInfo = helper.queryOriginalCollection(queryField, new QFilter[]{filter}, orderBy);
        Map<Long, Object> dmMap = new HashMap<>(16);
        // Fills dmMap with one header map per grade id, each holding its ordered "conditionList".
        dealConditionData(conditionInfo, dmMap);
        queryField = "id,number,name,uniquecode,description,resultentryidentify.resultitemname,resultentryidentify.resultid,"
                + "resultentryidentify.resultvaltype.number,resultentryidentify.resultvaltype.name,"
                + "resultentryidentify.resultaccuracy,resultentryidentify.resultlength,resultentryidentify.resultcurrency.name,"
                + "resultentryidentify.resultdefaultval";
        orderBy = "index asc,resultentryidentify.seq asc";
        DynamicObjectCollection resultInfo = helper.queryOriginalCollection(queryField, new QFilter[]{filter}, orderBy);
        for (DynamicObject obj : resultInfo) {
            Long id = obj.getLong("id");
            // getOrDefault covers a grade that had no condition rows: a new header map is created
            // for it, and it gains a result list but no condition list.
            Map<String, Object> tempMap = (Map<String, Object>) dmMap.getOrDefault(id, new HashMap<>(16));
            List<Map<String, Object>> resultList = (List<Map<String, Object>>) tempMap.getOrDefault("resultList", new ArrayList<>(10));
            Map<String, Object> resultMap = new HashMap<>(16);
            resultMap.put("resultId", obj.getLong("resultentryidentify.resultid"));
            resultMap.put("resultName", obj.getString("resultentryidentify.resultitemname"));
            resultMap.put("resultValType", obj.getString("resultentryidentify.resultvaltype.number"));
            resultMap.put("resultValTypeName", obj.getString("resultentryidentify.resultvaltype.name"));
            resultMap.put("resultAccuracy", obj.getString("resultentryidentify.resultaccuracy"));
            resultMap.put("resultLength", obj.getString("resultentryidentify.resultlength"));
            resultMap.put("resultCurrency", obj.getString("resultentryidentify.resultcurrency.name"));
            resultMap.put("resultDefaultVal", obj.getString("resultentryidentify.resultdefaultval"));
            resultList.add(resultMap);
            tempMap.put("id", obj.getLong("id"));
            tempMap.put("number", obj.getString("number"));
            tempMap.put("name", obj.getString("name"));
            tempMap.put("uniquecode", obj.getString("uniquecode"));
            tempMap.put("description", obj.getString("description"));
            tempMap.put("resultList", resultList);
            // The header is written back after every result row, so a grade first seen in this
            // pass is kept as well.
            dmMap.put(id, tempMap);
        }
        // Each grade expands into one entry per result. Every entry shares the grade's full
        // condition list and full result list.
        for (Map.Entry<Long, Object> entry : dmMap.entrySet()) {
            Map<String, Object> valueMap = (Map<String, Object>) entry.getValue();
            List<Map<String, Object>> resultList = (List<Map<String, Object>>) valueMap.get("resultList");
            for (Map<String, Object> resultMap : resultList) {
                String resultName = (String) resultMap.get("resultName");
                Long resultId = (Long) resultMap.get("resultId");
                Map<String, Object> map = new HashMap<>(16);
                map.put("conditionList", valueMap.get("conditionList"));
                map.put("resultList", resultList);
                // The unique code is "BR_" followed by the result id; for result id 5 it is
                // "BR_5".
                map.put("uniquecode", "BR_" + resultId);
                map.put("name", resultName);
                String gradeName = (String) valueMap.get("name");
                map.put("gradeName",gradeName);
                String gradeNamber = (String) valueMap.get("number");
                map.put("gradeNumber",gradeNamber);
                map.put("gradeId",valueMap.get("id"));
                // The entry id combines grade number and result id; grade "DG01" with result 5
                // gives "DG01_5". findDataGradeById matches on this value.
                map.put("id", gradeNamber+ "_" + resultId);
                map.put("description", valueMap.get("description"));
                map.put("resultValType", resultMap.get("resultValType"));
                // The catalogue key is grade name, "_", result name; for example "Rate_Amount". A
                // second pair producing the same key replaces the first.
                dmItemMap.put(gradeName + "_" + resultName, map);
            }
        }
        return dmItemMap;
    }

    // 按数据等级id汇总条件行
    private static void dealConditionData(DynamicObjectCollection conditionInfo, Map<Long, Object> dmMap) {
        // Groups condition rows by grade id. The first row for an id creates the grade header with
        // a one-element condition list, and each later row for that id appends its condition to
        // the same list.
        for (DynamicObject obj : conditionInfo) {
            Long id = obj.getLong("id");
            Object idObj = dmMap.get(id);
            // The grade already has a header, so the condition is appended, or a new condition
            // list is started if the header lacks one.
            if (idObj != null) {
                Map<String, Object> tempMap = (Map<String, Object>) idObj;
                Object conditionListObj = tempMap.get("conditionList");
                if (conditionListObj != null) {
                    List<Map<String, Object>> conditionList = (List<Map<String, Object>>) conditionListObj;
                    Map<String, Object> conditionMap = new HashMap<>(16);
                    conditionMap.put("conditionId", obj.getLong("conditionentryidentify.conditionid"));
                    conditionMap.put("conditionName", obj.getString("conditionentryidentify.conditionitemname"));
                    conditionMap.put("conditionValType", obj.getString("conditionentryidentify.conditionvaltype.number"));
                    conditionMap.put("conditionValTypeName", obj.getString("conditionentryidentify.conditionvaltype.name"));
                    conditionMap.put("conditionAccuracy", obj.getString("conditionentryidentify.conditionaccuracy"));
                    conditionMap.put("conditionLength", obj.getString("conditionentryidentify.conditionlength"));
                    conditionMap.put("conditionCurrency", obj.getString("conditionentryidentify.conditioncurrency.name"));
                    conditionList.add(conditionMap);
                } else {
                    List<Map<String, Object>> conditionList = new ArrayList<>(10);
                    Map<String, Object> conditionMap = new HashMap<>(16);
                    conditionMap.put("conditionId", obj.getLong("conditionentryidentify.conditionid"));
                    conditionMap.put("conditionName", obj.getString("conditionentryidentify.conditionitemname"));
                    conditionMap.put("conditionValType", obj.getString("conditionentryidentify.conditionvaltype.number"));
                    conditionMap.put("conditionValTypeName", obj.getString("conditionentryidentify.conditionvaltype.name"));
                    conditionMap.put("conditionAccuracy", obj.getString("conditionentryidentify.conditionaccuracy"));
                    conditionMap.put("conditionLength", obj.getString("conditionentryidentify.conditionlength"));
                    conditionMap.put("conditionCurrency", obj.getString("conditionentryidentify.conditioncurrency.name"));
                    conditionList.add(conditionMap);
                    tempMap.put("conditionList", conditionList);
                }
            } else {
                // This is the first row seen for this grade id, so the header fields are copied
                // from it along with its first condition.
                Map<String, Object> tempMap = new HashMap<>(16);
                tempMap.put("id", obj.getLong("id"));
                tempMap.put("number", obj.getString("number"));
                tempMap.put("name", obj.getString("name"));
                tempMap.put("uniquecode", obj.getString("uniquecode"));
                tempMap.put("description", obj.getString("description"));
                List<Map<String, Object>> conditionList = new ArrayList<>(10);
                Map<String, Object> conditionMap = new HashMap<>(10);
                conditionMap.put("conditionId", obj.getLong("conditionentryidentify.conditionid"));
                conditionMap.put("conditionName", obj.getString("conditionentryidentify.conditionitemname"));
                conditionMap.put("conditionValType", obj.getString("conditionentryidentify.conditionvaltype.number"));
                conditionMap.put("conditionValTypeName", obj.getString("conditionentryidentify.conditionvaltype.name"));
                conditionMap.put("conditionAccuracy", obj.getString("conditionentryidentify.conditionaccuracy"));
                conditionMap.put("conditionLength", obj.getString("conditionentryidentify.conditionlength"));
                conditionMap.put("conditionCurrency", obj.getString("conditionentryidentify.conditioncurrency.name"));
                conditionList.add(conditionMap);
                tempMap.put("conditionList", conditionList);
                dmMap.put(id, tempMap);
            }
        }
    }

    /**
     * 数据等级sql查询条件
     *
     * @param orgId
     * @param countryQFilter
     * @return
     */
    @NotNull
    private static QFilter getQFilter(long orgId, QFilter countryQFilter) {
        // Data grades use the same status, enable, country and use-organization conditions as the
        // other categories, plus a current-version history condition. The method never returns
        // null.
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        if (null != countryQFilter) {
            filter.and(countryQFilter);
        }
        if (orgId > 0) {
            QFilter useOrgQFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsas_datagrade", orgId);
            if (null != useOrgQFilter) {
                filter.and(useOrgQFilter);
            }
        }
        // 查询当前有效的历史数据
        BaseDataHisHelper.addHisCurrFilter(filter);
        return filter;
    }

    /**
     * Uses a null formula, so it searches the plain "allItemAndFuncData" catalogue, not a
     * usetype-specific one. A null node id or view gives null.
     */
    public static Map<String, Object> findFuncById(String nodeId, IFormView view) {
        if (nodeId == null || view == null) {
            return null;
        }
        List<Map<String, Object>> result = getFuncData(view, "funcKey", null);
        // Each function's unique code is compared as a string, and the first function in catalogue
        // order that matches is returned.
        List<Map<String, Object>> filterFuncs = result.stream().filter(func -> nodeId.equals(String.valueOf(func.get("uniquecode")))).collect(Collectors.toList());
        if (filterFuncs != null && filterFuncs.size() > 0) {
            return filterFuncs.get(0);
        } else {
            return null;
        }
    }

    /**
     *  数据等级按结果生成多条，这里根据 数据等级编码 + “_” + 结果id 定位，再按数据等级编码匹配父节点
     * @param id
     * @param parentNodeId
     * @param view
     * @return
     */
    public static Map<String, Object> findDataGradeById(String id, String parentNodeId, IFormView view) {
        // A null id or view gives null. The data grade entries are read from the plain catalogue,
        // the one built for a null formula.
        if(id == null || view == null){
            return null;
        }
        List<Map<String, Object>> result = getFuncData(view, "dmkey", null);
        List<Map<String, Object>> filterDm = result.stream().filter(func -> id.equals(String.valueOf(func.get("id")))).collect(Collectors.toList());
        if(filterDm != null && filterDm.size() > 0){
            for(Map<String, Object> filter : filterDm){
                String gradeNumber = (String) filter.get("gradeNumber");
                // When several entries share the id, the one whose grade number equals
                // parentNodeId is preferred. For example, with id "DG01_5" and parent "DG01", the
                // entry from grade DG01 is returned.
                if(SWCStringUtils.equals(parentNodeId, gradeNumber)){
                    return filter;
                }
            }
            // If no matching entry has the parent's grade number, the first entry with the id is
            // returned.
            return filterDm.get(0);
        } else {
            return null;
        }
    }

    /**
     *  获取项目或函数名字
     */
    public static Set<String> getItemOrFuncList(String itemName, Map<String, Map<String, Map<String, Object>>> dataMap) {
        // For a non-empty category, the key set returned is a view of the catalogue map itself, so
        // changes to it change that map. A missing or empty category gives a new, empty set.
        Map<String, Map<String, Object>> result = dataMap.get(itemName);
        if (result == null || result.size() == 0) {
            return new HashSet<>();
        }
        return result.keySet();
    }

    /**
     *  获取 数据等级分类名 ，一个数据等级下面可以有多个结果表
     */
    public static Set<String> getDMList(String itemName, Map<String, Map<String, Map<String, Object>>> dataMap) {
        // Collects the distinct grade names across all grade and result entries; two results of
        // grade "Rate" yield a single "Rate".
        Map<String, Map<String, Object>> result = dataMap.get(itemName);
        if (result == null || result.size() == 0) {
            return new HashSet<>();
        }
        Set<String> dmSet = new HashSet<>(16);
        for (Map.Entry<String, Map<String, Object>> entry : result.entrySet()) {
            Map<String, Object> value = (Map<String, Object>) entry.getValue();
            dmSet.add((String) value.get("gradeName"));
        }
        return dmSet;
    }

    public static List<Map<String, Object>> findItemByName(String name, String itemName, Map<String, Map<String, Map<String, Object>>> dataMap) {
        // Matches on substring of the key. For example, "Pay" finds both "Base Pay" and "Overtime
        // Pay", and for "bspropitemkey" the match runs against the combined "item_@_property" key.
        // The result keeps catalogue order.
        List<Map<String, Object>> filterItemsList = new ArrayList<>();
        Map<String, Map<String, Object>> result = dataMap.get(itemName);
        for (Map.Entry<String, Map<String, Object>> entry : result.entrySet()) {
            if (entry.getKey().contains(name)) {
                filterItemsList.add(entry.getValue());
            }
        }
        return filterItemsList;
    }

    /**
     * <p>说明页面展示内容
     *
     * @return Map<String, Object>
     * Map{
     * "conditionKey":[set],
     * "preKey":[list],
     * "itemKey":[list]
     * }
     */
    public static Map<String, Object> getEditorKey(IFormView view, Map<String, Map<String, Map<String, Object>>> dataMap, DynamicObject formulaObj) {
        // A null or empty dataMap is replaced by the page-cached catalogue for this formula.
        // Callers that already hold the catalogue can pass it in to skip the lookup.
        if (dataMap == null || dataMap.size() == 0) {
            dataMap = FormulaDataServiceHelper.getAllItemAndFuncData(view, formulaObj);
        }
        Map<String, Object> json = new HashMap<>(16);
        // 语法关键字
        Set<String> keyList = new HashSet<String>(16);
        List<String> preKeyList = new ArrayList<>();
        // 项目或函数名字
        List<String> itemKeyList = new ArrayList<>(10);
        // 条件、结果信息及逻辑运算符
        keyList.add(FormulaKeyEnum.IF.getCode());
        // All of these grammar keywords go into a set, so a code shared by two keywords is listed
        // once.
        keyList.add(FormulaKeyEnum.ELSEIF.getCode());
        keyList.add(FormulaKeyEnum.ELSE.getCode());
        keyList.add(FormulaKeyEnum.THEN.getCode());
        keyList.add(FormulaKeyEnum.LIKE.getCode());
        keyList.add(FormulaKeyEnum.RESULT.getCode());
        keyList.add(FormulaKeyEnum.AND.getCode());
        keyList.add(FormulaKeyEnum.OR.getCode());
        keyList.add(FormulaKeyEnum.ENDIF.getCode());
        keyList.add(FormulaKeyEnum.NUM.getCode());
        keyList.add(FormulaKeyEnum.DATE.getCode());
        keyList.add(FormulaKeyEnum.TEXT.getCode());
        keyList.add(FormulaKeyEnum.EXIT.getCode());
        keyList.add(FormulaKeyEnum.NULL.getCode());
        json.put("conditionKey", keyList);
        // 项目和函数前缀,SL薪资组,SP支持项目,FC函数,
        preKeyList.add("SL");
        // The prefixes are fixed and listed in the same order as the item keys below use them.
        preKeyList.add("SP");
        preKeyList.add("FC");
        preKeyList.add("BS");
        preKeyList.add("BR");
        preKeyList.add("FT");
        // 累计器
        preKeyList.add("AC");
        // Property names are prefixed with the full-stop operator alias rather than a letter code.
        preKeyList.add(OperatorEnum.FULLSTOP.getAlias());
        json.put("preKey", preKeyList);
        // Each category name is wrapped in its prefix; salary item "Base Pay" becomes "SL[Base
        // Pay]".
        collectItemKey(itemKeyList, getItemOrFuncList("salaryitemkey", dataMap), "SL");
        collectItemKey(itemKeyList, getItemOrFuncList("spitemkey", dataMap), "SP");
        collectItemKey(itemKeyList, getItemOrFuncList("funcKey", dataMap), "FC");
        collectItemKey(itemKeyList, getItemOrFuncList("bsitemkey", dataMap), "BS");
        // Attendance business items share the "BS" prefix with regular business items, so they
        // look alike in the editor.
        collectItemKey(itemKeyList, getItemOrFuncList("bsattitemkey", dataMap), "BS");
        // Data grades add their grade names only, not result names, to the editor keys.
        collectItemKey(itemKeyList, getDMList("dmkey", dataMap), "BR");
        collectItemKey(itemKeyList, getItemOrFuncList("ftitemkey", dataMap), "FT");
        collectItemKey(itemKeyList, getItemOrFuncList("ackey", dataMap), "AC");
        // Business item property names are added without their owning item names, after removing
        // duplicates.
        collectItemKey(itemKeyList, getBsPropNameSet(dataMap.get("bspropitemkey")), OperatorEnum.FULLSTOP.getAlias());
        json.put("itemKey", itemKeyList);
        return json;
    }

    private static Set<String> getBsPropNameSet(Map<String, Map<String, Object>> bspItemMap) {
        // Returns the distinct property names; two items that each have a property "Code"
        // contribute one "Code". A null or empty map gives an empty set.
        if (bspItemMap == null || bspItemMap.size() == 0) {
            return new HashSet<>(0);
        }
        return bspItemMap.values().stream().map(obj -> (String) obj.get("name")).collect(Collectors.toSet());
    }

    private static void collectItemKey(List<String> itemKeyList, Set<String> keySet, String preKey) {
        // An empty or null key set adds nothing, so categories that were skipped, such as those of
        // a proration formula, leave no keys.
        if (CollectionUtils.isEmpty(keySet)) {
            return;
        }
        for (String key : keySet) {
            // Produces the prefix, "[", the name and "]" for each key, in the set's iteration
            // order.
            StringBuilder sb = new StringBuilder();
            sb.append(preKey);
            sb.append('[');
            sb.append(key);
            sb.append(']');
            itemKeyList.add(sb.toString());
        }
    }

    public static List<Map<String, Object>> mapToList(Map<String, Map<String, Object>> dataMap) {
        // Returns the inner maps in the outer map's iteration order, which is query order for the
        // LinkedHashMap categories. A null or empty input gives a new, empty list.
        if (dataMap == null || dataMap.size() == 0) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> result = new ArrayList<>(dataMap.size());
        for (Map.Entry<String, Map<String, Object>> entry : dataMap.entrySet()) {
            result.add(entry.getValue());
        }
        return result;
    }

    /**
     * Resolves a fetch item's unique code to the field entry it reads, in two steps. First the
     * enabled fetch item is found; then its enabled config item is found, and the standard or
     * custom config is chosen from that row's configtype. Every missing step returns null.
     */
    public static DynamicObjectCollection getFetchConfigEntryByUniqueCode(String uniqueCode) {
        //1.根据唯一编码获得hsbs_fetchitem.id
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchitem");
        // Only enabled fetch items can match the unique code; if several match, queryOne returns a
        // single one.
        QFilter filter = new QFilter("uniquecode", "=", uniqueCode);
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObject result = helper.queryOne("id", new QFilter[]{filter});
        // An absent fetch item ends the lookup with null.
        if (ObjectUtils.isEmpty(result)) {
            return null;
        }

        //2.找出相对应的提数引用配置实体
        SWCDataServiceHelper fetchConfigItemHelper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        // The config item is looked up by the fetch item id found in the first step, again limited
        // to enabled rows.
        QFilter fetchConfigItemFilter = new QFilter("fetchitem", "=", result.getLong("id"));
        fetchConfigItemFilter.and(new QFilter("enable", "=", "1"));
        String fetchConfigItemField = "fetchconfig,fetchfieldentry,custfetchconfig,configtype";
        DynamicObject fetchConfigItemResult = fetchConfigItemHelper.queryOne(fetchConfigItemField, new QFilter[]{fetchConfigItemFilter});
        if (ObjectUtils.isEmpty(fetchConfigItemResult)) {
            return null;
        }
        long fetchFieldEntryId = fetchConfigItemResult.getLong("fetchfieldentry");
        // The field entry id selects which row of the config's field entries is returned.
        // configtype decides which config entity is read.
        String configType = fetchConfigItemResult.getString("configtype");

        //限定取数引用类型  0.标准（fetchconfig）；2.自定义（custfetchconfig）；
        if (SWCStringUtils.equals("2", configType)) {
            // A custom config reads hsbs_custfetchconfig, whose field list includes the output
            // parameter.
            long custFetchConfigId = fetchConfigItemResult.getLong("custfetchconfig.id");
            String fetchConfigField = "fetchfieldentry.id ,fetchfieldentry.srctype, fetchfieldentry.srcenum,fetchfieldentry.srcfield,fetchfieldentry.srcentity, fetchfieldentry.outputparam";
            return selectFetchEntity(custFetchConfigId, fetchFieldEntryId, fetchConfigField, "hsbs_custfetchconfig");
        } else if (SWCStringUtils.equals("0", configType)) {
            // A standard config reads hsbs_fetchconfig, whose field list includes the field column
            // in place of the output parameter.
            long fetchConfigId = fetchConfigItemResult.getLong("fetchconfig.id");
            String fetchConfigField = "fetchfieldentry.id ,fetchfieldentry.srctype, fetchfieldentry.srcenum,fetchfieldentry.srcfield,fetchfieldentry.srcentity, fetchfieldentry.field";
            return selectFetchEntity(fetchConfigId, fetchFieldEntryId, fetchConfigField, "hsbs_fetchconfig");

        } else {
            // Any config type other than "0" or "2" yields null.
            return null;
        }
    }

    /**
     *  标准提数引用和自定义提数引用 都有相同的字段和逻辑，所以抽取公用方法
     * @param id 标准是提数引用id，自定义是提数裁切自定义id
     * @param fetchFieldEntryId 提数字段分录id
     * @param fetchConfigField 获取字段
     * @param entity 实体
     * @return
     */
    private static DynamicObjectCollection selectFetchEntity(long id, long fetchFieldEntryId, String fetchConfigField, String entity) {
        // Loads one enabled config by id from the given entity. A missing config gives null.
        QFilter fetchConfigFilter = new QFilter("id", "=", id);
        fetchConfigFilter.and(new QFilter("enable", "=", "1"));
        SWCDataServiceHelper fetchConfigHelper = new SWCDataServiceHelper(entity);
        DynamicObject fetchConfigResult = fetchConfigHelper.queryOne(fetchConfigField, new QFilter[]{fetchConfigFilter});
        if (ObjectUtils.isEmpty(fetchConfigResult)) {
            return null;
        }
        // The config's field entry collection is trimmed in place and then returned.
        DynamicObjectCollection fetchfieldentry = fetchConfigResult.getDynamicObjectCollection("fetchfieldentry");
        Iterator<DynamicObject> iterator = fetchfieldentry.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            // Every entry whose id differs from fetchFieldEntryId is removed through the iterator,
            // which lets the collection shrink during iteration without
            // ConcurrentModificationException.
            if (dynamicObject.getLong("id") != fetchFieldEntryId) {
                iterator.remove();
            }
        }
        // The collection keeps only entries with the wanted id, and it is empty when none match.
        return fetchfieldentry;
    }
}
