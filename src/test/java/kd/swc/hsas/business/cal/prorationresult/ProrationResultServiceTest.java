/*
 * Runs the proration result query through the Jobs harness, using a prepared data set and an
 * argument file. It then checks the returned map, which holds an array of segment rows under each
 * string key. The test checks how one key's pay is split into dated segments, and that a second
 * key comes back with no segments.
 */
package kd.swc.hsas.business.cal.prorationresult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class ProrationResultServiceTest {

    @Test
    void listsTheSplitSegmentsWithTheirChangeReason() throws Exception {
        JSONObject result = Jobs.run("/jobs/e/proration.json",
            "call:" + ProrationResultService.class.getName() + "#getProrationResult", "/jobs/e/proration-args.json")
            .getJSONObject("result");
        // Key 201 is split into three segments. Only the later two, which start after the change,
        // carry the change reason.
        JSONArray rows = result.getJSONArray("201");
        assertEquals(3, rows.size());
        assertEquals("2000.00", rows.getJSONObject(0).getString("resultvalue"));
        assertNull(rows.getJSONObject(0).get("changereason"));
        // The idstr joins four parts with '#': the key 201, item 7001, and the segment's start and
        // end dates.
        assertEquals("201#7001#2024-03-13#2024-03-31", rows.getJSONObject(1).getString("idstr"));
        assertEquals("Promotion", rows.getJSONObject(1).getString("changereason"));
        assertTrue(rows.getJSONObject(1).getBooleanValue("resultcover"));
        assertEquals("BS001", rows.getJSONObject(2).getString("itemnumber"));
        assertEquals("Promotion", rows.getJSONObject(2).getString("changereason"));
        // Key 202 stays in the map with an empty array rather than being left out.
        assertTrue(result.getJSONArray("202").isEmpty());
    }
}
