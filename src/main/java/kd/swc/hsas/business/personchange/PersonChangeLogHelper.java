/*
 * Turns pending pay-change log records into person change records and writes each log's outcome
 * back onto the log. generatePersonChange first calls assembleGenChangeRecordParam, which resolves
 * a change reason per group of logs through the rule engine. That method builds one parameter map
 * per resolved log and fills logMap with every log, keyed by salary file id, change reason id and
 * change date. generatePersonChange then creates the change records, sets each log group's status
 * by whether a created record has the same key, saves the logs, and requests proration events for
 * records not yet marked generated. Any exception marks every log in the batch failed with one
 * shared message.
 */
package kd.swc.hsas.business.personchange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.common.enums.PersonChangeSourceEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

public class PersonChangeLogHelper {

    public static final Log log = LogFactory.getLog(PersonChangeLogHelper.class);

    /**
     * Single service instance shared by both methods; it creates records, calls the rule engine
     * and builds the composite keys.
     */
    private static final PersonChangeServiceHelper personChangeServiceHelper = PersonChangeServiceHelper.getInstance();

    /**
     * currUserId ends up as creatorId in each parameter map; the logs in personChangeLogs are
     * modified in place and saved through helper.
     */
    public static void generatePersonChange(DynamicObject[] personChangeLogs, Long currUserId) {
        // 根据薪酬变动事件及变动日期，更新日志记录的状态，放到map中，若后续还有相同日志记录也要更新，批量更新一次更新其余的
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_personchangelog");
        try {
            // Filled as a side effect of the assembly step, so logs sharing a key all receive the
            // outcome of the one record created for them.
            Map<String, List<DynamicObject>> logMap = new HashMap<>(16);
            List<Map<String, Object>> params = PersonChangeLogHelper.assembleGenChangeRecordParam(personChangeLogs, currUserId, logMap);
            log.info("PersonChangeLogHelper.generatePersonChange params: {}", params);
            // 开始生成
            DynamicObject[] personChanges = personChangeServiceHelper.createPersonChange(PersonChangeSourceEnum.BIZDATA.getCode(), params);
            personChangeServiceHelper.afterGenPersonChange(params, Boolean.FALSE);
            // 更新status和error msg日志记录,若薪酬单据一样，需要同步状态，key 固薪人档id + 变动事由  + 生效日期
            Set<String> successKeys =
                Arrays.stream(personChanges).map(dy -> PersonChangeServiceHelper.getKey(dy.getLong("salaryfile.id"), dy.getLong("changereason.id"),
                    SWCDateTimeUtils.format(dy.getDate("changedate"), "yyyy-MM-dd"))).collect(Collectors.toSet());
            // One timestamp for the whole batch, so every log saved here carries the same
            // operatedate.
            Date currentTime = new Date();
            // The key must be built the same way as in assemble: salary file id, change reason id,
            // change date formatted as yyyy-MM-dd, so the time of day is ignored. For example, two
            // logs for the same file and reason on the same day share one key, and both get status
            // 1 if a record with that key was created.
            for (Map.Entry<String, List<DynamicObject>> entry : logMap.entrySet()) {
                if (successKeys.contains(entry.getKey())) {
                    entry.getValue().forEach(dy -> {
                        dy.set("status", 1);
                        dy.set("operatedate", currentTime);
                    });
                } else {
                    entry.getValue().forEach(dy -> {
                        dy.set("status", 0);
                        dy.set("operatedate", currentTime);
                    });
                }
            }
            // Saves every log, including the errormsg values set during assembly.
            helper.update(personChangeLogs);

            // 对尚未生成事件的变动记录生成分摊事件
            List<DynamicObject> waitGenerateEventDys =
                Arrays.stream(personChanges).filter(dy -> !"1"
                    .equals(dy.getString("generatedstatus"))).collect(Collectors.toList());
            // Records whose generatedstatus is anything other than "1", including null, are passed
            // on.
            PersonChangeServiceHelper.generateProrationEvent(waitGenerateEventDys.toArray(new DynamicObject[waitGenerateEventDys.size()]));
        } catch (Exception exp) {
            // Any failure, including one after records were created, ends here and marks the whole
            // batch as failed.
            log.error("genPersonChangeForSalaryFile() error {0}", exp);
            String msg;
            // A code rule whose serial numbers are used up gets a localized message; any other
            // exception contributes its own message, which may be null.
            if (exp instanceof KDException && "codeRuleStepSizeIsFull".equals(((KDException)exp).getErrorCode().getCode())) {
                msg = ResManager.loadKDString("编码规则流水号已用完，生成人员变动记录失败，请调整编码规则配置。", "PersonChangeServiceHelper_20", "swc-hsas-business");
            } else {
                msg = exp.getMessage();
            }
            // 先更新这一波日志记录
            for (DynamicObject personChangeLog : personChangeLogs) {
                // Overwrites any rule-engine message already set on the log with the single batch
                // error.
                personChangeLog.set("status", 0);
                personChangeLog.set("errormsg", msg);
            }
            helper.update(personChangeLogs);
        }

    }

    /**
     * 转化成规则模板的接口参数，未匹配到变动事由的数据将错误信息填到原始数据dataEntities的'errormsg'里
     *
     * @param dataEntities 变动数据，业务模型数据
     */
    private static List<Map<String, Object>> assembleGenChangeRecordParam(DynamicObject[] dataEntities, Long currUserId,
        Map<String, List<DynamicObject>> logMap) {
        // Default message for logs whose rule call returns neither a change reason nor an error
        // message.
        String notMatchMsg = ResManager.loadKDString("变动原因为空，请检查业务规则管理的策略管理配置。", "PersonChangeLogHelper_0", "swc-hsas-business");
        // 按调薪事由、动作、组织编码分组，参数组合相同结果就相同，先算中间结果
        Map<String, List<DynamicObject>> gMap =
            Arrays.stream(dataEntities).collect(Collectors.groupingBy(dy -> getSalaryActBuKey(dy)));
        log.info("PersonChangeLogHelper.assembleGenChangeRecordParam dataEntities gMap: {}", gMap.keySet());
        Map<String, Object> resMap = new HashMap<>(gMap.size());
        // The rule engine runs once per distinct adjust-reason, action and org-number combination,
        // using the first log of the group as its input. For example, 100 logs that share 3
        // combinations cause 3 calls, and the result applies to all logs in each group.
        for (Map.Entry<String, List<DynamicObject>> entry : gMap.entrySet()) {
            DynamicObject dy = entry.getValue().get(0);
            String buNumber = dy.getString("salaryfile.org.number");
            Long salaryAdjustRsnId = dy.getLong("salaryadjustrsn.id");
            Long actionId = dy.getLong("action.id");
            // 调用规则模板，结果以分组key填到resMap里，包含成功的 changeReasonId和失败的消息
            personChangeServiceHelper.callRuleEngine(buNumber, salaryAdjustRsnId, actionId, entry.getKey(), resMap);
        }
        log.info("PersonChangeLogHelper.assembleGenChangeRecordParam changeReason resMap: {}", resMap);

        List<Map<String, Object>> params = new ArrayList<>(dataEntities.length);
        // 读取上面接口调用返回的值，即得到变动记录的变动事由字段值
        for (DynamicObject dataEntity : dataEntities) {
            // resMap is read under two keys: the group key itself for the change reason id, and
            // the group key joined with "errorMsg" for the failure text.
            Long changeReasonId = MapUtils.getLong(resMap, getSalaryActBuKey(dataEntity));
            if (SWCObjectUtils.isEmpty(changeReasonId)) {
                // 变动事由为空时读取规则返回的错误信息
                String errorMsg = MapUtils.getString(resMap, PersonChangeServiceHelper.getKey(getSalaryActBuKey(dataEntity), "errorMsg"));
                // 规则未返回错误信息时使用默认提示
                if (SWCStringUtils.isEmpty(errorMsg)) {
                    errorMsg = notMatchMsg;
                }
                // 将errorMsg填入日志记录，通过dataEntities转为日志记录列表记录传递
                dataEntity.set("errormsg", errorMsg);
            } else {
                // One parameter map per resolved log; the change reason comes from the rule
                // result, not from the log.
                Map<String, Object> param = new HashMap<>(16);
                param.put("salaryFileId", dataEntity.getLong("salaryfile.id"));
                param.put("changeDate", dataEntity.getDate("changedate"));
                param.put("salaryAdjustRsnId", dataEntity.getLong("salaryadjustrsn.id"));
                param.put("actionId", dataEntity.getLong("action.id"));
                param.put("bizDataId", dataEntity.getLong("bizdataid"));
                param.put("bizDataCode", dataEntity.getString("bizdatacode"));
                param.put("cycle", dataEntity.get("cycle"));
                param.put("creatorId", currUserId);
                param.put("changeReasonId", changeReasonId);
                params.add(param);
            }
            // 将相同key的放到logMap里
            String key = PersonChangeServiceHelper.getKey(dataEntity.getLong("salaryfile.id"), changeReasonId,
                SWCDateTimeUtils.format(dataEntity.getDate("changedate"), "yyyy-MM-dd"));
            // Every log is grouped, resolved or not; an unresolved log's key is built with a null
            // change reason id.
            List<DynamicObject> list = logMap.getOrDefault(key, new ArrayList<>());
            list.add(dataEntity);
            logMap.put(key, list);
        }
        return params;
    }

    /**
     * 薪酬变动事由映射key 拼接
     */
    private static String getSalaryActBuKey(DynamicObject dy) {
        // Uses the raw field values of adjust reason id, action id and the salary file's org
        // number, so logs with equal values fall into the same rule-engine group.
        return PersonChangeServiceHelper.getKey(dy.get("salaryadjustrsn.id"), dy.get("action.id"), dy.get("salaryfile.org.number"));
    }
}
