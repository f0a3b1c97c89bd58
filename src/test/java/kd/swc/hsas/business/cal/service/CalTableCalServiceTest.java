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
        JSONObject out = Jobs.run("/jobs/d/cancelcal.json", CANCEL, "/jobs/d/cancelcal-args.json");
        assertTrue(out.getJSONObject("result").isEmpty());
        JSONArray details = out.getJSONObject("tables").getJSONArray(
            "SELECT fid, fcalstatus, ffailmsg FROM t_hsas_caldetail ORDER BY fid");
        assertEquals("4", details.getJSONObject(0).getString("FCALSTATUS"));
        assertEquals("4", details.getJSONObject(1).getString("FCALSTATUS"));
        assertEquals("2", details.getJSONObject(2).getString("FCALSTATUS"));
        JSONObject written = out.getJSONObject("written");
        assertEquals("3", written.getJSONArray("hsas_calrequest").getJSONObject(0).getString("status"));
        assertEquals(0, written.getJSONArray("hsas_calrecord").getJSONObject(0).getIntValue("sucesscount"));
        assertEquals("[101,301,[201,202],\"stopcal\"]",
            written.getJSONArray("standin_remotecall").getJSONObject(0).getString("args"));
    }

    @Test
    void cancelCalIsRefusedWhenALaterTaskAccumulatedAfterIt() throws Exception {
        JSONObject out = Jobs.runWith("/jobs/d/cancelcal.json", CANCEL, "[302, 101]");
        assertTrue(out.getJSONObject("result").getString("msg").contains("Feb payroll"));
        assertTrue(out.getJSONObject("written").isEmpty());
    }

    @Test
    void cancelOfARecordWithoutPersonsEndsItWithoutTheEngine() throws Exception {
        JSONObject written = Jobs.runWith("/jobs/d/cancelcal.json", CANCEL, "[303, 101]").getJSONObject("written");
        assertEquals("3", written.getJSONArray("hsas_calrecord").getJSONObject(0).getString("calstatus"));
        assertTrue(!written.containsKey("standin_remotecall"));
    }

    @Test
    void calVersionTakesTheRulesFormulasInEffectAndTheirGrades() throws Exception {
        String entry = "call:" + CalTableCalService.class.getName() + "#getCalFormulaGradeVInfo";
        JSONObject result = Jobs.run("/jobs/d/calversion.json", entry, "/jobs/d/calversion-args.json")
            .getJSONObject("result");
        assertEquals(2, result.getJSONObject("formulabaseMap").size());
        assertEquals("[11001,11003]", result.getJSONObject("formulaMap").getJSONArray("formulaVidList").toJSONString());
        assertEquals("[2101]", result.getJSONObject("formulaVidAndGradeVidMap").getJSONArray("11001").toJSONString());
        assertEquals("20240101", result.getJSONObject("taxItemSchVMap").getString("bsed"));
        JSONObject noScheme = Jobs.runWith("/jobs/d/calversion.json", entry,
            "[901, \"1\", \"2024-03-01\", \"2024-03-31\", \"0\"]").getJSONObject("result");
        assertTrue(noScheme.getJSONObject("taxItemSchVMap").isEmpty());
    }
}
