package kd.swc.hsas.business.calpayrolltask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import host.Jobs;

class CalPayrollTaskHelperTest {

    private static final String ENTRY = "call:" + CalPayrollTaskHelper.class.getName() + "#saveSerialNumber";

    @Test
    void savesSerialOverTheRowOfEntityAndPrefixOrAddsOne() throws Exception {
        JSONArray written = Jobs.run("/jobs/f/serialnumber.json", ENTRY, "/jobs/f/serialnumber-args.json")
            .getJSONObject("written").getJSONArray("hsas_serialnumber");
        assertEquals(1, written.size());
        assertEquals(1L, written.getJSONObject(0).getLongValue("id"));
        assertEquals(8, written.getJSONObject(0).getIntValue("serialnumber"));

        written = Jobs.runWith("/jobs/f/serialnumber.json", ENTRY, "[1, \"PT209912\", \"hsas_calpayrolltask\"]")
            .getJSONObject("written").getJSONArray("hsas_serialnumber");
        assertEquals("PT209912", written.getJSONObject(0).getString("prefixserial"));
        assertEquals(1, written.getJSONObject(0).getIntValue("serialnumber"));
    }
}
