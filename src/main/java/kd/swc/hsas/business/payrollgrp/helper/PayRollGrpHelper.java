/*
 * Runs id-only queries against payroll base data entities and returns the matching ids as an
 * array, list or set. queryEntityIdList does the lookup for queryPayRollSceneList and for the two
 * disabled-id methods. Those callers build a QFilter on enable and an id set before calling it,
 * while queryAuditPayrollGrpIdList queries directly. An empty input set or a null filter returns
 * an empty result without querying, as does a null or blank entity name in queryInValidEntityIds.
 */
package kd.swc.hsas.business.payrollgrp.helper;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;

public class PayRollGrpHelper {

    /**
     * 根据过滤条件获取薪资方案ID列表
     * @param filter 过滤条件
     * @return Long[]
     */
    public static Long[] queryPayRollSceneList(QFilter filter) {
        return queryEntityIdList("hsas_payrollscene", filter);
    }

    /**
     * 通用查询方法，查询entityName的id集合
     * @param entityName 实体
     * @param filter 过滤条件
     * @return id的数组
     */
    public static Long[] queryEntityIdList(String entityName, QFilter filter){
        // A null filter gives an empty array rather than a query over all rows.
        if (filter == null) {
            return new Long[0];
        }

        //查询实体数据
        SWCDataServiceHelper sceneHelper = new SWCDataServiceHelper(entityName);
        DynamicObject[] payRollSceneInfoArr = sceneHelper.query(
                "id", filter.toArray());
        if (SWCArrayUtils.isEmpty(payRollSceneInfoArr)) {
        	//返回空数组
            return new Long[0];
        }

        // Ids keep query order, and duplicates are not removed here.
        Long[] payRollSceneList = Arrays.stream(payRollSceneInfoArr)
                .map(dyObj -> dyObj.getLong("id"))
                .toArray(Long[]::new);
        return payRollSceneList;
    }

    /**
     * 判断实体下的数据是否是停用状态
     * @param entityNumber 单据类型
     * @param entityIdSet 需要被检查的单据ID列表
     * @return 停用状态的ID列表
     */
    public static Set<Long> queryInValidEntityIds(String entityNumber,
    		Set<Long> entityIdSet){
        if(entityIdSet.isEmpty()){
            return Collections.emptySet();
        }

        if(entityNumber == null || entityNumber.trim().length() == 0){
        	return Collections.emptySet();
        }

        //是否可用条件为否
        QFilter filter = new QFilter("enable", "=", "0");
        // Only ids from the given set that are disabled (enable = 0) match, so the result is a
        // subset of entityIdSet.
        filter.and("id", "in", entityIdSet);
        //只查当前版本数据
        if (!"hsbs_salslipsumview".equals(entityNumber)) {
            BaseDataHisHelper.addHisCurrFilter(filter);
        }
        Set<Long> inValidEntityIds = Sets.newHashSet(queryEntityIdList(entityNumber, filter));
        // Id 0 is removed so it never appears in the returned set.
        inValidEntityIds.remove(0L);
        return inValidEntityIds;
    }

    /**
     * 获取无效的核算名单显示方案id列表
     * @return 无效的核算名单显示方案id列表
     */
    public static List<Long> queryInValidCalListViewIdList(Set<Long> calListViewIdSet){
        if(calListViewIdSet.isEmpty()){
            return new ArrayList<>(0);
        }

        QFilter filter = new QFilter("enable", "=", "0");
        filter.and("id", "in", calListViewIdSet);
        BaseDataHisHelper.addHisCurrFilter(filter);
        // Arrays.asList gives a fixed-size list, so callers cannot add to it or remove from it.
        return Arrays.asList(queryEntityIdList("hsas_callistview", filter));
    }

    /**
     * 通过薪资核算组过滤已审核且生效的数据
     * @param payRollGrpIdSet 薪资核算组
     * @return 已审核且生效的 薪资核算组ID 列表
     */
    public static List<Long> queryAuditPayrollGrpIdList(Set<Long> payRollGrpIdSet){
        if(payRollGrpIdSet.isEmpty()){
            return new ArrayList<>(0);
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        //是否可用=是且数据状态=已审批
        QFilter filter = new QFilter("status", "=", "C");
        filter.and("enable", "=", "1");
        filter.and("id", "in", payRollGrpIdSet);
        DynamicObject[] payRollGrpArr = helper.query("id", filter.toArray());
        if(SWCArrayUtils.isEmpty(payRollGrpArr)){
            return new ArrayList<>(0);
        }
        // Returns a mutable ArrayList, unlike the fixed-size list from
        // queryInValidCalListViewIdList.
        List<Long> auditPayRollGrpIdList = Arrays.stream(payRollGrpArr)
                .map(dyObj -> dyObj.getLong("id"))
                .collect(Collectors.toCollection(ArrayList::new));
        return auditPayRollGrpIdList;
    }
}
