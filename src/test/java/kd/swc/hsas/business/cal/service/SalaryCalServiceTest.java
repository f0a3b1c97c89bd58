/*
 * Tests salaryCal, which takes a task id, person ids and a synchronous flag. On success, salaryCal
 * writes a calculation record and, when formulas changed, calculation version rows. It also stamps
 * the version number on the task, writes a cal request, and either starts the engine or fetches
 * results synchronously. Other cases cover an unknown task, tax calculation with a history scheme
 * version, version reuse, and refusals. On each refusal, the tests check whether the task lock
 * rows are deleted or kept.
 */
package kd.swc.hsas.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class SalaryCalServiceTest {

    private static final String ENTRY = "call:" + SalaryCalService.class.getName() + "#salaryCal";

    @Test
    void calculationRecordsTheRunAndHandsTheCalculablePersonsToTheEngine() throws Exception {
        JSONObject out = Jobs.run("/jobs/d/salarycal.json", ENTRY, "/jobs/d/salarycal-args.json");
        JSONObject result = out.getJSONObject("result");
        assertTrue(result.getBooleanValue("success"));
        // Person 203 appears first in the returned data.
        assertEquals(203L, result.getJSONArray("data").getJSONObject(0).getLongValue("calPersonId"));
        JSONObject written = out.getJSONObject("written");
        JSONObject record = written.getJSONArray("hsas_calrecord").getJSONObject(0);
        // The returned calRecordId must be the id of the record row written. totalcount and
        // salaryitemcount are both 2 for this data set.
        assertEquals(result.getLongValue("calRecordId"), record.getLongValue("id"));
        assertEquals(2, record.getIntValue("totalcount"));
        assertEquals(2, record.getIntValue("salaryitemcount"));
        assertEquals(2, written.getJSONArray("hsas_calversion").size());
        // The task is stamped with the same version number as the record. This lets later runs
        // compare versions.
        assertEquals(record.getString("calversionno"),
            written.getJSONArray("hsas_calpayrolltask").getJSONObject(0).getString("calversionno"));
        assertEquals("cal", written.getJSONArray("hsas_calrequest").getJSONObject(0).getString("requesttype"));
        assertEquals("calculate", written.getJSONArray("standin_remotecall").getJSONObject(0).getString("method"));
    }

    @Test
    void unknownTaskIsReported() throws Exception {
        // The arguments are the task id, the person ids and the synchronous flag. Task 999 is not
        // in the data.
        JSONObject result = Jobs.runWith("/jobs/d/salarycal.json", ENTRY, "[999, [201], false]").getJSONObject("result");
        assertFalse(result.getBooleanValue("success"));
        assertTrue(result.getString("message").contains("核算任务不存在"));
    }

    @Test
    void taxCalculationTakesTheSchemesHistoryVersionAndReportsPersonsWithoutTaxFile() throws Exception {
        JSONObject out = Jobs.run("/jobs/d/salarycal-tax.json", ENTRY, "/jobs/d/salarycal-args.json");
        JSONObject result = out.getJSONObject("result");
        assertTrue(result.getBooleanValue("success"));
        // Person 202 has no tax file. It is still listed in the data, with a message naming the
        // missing tax file.
        JSONObject noTaxFile = result.getJSONArray("data").getJSONObject(1);
        assertEquals(202L, noTaxFile.getLongValue("calPersonId"));
        assertTrue(noTaxFile.getString("message").contains("个税档案"));
        JSONObject written = out.getJSONObject("written");
        // The task records the tax scheme's history version 5001, and the engine call's arguments
        // include preTaxCal.
        assertEquals(5001L, written.getJSONArray("hsas_calpayrolltask").getJSONObject(0).getLongValue("taxitemschemev"));
        assertTrue(written.getJSONArray("standin_remotecall").getJSONObject(0).getString("args").contains("preTaxCal"));
    }

    @Test
    void calculationVersionIsKeptWhileFormulasAreUnchangedAndRenewedAfterAChange() throws Exception {
        // Task 101's formulas are unchanged, so no version rows are written and the record reuses
        // V1.
        JSONObject same = Jobs.runWith("/jobs/d/salarycal-sameversion.json", ENTRY, "[101, [201, 202], false]")
            .getJSONObject("written");
        assertFalse(same.containsKey("hsas_calversion"));
        assertEquals("V1", same.getJSONArray("hsas_calrecord").getJSONObject(0).getString("calversionno"));
        // Task 102 has a changed formula, so new version rows are written. The record takes the
        // number of the first version row, and the second row points at formula version 11003.
        JSONObject changed = Jobs.runWith("/jobs/d/salarycal-sameversion.json", ENTRY, "[102, [204], false]")
            .getJSONObject("written");
        assertEquals(11003L, changed.getJSONArray("hsas_calversion").getJSONObject(1).getLongValue("formulav"));
        assertEquals(changed.getJSONArray("hsas_calversion").getJSONObject(0).getString("calversionno"),
            changed.getJSONArray("hsas_calrecord").getJSONObject(0).getString("calversionno"));
    }

    @Test
    void aTaskHeldByAnotherOperationKeepsItsLockWhileEachLaterRefusalReleasesTheCalculationLock() throws Exception {
        // Task 101 is held by payslip publishing. The message names that operation, and no lock
        // row is deleted.
        JSONObject held = Jobs.runWith("/jobs/d/salarycal-refused.json", ENTRY, "[101, [231], false]");
        assertTrue(held.getJSONObject("result").getString("message").contains("发布工资条"));
        assertTrue(held.getJSONObject("deleted").isEmpty());
        // The later refusals each delete exactly one task lock row. For task 102, the message text
        // is asserted in full.
        JSONObject calculating = Jobs.runWith("/jobs/d/salarycal-refused.json", ENTRY, "[102, [231], false]");
        assertEquals("T-102正在计算中，请稍候。", calculating.getJSONObject("result").getString("message"));
        assertEquals(1, calculating.getJSONObject("deleted").getJSONArray("standin_tasklock").size());
        // None of the persons on task 103 is in a calculable state. The refusal comes before any
        // record row is written.
        JSONObject noneCalculable = Jobs.runWith("/jobs/d/salarycal-refused.json", ENTRY, "[103, [231, 232], false]");
        assertFalse(noneCalculable.getJSONObject("result").getBooleanValue("success"));
        assertTrue(noneCalculable.getJSONObject("result").getString("message").startsWith("只有核算状态为未计算"));
        assertEquals(1, noneCalculable.getJSONObject("deleted").getJSONArray("standin_tasklock").size());
        assertFalse(noneCalculable.getJSONObject("written").containsKey("hsas_calrecord"));
        // In the tax data set, person 202 alone has no audited tax file, so the run is refused and
        // its lock released.
        JSONObject noTaxFile = Jobs.runWith("/jobs/d/salarycal-tax.json", ENTRY, "[101, [202], false]");
        assertTrue(noTaxFile.getJSONObject("result").getString("message").contains("均未关联已审核的个税档案"));
        assertEquals(1, noTaxFile.getJSONObject("deleted").getJSONArray("standin_tasklock").size());
    }

    @Test
    void synchronousCalculationFetchesThePersonResultsInsteadOfStartingTheEngineAndCountsThem() throws Exception {
        // With the flag set to true, one syncSalaryCal call is made, with the task id, the record
        // id and "cal". The summary counts three persons: two succeeded and one failed.
        JSONObject out = Jobs.runWith("/jobs/d/salarycal.json", ENTRY, "[101, [201, 202, 203], true]");
        JSONObject result = out.getJSONObject("result");
        assertEquals("薪资计算完成，共3人，计算成功2人，计算失败1人。", result.getString("message"));
        assertEquals(3, result.getJSONArray("data").size());
        JSONObject call = out.getJSONObject("written").getJSONArray("standin_remotecall").getJSONObject(0);
        assertEquals("syncSalaryCal", call.getString("method"));
        assertEquals("[101," + result.getLongValue("calRecordId") + ",\"cal\"]", call.getString("args"));
        assertEquals(1, out.getJSONObject("written").getJSONArray("standin_remotecall").size());
    }
}
