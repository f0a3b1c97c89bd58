package kd.swc.hsas.business.onhold.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class OnHoldInterfaceServiceTest {

    private static final String SERVICE = "call:" + OnHoldInterfaceService.class.getName();

    /** salary file id (and task id) of each result row -> status, or error code where it failed. */
    private static Map<String, String> outcomes(JSONObject out) {
        Map<String, String> outcomes = new HashMap<>();
        for (Object item : out.getJSONObject("result").getJSONArray("result")) {
            JSONObject row = (JSONObject) item;
            String code = row.getString("errorcode");
            outcomes.put(row.getString("salaryfileid") + "/" + row.getString("caltaskid"), code == null ? "ok" : code);
        }
        return outcomes;
    }

    @Test
    void addOnHoldDataSubmitsBillsOfEachOperateAndReportsRefusedRows() throws Exception {
        JSONObject out = Jobs.run("/jobs/l/addonhold.json", SERVICE + "#addOnHoldData", "/jobs/l/addonhold-args.json");
        Map<String, String> outcomes = outcomes(out);
        assertEquals("ok", outcomes.get("11/null"));
        assertEquals("ok", outcomes.get("12/21"));
        assertEquals("ok", outcomes.get("13/21"));
        assertEquals("1001", outcomes.get("12/null"));
        assertEquals("1002", outcomes.get("99/null"));
        assertEquals("1016", outcomes.get("14/null"));
        JSONArray bills = out.getJSONObject("written").getJSONArray("hsas_onholdbill");
        assertEquals(4, bills.size());
        for (Object bill : bills) {
            assertEquals(2, ((JSONObject) bill).getIntValue("status"));
        }
        assertEquals(2, out.getJSONObject("written").getJSONArray("hsas_calperson").size());
    }

    @Test
    void addOnHoldDataWithoutSubmitSavesDraftBills() throws Exception {
        JSONObject out = Jobs.runWith("/jobs/l/addonhold.json", SERVICE + "#addOnHoldData", "[{\"issubmit\": \"0\", \"data\": ["
                + "{\"salaryfileid\": 11, \"operate\": \"1\", \"isallowcal\": \"1\", \"onholdstartdate\": {\"$date\": \"2024-05-01\"}},"
                + "{\"salaryfileid\": 12, \"caltaskid\": 21, \"operate\": \"2\", \"isallowcal\": \"0\","
                + " \"onholdstartdate\": {\"$date\": \"2024-05-01\"}}]}]");
        JSONArray bills = out.getJSONObject("written").getJSONArray("hsas_onholdbill");
        assertEquals(2, bills.size());
        assertEquals(0, bills.getJSONObject(0).getIntValue("status"));
        assertEquals(0, bills.getJSONObject(1).getIntValue("status"));
        assertEquals("0", out.getJSONObject("written").getJSONArray("hsas_calperson").getJSONObject(0).getString("onholdstatus"));
        assertEquals(null, out.getJSONObject("written").get("msg_message"));
    }

    @Test
    void addOnHoldDataRefusesTheWholeCallOnABadSubmitFlagOrFailStrategy() throws Exception {
        String row = "\"data\": [{\"salaryfileid\": 11}]";
        assertEquals("1022", Jobs.runWith("/jobs/l/addonhold.json", SERVICE + "#addOnHoldData", "[{" + row + "}]")
                .getJSONObject("result").getString("errorcode"));
        assertEquals("1007", Jobs.runWith("/jobs/l/addonhold.json", SERVICE + "#addOnHoldData",
                "[{\"issubmit\": \"2\", " + row + "}]").getJSONObject("result").getString("errorcode"));
        assertEquals("1026", Jobs.runWith("/jobs/l/addonhold.json", SERVICE + "#addOnHoldData",
                "[{\"issubmit\": \"1\", \"failstrategy\": \"5\", " + row + "}]").getJSONObject("result").getString("errorcode"));
    }

    @Test
    void releaseOnHoldDataReleasesHeldOrToPayBillsOnly() throws Exception {
        JSONObject out = Jobs.run("/jobs/l/releaseonhold.json", SERVICE + "#releaseOnHoldData",
                "/jobs/l/releaseonhold-args.json");
        Map<String, String> outcomes = outcomes(out);
        assertEquals("ok", outcomes.get("11/null"));
        assertEquals("ok", outcomes.get("12/21"));
        assertEquals("1031", outcomes.get("13/21"));
        assertEquals("1029", outcomes.get("14/null"));
        assertEquals("1028", outcomes.get("null/21"));
        JSONArray bills = out.getJSONObject("written").getJSONArray("hsas_onholdbill");
        assertEquals(2, bills.size());
        assertEquals(1, bills.getJSONObject(0).getIntValue("status"));
        assertEquals("1", out.getJSONObject("written").getJSONArray("hsas_calperson").getJSONObject(0)
                .getString("onholdstatus"));
    }

    @Test
    void releaseUnderFailStrategyOneReleasesNothingWhenAnyRowFails() throws Exception {
        JSONObject out = Jobs.runWith("/jobs/l/releaseonhold.json", SERVICE + "#releaseOnHoldData",
                "[{\"failstrategy\": \"1\", \"data\": [{\"salaryfileid\": 11}, {\"salaryfileid\": 14}]}]");
        assertEquals("1029", outcomes(out).get("14/null"));
        assertEquals(null, out.getJSONObject("written").get("hsas_onholdbill"));
    }
}
