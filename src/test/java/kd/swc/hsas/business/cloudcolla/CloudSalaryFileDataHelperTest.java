/*
 * Checks the CloudSalaryFileDataHelper rules used when a collaboration task brings positions into
 * salary files: main work role, pay start versus rule date, payroll group and org matching,
 * inserting files, and linking tax files. Every call runs against a fixture with either a boolean
 * read from "result" or the full output object.
 */
package kd.swc.hsas.business.cloudcolla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;
import kd.bos.exception.KDBizException;

class CloudSalaryFileDataHelperTest {

    private static final String DATA = "/jobs/h/colla-mainrole.json";
    /**
     * The method name is appended per call, giving "call:<class>#<method>".
     */
    private static final String ENTRY = "call:" + CloudSalaryFileDataHelper.class.getName() + "#";

    /**
     * getBooleanValue yields false when "result" is missing, so a null return also reads as false
     * here.
     */
    private static boolean call(String method, String args) throws Exception {
        return Jobs.runWith(DATA, ENTRY + method, args).getBooleanValue("result");
    }

    @Test
    void mainWorkRoleComesFromThePositionRelationElseFromTheFilesOwnPosition() throws Exception {
        // The arguments are a salary file stub of the given id, followed by a position id.
        String file = "[{\"$entity\": \"hsas_salaryfile\", \"id\": %d}, %d]";
        // File 1 has a position relation naming 501, so 502 fails. File 2 has none and falls back
        // to its own position 505, so 501 fails there.
        assertTrue(call("isMainWorkRole", String.format(file, 1, 501)));
        assertEquals(false, call("isMainWorkRole", String.format(file, 1, 502)));
        assertTrue(call("isMainWorkRole", String.format(file, 2, 505)));
        assertEquals(false, call("isMainWorkRole", String.format(file, 2, 501)));
    }

    @Test
    void payStartIsBeforeTheRuleDateOnlyForTheRelationOfThatPosition() throws Exception {
        // %1$d puts the same number into id and boid. The third argument is the rule date,
        // 2024-03-01.
        String file = "[{\"$entity\": \"hsas_salaryfile\", \"id\": %1$d, \"boid\": %1$d}, %2$d, {\"$date\": \"2024-03-01\"}]";
        assertTrue(call("isPayStartDateBeforeRuleEngineBsed", String.format(file, 1, 501)));
        assertEquals(false, call("isPayStartDateBeforeRuleEngineBsed", String.format(file, 1, 502)));
        // File 2 gives false even for its own position 505, because only a relation of that
        // position can make this true.
        assertEquals(false, call("isPayStartDateBeforeRuleEngineBsed", String.format(file, 2, 505)));
    }

    @Test
    void payrollGroupMustMatchTheStoredFileOrTheTasksOrganisation() throws Exception {
        // The arguments are read as text so that later cases can edit them with string
        // replacement.
        String args = Jobs.read("/jobs/h/colla-payrollgrp-args.json");
        KDBizException changed = assertThrows(KDBizException.class,
                () -> Jobs.runWith(DATA, ENTRY + "validateAndSetPayrollGroup", args));
        // With 31#41 the position already sits in stored file SF-1, so the first call throws.
        assertTrue(changed.getMessage().startsWith("Ann（E31）：任职经历(EP41)已存在于人员薪资档案（SF-1）"), changed.getMessage());
        // Replacing 31#41 with 31#99 names a combination that no file holds, so the next call must
        // not throw.
        String newFile = args.replace("31#41", "31#99");
        Jobs.runWith(DATA, ENTRY + "validateAndSetPayrollGroup", newFile);
        KDBizException otherOrg = assertThrows(KDBizException.class,
                () -> Jobs.runWith(DATA, ENTRY + "validateAndSetPayrollGroup", newFile.replaceFirst("1\\]\\s*$", "2]")));
        assertTrue(otherOrg.getMessage().startsWith("薪资核算组的算发薪管理组织与当前协作任务的算发薪管理组织不一致"), otherOrg.getMessage());
    }

    @Test
    void newFilesAreSavedSubmittedAndAuditedAndOnlyDraftsCountAsInserted() throws Exception {
        JSONObject out = Jobs.run("/jobs/h/colla-in.json", ENTRY + "insertSalaryData", "/jobs/h/colla-insert-args.json");
        JSONArray files = out.getJSONObject("written").getJSONArray("hsas_salaryfile");
        // The new file ends in status C after save, submit and audit, and its boid equals its id.
        assertEquals("C", files.getJSONObject(0).getString("status"));
        assertEquals(files.getJSONObject(0).getLongValue("id"), files.getJSONObject(0).getLongValue("boid"));
        // The return lists the boids of the files that counted as inserted, which here is the one
        // new file.
        assertEquals("[" + files.getJSONObject(0).getLongValue("boid") + "]", out.getJSONArray("result").toJSONString());
    }

    @Test
    void positionMustBeInTheFilesOrgTeamAndTheGroupInTheGivenOrg() throws Exception {
        String data = "/jobs/h/colla-in.json";
        // Position 501 in org 1 finds file 21. Position 503, or org 0, gives a null result
        // instead.
        assertEquals(21L, Jobs.runWith(data, ENTRY + "isDepEmpExistInSalaryFile", "[1, 501]")
                .getJSONObject("result").getLongValue("id"));
        assertNull(Jobs.runWith(data, ENTRY + "isDepEmpExistInSalaryFile", "[1, 503]").get("result"));
        assertNull(Jobs.runWith(data, ENTRY + "isDepEmpExistInSalaryFile", "[0, 501]").get("result"));
        // validateOrgId compares the file's payroll group 7 with the given org. Org 2 fails, and a
        // file without a payroll group fails as well.
        String file = "[{\"$entity\": \"hsas_salaryfile\", \"payrollgroup\": 7}, %d]";
        assertTrue(Jobs.runWith(data, ENTRY + "validateOrgId", String.format(file, 1)).getBooleanValue("result"));
        assertFalse(Jobs.runWith(data, ENTRY + "validateOrgId", String.format(file, 2)).getBooleanValue("result"));
        assertFalse(Jobs.runWith(data, ENTRY + "validateOrgId", "[{\"$entity\": \"hsas_salaryfile\"}, 1]")
                .getBooleanValue("result"));
    }

    @Test
    void taxFileIsLinkedOnlyIfAuditedAndFreeOverItsTimeAndAnExistingLinkCountsAsDone() throws Exception {
        String data = "/jobs/h/colla-taxrel.json";
        String entry = ENTRY + "relateSalaryTaxFile";
        // The first argument is the tax file id, which reappears as "taxfile" in the written row.
        // Tax file 60 is already linked, so the call succeeds and writes nothing.
        JSONObject same = Jobs.runWith(data, entry, "[60, 1]");
        assertTrue(same.getJSONObject("result").getBooleanValue("success"));
        assertTrue(same.getJSONObject("written").isEmpty());
        // Tax file 61 with 2 writes a new hsas_salarytaxfilerel row.
        JSONObject linked = Jobs.runWith(data, entry, "[61, 2]");
        assertTrue(linked.getJSONObject("result").getBooleanValue("success"));
        assertEquals(61L, linked.getJSONObject("written").getJSONArray("hsas_salarytaxfilerel").getJSONObject(0)
                .getLongValue("taxfile"));
        // Tax file 61 with 1 is refused, because a live link already covers the same period.
        assertTrue(Jobs.runWith(data, entry, "[61, 1]").getJSONObject("result").getString("errorMsg")
                .startsWith("在同一时间段内已关联正常算税的个税档案"));
        // Tax file 62 is not audited and 99 does not exist, and each returns its own errorMsg
        // instead of throwing.
        assertEquals("个税档案不是已审核状态，不能关联。",
                Jobs.runWith(data, entry, "[62, 2]").getJSONObject("result").getString("errorMsg"));
        assertEquals("个税档案不存在。", Jobs.runWith(data, entry, "[99, 2]").getJSONObject("result").getString("errorMsg"));
    }
}
