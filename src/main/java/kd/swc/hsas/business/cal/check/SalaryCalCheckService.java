/*
 * Validates a payroll calculation task before it runs, returning a localized error message or null
 * when every check passes. beforeCalCheck first rejects a task that already has a calculating
 * record. checkCalConditionInvalid then loads the task's calculation rule entries and verifies
 * that each entry still has its salary item. When tax calculation is on, preCalCheck sorts the
 * entries into tax-source, tax-result and non-tax items, and checkTaxItemSchema compares them with
 * the tax project mapping scheme version matched to the task's organization, country and end date.
 * Checks stop at the first failure, and results flow back through the operation parameter map and,
 * for mapping gaps, the extra parameter map.
 */
package kd.swc.hsas.business.cal.check;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalTableCalHelper;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪资核算相关校验
 */
public class SalaryCalCheckService {
    /**
     * 核算前进行核算中的校验
     * 
     * @param calPayRollTask
     *            核算任务vo
     * @param taskDyObj
     *            核算任务动态对象
     * @param extParmaMap
     *            错误信息参数，便于生成apilog 业务失败对象
     * @return
     */
    public String beforeCalCheck(CalPayRollTask calPayRollTask, DynamicObject taskDyObj,
        Map<String, Object> extParmaMap) {
        // A task with a record in state "1" is rejected at once, and its number fills the %s in
        // the message. The later checks run only otherwise.
        if (CalTableCalHelper.checkIsHasCalingRecord(calPayRollTask.getCalPayRollTaskId(), "1")) {
            // 核算记录正在计算中
            String errMsg = ResManager.loadKDString("%s正在计算中，请稍候。", "SalaryCalCheckService_0",
                "swc-hsas-business");
            return String.format(Locale.ROOT, errMsg, calPayRollTask.getNumber());
        }
        return checkCalConditionInvalid(calPayRollTask, taskDyObj, extParmaMap);
    }

    /**
     * 核算前进行核算条件有效性检查
     * 
     * @param calPayRollTaskVo
     *            核算任务vo
     * @param taskDyObj
     *            核算任务动态对象
     * @param extParmaMap
     *            错误信息参数，便于生成apilog 业务失败对象
     * @return
     */
    public String checkCalConditionInvalid(CalPayRollTask calPayRollTaskVo, DynamicObject taskDyObj,
        Map<String, Object> extParmaMap) {

        // The task must reference a calculation rule version; its id selects the rule whose
        // entries are read below.
        DynamicObject calRuleHisObj = taskDyObj.getDynamicObject("calrulev");
        SWCDataServiceHelper calRuleHisHelper = new SWCDataServiceHelper("hsas_calrule");
        QFilter qFilter = new QFilter("id", "=", calRuleHisObj.getLong("id"));
        // Each returned row is treated as one rule entry, with the rule name and that entry's item
        // fields read from the same row. The row count is therefore taken as the number of salary
        // items.
        DynamicObjectCollection calRuleData = calRuleHisHelper.queryOriginalCollection(
            "id,name,calruleitementry.id,calruleitementry.salaryitem.id,"
                + "calruleitementry.salaryitem.number,calruleitementry.salaryitem.name,calruleitementry.seq,"
                + "calruleitementry.salaryitem.calblock,calruleitementry.salaryitem.taxtag",
            new QFilter[] {qFilter});

        // 校验维护的薪酬项目是否存在 
        String errorMsg = checkCalRuleData(calRuleData, calRuleHisObj.getString("name"));
        if (SWCStringUtils.isNotEmpty(errorMsg)) {
            return errorMsg;
        }
        // This map is changed in place. The checks below may add the tax scheme id, and success
        // adds the item count and the rule version id.
        Map<String, String> operationParam = calPayRollTaskVo.getOperationParam();
        // 启动个税计算校验
        if (SWCStringUtils.equals("1", calPayRollTaskVo.getOpenTaxCal())) {
            errorMsg = preCalCheck(calRuleData, taskDyObj, operationParam, extParmaMap);
            if (SWCStringUtils.isNotEmpty(errorMsg)) {
                return errorMsg;
            }
        }
        // Written only after all checks pass; an early error return leaves these keys unset.
        operationParam.put("salaryItemCount", String.valueOf(calRuleData.size()));
        operationParam.put("calRuleHisId", String.valueOf(calRuleHisObj.getLong("id")));
        return null;
    }

    /**
     * 校验维护的薪酬项目是否存在
     * 
     * @param calRuleData
     *            - 计算规则
     * @param calRuleName
     *            - 计算规则名称
     * @return 错误信息
     */
    private String checkCalRuleData(DynamicObjectCollection calRuleData, String calRuleName) {
        String msg = null;
        // 判断计算规则中薪酬项目是否被删除
        if (calRuleData == null || calRuleData.size() == 0) {
            // An empty rule is reported, with %s filled by the rule name.
            msg = ResManager.loadKDString("计算规则“%s”没有维护薪酬项目。", "SalaryCalCheckService_1",
                "swc-hsas-business");
            return String.format(Locale.ROOT, msg, calRuleName);
        }
        // Only the first entry without an item number is reported, by its sequence. For example, a
        // missing item at seq 3 yields a message naming the rule and 3.
        for (DynamicObject entry : calRuleData) {
            if (null == entry.getString("calruleitementry.salaryitem.number")) {
                String errorMsg = ResManager.loadKDString(
                    "计算规则“{0}”的第{1}行分录的薪酬项目不存在或已删除，请重新维护计算规则。",
                    "SalaryCalCheckService_2", "swc-hsas-business");
                return MessageFormat.format(errorMsg, calRuleName,
                    entry.getInt("calruleitementry.seq"));
            }

        }
        return null;
    }

    /**
     * 预算校验
     * 
     * @param calRuleData
     * @param task
     * @param operationParam
     * @param extParmaMap
     *            错误信息参数，便于生成apilog 业务失败对象
     * @return String
     */
    private String preCalCheck(DynamicObjectCollection calRuleData, DynamicObject task,
        Map<String, String> operationParam, Map<String, Object> extParmaMap) {

        // Keyed by salary item id, so an item appearing in several entries is kept once, with the
        // last entry winning.
        Map<Long, DynamicObject> taxSourceItemMap = new HashMap<>(16);
        Map<Long, DynamicObject> taxResultItemMap = new HashMap<>(16);
        boolean haveNoItemForPreTax = false;
        boolean haveNoItemForAfterTax = false;

        // The tax tag is checked before the calculation block, so a tax-tagged item is never
        // counted as a non-tax item whatever its block. A non-tax item with block "0" counts as
        // pre-tax; any other block value counts as after-tax.
        for (DynamicObject entryObj : calRuleData) {
            if (SWCStringUtils.equals(entryObj.getString("calruleitementry.salaryitem.taxtag"),
                "1")) {
                // 个税源项目
                taxSourceItemMap.put(entryObj.getLong("calruleitementry.salaryitem.id"), entryObj);
                continue;
            }
            if (SWCStringUtils.equals(entryObj.getString("calruleitementry.salaryitem.taxtag"),
                "2")) {
                // 个税结果项目
                taxResultItemMap.put(entryObj.getLong("calruleitementry.salaryitem.id"), entryObj);
                continue;
            }
            if (SWCStringUtils.equals(entryObj.getString("calruleitementry.salaryitem.calblock"),
                "0")) {
                // 薪资项目中存在个税外项目即非个税源项目非个税结果项目，且在预算之前计算
                haveNoItemForPreTax = true;
                continue;
            }
            // 薪资项目中存在税后计算的非个税结果项目
            haveNoItemForAfterTax = true;
        }

        // All four kinds must be present. For example, a rule with source items, result items and
        // only block "0" non-tax items fails, because it has no after-tax non-tax item.
        if (!haveNoItemForPreTax || !haveNoItemForAfterTax || taxSourceItemMap.size() == 0
            || taxResultItemMap.size() == 0) {
            // calRuleData is non-empty here, since checkCalRuleData already rejected empty data,
            // so reading the name from the first row cannot go out of range.
            String msg = ResManager.loadKDString(
                "计算规则“{0}”中，至少包含一个税前的非个税项目、税前的个税源项目、税后的个税结果项目、税后的非个税项目。",
                "SalaryCalCheckService_3", "swc-hsas-business",
                ((DynamicObject) calRuleData.get(0)).getString("name"));
            return msg;
        }

        // The task's own scheme version id is stored first. A successful mapping check below
        // replaces it with the matched scheme version's id; on a mismatch it stays.
        long taxItemSchemeVid = task.getLong("taxitemschemev.id");
        if (taxItemSchemeVid != 0) {
            operationParam.put("TAXITEMSCHEMEVID", String.valueOf(taxItemSchemeVid));
        }
        String msg = checkTaxItemSchema(task, taxSourceItemMap, taxResultItemMap, operationParam, extParmaMap);
        if (SWCStringUtils.isNotEmpty(msg)) {
            return msg;
        }

        return null;
    }

    private String checkTaxItemSchema(DynamicObject task, Map<Long, DynamicObject> taxSourceItemMap,
        Map<Long, DynamicObject> taxResultItemMap, Map<String, String> operationParam,
        Map<String, Object> extParmaMap) {
        // No matching scheme version ends the check with an error.
        DynamicObject taxProjectSchObj =
            matchTaxProjSchemeHis(task.getLong("org.id"), task.getLong("country.id"), task.getDate("enddate"));
        if (taxProjectSchObj == null) {
            return ResManager.loadKDString(
                "当前核算任务无对应个税项目映射方案。", "SalaryCalCheckService_4",
                "swc-hsas-business");
        }
        DynamicObjectCollection salaryMapEntry =
            taxProjectSchObj.getDynamicObjectCollection("salarymapentry");
        DynamicObjectCollection taxMapEntry = taxProjectSchObj.getDynamicObjectCollection("taxmapentry");

        // Source items must appear as pre-tax items of the salary mapping entries, and result
        // items as after-tax items of the tax mapping entries.
        List<Long> preItemIdList = salaryMapEntry.stream()
            .map(salaryMap -> ((DynamicObject) salaryMap).getLong("presalaryitem.id"))
            .collect(Collectors.toList());
        List<Long> afterItemIdList = taxMapEntry.stream()
            .map(salaryMap -> ((DynamicObject) salaryMap).getLong("aftersalaryitem.id"))
            .collect(Collectors.toList());
        boolean isMatch = true;
        List<String> failList = new ArrayList<>(10);
        // Every missing item is collected as "number：name" instead of stopping at the first gap.
        for (Map.Entry<Long, DynamicObject> sourceEntry : taxSourceItemMap.entrySet()) {
            if (!preItemIdList.contains(sourceEntry.getKey())) {
                isMatch = false;
                failList.add(sourceEntry.getValue().getString("calruleitementry.salaryitem.number") + "："
                    + sourceEntry.getValue().getString("calruleitementry.salaryitem.name"));
            }
        }
        for (Map.Entry<Long, DynamicObject> resultEntry : taxResultItemMap.entrySet()) {
            if (!afterItemIdList.contains(resultEntry.getKey())) {
                isMatch = false;
                failList.add(resultEntry.getValue().getString("calruleitementry.salaryitem.number") + "："
                    + resultEntry.getValue().getString("calruleitementry.salaryitem.name"));
            }
        }
        if (!isMatch) {
            String title = MessageFormat.format(ResManager.loadKDString(
                "当前核算任务对应的个税项目映射方案“{0}”未包含以下个税源项目/个税结果项目。", "SalaryCalCheckService_6",
                "swc-hsas-business"), taxProjectSchObj.getString("name"));
            // These keys let the caller show the missing items in a form; the returned message
            // carries the same items.
            extParmaMap.put("isShowForm", true);
            extParmaMap.put("title", title);
            extParmaMap.put("failList", failList);
            // The set drops duplicate texts, and its iteration order need not follow failList.
            Set<String> failParamSet = failList.stream().collect(Collectors.toSet());
            String msg = MessageFormat.format(ResManager.loadKDString(
                "当前核算任务对应的个税项目映射方案“{0}”未包含以下个税源项目/个税结果项目:{1}。",
                "SalaryCalCheckService_7", "swc-hsas-business"),
                taxProjectSchObj.getString("name"), SWCListUtils.join(failParamSet, ","));
            return msg;
        }
        // Reached only when every source and result item is mapped.
        operationParam.put("TAXITEMSCHEMEVID", String.valueOf(taxProjectSchObj.getLong("id")));
        return null;
    }

    /**
     * Finds the current, enabled scheme with status "C" for the organization and country, then
     * returns its latest valid history version that takes effect strictly before the end date.
     */
    private DynamicObject matchTaxProjSchemeHis(long orgId, long countryId, Date endDate) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_taxprojscheme");
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("country", "=", countryId);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        BaseDataHisHelper.addHisCurrFilter(filter);

        DynamicObject[] taxProjSchObjArray = helper.query("id", new QFilter[] {filter});
        if (taxProjSchObjArray.length == 0) {
            return null;
        }
        // When several schemes match, only the first returned row is used.
        DynamicObject taxProjSch = taxProjSchObjArray[0];
        QFilter qFilter = new QFilter("boid", "=", taxProjSch.getLong("id"));
        qFilter.and("bsed", "<", endDate);
        qFilter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        BaseDataHisHelper.addHisVerFilter(qFilter);
        // Sorting by effective date, descending, makes the newest qualifying version the one
        // returned. A version starting exactly on the end date is excluded by the strict
        // comparison.
        return helper.queryOne("id,name" + ",salarymapentry,presalaryitem,taxmapentry,aftersalaryitem",
            new QFilter[] {qFilter}, "bsed desc");

    }
}
