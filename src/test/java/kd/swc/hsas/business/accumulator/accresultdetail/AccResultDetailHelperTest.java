package kd.swc.hsas.business.accumulator.accresultdetail;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
        assertEquals(801L, result.getLongValue("id"));
        assertEquals("115", result.getString("resultvalue"));
        assertEquals("1", result.getString("isadjust"));
        assertEquals(4, result.getJSONArray("adjustentry").size());
        JSONObject unknown = Jobs.runWith("/jobs/n/accresultadjust.json", ENTRY, "[[{\"adjustamount\": 20.00}], 999]");
        assertTrue(unknown.getJSONObject("written").isEmpty());
    }
}
