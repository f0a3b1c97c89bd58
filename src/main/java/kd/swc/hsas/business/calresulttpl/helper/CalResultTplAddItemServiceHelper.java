/*
 * Reads salary and welfare base data as lookup maps for a result template item picker, and reads
 * the result templates available to a payroll group. getAllItemData runs one private query per
 * item kind and files each result map under a fixed key. Each of these queries keeps only rows
 * with status C and enable 1, and most also apply the organisation's base-data filter. Each inner
 * map is keyed by item name and holds the item's id, number, name, unique code, data type and
 * kind-specific fields in query order. getCalResultTpl lets extension plugins add filters before
 * the template query runs.
 */
package kd.swc.hsas.business.calresulttpl.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.common.events.calperson.CalResultTplQueryParamEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.salarydetailresult.ICalResultTplQueryExtPlugin;
import kd.swc.hsas.business.calresulttpl.CalResultTplQueryExtPlugin;
import kd.swc.hsas.common.enums.AttBizItemtypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 个税结果表 添加项目数据查询
 */
public class CalResultTplAddItemServiceHelper {


    /**
     * Classification value that marks attendance items: ordinary business items with it are
     * excluded, and attendance business items must have it.
     */
    public static final String ATTBIZITEM = "1";//出勤业务项目的业务项目分类，分类：1为假勤数据源

    /**
     * 获取薪酬福利模型相关实体所有的数据
     */
    public Map<String, Map<String, Map<String, Object>>> getAllItemData(long orgId, boolean needAccItem) {
        // Every call passes null for the country filter, so no country restriction applies; the
        // outer keys are salaryitemkey, ftitemkey, bsitemkey, bsattitemkey, spitemkey and, when
        // requested, ackey.
        Map<String, Map<String, Map<String, Object>>> dataMap = new HashMap<>(4);
        Map<String, Map<String, Object>> ftItemMap = getFTItemList(null);
        Map<String, Map<String, Object>> bsItemMap = getBSItemList(null,orgId );
        Map<String, Map<String, Object>> bsAttItemMap = getAttBSItemList(null,orgId );
        Map<String, Map<String, Object>> spItemMap = getSPItemList(null,orgId );
        Map<String, Map<String, Object>> salaryItemMap = getSalaryItemList(false,null,null,orgId );
        Map<String, Map<String, Object>> accItemMap;
        // Without needAccItem the ackey entry is left out rather than mapped to null, so callers
        // find no such key.
        if(needAccItem) {
            accItemMap = getAccDataMap(null,orgId);
        }else {
            accItemMap = null;
        }

        dataMap.put("salaryitemkey", salaryItemMap);
        dataMap.put("ftitemkey", ftItemMap);
        dataMap.put("bsitemkey", bsItemMap);
        dataMap.put("bsattitemkey", bsAttItemMap);
        dataMap.put("spitemkey", spItemMap);
        if(accItemMap!=null) {
            dataMap.put("ackey", accItemMap);
        }
        return dataMap;
    }


    /**
     * Accumulators use the same status and enable rules, add the organisation filter only when the
     * permission helper returns one, and are ordered by number.
     */
    private Map<String, Map<String, Object>> getAccDataMap(QFilter countryQFilter, long orgId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accumulator");
        //数据状态为已审核的
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        if (null != countryQFilter) {
            filter.and(countryQFilter);
        }
        QFilter useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsas_accumulator", orgId);
        if(useOrgFilter != null){
            filter.and(useOrgFilter);
        }
        Map<String, Map<String, Object>> accMap = new LinkedHashMap<>(16);
        String fields = "id,number,name,datatype.showtype,uniquecode";
        DynamicObjectCollection accDataList = helper.queryOriginalCollection(fields
                , new QFilter[]{filter}, "number asc");

        Map<String, Object> tempMap = null;
        for (DynamicObject acc : accDataList) {
            tempMap = new HashMap<>(5);
            tempMap.put("id", acc.getLong("id"));
            tempMap.put("name", acc.getString("name"));
            tempMap.put("number", acc.getString("number"));
            tempMap.put("datatype", acc.getString("datatype.showtype"));
            tempMap.put("uniquecode", acc.getString("uniquecode"));
            // Keyed by name: a later accumulator with the same name replaces the earlier value but
            // keeps the earlier position in the LinkedHashMap.
            accMap.put(acc.getString("name"), tempMap);
        }
        return accMap;
    }

    /**
     * 获取薪资项目数据
     */
    private Map<String, Map<String, Object>> getSalaryItemList(boolean isProrationFormula ,QFilter countryQFilter, QFilter calBlockQFilter, long orgId) {
        Map<String, Map<String, Object>> salaryItemMap = new LinkedHashMap<>(16);
        // The proration case returns an empty map before any query; getAllItemData always passes
        // false.
        if (isProrationFormula) {
            return salaryItemMap;
        }
        List<QFilter> qFilters = new ArrayList<>();
        if (null != countryQFilter) {
            qFilters.add(countryQFilter);
        }
        if (null != calBlockQFilter) {
            qFilters.add(calBlockQFilter);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        String queryField = "id,number,name,salaryitemtype.number,salaryitemtype.name,uniquecode,datatype.showtype";
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("status", "=", "C"));
        QFilter useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryitem", orgId);
        // The organisation filter goes into the array as its own condition next to the status and
        // enable filter, rather than being joined with and.
        qFilters.add(useOrgFilter);
        qFilters.add(filter);
        QFilter[] newFilters = new QFilter[qFilters.size()];
        newFilters = qFilters.toArray(newFilters);
        // Items are sorted by item type index and number, then by item index and number, and the
        // LinkedHashMap keeps that order.
        String orderBy = "salaryitemtype.index asc,salaryitemtype.number asc,index asc,number asc";
        DynamicObjectCollection result = helper.queryOriginalCollection(queryField, newFilters, orderBy);
        Map<String, Object> tempMap = null;
        for (DynamicObject item : result) {
            tempMap = new HashMap<>(6);
            tempMap.put("id", item.getLong("id"));
            tempMap.put("number", item.getString("number"));
            tempMap.put("name", item.getString("name"));
            tempMap.put("salaryitemtype_number", item.getString("salaryitemtype.number"));
            tempMap.put("salaryitemtype_name", item.getString("salaryitemtype.name"));
            tempMap.put("uniquecode", item.getString("uniquecode"));
            tempMap.put("showtype", item.getString("datatype.showtype"));
            // As with accumulators, a duplicate name overwrites the stored value.
            salaryItemMap.put(item.getString("name"), tempMap);
        }
        return salaryItemMap;
    }

    /**
     * 获取提数项目
     */
    private Map<String, Map<String, Object>> getFTItemList(QFilter countryQFilter) {
        Map<String, Map<String, Object>> ftItemMap = new LinkedHashMap<>(16);
        // Fetch items get no organisation filter, so the orgId given to getAllItemData does not
        // limit them.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchitem");
        String queryField = "id,number,name,datatype,fetchitemgroupid.name,fetchitemgroupid.number,uniquecode";
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        if (null != countryQFilter) {
            filter.and(countryQFilter);
        }
        String orderBy = "index asc";
        DynamicObjectCollection result = helper.queryOriginalCollection(queryField, new QFilter[]{filter}, orderBy);

        Map<String, Object> tempMap = null;
        for (DynamicObject item : result) {
            tempMap = new HashMap<>(5);
            tempMap.put("id", item.getLong("id"));
            tempMap.put("number", item.getString("number"));
            tempMap.put("name", item.getString("name"));
            // Here datatype is the referenced data type id as a long, while the other kinds store
            // datatype.showtype as a string.
            tempMap.put("datatype", item.getLong("datatype"));
            tempMap.put("ftItemGroupNumber", item.getString("fetchitemgroupid.number"));
            tempMap.put("ftItemGroupName", item.getString("fetchitemgroupid.name"));
            tempMap.put("uniquecode", item.getString("uniquecode"));
            ftItemMap.put(item.getString("name"), tempMap);
        }
        return ftItemMap;
    }

    /**
     * 获取业务项目数据
     *
     */
    private Map<String, Map<String, Object>> getBSItemList(QFilter countryQFilter, long orgId) {
        Map<String, Map<String, Object>> bsItemMap = new LinkedHashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        String queryField = "id,number,name,bizitemcategory.number,bizitemcategory.name,"
                + "uniquecode,datatype.showtype,classification";
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        // 剔除业务项目分类为'出勤业务项目'的业务项目，分类为：1为假勤数据源
        filter.and(new QFilter("classification", "!=", ATTBIZITEM));
        if(null != countryQFilter){
            filter.and(countryQFilter);
        }
        QFilter useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_bizitem", orgId);
        filter.and(useOrgFilter);
        String orderBy = "index asc";
        DynamicObjectCollection result = helper.queryOriginalCollection(queryField, new QFilter[]{filter}, orderBy);

        Map<String, Object> tempMap = null;
        for (DynamicObject item : result) {
            tempMap = new HashMap<>(8);
            tempMap.put("id", item.getLong("id"));
            tempMap.put("number", item.getString("number"));
            tempMap.put("name", item.getString("name"));
            // Business items give their category as bizTypeNumber and bizTypeName; attendance
            // items fill the same keys from attitemtype, so both maps have the same shape.
            tempMap.put("bizTypeNumber", item.getString("bizitemcategory.number"));
            tempMap.put("bizTypeName", item.getString("bizitemcategory.name"));
            tempMap.put("datatype", item.getString("datatype.showtype"));
            tempMap.put("uniquecode", item.getString("uniquecode"));
            bsItemMap.put(item.getString("name"), tempMap);
        }
        return bsItemMap;
    }

    /**
     * 获取出勤业务项目数据
     */
    private static Map<String, Map<String, Object>> getAttBSItemList(QFilter countryQFilter, long orgId) {
        Map<String, Map<String, Object>> bsItemMap = new LinkedHashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_attbizitem");
        String queryField = "id,number,name,uniquecode,datatype.showtype,isextprop,bizitemprop,classification,attitemtype";
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        // 业务项目分类为'出勤业务项目'的出勤数据源
        filter.and(new QFilter("classification", "=", "1"));
        // The organisation filter applies only for a positive orgId and only when the permission
        // helper returns one; otherwise no organisation restriction applies.
        if (orgId > 0L) {
            QFilter useOrgQFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_attbizitem", orgId);
            if (null != useOrgQFilter) {
                filter.and(useOrgQFilter);
            }
        }
        if(null != countryQFilter){
            filter.and(countryQFilter);
        }
        String orderBy = "index asc";
        // Reads objects with query rather than the original collection used by the other kinds;
        // only the selected fields are taken from them.
        DynamicObject[] result = helper.query(queryField, new QFilter[]{filter}, orderBy);
        List<Map<String, Object>> tempPropList = null;
        Map<String, Object> tempMap = null;
        for (DynamicObject item : result){
            tempMap = new HashMap<>(9);
            tempMap.put("id", item.getLong("id"));
            tempMap.put("number", item.getString("number"));
            tempMap.put("name", item.getString("name"));
            tempMap.put("bizTypeNumber", item.getString("attitemtype"));
            // The type name is the AttBizItemtypeEnum description for the attitemtype code, not a
            // field of a referenced record.
            tempMap.put("bizTypeName", AttBizItemtypeEnum.getDesc(item.getString("attitemtype")));
            tempMap.put("datatype", item.getString("datatype.showtype"));
            tempMap.put("uniquecode", item.getString("uniquecode"));
            // Only this kind also stores classification in its item map.
            tempMap.put("classification", item.getString("classification"));
            bsItemMap.put(item.getString("name"), tempMap);
        }
        return bsItemMap;
    }

    /**
     * Support items use the same status, enable and organisation filters, are sorted by index and
     * carry no kind-specific fields.
     */
    private Map<String, Map<String, Object>> getSPItemList(QFilter countryQFilter, long orgId) {
        Map<String, Map<String, Object>> spItemMap = new LinkedHashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_supportitem");
        String queryField = "id,number,name,uniquecode,datatype.showtype";
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        if(null != countryQFilter){
            filter.and(countryQFilter);
        }
        QFilter useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_supportitem", orgId);
        filter.and(useOrgFilter);
        String orderBy = "index asc";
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
        }
        return spItemMap;
    }

    /**
     * 获取个税结果表模板
     */
    public  DynamicObjectCollection getCalResultTpl(Long payRollGroupId) {

        // Returns id, number, name and isdefault of the matching templates; the query is given no
        // sort order.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresulttpl");
        String queryField = "id,number,name,isdefault";
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        // Matches templates whose payroll group collection contains the given id.
        filter.and("payrollgroups.fbasedataid_id", "=", payRollGroupId);
        // Keeps templates whose bsed date is not after the current date as returned by
        // SWCDateTimeUtils.getDateWithoutMinTs.
        filter.and("bsed", "<=", SWCDateTimeUtils.getDateWithoutMinTs(new Date()));
        List<QFilter> filterList = new ArrayList<>(10);

        // The event wraps the list that will hold the final filters, so extension code sees it
        // before the base filter is appended.
        CalResultTplQueryParamEvent paramEvent = new CalResultTplQueryParamEvent(filterList);
        //工资明细查询个税结果表模板扩展
        //查询过滤条件
        ICalResultTplQueryExtPlugin calResultTplQueryExtPlugin = new CalResultTplQueryExtPlugin();
        // The proxy wraps the empty default plugin for the addExtFilter extension point; the
        // lambda passes the event to addExtFilter and returns null because no result is used.
        HRPluginProxy<ICalResultTplQueryExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(calResultTplQueryExtPlugin, ICalResultTplQueryExtPlugin.class,
                "kd.sdk.swc.hsas.formplugin.extpoint.salarydetailresult.ICalResultTplQueryExtPlugin#addExtFilter", null);
        hrPluginProxy.callReplaceIfPresent(iCalResultTplQueryExtPlugin -> {
            iCalResultTplQueryExtPlugin.addExtFilter(paramEvent);
            return null;
        });

        // Filters the event reports afterwards are appended; a null or empty list adds nothing.
        List<QFilter> filters = paramEvent.getFilters();
        if (filters!=null && filters.size()>0) {
            filterList.addAll(filters);
        }

        // The base filter is added last, so it is always part of the query whatever the extension
        // did to the list.
        filterList.add(filter);

        DynamicObjectCollection result = helper.queryOriginalCollection(queryField,filterList.toArray(new QFilter[0]));
        return result;
    }




}
