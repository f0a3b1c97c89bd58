/*
 * Query helpers over salary items, formulas and salary item types, built on SWCDataServiceHelper.
 * The static methods load salary items by filter and formulas by id. getSelectFormulaMap builds on
 * the formula query and keeps a formula only when no other selected formula shares its salary
 * item; every conflict adds a message to the caller's list. The instance methods return ids of
 * current, audited records whose bsed is not later than a given date, item-type ids in index order
 * or as an id-to-index map, and the formula with the earliest firstbsed for each salary item.
 */
package kd.swc.hsas.business.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;

/**
 * @Description 薪酬项目及公式查询帮助类
 */
public class CalItemGroupServiceHelper {

    /**
     * 根据过滤条件获取薪酬项目
     */
    public static DynamicObject[] getDataByFids(QFilter[] filter) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        String properties = "id,name,number,salaryitemtype,struinstag,ispayoutitem,uniquecode,taxtag,iscostallot";
        String orderBy = "number asc";
        // Rows come back sorted by number, so callers get a stable order.
        DynamicObject[] collection = serviceHelper.query(properties, filter, orderBy);
        return collection;
    }

    /**
     * 获取可选公式
     */
    public static DynamicObject[] getFormulaDatas(List<Long> fIds) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_formula");
        String properties = "id,number,name,salaryitem.id,salaryitem.uniquecode,salaryitem.salaryitemtype,salaryitem.iscostallot";
        QFilter fidFilter = new QFilter("id", "in", fIds);
        QFilter[] filter = {fidFilter};
        String orderBy = "number asc";
        DynamicObject[] collection = serviceHelper.query(properties, filter, orderBy);
        return collection;
    }

    /**
     * 过滤可选公式，相同薪酬项目仅保留一个公式
     */
    public static Map<String, DynamicObject> getSelectFormulaMap(ListSelectedRowCollection data, List<String> errorMsgList) {
        DynamicObject salaryItem = null;
        String salaryItemId = null;
        DynamicObject tempObj = null;
        //过滤掉相同的薪酬项目
        List<String> existIdList = new ArrayList<>(data.size());
        // Each selected row's primary key is cast to Long. The formulas are reloaded so their
        // salary item can be read.
        List<Long> fIds = data.stream().map(item -> (Long) item.getPrimaryKeyValue()).collect(Collectors.toList());
        DynamicObject[] collection = CalItemGroupServiceHelper.getFormulaDatas(fIds);
        // The LinkedHashMap keeps the formulas' number order. Keys are salary item ids converted
        // to strings.
        Map<String, DynamicObject> dataMap = new LinkedHashMap<>(collection.length);
        for (DynamicObject selectedRow : collection) {
            salaryItem = selectedRow.getDynamicObject("salaryitem");
            // When a formula's salary item no longer resolves, it is reported by its own name and
            // skipped.
            if (salaryItem == null) {
                errorMsgList.add(String.format(Locale.ROOT,
                        ResManager.loadKDString("%s：公式基本信息中的薪酬项目已被删除，无法添加。", "CalRuleEdit_43", "swc-hsas-formplugin", new Object[0]),
                        selectedRow.getString("name")));
                continue;
            }

            salaryItemId = String.valueOf(salaryItem.getLong("id"));
            tempObj = dataMap.get(salaryItemId);
            // A second formula for the same item removes the first from the result, reports the
            // first formula's name, and blocks the item id. For example, formulas A, B and C on
            // item 7 give messages naming A and then C, and item 7 is left out of the result.
            if (tempObj != null) {
                errorMsgList
                        .add(String.format(Locale.ROOT, ResManager.loadKDString("%s：无法添加薪酬项目，因为存在多个对应的公式。", "CalRuleEdit_14",
                                        "swc-hsas-formplugin", new Object[0]), tempObj.getString("name")));
                existIdList.add(salaryItemId);
                dataMap.remove(salaryItemId);
                continue;
            } else if (existIdList.contains(salaryItemId)) {
                errorMsgList.add(String.format(Locale.ROOT,
                        ResManager.loadKDString("%s：无法添加薪酬项目，因为存在多个对应的公式。", "CalRuleEdit_14", "swc-hsas-formplugin", new Object[0]),
                        selectedRow.getString("name")));
                continue;
            }

            dataMap.put(salaryItemId, selectedRow);
        }
        return dataMap;
    }

    /**
     * 查询基准日期不晚于指定日期、已审核且为当前版本的数据id
     * 若参数id为空，则不按id过滤
     */
    public List<Long> checkOrGetMultiEntityFirstBsed(Date currDate, List<Long> id, String entityNumber) {
        // entityNumber must name an entity with bsed, status, iscurrentversion, number and id
        // fields.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityNumber);
        String properties = "id,bsed";
        QFilter idFilter = new QFilter("bsed", "<=", currDate);
        // If the id list is empty, no id condition is added, and every qualifying row matches.
        if (!SWCListUtils.isEmpty(id)) {
            idFilter.and(new QFilter("id", "in", id));
        }
        // All conditions are combined with AND: status C, current version 1, and bsed on or before
        // currDate.
        idFilter.and(new QFilter("status", "=", "C"));
        idFilter.and(new QFilter("iscurrentversion", "=", "1"));
        QFilter[] filter = {idFilter};
        String orderBy = "number asc";
        DynamicObject[] collection = serviceHelper.query(properties, filter, orderBy);
        // The ids are returned in number order.
        return Arrays.stream(collection).map(param -> param.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 根据薪酬项目类别id获取按索引排序的类别id
     */
    public List<Long> getSalaryItemTypeIndex(Set<Long> caItemId) {
        DynamicObjectCollection salaryItemTypeList = getSalaryItemTypeList(caItemId);
        // The order follows the query's ascending sort on index.
        return salaryItemTypeList.stream().distinct().map(data -> data.getLong("id")).collect(Collectors.toList());
    }

    public Map<Long, Long> getSalaryItemTypeIndexMap(Set<Long> caItemId) {
        DynamicObjectCollection salaryItemTypeList = getSalaryItemTypeList(caItemId);
        // Collectors.toMap throws IllegalStateException if the same id appears in two rows.
        return salaryItemTypeList.stream().collect(Collectors.toMap(param -> param.getLong("id"), param -> param.getLong("index")));
    }

    /**
     * 根据薪酬项目类别id获取薪酬项目类别
     */
    private DynamicObjectCollection getSalaryItemTypeList(Set<Long> itemIds) {
        SWCDataServiceHelper salaryItemHelper = new SWCDataServiceHelper("hsbs_salaryitemtype");
        String properties = "id,index";
        QFilter idFilter = new QFilter("id", "in", itemIds);
        String orderBy = "index asc";
        return salaryItemHelper.queryOriginalCollection(properties, idFilter.toArray(), orderBy);
    }

    /**
     * 根据筛选条件获取公式信息集合
     *
     * @param qFilter 筛选条件
     * @return 每个薪酬项目基准日期最早的公式
     */
    public List<DynamicObject> selectSalaryItem(QFilter qFilter) {
        SWCDataServiceHelper formulaHelper = new SWCDataServiceHelper("hsas_formula");
        QFilter[] filter = {qFilter};
        // Sorting by firstbsed ascending makes the first formula met for each item the earliest
        // one.
        DynamicObjectCollection formulaList = formulaHelper.queryOriginalCollection("id,salaryitem.id", filter, "firstbsed asc ");
        // 存放薪酬项目的ID
        Set<Long> salaryItemSet = new HashSet<>(formulaList.size());
        List<DynamicObject> formulaInfoList = new ArrayList<>(formulaList.size());
        // 过滤重复的薪酬项目
        for (DynamicObject formula : formulaList) {
            long salaryItemId = formula.getLong("salaryitem.id");
            // Later formulas for an item already seen are dropped. For example, if item 7 appears
            // in rows 1 and 3, only row 1 is kept.
            if (salaryItemSet.contains(salaryItemId)) {
                continue;
            }

            formulaInfoList.add(formula);
            salaryItemSet.add(salaryItemId);
        }
        return formulaInfoList;
    }

}
