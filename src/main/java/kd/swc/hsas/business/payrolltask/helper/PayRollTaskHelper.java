/*
 * Reads payroll task base data and history versions: version lookups by boid and date, the largest
 * calculation count, payroll group scene-entry settings, and a task's scene, list view and list
 * rule. Version lookups share getVersionFilter, and group-entry settings share getSceneEntry.
 * Availability is checked either by a version's valid data status or by status "C" plus enable "1"
 * on the base record. querySceneAndGroupDetailInfoMap ties these together for one task, leaving a
 * key out when its record is unavailable.
 */
package kd.swc.hsas.business.payrolltask.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.CalPayrollTaskConstants;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;

/**
 * 核算任务相关的基础数据与历史版本查询
 */
public class PayRollTaskHelper {

    private static final String PAYROLL_GROUP = "hsas_payrollgrp";

    private PayRollTaskHelper() {
    }

    /**
     * 历史基础数据在某日生效的版本：boid 为基础数据id（不含基础数据本身），生效区间包含该日，且数据状态有效
     */
    private static QFilter getVersionFilter(long boId, Date date) {
        QFilter filter = new QFilter("boid", "=", boId);
        // Excluding id equal to boid keeps the base record itself out, leaving only its versions.
        filter.and("id", "!=", boId);
        filter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        // A null date drops the effective-range bounds, so every valid version matches.
        if (date != null) {
            // Both ends are inclusive, so a date equal to bsed or to bsled matches.
            filter.and("bsed", "<=", date);
            filter.and("bsled", ">=", date);
        }
        return filter;
    }

    /**
     * 计算规则在某日生效的版本（id、boid），按生效日期倒序
     */
    public static DynamicObject[] queryCalRuleVersionArr(long calRuleId, Date date) {
        // Several versions can match the date; sorting by bsed descending puts the latest-starting
        // one first.
        return new SWCDataServiceHelper("hsas_calrule").query("id,boid", new QFilter[] {getVersionFilter(calRuleId, date)},
                "bsed desc");
    }

    /**
     * 符合条件的核算任务中最大的算薪次数，没有时为 0
     */
    public static int queryTotalCalCount(QFilter filter) {
        DynamicObjectCollection tasks = new SWCDataServiceHelper("hsas_calpayrolltask")
                .queryOriginalCollection("id,calcount", new QFilter[] {filter});
        int maxCount = 0;
        for (DynamicObject task : tasks) {
            String calCount = task.getString("calcount");
            // calcount is read as a string, and only values that are all digits after trimming
            // count; e.g. " 12 " gives 12, while "abc" or an empty value is ignored. Tasks with 3,
            // 12 and "x" give 12.
            if (calCount != null && calCount.trim().matches("\\d+")) {
                maxCount = Math.max(maxCount, Integer.parseInt(calCount.trim()));
            }
        }
        return maxCount;
    }

    /**
     * 薪资核算组版本中该薪资核算场景分录的“按比例折算”设置，"1" 执行，未设置为 "0"
     */
    public static String getProrationCalValue(long payRollGrpVId, long payRollSceneId) {
        DynamicObject sceneEntry = getSceneEntry(payRollGrpVId, payRollSceneId);
        // Anything other than "1", including a missing group version or scene entry, yields "0".
        return sceneEntry != null && "1".equals(sceneEntry.getString("prorationcal")) ? "1" : "0";
    }

    private static DynamicObject getSceneEntry(long payRollGrpVId, long payRollSceneId) {
        // Loads the whole group version so its payrollsceneentry entries are available; the first
        // entry whose scene id equals the given one is returned.
        DynamicObject payRollGrpV = new SWCDataServiceHelper(PAYROLL_GROUP).queryOne(payRollGrpVId);
        if (payRollGrpV == null) {
            return null;
        }
        for (DynamicObject entry : payRollGrpV.getDynamicObjectCollection("payrollsceneentry")) {
            if (entry.getLong("payrollscene.id") == payRollSceneId) {
                return entry;
            }
        }
        return null;
    }

    /**
     * 薪资核算组在某日生效的版本id，没有时为 null
     */
    public static Long queryCurrentTimePayRollGrpVId(long payRollGrpId, Date date) {
        DynamicObject version = new SWCDataServiceHelper(PAYROLL_GROUP).queryOne("id",
                new QFilter[] {getVersionFilter(payRollGrpId, date)});
        // If no version covers the date the result is null, not 0.
        return version == null ? null : version.getLong("id");
    }

    /**
     * 核算名单规则在截止日期前已生效的版本数
     */
    public static int queryCalListRuleVCount(Long calListRuleId, Date endDate) {
        // Unlike getVersionFilter, only the start is bounded: a version counts when it started on
        // or before endDate, even if it has since ended.
        QFilter filter = new QFilter("boid", "=", calListRuleId);
        filter.and("id", "!=", calListRuleId);
        filter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        filter.and("bsed", "<=", endDate);
        return new SWCDataServiceHelper("hsas_callistrule").count(new QFilter[] {filter});
    }

    /**
     * 核算任务的薪资核算场景、核算名单显示方案版本、核算名单规则：不可用的项为空。
     * 显示方案先取薪资核算组版本场景分录上的，没有时取场景版本上的。
     */
    public static Map<String, Long> querySceneAndGroupDetailInfoMap(Long calTaskId) {
        Map<String, Long> resultMap = new HashMap<>(8);
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(
                "id,payrollgroupv.id,payrollscene.id,payrollscenev.id,payrollscenev.callistview.id,"
                        + "payrollscenev.callistrule.id", calTaskId);
        if (task == null) {
            return resultMap;
        }
        long sceneId = task.getLong("payrollscene.id");
        // Scene and scene version are added only when the scene is set and its base record passes
        // the status and enable check, while payrollgroupv is added unconditionally, possibly as
        // 0.
        if (sceneId != 0L && isCurrEntityAuditedAndEnable("hsas_payrollscene", sceneId)) {
            resultMap.put("payrollscene", sceneId);
            resultMap.put("payrollscenev", task.getLong("payrollscenev.id"));
        }
        resultMap.put("payrollgroupv", task.getLong("payrollgroupv.id"));
        long calListViewId = queryCalListViewInPayRollGrpScV(task.getLong("payrollgroupv.id"), sceneId);
        // The location is decided before the fallback below: a view on the group entry gives the
        // group constant, and anything else gives the scene constant, even when the scene version
        // has no view either.
        resultMap.put("calListViewLocation", calListViewId != 0L ? CalPayrollTaskConstants.CAL_LIST_VIEW_IN_GROUP
                : CalPayrollTaskConstants.CAL_LIST_VIEW_IN_SCENE);
        if (calListViewId == 0L) {
            // Falls back to the list view on the scene version when the group entry has none.
            calListViewId = task.getLong("payrollscenev.callistview.id");
        }
        if (calListViewId != 0L && isCurrEntityAuditedAndEnable("hsas_callistview", calListViewId)) {
            // The view's current version comes from its sourcevid; a null or 0 version leaves
            // callistviewv out.
            Long calListViewVId = queryCalListViewVId(calListViewId);
            if (calListViewVId != null && calListViewVId != 0L) {
                resultMap.put("callistviewv", calListViewVId);
            }
        }
        long calListRuleId = task.getLong("payrollscenev.callistrule.id");
        // The list rule comes only from the scene version and is added only when set and passing
        // the status and enable check.
        if (calListRuleId != 0L && isCurrEntityAuditedAndEnable("hsas_callistrule", calListRuleId)) {
            resultMap.put("callistrule", calListRuleId);
        }
        return resultMap;
    }

    public static String queryTaskStatusByTaskId(Long calTaskId) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("id,taskstatus", calTaskId);
        // Null when the task does not exist.
        return task == null ? null : task.getString("taskstatus");
    }

    /**
     * 期间类型及其期间分录
     */
    public static DynamicObject queryPeriodTypeInfo(Long periodTypeId) {
        // A null or 0 id returns null without querying.
        if (periodTypeId == null || periodTypeId == 0L) {
            return null;
        }
        return new SWCDataServiceHelper("hsbs_calperiodtype").queryOne(periodTypeId);
    }

    /**
     * 历史版本是否有效（数据状态有效）
     */
    public static boolean isCurrEntityEffective(String entityName, long versionId) {
        QFilter filter = new QFilter("id", "=", versionId);
        filter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        return new SWCDataServiceHelper(entityName).isExists(new QFilter[] {filter});
    }

    /**
     * 基础数据是否已审核且启用
     */
    public static boolean isCurrEntityAuditedAndEnable(String entityName, long id) {
        QFilter filter = new QFilter("id", "=", id);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        return new SWCDataServiceHelper(entityName).isExists(new QFilter[] {filter});
    }

    /**
     * 薪资核算组版本上该场景分录配置的核算名单显示方案id，没有时为 0
     */
    public static long queryCalListViewInPayRollGrpScV(long payRollGrpVId, long payRollSceneId) {
        DynamicObject sceneEntry = getSceneEntry(payRollGrpVId, payRollSceneId);
        // Returns 0 when the group version or a matching scene entry is missing.
        return sceneEntry == null ? 0L : sceneEntry.getLong("callistview.id");
    }

    /**
     * 核算名单显示方案的当前版本id
     */
    public static Long queryCalListViewVId(long calListViewId) {
        DynamicObject calListView = new SWCDataServiceHelper("hsas_callistview").queryOne("id,sourcevid", calListViewId);
        return calListView == null ? null : calListView.getLong("sourcevid");
    }
}
