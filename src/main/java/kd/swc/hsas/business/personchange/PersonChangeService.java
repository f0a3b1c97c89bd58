/*
 * Entry points that create person change records and retire them. Salary file requests go straight
 * to PersonChangeServiceHelper.createPersonChange. They then clear the files' change reason and
 * create proration events for records not yet marked as having one. Business data requests are
 * first saved as change logs and re-read, and PersonChangeLogHelper.generatePersonChange then
 * turns them into records. Abandoning sets valid records to status 0 per business data id, unless
 * a proration event of one of that id's records is referenced.
 */
package kd.swc.hsas.business.personchange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.PersonChangeSourceEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

import org.apache.commons.collections.MapUtils;

/**
 * 人员变动服务：由薪资档案、业务数据生成变动记录，业务数据废弃时废弃其变动记录
 */
public class PersonChangeService {

    private static final Log LOGGER = LogFactory.getLog(PersonChangeService.class);

    /**
     * Fields re-read for the saved logs, including the salary file's org number, and handed to the
     * log helper.
     */
    private static final String LOG_FIELDS = "id,salaryfile,salaryfile.id,salaryfile.org.number,salaryadjustrsn,"
            + "action,changedate,bizdataid,bizdatacode,cycle,status,errormsg,operatedate";

    /**
     * 由薪资档案生成变动记录。参数：salaryFileId、changeReasonId、changeDate。
     * 返回 success 与 data（变动记录id），失败时 message
     */
    public Map<String, Object> genPersonChangeForSalaryFile(List<Map<String, Object>> params) {
        Map<String, Object> result = new HashMap<>(4);
        try {
            PersonChangeServiceHelper helper = PersonChangeServiceHelper.getInstance();
            // Valid records that already exist with the same file, reason and day are returned
            // instead of new ones, so the ids may include records made earlier.
            DynamicObject[] personChanges = helper.createPersonChange(PersonChangeSourceEnum.SALARYFILE.getCode(), params);
            // Runs only after creation succeeds, so the files' change reason is not cleared if
            // creating the records throws.
            helper.afterGenPersonChange(params, Boolean.TRUE);
            List<DynamicObject> waitGenerateEvents = new ArrayList<>(personChanges.length);
            List<Long> ids = new ArrayList<>(personChanges.length);
            for (DynamicObject personChange : personChanges) {
                ids.add(personChange.getLong("id"));
                // Only records whose generatedstatus is not "1" get events, so a reused record
                // that already has one is not given a second.
                if (!"1".equals(personChange.getString("generatedstatus"))) {
                    waitGenerateEvents.add(personChange);
                }
            }
            PersonChangeServiceHelper.generateProrationEvent(waitGenerateEvents.toArray(new DynamicObject[0]));
            result.put("success", Boolean.TRUE);
            result.put("data", ids);
        } catch (Exception e) {
            LOGGER.error("genPersonChangeForSalaryFile error", e);
            result.put("success", Boolean.FALSE);
            result.put("message", e.getMessage());
        }
        return result;
    }

    /**
     * 由业务数据生成变动记录：先写变动日志，再按调薪事由与动作匹配变动原因生成。
     * 参数：salaryFileId、salaryAdjustRsnId、actionId、bizDataCode、cycle、bizDataId、changeDate
     */
    public void genPersonChangeForBizData(List<Map<String, Object>> params) {
        // Unlike the salary file path, nothing here is wrapped in a try, so failures propagate to
        // the caller.
        if (params == null || params.isEmpty()) {
            return;
        }
        SWCDataServiceHelper logHelper = new SWCDataServiceHelper("hsas_personchangelog");
        List<DynamicObject> logs = new ArrayList<>(params.size());
        for (Map<String, Object> param : params) {
            DynamicObject changeLog = logHelper.generateEmptyDynamicObject();
            changeLog.set("salaryfile", MapUtils.getLong(param, "salaryFileId"));
            changeLog.set("salaryadjustrsn", MapUtils.getLong(param, "salaryAdjustRsnId"));
            changeLog.set("action", MapUtils.getLong(param, "actionId"));
            // changeDate and cycle are stored exactly as passed in, without type conversion.
            changeLog.set("changedate", param.get("changeDate"));
            changeLog.set("bizdataid", MapUtils.getLong(param, "bizDataId"));
            changeLog.set("bizdatacode", MapUtils.getString(param, "bizDataCode"));
            changeLog.set("cycle", param.get("cycle"));
            logs.add(changeLog);
        }
        // Saved results are turned into primary keys because each element may come back either as
        // an object or as a key.
        Object[] logIds = logHelper.save(logs.toArray(new DynamicObject[0]));
        List<Object> pks = new ArrayList<>(logIds.length);
        for (Object saved : logIds) {
            pks.add(saved instanceof DynamicObject ? ((DynamicObject) saved).getPkValue() : saved);
        }
        // Re-reads the saved logs so the log helper receives them with the LOG_FIELDS values
        // loaded; the current user is passed as the operator.
        DynamicObject[] savedLogs = logHelper.query(LOG_FIELDS, new QFilter[] {new QFilter("id", "in", pks)});
        PersonChangeLogHelper.generatePersonChange(savedLogs, RequestContext.get().getCurrUserId());
    }

    /**
     * 废弃业务数据关联的变动记录。数据：bizDataId、cycle。
     * 变动记录的劳动情况事件已被核算引用时该业务数据废弃失败。
     * 返回 success 与 result（每条 bizDataId、success）
     */
    public Map<String, Object> abandonPersonChange(String source, List<Map<String, Object>> datas) {
        // datas must not be null, since its size is read before the try. resultList is built
        // outside the try, so details recorded before a failure are still returned.
        Map<String, Object> resultMap = new HashMap<>(2);
        List<Map<String, Object>> resultList = new ArrayList<>(datas.size());
        try {
            Set<Long> bizDataIds = new HashSet<>(datas.size());
            for (Map<String, Object> data : datas) {
                // A missing bizDataId becomes null, and duplicate ids collapse into a single
                // result detail.
                bizDataIds.add(MapUtils.getLong(data, "bizDataId"));
            }
            SWCDataServiceHelper helper = new SWCDataServiceHelper(PersonChangeServiceHelper.PERSON_CHANGE);
            QFilter filter = new QFilter("bizdataid", "in", bizDataIds);
            filter.and("source", "=", source);
            // Only valid records from the given source are considered, so records that are already
            // abandoned are not touched again.
            filter.and("status", "=", PersonChangeServiceHelper.STATUS_VALID);
            DynamicObject[] personChanges = helper.query("id,bizdataid,status", new QFilter[] {filter});
            Map<Long, List<DynamicObject>> bizDataChangeMap = new HashMap<>(16);
            List<Long> changeIds = new ArrayList<>(personChanges.length);
            for (DynamicObject personChange : personChanges) {
                bizDataChangeMap.computeIfAbsent(personChange.getLong("bizdataid"), key -> new ArrayList<>(2)).add(personChange);
                changeIds.add(personChange.getLong("id"));
            }
            Set<Long> referencedChangeIds = new HashSet<>(16);
            if (!changeIds.isEmpty()) {
                QFilter eventFilter = new QFilter("personchange.id", "in", changeIds);
                // An event whose referencestatus is not "1" counts as referenced;
                // generateProrationEvent creates every event with "1".
                eventFilter.and("referencestatus", "!=", "1");
                for (DynamicObject event : new SWCDataServiceHelper("hsas_prorationevent").queryOriginalCollection(
                        "id,personchange.id", new QFilter[] {eventFilter})) {
                    referencedChangeIds.add(event.getLong("personchange.id"));
                }
            }
            List<DynamicObject> abandonList = new ArrayList<>(personChanges.length);
            for (Long bizDataId : bizDataIds) {
                List<DynamicObject> changes = bizDataChangeMap.getOrDefault(bizDataId, new ArrayList<>(0));
                boolean referenced = false;
                // All or nothing per business data id. Example: id 10 with records 101 and 102,
                // where 102 has a referenced event, keeps both records and reports false. Id 11
                // with no valid records reports true and updates nothing.
                for (DynamicObject change : changes) {
                    referenced |= referencedChangeIds.contains(change.getLong("id"));
                }
                if (!referenced) {
                    for (DynamicObject change : changes) {
                        change.set("status", PersonChangeServiceHelper.STATUS_ABANDON);
                        abandonList.add(change);
                    }
                }
                Map<String, Object> detail = new HashMap<>(2);
                detail.put("bizDataId", bizDataId);
                detail.put("success", !referenced);
                resultList.add(detail);
            }
            if (!abandonList.isEmpty()) {
                // One batch update covers every abandoned record, and it runs only after all ids
                // have been decided.
                helper.update(abandonList.toArray(new DynamicObject[0]));
            }
            resultMap.put("success", Boolean.TRUE);
        } catch (Exception e) {
            LOGGER.error("abandonPersonChange error", e);
            resultMap.put("success", Boolean.FALSE);
        }
        resultMap.put("result", resultList);
        return resultMap;
    }
}
