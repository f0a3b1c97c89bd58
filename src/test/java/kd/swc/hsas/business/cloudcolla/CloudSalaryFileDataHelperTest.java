package kd.swc.hsas.business.cloudcolla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Jobs;
import kd.bos.exception.KDBizException;

class CloudSalaryFileDataHelperTest {

    private static final String DATA = "/jobs/h/colla-mainrole.json";
    private static final String ENTRY = "call:" + CloudSalaryFileDataHelper.class.getName() + "#";

    private static boolean call(String method, String args) throws Exception {
        return Jobs.runWith(DATA, ENTRY + method, args).getBooleanValue("result");
    }

    @Test
    void mainWorkRoleComesFromThePositionRelationElseFromTheFilesOwnPosition() throws Exception {
        String file = "[{\"$entity\": \"hsas_salaryfile\", \"id\": %d}, %d]";
        assertTrue(call("isMainWorkRole", String.format(file, 1, 501)));
        assertEquals(false, call("isMainWorkRole", String.format(file, 1, 502)));
        assertTrue(call("isMainWorkRole", String.format(file, 2, 505)));
        assertEquals(false, call("isMainWorkRole", String.format(file, 2, 501)));
    }

    @Test
    void payStartIsBeforeTheRuleDateOnlyForTheRelationOfThatPosition() throws Exception {
        String file = "[{\"$entity\": \"hsas_salaryfile\", \"id\": %1$d, \"boid\": %1$d}, %2$d, {\"$date\": \"2024-03-01\"}]";
        assertTrue(call("isPayStartDateBeforeRuleEngineBsed", String.format(file, 1, 501)));
        assertEquals(false, call("isPayStartDateBeforeRuleEngineBsed", String.format(file, 1, 502)));
        assertEquals(false, call("isPayStartDateBeforeRuleEngineBsed", String.format(file, 2, 505)));
    }

    @Test
    void payrollGroupMustMatchTheStoredFileOrTheTasksOrganisation() throws Exception {
        String args = Jobs.read("/jobs/h/colla-payrollgrp-args.json");
        KDBizException changed = assertThrows(KDBizException.class,
                () -> Jobs.runWith(DATA, ENTRY + "validateAndSetPayrollGroup", args));
        assertTrue(changed.getMessage().startsWith("Ann（E31）：任职经历(EP41)已存在于人员薪资档案（SF-1）"), changed.getMessage());
        String newFile = args.replace("31#41", "31#99");
        Jobs.runWith(DATA, ENTRY + "validateAndSetPayrollGroup", newFile);
        KDBizException otherOrg = assertThrows(KDBizException.class,
                () -> Jobs.runWith(DATA, ENTRY + "validateAndSetPayrollGroup", newFile.replaceFirst("1\\]\\s*$", "2]")));
        assertTrue(otherOrg.getMessage().startsWith("薪资核算组的算发薪管理组织与当前协作任务的算发薪管理组织不一致"), otherOrg.getMessage());
    }
}
