/*
 * Runs AssembleData of the flow-in and flow-out salary file handlers on the same data. The
 * position in the args fixture is switched to reach the new, confirm-change and refused cases.
 */
package kd.swc.hsas.business.cloudcolla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;
import kd.bos.exception.KDBizException;

class CloudSalaryFileFlowInHandlerTest {

    private static final String IN = "call:" + CloudSalaryFileFlowInHandler.class.getName() + "#AssembleData";
    private static final String OUT = "call:" + CloudSalaryFileFlowOutHandler.class.getName() + "#AssembleData";

    /**
     * Returns the value of the first key of "result", where one entry is assembled per position.
     * An empty result would throw NoSuchElementException, and a missing one would throw
     * NullPointerException.
     */
    private static JSONObject only(JSONObject out) {
        JSONObject result = out.getJSONObject("result");
        return result.getJSONObject(result.keySet().iterator().next());
    }

    /**
     * Replaces the exact text "\"id\": 501" in the fixture, so a change to that spacing would
     * leave position 501 in place.
     */
    private static String args(String depEmpId) throws Exception {
        return Jobs.read("/jobs/h/colla-in-args.json").replace("\"id\": 501", "\"id\": " + depEmpId);
    }

    @Test
    void confirmsChangeOfTheAuditedFileOfThePosition() throws Exception {
        // Position 501 has audited file 1, so the save type is CONFIRM_CHANGE and the file data
        // carries its number, status and region id 86.
        JSONObject data = only(Jobs.run("/jobs/h/colla-in.json", IN, "/jobs/h/colla-in-args.json"));
        assertEquals("CONFIRM_CHANGE", data.getString("saveType"));
        JSONObject file = data.getJSONObject("salaryFile");
        assertEquals(1L, file.getLongValue("id"));
        assertEquals("SF-1", file.getString("number"));
        assertEquals("C", file.getString("status"));
        assertEquals(86L, file.getJSONObject("payrollregion").getLongValue("id"));
    }

    @Test
    void newPositionWithoutFileGivesNewFileAndUnauditedFileStopsIt() throws Exception {
        // Position 502 has no file and gives NEW. Position 503 has the unaudited file SF-2, whose
        // number appears in the thrown message.
        assertEquals("NEW", only(Jobs.runWith("/jobs/h/colla-in.json", IN, args("502"))).getString("saveType"));
        KDBizException e = assertThrows(KDBizException.class,
                () -> Jobs.runWith("/jobs/h/colla-in.json", IN, args("503")));
        assertTrue(e.getMessage().contains("SF-2"));
        // Renaming the hsas_depemp key leaves no position data, which gives a null result rather
        // than an error.
        assertNull(Jobs.runWith("/jobs/h/colla-in.json", IN,
                Jobs.read("/jobs/h/colla-in-args.json").replace("hsas_depemp\": [", "other\": [")).get("result"));
    }

    @Test
    void flowOutNeedsAFileForThePosition() throws Exception {
        assertEquals("CONFIRM_CHANGE",
                only(Jobs.run("/jobs/h/colla-in.json", OUT, "/jobs/h/colla-in-args.json")).getString("saveType"));
        // Flow-out with position 502, which has no file, throws instead of falling back to NEW.
        assertThrows(KDBizException.class, () -> Jobs.runWith("/jobs/h/colla-in.json", OUT, args("502")));
    }
}
