/*
 * Stateless singleton plus static helpers for person change records. callRuleEngine resolves a
 * change reason from the salary adjustment reason, action and business unit. createPersonChange
 * creates or reuses valid records keyed by salary file, reason and change day, and
 * afterGenPersonChange clears the reason used on the salary files. generateProrationEvent adds one
 * event per record and marks the record as generated. Status values are strings, "1" for valid and
 * "0" for abandoned, and the string "1" also marks generated records and unreferenced events.
 */
package kd.swc.hsas.business.personchange;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 人员变动记录（hsas_personchange）：变动事由匹配、生成、劳动情况事件
 */
public class PersonChangeServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(PersonChangeServiceHelper.class);

    public static final String PERSON_CHANGE = "hsas_personchange";

    /**
     * 变动记录状态：有效、已废弃
     */
    public static final String STATUS_VALID = "1";

    public static final String STATUS_ABANDON = "0";

    /**
     * The class holds no fields, so one shared instance serves every caller.
     */
    private static final PersonChangeServiceHelper INSTANCE = new PersonChangeServiceHelper();

    private PersonChangeServiceHelper() {
    }

    public static PersonChangeServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 以下划线连接各部分作为分组key
     */
    public static String getKey(Object... parts) {
        // Each part goes through String.valueOf, so null shows as "null". Example: getKey(12L,
        // 34L, "x") gives "12_34_x", and getKey(key, "errorMsg") gives key followed by
        // "_errorMsg".
        StringJoiner joiner = new StringJoiner("_");
        for (Object part : parts) {
            joiner.add(String.valueOf(part));
        }
        return joiner.toString();
    }

    /**
     * 按调薪事由、动作、业务单元匹配变动事由（hsas_changereasonrule，业务单元为空的规则适用于所有业务单元），
     * 匹配到时在 key 下放变动事由id，否则在 key_errorMsg 下放错误信息
     */
    public void callRuleEngine(String buNumber, Long salaryAdjustRsnId, Long actionId, String key,
            Map<String, Object> resMap) {
        // Null ids are queried as 0, and only enabled rules are read.
        QFilter filter = new QFilter("salaryadjustrsn.id", "=", salaryAdjustRsnId == null ? 0L : salaryAdjustRsnId);
        filter.and("action.id", "=", actionId == null ? 0L : actionId);
        filter.and("enable", "=", "1");
        DynamicObject[] rules = new SWCDataServiceHelper("hsas_changereasonrule").query(
                "id,org.number,changereason.id", new QFilter[] {filter});
        Long changeReasonId = null;
        // A rule for exactly buNumber wins at once; otherwise the first rule with an empty org is
        // kept as the fallback. Example: rules (no org -> 5, "BU1" -> 9) give 9 for "BU1" and 5
        // for "BU2".
        for (DynamicObject rule : rules) {
            String orgNumber = rule.getString("org.number");
            if (buNumber != null && buNumber.equals(orgNumber)) {
                changeReasonId = rule.getLong("changereason.id");
                break;
            }
            if ((orgNumber == null || orgNumber.isEmpty()) && changeReasonId == null) {
                changeReasonId = rule.getLong("changereason.id");
            }
        }
        // A reason id of 0 is treated as no match, and each call writes exactly one of key and
        // key_errorMsg.
        if (changeReasonId != null && changeReasonId != 0L) {
            resMap.put(key, changeReasonId);
        } else {
            resMap.put(getKey(key, "errorMsg"), ResManager.loadKDString("调薪事由与动作未匹配到变动原因。",
                    "PersonChangeServiceHelper_0", "swc-hsas-business", new Object[0]));
        }
    }

    /**
     * 生成变动记录：同一薪资档案、变动事由、变动日期只有一条有效记录，已存在时沿用。
     * 参数：salaryFileId、changeReasonId、changeDate，可选 bizDataId、bizDataCode、cycle、creatorId
     */
    public DynamicObject[] createPersonChange(String source, List<Map<String, Object>> params) {
        // Params are deduplicated by file, reason and change day. A later param with the same key
        // replaces the earlier one's values but keeps its position.
        Map<String, Map<String, Object>> paramMap = new LinkedHashMap<>(params.size());
        Set<Long> salaryFileIds = new HashSet<>(params.size());
        for (Map<String, Object> param : params) {
            Long salaryFileId = MapUtils.getLong(param, "salaryFileId");
            paramMap.put(getChangeKey(salaryFileId, MapUtils.getLong(param, "changeReasonId"),
                    (Date) param.get("changeDate")), param);
            salaryFileIds.add(salaryFileId);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(PERSON_CHANGE);
        String fields = "id,number,source,salaryfile,changereason,changedate,bizdataid,bizdatacode,cycle,status,"
                + "generatedstatus,creator,createtime";
        // Existing records are loaded by salary file only and then matched in memory on the same
        // key, so a stored record with a different reason or day is ignored.
        QFilter filter = new QFilter("salaryfile.id", "in", salaryFileIds);
        filter.and("status", "=", STATUS_VALID);
        Map<String, DynamicObject> existMap = new HashMap<>(16);
        for (DynamicObject change : helper.query(fields, new QFilter[] {filter})) {
            existMap.put(getChangeKey(change.getLong("salaryfile.id"), change.getLong("changereason.id"),
                    change.getDate("changedate")), change);
        }
        // Reused records come first in param order and the new ones are appended after saving, so
        // the returned order is not the param order.
        List<DynamicObject> result = new ArrayList<>(paramMap.size());
        List<DynamicObject> newChanges = new ArrayList<>(paramMap.size());
        Date now = new Date();
        for (Map.Entry<String, Map<String, Object>> entry : paramMap.entrySet()) {
            DynamicObject exist = existMap.get(entry.getKey());
            if (exist != null) {
                result.add(exist);
                continue;
            }
            Map<String, Object> param = entry.getValue();
            Long creatorId = MapUtils.getLong(param, "creatorId");
            DynamicObject change = helper.generateEmptyDynamicObject();
            change.set("source", source);
            change.set("salaryfile", MapUtils.getLong(param, "salaryFileId"));
            change.set("changereason", MapUtils.getLong(param, "changeReasonId"));
            change.set("changedate", param.get("changeDate"));
            change.set("bizdataid", MapUtils.getLong(param, "bizDataId"));
            change.set("bizdatacode", MapUtils.getString(param, "bizDataCode"));
            change.set("cycle", param.get("cycle"));
            change.set("status", STATUS_VALID);
            change.set("generatedstatus", "0");
            // creatorId is optional; without it, the current user becomes the creator.
            change.set("creator", creatorId == null ? RequestContext.get().getCurrUserId() : creatorId);
            change.set("createtime", now);
            // The number comes from the entity's code rule; a full sequence throws to the caller.
            change.set("number", CodeRuleHelper.getNumber(change, null));
            newChanges.add(change);
        }
        // New records are saved in one batch, while reused ones are returned unchanged and not
        // saved again.
        if (!newChanges.isEmpty()) {
            helper.save(newChanges.toArray(new DynamicObject[0]));
            result.addAll(newChanges);
        }
        LOGGER.info("createPersonChange source={}, new={}, exist={}", source, newChanges.size(),
                result.size() - newChanges.size());
        return result.toArray(new DynamicObject[0]);
    }

    private static String getChangeKey(Long salaryFileId, Long changeReasonId, Date changeDate) {
        // Only the day part of the date counts, so two params on the same day with different times
        // share one record.
        return getKey(salaryFileId, changeReasonId, SWCDateTimeUtils.format(changeDate, "yyyy-MM-dd"));
    }

    /**
     * 生成变动记录后：由薪资档案生成时，清空档案上已使用的变动原因
     */
    public void afterGenPersonChange(List<Map<String, Object>> params, Boolean isFromSalaryFile) {
        // Acts only when the flag is exactly TRUE, so a null flag does nothing; when it is TRUE,
        // params must not be null.
        if (!Boolean.TRUE.equals(isFromSalaryFile) || params.isEmpty()) {
            return;
        }
        Set<Long> salaryFileIds = new HashSet<>(params.size());
        for (Map<String, Object> param : params) {
            salaryFileIds.add(MapUtils.getLong(param, "salaryFileId"));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        // salaryFileId values are matched against boid, so every salary file row that shares that
        // boid has its change reason cleared.
        DynamicObject[] salaryFiles = helper.query("id,changereason", new QFilter[] {new QFilter("boid", "in", salaryFileIds)});
        for (DynamicObject salaryFile : salaryFiles) {
            salaryFile.set("changereason", null);
        }
        if (salaryFiles.length > 0) {
            helper.update(salaryFiles);
        }
    }

    /**
     * 为变动记录生成劳动情况事件（未被核算引用），并标记变动记录已生成事件
     */
    public static void generateProrationEvent(DynamicObject[] personChanges) {
        // Events are built for every record passed in, without checking generatedstatus, so
        // callers filter first, as genPersonChangeForSalaryFile does.
        if (personChanges == null || personChanges.length == 0) {
            return;
        }
        SWCDataServiceHelper eventHelper = new SWCDataServiceHelper("hsas_prorationevent");
        List<DynamicObject> events = new ArrayList<>(personChanges.length);
        Date now = new Date();
        for (DynamicObject personChange : personChanges) {
            DynamicObject event = eventHelper.generateEmptyDynamicObject();
            event.set("personchange", personChange.getLong("id"));
            event.set("salaryfile", personChange.getLong("salaryfile.id"));
            event.set("changereason", personChange.getLong("changereason.id"));
            event.set("changedate", personChange.getDate("changedate"));
            // "1" marks an event that is not yet referenced; abandonPersonChange treats any other
            // value as referenced.
            event.set("referencestatus", "1");
            event.set("createtime", now);
            events.add(event);
            personChange.set("generatedstatus", "1");
        }
        // Events are saved first; then the same record objects, now flagged "1", are written back
        // in one update.
        eventHelper.save(events.toArray(new DynamicObject[0]));
        new SWCDataServiceHelper(PERSON_CHANGE).update(personChanges);
    }
}
