/*
 * Gathers the data needed to cover (overwrite) payroll results on a payroll calculation task: the
 * selected calculation persons, the salary items of the task's calculation rule version with their
 * cover flags and storage metadata, a calculation parameter map, basic task fields, and the sort
 * columns of the task's person list view. No state is kept between calls, and each method builds
 * its own helpers and filters. getTaskRuleSalaryItemInfo keys items by name and
 * assembleCoverSalaryItemMap keys them by salary item id. Both fill each item map in two passes:
 * first from the rule entries, then from the matching hsbs_salaryitem records.
 */
package kd.swc.hsas.business.cal.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪酬算薪结果覆盖服务类
 */
public class CalResultCoverService {

    private static final Log logger = LogFactory.getLog(CalResultCoverService.class);

    /**
     * 获取核算人员信息数组
     *
     * @param selectedRowIdList 核算人员ID列表
     * @return 小薪酬人员对象数组
     */
    public DynamicObject[] getCalPersonData(List<Long> selectedRowIdList) {

        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        String fields = "id,calstatus,taxstatus,onholdstatus,filenumber,name,empnumber,salaryfile.id,caltask.country.id";
        QFilter idCondition = new QFilter("id", "in", selectedRowIdList);
        return calPersonHelper.query(fields, new QFilter[]{idCondition});
    }

    /**
     * 获取薪酬算薪任务对应的薪酬核算规则
     */
    public Map<String, Map<String, String>> getTaskRuleSalaryItemInfo(long taskId) {

        // A LinkedHashMap keeps each item name at the position of its first rule entry, because a
        // later put for the same name does not move the key.
        Map<String, Map<String, String>> salaryItemMap = new LinkedHashMap<>(16);

        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        // 薪酬算薪任务对应薪酬核算规则
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
        // An empty map is returned when the task has no rule version or its id is not positive, so
        // callers must handle an empty result.
        if (calRuleHisObj == null || calRuleHisObj.getLong("id") <= 0) {
            return salaryItemMap;
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        DynamicObject calRulev = helper.queryOne(calRuleHisObj.getLong("id"));

        if (calRulev == null || SWCListUtils.isEmpty(calRulev.getDynamicObjectCollection("calruleitementry"))) {
            return salaryItemMap;
        }

        // 获取需排除的薪酬项目ID列表
        List<Long> excludeItemIdList = new ArrayList<>(0);
        // A failing extension point is only logged, and excludeItemIdList stays the empty list, so
        // no item is excluded in that case.
        try {
            excludeItemIdList = CalResultCoverHelper.invokeResultCoverSalaryItemExtPoint(taskId);
            logger.info("excludeItemIdList:{}", excludeItemIdList);
        } catch (Exception exception) {
            logger.error("invokeResultCoverSalaryItemExtPoint error", exception);
        }

        DynamicObjectCollection calRuleItemEntry = calRulev.getDynamicObjectCollection("calruleitementry");
        List<Long> itemIdList = new ArrayList<>(10);
        for (DynamicObject item : calRuleItemEntry) {
            String itemName = item.getString("salaryitem.name");
            // The name is the map key, so entries whose salary item has no name are skipped
            // entirely.
            if (SWCStringUtils.isEmpty(itemName)) {
                continue;
            }

            long itemId = item.getLong("salaryitem.id");

            // 在排除列表中的过滤掉
            if (!SWCListUtils.isEmpty(excludeItemIdList) && excludeItemIdList.contains(itemId)) {
                continue;
            }

            // 薪酬核算规则明细可能存在重复数据 使用同名薪酬项目
            Map<String, String> itemMap = salaryItemMap.getOrDefault(itemName, new HashMap<>(16));
            itemMap.put("itemname", itemName);
            itemMap.put("itemid", String.valueOf(itemId));
            // 1是允许，0是不允许
            itemMap.put("allowresultcover", item.getString("allowresultcover"));

            salaryItemMap.put(itemName, itemMap);
            itemIdList.add(itemId);
        }

        SWCDataServiceHelper salaryItemHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        String fields = "id,name,calblock,datatype.storagetype,dataprecision.scale,datalength,dataround";
        QFilter filter = new QFilter("id", "in", itemIdList);
        DynamicObjectCollection dynamicObjects =
            salaryItemHelper.queryOriginalCollection(fields, new QFilter[] {filter});
        // With no salary item records, each map keeps only itemname, itemid and allowresultcover.
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return salaryItemMap;
        }

        for (DynamicObject obj : dynamicObjects) {
            // Records are matched back by name, not id. In the duplicate-name case both records
            // update the same map and the last one iterated wins, while a record whose name is not
            // a key is ignored.
            Map<String, String> itemMap = salaryItemMap.get(obj.getString("name"));
            if (itemMap == null) {
                continue;
            }

            itemMap.put("calblock", obj.getString("calblock"));
            itemMap.put("datatype", obj.getString("datatype.storagetype"));
            itemMap.put("scale", obj.getString("dataprecision.scale"));
            itemMap.put("datalength", obj.getString("datalength"));
            itemMap.put("dataround", obj.getString("dataround"));
        }
        return salaryItemMap;
    }

    /**
     * 组装算薪参数
     *
     * @param personIdList     算薪人员ID列表
     * @param calPayRollTaskId 算薪任务ID
     * @return 算薪参数信息
     */
    public Map<String, Object> assembleCalParamMap(List<Long> personIdList, Long calPayRollTaskId) {
        Map<String, Object> calParamMap = new HashMap<>(16);

        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(calPayRollTaskId);
        // 薪酬算薪任务对应薪酬核算规则
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
        SWCDataServiceHelper calRuleHisHelper = new SWCDataServiceHelper("hsas_calrule");
        // The task must reference a rule version, because calRuleHisObj is read here without a
        // null check.
        QFilter qFilter = new QFilter("id", "=", calRuleHisObj.getLong("id"));
        // Only rows whose entry salary item has calblock "0" match, and the number of returned
        // rows becomes salaryItemCount below.
        qFilter.and("calruleitementry.salaryitem.calblock", "=", "0");
        DynamicObjectCollection calRuleData =
            calRuleHisHelper.queryOriginalCollection("id,name,calruleitementry.id", new QFilter[] {qFilter});
        String calTaskStartDate = HRInteDateTimeUtil.formatDate("hsas_calpayrolltask", "STARTDATE", task.getDate("STARTDATE"));
        String calTaskEndDate = HRInteDateTimeUtil.formatDate("hsas_calpayrolltask", "ENDDATE", task.getDate("ENDDATE"));

        // 薪酬算薪任务是否处理折算
        Boolean isHandleProration = task.getBoolean("ishandleproration");

        calParamMap.put("calTaskId", calPayRollTaskId);
        // Every given person is counted as to be calculated, so totalCount and calCount are both
        // the list size and unCalCount is 0.
        calParamMap.put("totalCount", personIdList.size());
        calParamMap.put("unCalCount", 0);
        calParamMap.put("calCount", personIdList.size());
        calParamMap.put("salaryItemCount", calRuleData.size());
        calParamMap.put("calRuleHisId", calRuleHisObj.getLong("id"));
        calParamMap.put("startdate", calTaskStartDate);
        calParamMap.put("enddate", calTaskEndDate);
        // The calculation type is always preTaxCal for parameters built here.
        calParamMap.put("calType", "preTaxCal");
        calParamMap.put("ishandleproration", isHandleProration);
        calParamMap.put("taxitemschemev", String.valueOf(task.getLong("taxitemschemev.id")));

        return calParamMap;
    }

    /**
     * 获取薪酬算薪任务信息
     *
     * @param calTaskId 薪酬算薪任务ID
     * @return DynamicObject 薪酬算薪任务对象
     */
    public DynamicObject getCalTaskInfo(Long calTaskId) {
        // Only id, number, name and period name are loaded, so callers cannot read other task
        // fields from the returned object.
        SWCDataServiceHelper calPayrollHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String fields = "id,number,name,period.name";
        return calPayrollHelper.queryOne(fields, calTaskId);
    }

    /**
     * @param calRuleVid 薪酬核算规则版本ID
     * @return 允许结果覆盖的薪酬项目Map
     */
    public Map<Long, Map<String, String>> assembleCoverSalaryItemMap(Long calRuleVid) {
        // Keyed by salary item id, and only entries with allowresultcover "1" are added, so items
        // that may not be covered never appear in the result.
        Map<Long, Map<String, String>> salaryItemMap = new LinkedHashMap<>(16);

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        DynamicObject calRulev = helper.queryOne(calRuleVid);

        if (calRulev == null || SWCListUtils.isEmpty(calRulev.getDynamicObjectCollection("calruleitementry"))) {
            return salaryItemMap;
        }

        DynamicObjectCollection calRuleItemEntry = calRulev.getDynamicObjectCollection("calruleitementry");
        for (DynamicObject item : calRuleItemEntry) {
            if (SWCStringUtils.equals("1", item.getString("allowresultcover"))) {
                long itemId = item.getLong("salaryitem.id");
                // An id of 0 means the entry has no salary item, so the entry is skipped.
                if (itemId == 0) {
                    continue;
                }
                // Entries with the same item id merge into one map, and the later entry's name
                // overwrites the earlier one.
                Map<String, String> itemMap = salaryItemMap.getOrDefault(itemId, new HashMap<>(16));
                itemMap.put("itemname", item.getString("salaryitem.name"));
                itemMap.put("itemid", String.valueOf(itemId));

                salaryItemMap.put(itemId, itemMap);
            }
        }

        SWCDataServiceHelper salaryItemHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        // Unlike getTaskRuleSalaryItemInfo, this query reads the rounding reference's id, so
        // dataround holds an id rather than the field value.
        String fields = "id,calblock,datatype.storagetype,dataprecision.scale,datalength,dataround.id";
        QFilter filter = new QFilter("id", "in", salaryItemMap.keySet());
        DynamicObjectCollection dynamicObjects =
            salaryItemHelper.queryOriginalCollection(fields, new QFilter[] {filter});
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return salaryItemMap;
        }

        for (DynamicObject obj : dynamicObjects) {
            // Records are queried by the map's own keys and matched by id, so each record finds
            // the map it belongs to.
            Map<String, String> itemMap = salaryItemMap.get(obj.getLong("id"));
            itemMap.put("calblock", obj.getString("calblock"));
            itemMap.put("datatype", obj.getString("datatype.storagetype"));
            itemMap.put("scale", obj.getString("dataprecision.scale"));
            itemMap.put("datalength", obj.getString("datalength"));
            itemMap.put("dataround", obj.getString("dataround.id"));
        }
        return salaryItemMap;
    }

    /**
     * 获取薪酬核算任务核算人员页面列表显示方案排序列
     *
     * @param calTaskId 薪酬核算任务ID
     * @return Map 排序列信息
     */
    public Map<String, String> getPersonSortColumnInfo(Long calTaskId) {
        // Keys are the sort priority as a string and values are "field|asc" or "field|desc". A
        // HashMap does not keep order, so callers must order the keys themselves.
        Map<String, String> sortMap = new HashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "=", calTaskId);
        String fields =
            "id,callistviewv.columnentryentity.field,callistviewv.columnentryentity.sort,callistviewv.columnentryentity.sortpriority";
        DynamicObjectCollection dynamicObjects =
            helper.queryOriginalCollection(fields, new QFilter[] {filter});
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return sortMap;
        }
        // Only columns with a positive sort priority are kept, and an empty map is returned when
        // none has one.
        List<DynamicObject> objectList = dynamicObjects.stream().filter(obj -> obj.getInt("callistviewv.columnentryentity.sortpriority") > 0).collect(Collectors.toList());
        if (SWCListUtils.isEmpty(objectList)) {
            return sortMap;
        }
        for (DynamicObject dyObj : objectList) {
            String field = dyObj.getString("callistviewv.columnentryentity.field");
            int sort = dyObj.getInt("callistviewv.columnentryentity.sort");
            String sortPriority = dyObj.getString("callistviewv.columnentryentity.sortpriority");
            // Sort code 1 gives ascending and 2 gives descending, and any other code adds nothing.
            // For example, field name with sort 2 and priority 1 yields "1" -> "name|desc", and a
            // later column with the same priority overwrites it.
            if (sort == 1) {
                sortMap.put(sortPriority, field + "|asc");
            } else if (sort == 2) {
                sortMap.put(sortPriority, field + "|desc");
            }
        }
        return sortMap;
    }
}
