/*
 * Maintains the work-role relation records of salary files (hsas_empposorgrel, entry entity
 * "entryentity") and the remained flags of work roles and employees. saveEmpPosOrgRel loads the
 * existing records of all given salary files in one query, adds entries only for work roles they
 * do not yet hold, and saves every touched record through one "save" operation. The two
 * remained-flag methods first collect which ids are referenced and then share updateRemainedFlag
 * to write "1" or "0". getMaxDate supplies the open-ended end date, which
 * SalaryTaxFileRelServiceHelper also uses.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

import org.apache.commons.collections.MapUtils;

/**
 * 薪资档案的组织任职关联（hsas_empposorgrel，分录为任职 workrole）
 */
public class SalaryFileEmpPosOrgRelHelper {

    private static final String REL_ENTITY = "hsas_empposorgrel";

    private SalaryFileEmpPosOrgRelHelper() {
    }

    /**
     * 最大日期 2999-12-31，表示长期有效
     */
    public static Date getMaxDate() {
        // A new Calendar each call, so callers get their own Date and may change it.
        Calendar calendar = Calendar.getInstance();
        // clear() wipes every field, time of day included; without it the current hour, minute,
        // second and millisecond would stay in the result. The outcome is midnight at the start of
        // that day in the default time zone.
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }

    /**
     * 为薪资档案添加任职关联。数据：salaryFileId、workRoles[{workRole、workRoleId、isMainWorkRole、payStartDate、payEndDate}]，
     * 已关联的任职不重复添加；经保存操作落库
     */
    @SuppressWarnings("unchecked")
    public static OperationResult saveEmpPosOrgRel(List<Map<String, Object>> datas) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(REL_ENTITY);
        // Salary file ids are gathered first so the existing records can be read in one query.
        Set<Long> salaryFileIds = new HashSet<>(datas.size());
        for (Map<String, Object> data : datas) {
            salaryFileIds.add(MapUtils.getLong(data, "salaryFileId"));
        }
        Map<Long, DynamicObject> relMap = new HashMap<>(datas.size());
        // relMap is keyed by salary file id; if a file had several relation records, put keeps
        // only the last one read.
        for (DynamicObject rel : helper.query("id,salaryfile,entryentity,entryentity.workrole,entryentity.ismainworkrole,"
                + "entryentity.paystartdate,entryentity.payenddate", new QFilter[] {new QFilter("salaryfile.id", "in", salaryFileIds)})) {
            relMap.put(rel.getLong("salaryfile.id"), rel);
        }
        List<DynamicObject> saveList = new ArrayList<>(datas.size());
        for (Map<String, Object> data : datas) {
            Long salaryFileId = MapUtils.getLong(data, "salaryFileId");
            DynamicObject rel = relMap.get(salaryFileId);
            // A file with no record gets a new empty one, which is put into relMap so later data
            // items for the same file add to this record instead of making a second one.
            if (rel == null) {
                rel = helper.generateEmptyDynamicObject();
                rel.set("salaryfile", salaryFileId);
                relMap.put(salaryFileId, rel);
            }
            DynamicObjectCollection entries = rel.getDynamicObjectCollection("entryentity");
            // Built from the record's current entries, which include entries added earlier in this
            // call for the same file.
            Set<Long> existWorkRoles = new HashSet<>(entries.size());
            for (DynamicObject entry : entries) {
                existWorkRoles.add(entry.getLong("workrole.id"));
            }
            for (Map<String, Object> workRole : (List<Map<String, Object>>) data.get("workRoles")) {
                Long workRoleId = MapUtils.getLong(workRole, "workRoleId");
                // Set.add returns false for an id already present, so roles already on the record
                // and roles repeated in the input are skipped; e.g. entries hold role 5 and the
                // input has roles 5, 7, 7: only one entry for 7 is added.
                if (!existWorkRoles.add(workRoleId)) {
                    continue;
                }
                DynamicObject entry = entries.addNew();
                // The workRole value is used when given, otherwise the bare workRoleId.
                entry.set("workrole", workRole.get("workRole") != null ? workRole.get("workRole") : workRoleId);
                entry.set("ismainworkrole", workRole.get("isMainWorkRole"));
                entry.set("paystartdate", workRole.get("payStartDate"));
                // A missing pay end date becomes getMaxDate(), so the entry is open-ended.
                entry.set("payenddate", workRole.get("payEndDate") == null ? getMaxDate() : workRole.get("payEndDate"));
            }
            // Several data items can share one salary file and therefore one record; contains
            // keeps the record from being saved twice in the batch.
            if (!saveList.contains(rel)) {
                saveList.add(rel);
            }
        }
        OperateOption option = OperateOption.create();
        // The save runs with the operation variable ishasright set to "true".
        option.setVariableValue("ishasright", "true");
        // All records go through one save operation and its OperationResult is returned to the
        // caller as is.
        return new OperationServiceImpl().localInvokeOperation("save", saveList.toArray(new DynamicObject[0]), option);
    }

    /**
     * 任职是否被薪资档案保留：被组织任职关联引用的任职标记 remained 为 "1"，否则为 "0"
     */
    public static void updateDepEmpTimeRemainedFlag(Set<Long> depEmpIds) {
        // A null or empty set returns early and writes nothing.
        if (depEmpIds == null || depEmpIds.isEmpty()) {
            return;
        }
        Set<Long> usedIds = new HashSet<>(depEmpIds.size());
        // Flattened query: each row carries one entry's work-role id, so an id counts as used if
        // any relation entry references it.
        for (DynamicObject rel : new SWCDataServiceHelper(REL_ENTITY).queryOriginalCollection("entryentity.workrole.id",
                new QFilter[] {new QFilter("entryentity.workrole.id", "in", depEmpIds)})) {
            usedIds.add(rel.getLong("entryentity.workrole.id"));
        }
        updateRemainedFlag("hsas_depemp", depEmpIds, usedIds);
    }

    /**
     * 员工是否被薪资档案保留：有薪资档案的员工标记 remained 为 "1"，否则为 "0"
     */
    public static void updateEmployeeRemainedFlag(Set<Long> employeeIds) {
        if (employeeIds == null || employeeIds.isEmpty()) {
            return;
        }
        Set<Long> usedIds = new HashSet<>(employeeIds.size());
        // An employee counts as used when at least one hsas_salaryfile record points to it.
        for (DynamicObject file : new SWCDataServiceHelper("hsas_salaryfile").queryOriginalCollection("employee.id",
                new QFilter[] {new QFilter("employee.id", "in", employeeIds)})) {
            usedIds.add(file.getLong("employee.id"));
        }
        updateRemainedFlag("hsas_employee", employeeIds, usedIds);
    }

    /**
     * Loads the records of the given ids, sets remained to "1" when the id is in usedIds and "0"
     * otherwise, and writes them back only when something was found; ids with no record are
     * ignored. Example: ids {1, 2, 3}, usedIds {2} gives 1 → "0", 2 → "1", 3 → "0".
     */
    private static void updateRemainedFlag(String entityName, Set<Long> ids, Set<Long> usedIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
        DynamicObject[] datas = helper.query("id,remained", new QFilter[] {new QFilter("id", "in", ids)});
        for (DynamicObject data : datas) {
            data.set("remained", usedIds.contains(data.getLong("id")) ? "1" : "0");
        }
        if (datas.length > 0) {
            helper.update(datas);
        }
    }
}
