/*
 * Builds, for each calculated person, a list of display rows describing the prorated segments of
 * their payroll results, with the change reasons that caused each split. The public
 * getProrationResult first collects reasons: it loads formula dependencies (salary item to
 * dependent business and fetch items), then reads proration records into a map of person, item
 * unique code and date-range text to joined reason names. It then loads calc table records keyed
 * by calpersonid and, per person, turns the salary, business and fetch entry collections into row
 * maps. Reasons are looked up by matching the same date-range text on both sides.
 */
package kd.swc.hsas.business.cal.prorationresult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.ProrationResultColEnum;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCMultithreadedQueryService;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.time.StopWatch;

/**
 * 折算明细数据构造器
 *
 */
public class ProrationResultService {

    private final Log log = LogFactory.getLog(ProrationResultService.class);

    /**
     * Returns rows keyed by calpersonid. calPersonIdList filters the proration records,
     * calResultIdList filters the calc table records, and calRuleVid with calVersionNo select the
     * formulas whose dependencies carry reasons over. A person with no loaded calc table record
     * gets no entry. Within a person's list, salary item rows come first, then business item rows,
     * then fetch item rows.
     */
    public Map<Long, List<Map<String, Object>>> getProrationResult(List<Long> calPersonIdList, List<Long> calResultIdList, Long calRuleVid, String calVersionNo, int amtPrecision) {
        log.info("getProrationResult begin,calRuleVId = {}", calRuleVid);
        // 构造折算记录数据
        Map<Long, Map<String, Map<String, String>>> itemProrationEventRelMap = getProrationRecordData(calPersonIdList, calRuleVid, calVersionNo);
        // 构造折算明细数据
        Map<Long, DynamicObject> calResultMap = getProrationResult(calResultIdList);
        // 合并结果
       Map<Long, List<Map<String, Object>>> result = new HashMap<>(calResultMap.size());
        // These holders are reassigned on every iteration; nothing carries over between persons
        // except through explicit reassignment.
        List<Map<String, Object>> rowList = null;
        Map<String, Object> rowMap = null;
        Map<String, Map<String, String>> itemEventRelMap = null;
        DynamicObjectCollection entryList = null;
        String dateRange = null;
        // 1.构造薪酬项目折算结果
        for (Map.Entry<Long, DynamicObject> entry : calResultMap.entrySet()) {
            Long personId = entry.getKey();
            // Null when the person has no proration record; getChangeReasonName then yields an
            // empty reason instead of failing.
            itemEventRelMap = itemProrationEventRelMap.get(personId);
            rowList = new ArrayList<>(10);
            // 取工资表明细，按项目编号，折算序号排序
           entryList = entry.getValue().getDynamicObjectCollection("hsas_caltableentry");
            // The sort key is the item number with the proration index appended, compared as text.
            // This keeps each item's segments next to each other before rows are emitted.
            entryList = entryList.stream().sorted(Comparator.comparing(obj -> ((DynamicObject) obj).getString("salaryitem.number") + ((DynamicObject) obj).getInt(
                "slprorationindex"))).collect(Collectors.toCollection(DynamicObjectCollection::new));
            for (DynamicObject item : entryList) {
                // Only entries with a non-zero proration index become detail rows; an entry with
                // index 0 is left out.
                if (item.getInt("slprorationindex") == 0) {
                    continue;
                }
               // Built by the same helper that keyed the proration records in
               // getProrationRecordData, so the text matches when the reason is looked up.
               dateRange = HandleProrationHelper.getDataRange(item.getDate("slstartdate"), item.getDate("slenddate"));
                rowMap = new HashMap<>(9);
                // Dates are formatted according to the display settings of the named calc table
                // field.
                String slStartDate = SWCInteDateTimeUtil.formatDate("hsas_caltable", "slstartdate", item.getDate("slstartdate"));
                String slEndDate = SWCInteDateTimeUtil.formatDate("hsas_caltable", "slenddate", item.getDate("slenddate"));
                rowMap.put(ProrationResultColEnum.ITEMTYPE.getCode(), ResManager.loadKDString("薪酬项目", "ProrationResultService_0", "swc-hsas-business", new Object[0]));
                rowMap.put(ProrationResultColEnum.ITEMNUMBER.getCode(), item.getString("salaryitem.number"));
                rowMap.put(ProrationResultColEnum.ITEMNAME.getCode(), item.getString("salaryitem.name"));
                rowMap.put(ProrationResultColEnum.PRORATIONINDEX.getCode(), String.valueOf(item.getInt("slprorationindex")));
                rowMap.put(ProrationResultColEnum.DATATYPE.getCode(), DataTypeEnum.getNameByDbId(item.getLong("salaryitem.datatype.id")));
                // For data types other than number and amount, getSlItemValue returns null, so the
                // value cell stays empty.
                rowMap.put(ProrationResultColEnum.RESULTVALUE.getCode(), getSlItemValue(item, item.getLong("salaryitem.datatype.id")));
                rowMap.put(ProrationResultColEnum.STARTDATE.getCode(), slStartDate);
                rowMap.put(ProrationResultColEnum.ENDDATE.getCode(), slEndDate);
                // The lookup key is the salary item's unique code plus this segment's date range.
                // A missing entry gives an empty string or null.
                rowMap.put(ProrationResultColEnum.CHANGEREASON.getCode(), getChangeReasonName(dateRange, itemEventRelMap, item.getString("salaryitem.uniquecode")));
                rowMap.put(ProrationResultColEnum.RESULTCOVER.getCode(), item.getBoolean("resultcover"));
                StringBuilder idStrSb = new StringBuilder();
                String slStartDateStr = SWCDateTimeUtils.format(item.getDate("slstartdate"), "yyyy-MM-dd");
                String slEndDateStr = SWCDateTimeUtils.format(item.getDate("slenddate"), "yyyy-MM-dd");
                // The key has the form personId#salaryItemId#start#end, with both dates in
                // yyyy-MM-dd. For example, person 1001 and item 2002 give "1001#2002#" followed by
                // the two dates. Only salary item rows carry this key.
                idStrSb.append(personId).append('#').append(item.getLong("salaryitem.id")).append('#').append(slStartDateStr).append('#').append(slEndDateStr);
                rowMap.put("idstr", idStrSb.toString());
                rowList.add(rowMap);
            }
            // 2.构造业务项目折算结果
            entryList = entry.getValue().getDynamicObjectCollection("hsas_calbsentry");
            // Same ordering rule as the salary entries, using the business item number and its own
            // proration index.
            entryList = entryList.stream().sorted(
                Comparator.comparing(obj -> ((DynamicObject) obj).getString("bizitem.number") + ((DynamicObject) obj).getInt(
                    "bsprorationindex"))).collect(Collectors.toCollection(DynamicObjectCollection::new));
            for (DynamicObject item : entryList) {
                if (item.getInt("bsprorationindex") == 0) {
                    continue;
                }
                // Business rows use their own start and end fields, but the same range format as
                // the proration records.
                dateRange = HandleProrationHelper.getDataRange(item.getDate("bsstartdate"), item.getDate("bsenddate"));
                rowMap = new HashMap<>(9);
                rowMap.put(ProrationResultColEnum.ITEMTYPE.getCode(), ResManager.loadKDString("业务项目", "ProrationResultService_1", "swc-hsas-business", new Object[0]));
                rowMap.put(ProrationResultColEnum.ITEMNUMBER.getCode(), item.getString("bizitem.number"));
                rowMap.put(ProrationResultColEnum.ITEMNAME.getCode(), item.getString("bizitem.name"));
                rowMap.put(ProrationResultColEnum.PRORATIONINDEX.getCode(), String.valueOf(item.getInt("bsprorationindex")));
                rowMap.put(ProrationResultColEnum.DATATYPE.getCode(), DataTypeEnum.getNameByDbId(item.getLong("bizitem.datatype.id")));
                rowMap.put(ProrationResultColEnum.RESULTVALUE.getCode(), getBsItemValue(item, item.getLong("bizitem.datatype.id")));
                rowMap.put(ProrationResultColEnum.STARTDATE.getCode(), SWCInteDateTimeUtil.formatDate("hsas_caltable", "bsstartdate",item.getDate("bsstartdate")));
                rowMap.put(ProrationResultColEnum.ENDDATE.getCode(), SWCInteDateTimeUtil.formatDate("hsas_caltable", "bsenddate",item.getDate("bsenddate")));
                // Business items have no proration records of their own. A reason appears here
                // only if dealItemProration copied it under this unique code from a salary item
                // whose formula depends on it.
                rowMap.put(ProrationResultColEnum.CHANGEREASON.getCode(), getChangeReasonName(dateRange, itemEventRelMap, item.getString("bizitem.uniquecode")));
                // The result-cover flag is read only for salary entries; business and fetch rows
                // always show false.
                rowMap.put(ProrationResultColEnum.RESULTCOVER.getCode(), Boolean.FALSE);
                rowList.add(rowMap);
            }
            // 3.构造取数项目折算结果
            entryList = entry.getValue().getDynamicObjectCollection("hsas_calbcentry");
            // Fetch entries are sorted the same way, by fetch item number followed by index.
            entryList = entryList.stream().sorted(
                Comparator.comparing(obj -> ((DynamicObject) obj).getString("fetchitem.number") + ((DynamicObject) obj).getInt(
                    "ftprorationindex"))).collect(Collectors.toCollection(DynamicObjectCollection::new));
            for (DynamicObject item : entryList) {
                if (item.getInt("ftprorationindex") == 0) {
                    continue;
                }
                dateRange = HandleProrationHelper.getDataRange(item.getDate("bcstartdate"), item.getDate("bcenddate"));
                rowMap = new HashMap<>(9);
                rowMap.put(ProrationResultColEnum.ITEMTYPE.getCode(), ResManager.loadKDString("取数项目", "ProrationResultService_2", "swc-hsas-business", new Object[0]));
                rowMap.put(ProrationResultColEnum.ITEMNUMBER.getCode(), item.getString("fetchitem.number"));
                rowMap.put(ProrationResultColEnum.ITEMNAME.getCode(), item.getString("fetchitem.name"));
                rowMap.put(ProrationResultColEnum.PRORATIONINDEX.getCode(), String.valueOf(item.getInt("ftprorationindex")));
                rowMap.put(ProrationResultColEnum.DATATYPE.getCode(), DataTypeEnum.getNameByDbId(item.getLong("fetchitem.datatype.id")));
                // Fetch values have no amount branch, so amount-typed fetch items fall through to
                // the text value.
                rowMap.put(ProrationResultColEnum.RESULTVALUE.getCode(), getFtItemValue(item, item.getLong("fetchitem.datatype.id")));
                rowMap.put(ProrationResultColEnum.STARTDATE.getCode(), SWCInteDateTimeUtil.formatDate("hsas_caltable", "bcstartdate",item.getDate("bcstartdate")));
                rowMap.put(ProrationResultColEnum.ENDDATE.getCode(), SWCInteDateTimeUtil.formatDate("hsas_caltable", "bcenddate",item.getDate("bcenddate")));
                // As with business items, the reason can only come from a dependency copied in
                // getProrationRecordData.
                rowMap.put(ProrationResultColEnum.CHANGEREASON.getCode(), getChangeReasonName(dateRange, itemEventRelMap, item.getString("fetchitem.uniquecode")));
                rowMap.put(ProrationResultColEnum.RESULTCOVER.getCode(), Boolean.FALSE);
                rowList.add(rowMap);
            }
            // A person is stored even when every entry had index 0; their list is then empty.
            result.put(personId, rowList);
        }
        log.info("getProrationResult end,calRuleVId = {}", calRuleVid);
        return result;
    }

    /**
     * 获取薪酬项目结果
     *
     * @param item
     *            薪酬项目
     * @param dataTypeId
     *            数据类型
     * @return 项目结果
     */
    private String getSlItemValue(DynamicObject item, long dataTypeId) {
        // 数字
        if (DataTypeEnum.NUMBERIC.getDbId() == dataTypeId) {
            // toPlainString keeps the decimal out of exponent notation, for example 1E+3 prints as
            // 1000.
            return item.getBigDecimal("numvalue").toPlainString();
        }
        // 金额
        if (DataTypeEnum.AMOUNT.getDbId() == dataTypeId) {
            return item.getBigDecimal("calamountvalue").toPlainString();
        }
        // Only number and amount types produce a value for salary items; every other type yields
        // null.
        return null;
    }

    /**
     * 获取业务项目结果
     *
     * @param item
     *            业务项目
     * @param dataTypeId
     *            数据类型
     * @return 项目结果
     */
    private String getBsItemValue(DynamicObject item, long dataTypeId) {
        // 数字
        if (DataTypeEnum.NUMBERIC.getDbId() == dataTypeId) {
            return item.getBigDecimal("bsnumvalue").toPlainString();
        }
        // 金额
        if (DataTypeEnum.AMOUNT.getDbId() == dataTypeId) {
            return item.getBigDecimal("bscalamountvalue").toPlainString();
        }
        // 日期型
        if (DataTypeEnum.DATE.getDbId() == dataTypeId) {
            return SWCDateTimeUtils.format(item.getDate("bsdatevalue"), "yyyy-MM-dd");
        }
        // Any data type that is not number, amount or date is shown as the stored text value.
        return item.getString("bstextvalue");
    }

    /**
     * 获取取数项目结果
     *
     * @param item
     *            取数项目
     * @param dataTypeId
     *            数据类型
     * @return 项目结果
     */
    private String getFtItemValue(DynamicObject item, long dataTypeId) {
        // 数字
        if (DataTypeEnum.NUMBERIC.getDbId() == dataTypeId) {
            return item.getBigDecimal("bcnumvalue").toPlainString();
        }
        // 日期型
        if (DataTypeEnum.DATE.getDbId() == dataTypeId) {
            return SWCDateTimeUtils.format(item.getDate("bcdatevalue"), "yyyy-MM-dd");
        }
        // Any type other than number or date, amounts included, falls back to the text value.
        return item.getString("bctextvalue");
    }

    /**
     * 获取项目调整原因
     *
     * @param dateRange
     *            时间范围
     * @param itemEventRelMap
     *            项目和事件关系数据
     * @param uniqueCode
     *            薪酬项目Code
     * @return 调整原因
     */
    private String getChangeReasonName(String dateRange, Map<String, Map<String, String>> itemEventRelMap, String uniqueCode) {
        // A person without proration records has no map; this returns an empty reason rather than
        // null.
        if (itemEventRelMap == null) {
            return "";
        }
        Map<String, String> dateRangeMap = itemEventRelMap.get(uniqueCode);
        if (dateRangeMap == null) {
            return "";
        }
        // Map.get returns null when this item has records but none for this exact date range.
        return dateRangeMap.get(dateRange);
    }

    /**
     * 获取折算记录数据
     *
     * @return 折算记录数据
     */
    private Map<Long, Map<String, Map<String, String>>> getProrationRecordData(List<Long> calPersonIdList, Long calRuleVid, String calVersionNo) {
        // These maps must be filled before the loop, because dealItemProration reads them for each
        // record.
        Map<String, String> bsItemRelMap = new HashMap<>(16);
        Map<String, String> ftItemRelMap = new HashMap<>(16);
        dealFormulaDependItemRelData(calRuleVid, calVersionNo, bsItemRelMap, ftItemRelMap);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_slprorationrecord");
        QFilter filter = new QFilter("calpersonid", "in", calPersonIdList);
        String fields = "calpersonid,salaryitem.uniquecode,startdate,enddate,prorationevent.changereason.name";
        // Each record carries the person, the salary item unique code, the segment dates and the
        // multi-valued proration events.
        DynamicObject[] result = helper.query(fields, new QFilter[] {filter});
        Map<Long, Map<String, Map<String, String>>> itemProrationEventRelMap = new HashMap<>(16);
        Map<String, Map<String, String>> itemMap = null;
        DynamicObjectCollection prorationEventList = null;
        Map<String, String> dateRangeMap = null;
        Set<String> changeReasonNameSet = null;
        String reasonName = null;
        String slUniqueCode = null;
        String dateRange = null;
        for (DynamicObject obj : result) {
            slUniqueCode = obj.getString("salaryitem.uniquecode");
            // getOrDefault hands back a fresh map when the person is new. The put at the end of
            // the loop stores it, so later records for the same person reuse it.
            itemMap = itemProrationEventRelMap.getOrDefault(obj.getLong("calpersonid"), new HashMap<>());
            dateRangeMap = itemMap.getOrDefault(slUniqueCode, new HashMap<>());
            prorationEventList = obj.getDynamicObjectCollection("prorationevent");
            // Collecting into a set drops repeated reason names when several events share one
            // reason. The set gives no fixed order for the joined text.
            changeReasonNameSet = prorationEventList.stream().map(event -> event.getDynamicObject("fbasedataid").getString("changereason.name"))
                .collect(Collectors.toSet());
            // Names are comma-joined, so reasons A and B become "A,B" in whatever order the set
            // yields.
            reasonName = SWCListUtils.join(changeReasonNameSet, ",");
            dateRange = HandleProrationHelper.getDataRange(obj.getDate("startdate"), obj.getDate("enddate"));
            // A second record for the same person, item and date range replaces the earlier reason
            // text.
            dateRangeMap.put(dateRange, reasonName);
            itemMap.put(slUniqueCode, dateRangeMap);
            // Copies the same reason and range onto every business item the salary item's formula
            // depends on. These codes share the per-person map with salary item codes.
            dealItemProration(bsItemRelMap, slUniqueCode, itemMap, reasonName, dateRange);
            dealItemProration(ftItemRelMap, slUniqueCode, itemMap, reasonName, dateRange);
            itemProrationEventRelMap.put(obj.getLong("calpersonid"), itemMap);
        }
        return itemProrationEventRelMap;
    }

    /**
     * 处理业务项目和取数项目的折算
     *
     * @param itemRelMap
     *            项目依赖关系
     * @param slUniqueCode
     *            薪酬项目编号
     * @param itemMap
     *            项目折算关系
     * @param reasonName
     *            原因名称
     * @param dateRange
     *            折算日期范围
     */
    private void dealItemProration(Map<String, String> itemRelMap, String slUniqueCode, Map<String, Map<String, String>> itemMap, String reasonName, String dateRange) {
        // The value is the comma-separated list of dependent unique codes read from a formula.
        // Items with no formula dependency return immediately.
        String itemStr = itemRelMap.get(slUniqueCode);
        if(SWCStringUtils.isEmpty(itemStr)){
            return;
        }
        // For example, "B1,B2" gives two codes, and each receives the reason under the same date
        // range.
        String[] itemArr = itemStr.split(",");
        Map<String, String> dateRangeMap = null;
        for (String uniqueCode : itemArr) {
            dateRangeMap = itemMap.getOrDefault(uniqueCode, new HashMap<>());
            // If another record or salary item writes the same code and range later, its reason
            // replaces this one.
            dateRangeMap.put(dateRange, reasonName);
            itemMap.put(uniqueCode, dateRangeMap);
        }
    }

    /**
     * 处理公式中依赖的薪酬项目关系
     *
     * @param calRuleVid
     *            核算规则ID
     */
    private void dealFormulaDependItemRelData(Long calRuleVid, String calVersionNo, Map<String, String> bsItemRelMap, Map<String, String> ftItemRelMap) {
        // One helper serves both queries; its entity is switched to the formula entity after the
        // version lookup.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calversion");
        // 薪酬项目和公式中依赖的关系
        QFilter filter = new QFilter("calrulev.id", "=", calRuleVid);
        filter.and("calversionno", "=", calVersionNo);
        filter.and("datatype", "=", "1");
        // Only formula version ids are needed from the version records; the set below removes
        // repeats when several versions point at one formula.
        DynamicObjectCollection calVersionData = helper.queryOriginalCollection("formulav.id", new QFilter[] {filter});
        Set<Long> formulaVidSet = calVersionData.stream().map(obj -> ((DynamicObject) obj).getLong("formulav.id")).collect(Collectors.toSet());
        helper.setEntityName("hsas_formula");
        filter = new QFilter("id", "in", formulaVidSet);
        DynamicObjectCollection formulaData =
            helper.queryOriginalCollection("salaryitem.uniquecode,dependonbsitem,dependonftitem", new QFilter[] {filter});
        String bsItemStr = null;
        String ftItemStr = null;
        for (DynamicObject formula : formulaData) {
            bsItemStr = formula.getString("dependonbsitem");
            ftItemStr = formula.getString("dependonftitem");
            if (SWCStringUtils.isNotEmpty(bsItemStr)) {
                // Keyed by the salary item the formula computes. If two formulas share a salary
                // item, the later one read replaces the earlier dependency list.
                bsItemRelMap.put(formula.getString("salaryitem.uniquecode"), bsItemStr);
            }
            if (SWCStringUtils.isNotEmpty(ftItemStr)) {
                ftItemRelMap.put(formula.getString("salaryitem.uniquecode"), ftItemStr);
            }
        }
    }

    /**
     * 获取折算结果
     */
    private Map<Long, DynamicObject> getProrationResult(List<Long> calResultIdList) {
        log.info("getProrationResult begin");
        QFilter filter = new QFilter("id", "in", calResultIdList);
        String fields = queryFields();
        long st = System.currentTimeMillis();
        StopWatch stopwatch = new StopWatch();
        stopwatch.start();
        DynamicObject[] coll = null;
        try {
            // The calc table is read through the multithreaded query service. The selected fields
            // come from queryFields, so every property read while building rows must be listed
            // there.
            coll = SWCMultithreadedQueryService.getInstance().getData("hsas_caltable", fields, new QFilter[] {filter}, null, 1000);
        } catch (InterruptedException e) {
            // Restores the thread's interrupt flag. coll stays null, so the method returns an
            // empty map.
            Thread.currentThread().interrupt();
        }
        stopwatch.stop();
        if (null == coll) {
            // An empty array keeps the stream below working when the query returned nothing or was
            // interrupted.
            coll = new DynamicObject[] {};
        }
        log.info("getProrationResult end");
        long ed = System.currentTimeMillis();
        log.info("step2-->dataquery-end");
        // The logged duration is the difference between the wall-clock readings taken around the
        // query.
        log.info("query time:{}", (ed - st));
        // Collectors.toMap throws IllegalStateException on a repeated key, so each calpersonid
        // must appear on at most one loaded record.
        return Arrays.asList(coll).stream().collect(Collectors.toMap(obj -> obj.getLong("calpersonid"), obj -> obj));
    }

    /**
     * @return 查询字段
     */
    private String queryFields() {
        // Lists the header fields and the fields of all three entries. The sl, bs and bc/ft
        // prefixes match the names read by the value getters and the row-building loops.
        StringBuilder sb = new StringBuilder();
        sb.append(
            "id,calpersonid,salaryitem.name,salaryitem.number,salaryitem.uniquecode,salaryitem.datatype.id,salaryitem.dataround.id,calamountvalue,");
        sb.append("numvalue,slstartdate,slenddate,slprorationindex,resultcover,");
        sb.append("bctextvalue,bcnumvalue,bcdatevalue,fetchitem.name,fetchitem.number,fetchitem.id,fetchitem.uniquecode,");
        sb.append("fetchitem.datatype.id,bcstartdate,bcenddate,ftprorationindex,");
        sb.append("bizitem.datatype.id,bizitem.name,bizitem.number,bizitem.uniquecode,bstextvalue,");
        sb.append("bsnumvalue,bsdatevalue,bscalamountvalue,bsstartdate,bsenddate,bsprorationindex");
        return sb.toString();
    }

}
