/*
 * Runs AccResultCheckService#checkDataAndSave on one shared data resource and checks one
 * successful save and two refusals. The success case reads the written accumulator result and the
 * deleted mutex rows from the run's output. The refusals are judged by their KDBizException
 * messages.
 */
package kd.swc.hsas.business.accumulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;
import kd.bos.exception.KDBizException;

class AccResultCheckServiceTest {

    /**
     * Every test calls this same method; only the arguments differ.
     */
    private static final String ENTRY = "call:" + AccResultCheckService.class.getName() + "#checkDataAndSave";

    @Test
    void setsTheRoundedInitialValueAsTheOnlyAdjustmentAndReleasesTheLock() throws Exception {
        // The inline calls below pass four arguments, the last a map of employee and salaryfile
        // ids.
        JSONObject out = Jobs.run("/jobs/n/accresultinit.json", ENTRY, "/jobs/n/accresultinit-args.json");
        JSONObject result = out.getJSONObject("written").getJSONArray("hsas_accresult").getJSONObject(0);
        // The result value and its only adjustment entry both equal the rounded initial value.
        assertEquals("1234.56", result.getString("resultvalue"));
        JSONArray entries = result.getJSONArray("adjustentry");
        assertEquals(1, entries.size());
        assertEquals("1234.56", entries.getJSONObject(0).getString("adjustamount"));
        // One deleted mutex row shows that the person's lock is released after the save.
        assertEquals(1, out.getJSONObject("deleted").getJSONArray("hsas_salarycalmutex").size());
    }

    @Test
    void refusesResultsWithCalculatedDetailsOrAPersonLockedByAnotherUser() {
        // Result 803 already has calculated details, so the call must throw.
        KDBizException details = assertThrows(KDBizException.class, () -> Jobs.runWith("/jobs/n/accresultinit.json",
                ENTRY, "[803, 5, 9003, {\"employee\": 303, \"salaryfile\": 403}]"));
        assertTrue(details.getMessage().contains("累加明细"));
        // Result 802's person is locked by another user, and the message must name that user.
        KDBizException locked = assertThrows(KDBizException.class, () -> Jobs.runWith("/jobs/n/accresultinit.json",
                ENTRY, "[802, 5, 9002, {\"employee\": 302, \"salaryfile\": 402}]"));
        assertTrue(locked.getMessage().contains("U005Lee"));
    }
}
