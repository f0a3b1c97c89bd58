/*
 * Checks AccResultDetailHelper. writeDateToEntry adds adjustment entries to an accumulator result,
 * and two lookups map detail ids to salary file numbers and to period ids. Ids that lead nowhere
 * are left out of the maps. A lookup that maps nothing returns a null result instead of an empty
 * map.
 */
package kd.swc.hsas.business.accumulator.accresultdetail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class AccResultDetailHelperTest {

    private static final String ENTRY = "call:" + AccResultDetailHelper.class.getName() + "#writeDateToEntry";

    @Test
    void addsNewAdjustmentsOnceAndRaisesTheResultByTheirSum() throws Exception {
        JSONObject out = Jobs.run("/jobs/n/accresultadjust.json", ENTRY, "/jobs/n/accresultadjust-args.json");
        JSONObject result = out.getJSONObject("written").getJSONArray("hsas_accresult").getJSONObject(0);
        // Only result 801 is rewritten.
        assertEquals(801L, result.getLongValue("id"));
        // The value rises by the sum of the new adjustments, and isadjust is set to 1.
        assertEquals("115", result.getString("resultvalue"));
        assertEquals("1", result.getString("isadjust"));
        // Four entries in total shows that each new adjustment is added only once.
        assertEquals(4, result.getJSONArray("adjustentry").size());
        // Result 999 does not exist, so nothing is written.
        JSONObject unknown = Jobs.runWith("/jobs/n/accresultadjust.json", ENTRY, "[[{\"adjustamount\": 20.00}], 999]");
        assertTrue(unknown.getJSONObject("written").isEmpty());
    }

    @Test
    void mapsDetailsToTheirPersonsFileNumberAndTasksPeriodLeavingOutUnknownOnes() throws Exception {
        String data = "/jobs/n/accdetail-links.json";
        String helper = "call:" + AccResultDetailHelper.class.getName() + "#";
        JSONObject numbers = Jobs.runWith(data, helper + "getCalPersonSalaryFileNumber",
                "[{\"901\": 11, \"902\": 12, \"903\": 13, \"904\": 14}]").getJSONObject("result");
        // 903 and 904 lead to no salary file, so only 901 and 902 appear.
        assertEquals("{\"901\":\"SF-1\",\"902\":\"SF-2\"}", numbers.toJSONString());
        // When no id maps, the result is null.
        assertNull(Jobs.runWith(data, helper + "getCalPersonSalaryFileNumber", "[{\"905\": 99}]").get("result"));
        JSONObject periods = Jobs.runWith(data, helper + "getCalTaskPeriodId", "[{\"901\": 71, \"903\": 73}]")
                .getJSONObject("result");
        // 903 maps to no period; 901 gets period 202401.
        assertEquals("{\"901\":202401}", periods.toJSONString());
        // An empty input map also gives a null result.
        assertNull(Jobs.runWith(data, helper + "getCalTaskPeriodId", "[{}]").get("result"));
    }
}
