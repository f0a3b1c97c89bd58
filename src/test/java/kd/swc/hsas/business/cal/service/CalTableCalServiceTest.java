/*
 * Exercises the calculation-table service's cancel path and its formula-version lookup through the
 * Jobs harness. cancelCal takes a record id, then a task id. Depending on the record, it resets
 * details, stops the request and records a stopcal remote call. It can also refuse and write
 * nothing. The cases cover a later task that accumulated after this one, a record with no persons,
 * a repeat stop within five minutes, tax declarations, and rollback records.
 * getCalFormulaGradeVInfo is checked for the formulas, grades and tax scheme version in effect for
 * a rule and period.
 */
package kd.swc.hsas.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class CalTableCalServiceTest {

    private static final String CANCEL = "call:" + CalTableCalService.class.getName() + "#cancelCal";

    @Test
    void cancelCalResetsTheRecordsDetailsAndStopsTheRequest() throws Exception {
        // A successful cancel returns an empty result object, and its effects are read from the
        // tables and written rows.
        JSONObject out = Jobs.run("/jobs/d/cancelcal.json", CANCEL, "/jobs/d/cancelcal-args.json");
        assertTrue(out.getJSONObject("result").isEmpty());
        // The tables entry is keyed by the SQL text the harness ran. Its rows come back with
        // upper-case column names.
        JSONArray details = out.getJSONObject("tables").getJSONArray(
            "SELECT fid, fcalstatus, ffailmsg FROM t_hsas_caldetail ORDER BY fid");
        // The first two details are reset to status 4, and the third keeps status 2.
        assertEquals("4", details.getJSONObject(0).getString("FCALSTATUS"));
        assertEquals("4", details.getJSONObject(1).getString("FCALSTATUS"));
        assertEquals("2", details.getJSONObject(2).getString("FCALSTATUS"));
        JSONObject written = out.getJSONObject("written");
        assertEquals("3", written.getJSONArray("hsas_calrequest").getJSONObject(0).getString("status"));
        assertEquals(0, written.getJSONArray("hsas_calrecord").getJSONObject(0).getIntValue("sucesscount"));
        // The remote call's arguments are the task id, the record id, the person ids and the
        // stopcal action.
        assertEquals("[101,301,[201,202],\"stopcal\"]",
            written.getJSONArray("standin_remotecall").getJSONObject(0).getString("args"));
    }

    @Test
    void cancelCalIsRefusedWhenALaterTaskAccumulatedAfterIt() throws Exception {
        // Record 302 has a later task that accumulated after it. The refusal message names that
        // task, and no rows are written.
        JSONObject out = Jobs.runWith("/jobs/d/cancelcal.json", CANCEL, "[302, 101]");
        assertTrue(out.getJSONObject("result").getString("msg").contains("Feb payroll"));
        assertTrue(out.getJSONObject("written").isEmpty());
    }

    @Test
    void cancelOfARecordWithoutPersonsEndsItWithoutTheEngine() throws Exception {
        // Record 303 has no persons, so the record is closed directly with calstatus 3 and no
        // remote call is made.
        JSONObject written = Jobs.runWith("/jobs/d/cancelcal.json", CANCEL, "[303, 101]").getJSONObject("written");
        assertEquals("3", written.getJSONArray("hsas_calrecord").getJSONObject(0).getString("calstatus"));
        assertTrue(!written.containsKey("standin_remotecall"));
    }

    @Test
    void calVersionTakesTheRulesFormulasInEffectAndTheirGrades() throws Exception {
        String entry = "call:" + CalTableCalService.class.getName() + "#getCalFormulaGradeVInfo";
        JSONObject result = Jobs.run("/jobs/d/calversion.json", entry, "/jobs/d/calversion-args.json")
            .getJSONObject("result");
        // Two formula bases and the formula versions 11001 and 11003 are expected. Only 11001 has
        // a grade version, 2101.
        assertEquals(2, result.getJSONObject("formulabaseMap").size());
        assertEquals("[11001,11003]", result.getJSONObject("formulaMap").getJSONArray("formulaVidList").toJSONString());
        assertEquals("[2101]", result.getJSONObject("formulaVidAndGradeVidMap").getJSONArray("11001").toJSONString());
        assertEquals("20240101", result.getJSONObject("taxItemSchVMap").getString("bsed"));
        // Rule 901 has no tax item scheme, so the scheme map comes back empty rather than missing.
        JSONObject noScheme = Jobs.runWith("/jobs/d/calversion.json", entry,
            "[901, \"1\", \"2024-03-01\", \"2024-03-31\", \"0\"]").getJSONObject("result");
        assertTrue(noScheme.getJSONObject("taxItemSchVMap").isEmpty());
    }

    @Test
    void aSecondStopWithinFiveMinutesIsRefusedUnlessTheFirstWasRejectedByACheck() throws Exception {
        // '+' chains two calls in one run. Both are named cancelCal, so the result under that key
        // is the second call's, which is the one the assertions read.
        String twice = "call:" + CalTableCalService.class.getName() + "#cancelCal+cancelCal";
        JSONObject repeated = Jobs.runWith("/jobs/d/cancelcal.json", twice, "[[301, 101], [301, 101]]")
            .getJSONObject("result").getJSONObject("cancelCal");
        // The second stop of record 301 is refused with the five-minute message at level 1.
        assertTrue(repeated.getString("msg").contains("5分钟内仅允许终止一次"));
        assertEquals("1", repeated.getString("level"));
        // Record 302's first attempt was refused by the later-task check. Its repeat therefore
        // gets the same check message, not the five-minute refusal.
        JSONObject retried = Jobs.runWith("/jobs/d/cancelcal.json", twice, "[[302, 101], [302, 101]]")
            .getJSONObject("result").getJSONObject("cancelCal");
        assertTrue(retried.getString("msg").contains("Feb payroll"));
    }

    @Test
    void taxDataIsCheckedOnlyForCalculationRecordsAndRollbackRecordsStopTheirCancellingOrCachedPersons()
        throws Exception {
        // Record 311 has declared tax data for a person. The refusal message names that person,
        // and nothing is written.
        JSONObject declared = Jobs.runWith("/jobs/d/cancelcal-tax.json", CANCEL, "[311, 111]");
        assertTrue(declared.getJSONObject("result").getString("msg").contains("Ann"));
        assertTrue(declared.getJSONObject("written").isEmpty());
        // Record 312 is a rollback record, so the tax check is skipped. Only person 211 is
        // stopped, and one success is still counted on the record.
        JSONObject rollback = Jobs.runWith("/jobs/d/cancelcal-tax.json", CANCEL, "[312, 111]").getJSONObject("written");
        assertEquals("[111,312,[211],\"stopcal\"]", rollback.getJSONArray("standin_remotecall").getJSONObject(0).getString("args"));
        assertEquals(1, rollback.getJSONArray("hsas_calrecord").getJSONObject(0).getIntValue("sucesscount"));
        // For record 313, the person id passed to the stop call is 3000000212, not a plain
        // calperson id. The success count is reset to 0.
        JSONObject cached = Jobs.runWith("/jobs/d/cancelcal-tax.json", CANCEL, "[313, 111]").getJSONObject("written");
        assertEquals("[111,313,[3000000212],\"stopcal\"]",
            cached.getJSONArray("standin_remotecall").getJSONObject(0).getString("args"));
        assertEquals(0, cached.getJSONArray("hsas_calrecord").getJSONObject(0).getIntValue("sucesscount"));
    }
}
