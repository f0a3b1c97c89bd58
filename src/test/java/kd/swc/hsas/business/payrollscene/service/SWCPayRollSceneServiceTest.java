/*
 * Calls SWCPayRollSceneService methods through the Jobs harness with SERVICE plus '#method' and
 * compares the results. The methods under test cover a scene's after-calculation scheme, the error
 * map for border rows, unusable reference fields, a task's business-data config and the common
 * query filter.
 */
package kd.swc.hsas.business.payrollscene.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class SWCPayRollSceneServiceTest {

    /**
     * SERVICE has no trailing '#', so each entry adds '#' and the method name itself.
     */
    private static final String SERVICE = "call:" + SWCPayRollSceneService.class.getName();

    @Test
    void schemeAfterCalOfTheSceneOrNullWithoutOne() throws Exception {
        JSONObject scheme = Jobs.run("/jobs/f/scenescheme.json", SERVICE + "#getSceneSchemeAfterCalObj",
            "/jobs/f/scenescheme-args.json").getJSONObject("result");
        assertEquals("S002", scheme.getString("number"));
        assertEquals(true, scheme.getBoolean("costallot"));
        // Scene 902 has no scheme, so the result key is absent rather than holding an empty
        // object.
        assertNull(Jobs.runWith("/jobs/f/scenescheme.json", SERVICE + "#getSceneSchemeAfterCalObj", "[902]")
            .get("result"));
    }

    @Test
    void borderRowsReportMissingBizDataAndDisabledOrUnauditedRecords() throws Exception {
        // The map holds three entries keyed by field: calbordermulbd maps to '2', and the other
        // two map to the names of the records they report.
        JSONObject errors = Jobs.run("/jobs/f/sceneborder.json", SERVICE + "#getErrMarkAndInfoMap",
            "/jobs/f/sceneborder-args.json").getJSONObject("result");
        assertEquals(3, errors.size());
        assertEquals("2", errors.getString("calbordermulbd"));
        assertEquals("Old style", errors.getString("salarycalcstyle.id"));
        assertEquals("Draft deduction", errors.getString("errMulBd"));
    }

    @Test
    void unusableOrMissingReferencesAreReportedAndThePayslipViewOnlyWhenIssued() throws Exception {
        // The %s placeholder toggles lssuepayslip. The reference ids are 51, 71, 999 and 91, and
        // periodtype points at 61.
        String args = "[{\"$entity\": \"hsas_payrollscene\", \"lssuepayslip\": %s, "
            + "\"periodtype\": {\"$entity\": \"hsbs_calperiodtype\", \"id\": 61}, "
            + "\"calrule\": {\"$entity\": \"hsas_calrule\", \"id\": 51}, "
            + "\"callistview\": {\"$entity\": \"hsas_callistview\", \"id\": 71}, "
            + "\"callistrule\": {\"$entity\": \"hsas_callistrule\", \"id\": 999}, "
            + "\"salaryslipview\": {\"$entity\": \"hsbs_salaryslipview\", \"id\": 91}}]";
        String entry = SERVICE + "#checkFieldsAuditAndEnable";
        // periodtype is never reported, and salaryslipview.id is reported only while lssuepayslip
        // is true.
        assertEquals("[\"calrule.id\",\"callistview.id\",\"callistrule.id\",\"salaryslipview.id\"]",
            Jobs.runWith("/jobs/f/scenescheme.json", entry, String.format(args, "true")).getString("result"));
        assertEquals("[\"calrule.id\",\"callistview.id\",\"callistrule.id\"]",
            Jobs.runWith("/jobs/f/scenescheme.json", entry, String.format(args, "false")).getString("result"));
    }

    @Test
    void bizDataConfOfATaskComesFromItsSceneVersionOrNullWithoutOne() throws Exception {
        String entry = SERVICE + "#getGenBizDataConfByTaskId";
        // Task 7001's scene version gives month 2 and basedatetype '1', while task 7002 yields no
        // config at all.
        JSONObject conf = Jobs.runWith("/jobs/f/scenescheme.json", entry, "[7001]").getJSONObject("result");
        assertEquals(2, conf.getIntValue("month"));
        assertEquals("1", conf.getString("basedatetype"));
        assertNull(Jobs.runWith("/jobs/f/scenescheme.json", entry, "[7002]").get("result"));
    }

    @Test
    void commonFilterNarrowsListRulesToTheOrgOtherKnownDataToPermittedOrgsAndCountryOnlyWhenAsked() throws Exception {
        // The third argument is either "country" or null, and the fourth names the entity being
        // filtered.
        String args = "[{\"$entity\": \"hsas_payrollscene\", \"org\": {\"$entity\": \"bos_org\", \"id\": 100}, "
            + "\"country\": {\"$entity\": \"bd_country\", \"id\": 1000001}}, \"org\", %s, \"%s\"]";
        String entry = SERVICE + "#getCommonQFilter";
        // For callistrule the filter adds org = 100 and a country clause that also admits rows
        // with areatype 1.
        assertEquals("enable = 1 AND (status = C) AND (org = 100) AND (country = 1000001 OR (areatype = 1))",
            Jobs.runWith("/jobs/f/scenescheme.json", entry, String.format(args, "\"country\"", "callistrule"))
                .getString("result"));
        // For calrule the org clause admits the permitted orgs (here only 100), control strategy
        // 5, or no creating org. No country clause is added because the country argument is null.
        assertEquals("enable = 1 AND (status = C) AND (createorg in [100] OR (ctrlstrategy = 5) OR (createorg is null))",
            Jobs.runWith("/jobs/f/scenescheme.json", entry, String.format(args, "null", "calrule")).getString("result"));
        // payrollgrp gets only the base enable and status clause.
        assertEquals("enable = 1 AND (status = C)",
            Jobs.runWith("/jobs/f/scenescheme.json", entry, String.format(args, "null", "payrollgrp")).getString("result"));
    }
}
