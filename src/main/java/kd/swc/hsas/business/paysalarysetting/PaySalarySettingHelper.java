/*
 * Static pay setting helpers that do three separate jobs. One adds batch update results to a
 * progress object in an app cache and reports a percentage to a background task. One resolves
 * which salary items each payroll group may pay by walking from group to scene to calculation
 * rule. One turns pay rule entries into PaySalaryDTO rows and reads person range values from
 * salary files, limited to the fields named in the special rules' JSON filter rows. Every database
 * read is a batched "id in" query, so no method issues more than three queries, and the class
 * holds no state besides its logger.
 */
package kd.swc.hsas.business.paysalarysetting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.PaySettingUpdateProgressInfo;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingResult;
import kd.swc.hsas.common.dto.PaySalaryDTO;
import kd.swc.hsas.common.dto.PersonRangeDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;

/**
 * 薪资发放设置：发放规则解析、人员适用范围、更新进度
 */
public class PaySalarySettingHelper {

    private static final Log LOGGER = LogFactory.getLog(PaySalarySettingHelper.class);

    private PaySalarySettingHelper() {
    }

    /**
     * 累加一批更新结果到进度缓存，并反馈后台任务进度；全部完成时状态置为 1
     */
    public static synchronized void updatePaySettingProgressInfo(ISWCAppCache appCache, String recordId,
            UpdatePaySettingResult result) {
        // The progress object and the task id are both keyed by recordId. If no progress object is
        // cached under this key, the batch result is ignored, so whoever starts the update must
        // store it, with its total set, before any batch reports.
        String key = String.format(Locale.ROOT, "paySettingUpdateProgress_%s", recordId);
        PaySettingUpdateProgressInfo progress = appCache.get(key, PaySettingUpdateProgressInfo.class);
        if (progress == null) {
            return;
        }
        // Counts are added rather than set, so each batch result must be reported exactly once,
        // and null counts add nothing. The method is synchronized so that two batches in this JVM
        // cannot read the same cached value and lose one update.
        progress.setFinish(progress.getFinish() + nullToZero(result.getFinishNum()));
        progress.setSuccess(progress.getSuccess() + nullToZero(result.getSuccessNum()));
        progress.setFail(progress.getFail() + nullToZero(result.getFailNum()));
        // Status becomes 1 once finish reaches total; with a total of 0 this happens on the first
        // batch.
        if (progress.getFinish() >= progress.getTotal()) {
            progress.setStatus(1);
        }
        appCache.put(key, progress);
        String taskId = appCache.get(String.format(Locale.ROOT, "paySettingUpdateJob_%s", recordId), String.class);
        // The percentage uses integer division and is capped at 100: finish 30 of total 120 gives
        // 25, and finish 130 of 120 gives 100. A zero total skips the feedback and so avoids
        // dividing by zero.
        if (taskId != null && progress.getTotal() > 0) {
            HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId,
                    Math.min(100, progress.getFinish() * 100 / progress.getTotal()), "", null);
        }
    }

    private static int nullToZero(Integer value) {
        return value == null ? 0 : value;
    }

    /**
     * 薪资核算组可发放的薪酬项目：核算组的薪资核算场景所用计算规则中的薪酬项目
     */
    public static Map<Long, Set<Long>> getPayRollGroupAndItemMap(Set<Long> payRollGroupIds) {
        // Each payroll group found in the database maps to its item ids. A group with no scene,
        // rule or item keeps an empty set, and ids not found are absent.
        Map<Long, Set<Long>> groupItemMap = new HashMap<>(payRollGroupIds.size());
        if (payRollGroupIds.isEmpty()) {
            return groupItemMap;
        }
        // The lookup takes three hops on one helper whose entity name is switched: groups to
        // scenes, scenes to calculation rules, rules to salary items. Each hop inverts the map so
        // that items can be fanned back out to their groups.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        DynamicObjectCollection groupScenes = helper.queryOriginalCollection("id,payrollsceneentry.payrollscene.id",
                new QFilter[] {new QFilter("id", "in", payRollGroupIds)});
        Map<Long, Set<Long>> sceneGroupMap = new HashMap<>(16);
        // Each row is read as one group paired with one scene entry; a scene id of 0 means that
        // row had no scene.
        for (DynamicObject groupScene : groupScenes) {
            groupItemMap.computeIfAbsent(groupScene.getLong("id"), key -> new HashSet<>(16));
            long sceneId = groupScene.getLong("payrollsceneentry.payrollscene.id");
            if (sceneId != 0L) {
                sceneGroupMap.computeIfAbsent(sceneId, key -> new HashSet<>(4)).add(groupScene.getLong("id"));
            }
        }
        if (sceneGroupMap.isEmpty()) {
            return groupItemMap;
        }
        helper.setEntityName("hsas_payrollscene");
        DynamicObjectCollection scenes = helper.queryOriginalCollection("id,calrule.id",
                new QFilter[] {new QFilter("id", "in", sceneGroupMap.keySet())});
        Map<Long, Set<Long>> calRuleGroupMap = new HashMap<>(16);
        for (DynamicObject scene : scenes) {
            long calRuleId = scene.getLong("calrule.id");
            if (calRuleId != 0L) {
                // Several scenes can share a rule, so their group sets are merged. Example: groups
                // 1 and 2 on scene 10, group 3 on scene 11, and both scenes on rule 100 give rule
                // 100 -> {1, 2, 3}.
                calRuleGroupMap.computeIfAbsent(calRuleId, key -> new HashSet<>(4))
                        .addAll(sceneGroupMap.get(scene.getLong("id")));
            }
        }
        if (calRuleGroupMap.isEmpty()) {
            return groupItemMap;
        }
        helper.setEntityName("hsas_calrule");
        DynamicObjectCollection ruleItems = helper.queryOriginalCollection("id,calruleitementry.salaryitem.id",
                new QFilter[] {new QFilter("id", "in", calRuleGroupMap.keySet())});
        for (DynamicObject ruleItem : ruleItems) {
            long itemId = ruleItem.getLong("calruleitementry.salaryitem.id");
            if (itemId == 0L) {
                continue;
            }
            // These groups all came from rows of the first query, so groupItemMap holds an entry
            // for each and get never returns null.
            for (Long groupId : calRuleGroupMap.get(ruleItem.getLong("id"))) {
                groupItemMap.get(groupId).add(itemId);
            }
        }
        return groupItemMap;
    }

    /**
     * 取发放规则特殊规则中用到的人员范围字段，按薪资档案填入适用范围数据（字段名 -> 值）
     */
    public static void getSalaryFilePersonRangeRule(DynamicObject payRule, List<Long> salaryFileIds,
            Map<Long, PersonRangeDTO> personFileInfo) {
        // Fills the caller's map in place, keyed by salary file id. Files not found add nothing,
        // and an existing entry for the same id is replaced.
        if (payRule == null || salaryFileIds == null || salaryFileIds.isEmpty()) {
            return;
        }
        // The LinkedHashSet drops field names repeated across entries and keeps the order in which
        // they were first seen.
        Set<String> fieldNames = new LinkedHashSet<>(16);
        for (DynamicObject specialEntry : payRule.getDynamicObjectCollection("specialentryentity")) {
            collectRuleFields(specialEntry.getString("rulecontent"), fieldNames);
        }
        // id is always selected first, so it is removed here to keep it from appearing twice:
        // fields {name, id, org} give "id,name,org".
        fieldNames.remove("id");
        StringBuilder select = new StringBuilder("id");
        for (String fieldName : fieldNames) {
            select.append(',').append(fieldName);
        }
        DynamicObjectCollection salaryFiles = new SWCDataServiceHelper("hsas_salaryfile").queryOriginalCollection(
                select.toString(), new QFilter[] {new QFilter("id", "in", salaryFileIds)});
        for (DynamicObject salaryFile : salaryFiles) {
            // Every collected field name gets an entry, with a null value when that file has none.
            Map<String, Object> values = new HashMap<>(fieldNames.size());
            for (String fieldName : fieldNames) {
                values.put(fieldName, salaryFile.get(fieldName));
            }
            PersonRangeDTO personRange = new PersonRangeDTO();
            personRange.setDtoNameLangMap(values);
            personFileInfo.put(salaryFile.getLong("id"), personRange);
        }
    }

    /**
     * Accepts either a bare JSON array of filter rows or an object that holds them under
     * filterRow; rows without a fieldName are skipped.
     */
    private static void collectRuleFields(String ruleContent, Set<String> fieldNames) {
        if (ruleContent == null || ruleContent.trim().isEmpty()) {
            return;
        }
        try {
            Object parsed = JSON.parse(ruleContent);
            JSONArray rows = parsed instanceof JSONArray ? (JSONArray) parsed : ((JSONObject) parsed).getJSONArray("filterRow");
            if (rows == null) {
                return;
            }
            for (int i = 0; i < rows.size(); i++) {
                String fieldName = rows.getJSONObject(i).getString("fieldName");
                if (fieldName != null && !fieldName.isEmpty()) {
                    fieldNames.add(fieldName);
                }
            }
        } catch (RuntimeException e) {
            // Any runtime failure is only logged as a warning, for example content that is neither
            // an array nor an object, or a row that is not an object. Names added before the
            // failure stay in the set, and the remaining entries are still read.
            LOGGER.warn("parse rulecontent fail: {}", e.getMessage());
        }
    }

    /**
     * 默认规则分录（字段以 op 为前缀）转为发放行
     */
    public static List<PaySalaryDTO> createDefaultRuleData(DynamicObjectCollection defaultRule) {
        return createRuleData(defaultRule, "op");
    }

    /**
     * 特殊规则子分录转为发放行
     */
    public static List<PaySalaryDTO> createSpecialRuleData(DynamicObjectCollection specialRule) {
        return createRuleData(specialRule, "");
    }

    private static List<PaySalaryDTO> createRuleData(DynamicObjectCollection ruleEntries, String prefix) {
        // Null or empty input returns an empty list. Two passes are needed: the first gathers
        // every pay type id so the pay categories come from one query, and the second builds one
        // DTO per entry in entry order.
        List<PaySalaryDTO> paySalaryList = new ArrayList<>(ruleEntries == null ? 0 : ruleEntries.size());
        if (ruleEntries == null || ruleEntries.isEmpty()) {
            return paySalaryList;
        }
        Set<Long> payTypeIds = new HashSet<>(16);
        for (DynamicObject entry : ruleEntries) {
            payTypeIds.add(entry.getLong(prefix + "paytype.id"));
        }
        Map<Long, Long> payCategoryMap = getPayCategoryMap(payTypeIds);
        for (DynamicObject entry : ruleEntries) {
            PaySalaryDTO dto = new PaySalaryDTO();
            dto.setSalaryItem(entry.getString(prefix + "salaryitem"));
            dto.setSalaryItemId(entry.getLong(prefix + "salaryitemdata.id"));
            dto.setSalaryName(entry.getString(prefix + "salaryitemdata.name"));
            dto.setPayCurrency(entry.getString(prefix + "paycurrency"));
            dto.setPayCurrencyId(entry.getLong(prefix + "paycurrencydata.id"));
            dto.setPaymentWay(entry.getString(prefix + "paymentway"));
            dto.setPayScale(entry.getBigDecimal(prefix + "payscale"));
            dto.setPayAmount(entry.getBigDecimal(prefix + "payamount"));
            dto.setPaySubjectId(entry.getLong(prefix + "paysubject.id"));
            long payTypeId = entry.getLong(prefix + "paytype.id");
            dto.setPayType(payTypeId);
            // This is null when the entry has no pay type (id 0) or the pay type was not found.
            dto.setPayCategoryId(payCategoryMap.get(payTypeId));
            dto.setBankPurposeId(entry.getLong(prefix + "bankpurposedata.id"));
            dto.setPayrollacRelationId(entry.getLong(prefix + "payrollacrelationdata.id"));
            paySalaryList.add(dto);
        }
        return paySalaryList;
    }

    /**
     * 发放方式 -> 发放类别
     */
    private static Map<Long, Long> getPayCategoryMap(Set<Long> payTypeIds) {
        // An id of 0 means no pay type and is removed from the given set before querying; if
        // nothing is left, no query runs.
        Map<Long, Long> payCategoryMap = new HashMap<>(payTypeIds.size());
        payTypeIds.remove(0L);
        if (payTypeIds.isEmpty()) {
            return payCategoryMap;
        }
        DynamicObjectCollection payTypes = new SWCDataServiceHelper("hsbs_paymethod").queryOriginalCollection(
                "id,paycategory.id", new QFilter[] {new QFilter("id", "in", payTypeIds)});
        for (DynamicObject payType : payTypes) {
            payCategoryMap.put(payType.getLong("id"), payType.getLong("paycategory.id"));
        }
        return payCategoryMap;
    }
}
