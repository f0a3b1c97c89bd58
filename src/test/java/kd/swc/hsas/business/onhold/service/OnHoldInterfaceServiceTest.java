/*
 * Drives OnHoldInterfaceService#addOnHoldData and #releaseOnHoldData through Jobs with fixtures or
 * inline JSON arguments. A call is either refused as a whole, with one errorcode in "result", or
 * answered with one result row per input row; the outcomes helper turns those rows into a map from
 * "salaryfileid/caltaskid" to "ok" or the row's error code. Written hsas_onholdbill and
 * hsas_calperson rows show which bills were saved or submitted and which statuses changed. Under
 * failstrategy "1", a single refused row keeps every bill from being written.
 */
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
            // An absent id prints as "null", so "12/null" and "12/21" are separate keys; two rows
            // with the same key would keep only the later outcome.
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
        // All four bills are written with status 2 when issubmit is "1".
        assertEquals(4, bills.size());
        for (Object bill : bills) {
            assertEquals(2, ((JSONObject) bill).getIntValue("status"));
        }
        // Two calperson rows are updated, one for each task-level row.
        assertEquals(2, out.getJSONObject("written").getJSONArray("hsas_calperson").size());
    }

    @Test
    void addOnHoldDataWithoutSubmitSavesDraftBills() throws Exception {
        // With issubmit "0", bills are saved as drafts with status 0 and no message is sent.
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
        // Without issubmit, the whole call is refused with success false.
        JSONObject refused = Jobs.runWith("/jobs/l/addonhold.json", SERVICE + "#addOnHoldData", "[{" + row + "}]")
                .getJSONObject("result");
        assertEquals("1022/false", refused.getString("errorcode") + "/" + refused.getBoolean("success"));
        // An issubmit value other than "0" or "1", here "2", is refused with its own code.
        assertEquals("1007", Jobs.runWith("/jobs/l/addonhold.json", SERVICE + "#addOnHoldData",
                "[{\"issubmit\": \"2\", " + row + "}]").getJSONObject("result").getString("errorcode"));
        // An unknown failstrategy is refused with code 1026, even when issubmit is valid.
        assertEquals("1026", Jobs.runWith("/jobs/l/addonhold.json", SERVICE + "#addOnHoldData",
                "[{\"issubmit\": \"1\", \"failstrategy\": \"5\", " + row + "}]").getJSONObject("result").getString("errorcode"));
    }

    @Test
    void releaseOnHoldDataReleasesHeldOrToPayBillsOnly() throws Exception {
        // Only bills that are held or to be paid can be released; the other rows get their own
        // codes.
        JSONObject out = Jobs.run("/jobs/l/releaseonhold.json", SERVICE + "#releaseOnHoldData",
                "/jobs/l/releaseonhold-args.json");
        Map<String, String> outcomes = outcomes(out);
        assertEquals("ok", outcomes.get("11/null"));
        assertEquals("ok", outcomes.get("12/21"));
        assertEquals("1031", outcomes.get("13/21"));
        assertEquals("1029", outcomes.get("14/null"));
        // A row without salaryfileid is keyed "null/21".
        assertEquals("1028", outcomes.get("null/21"));
        JSONArray bills = out.getJSONObject("written").getJSONArray("hsas_onholdbill");
        assertEquals(2, bills.size());
        // Two bills are written, the first with status 1, and the calperson hold status is set to
        // "1".
        assertEquals(1, bills.getJSONObject(0).getIntValue("status"));
        assertEquals("1", out.getJSONObject("written").getJSONArray("hsas_calperson").getJSONObject(0)
                .getString("onholdstatus"));
    }

    @Test
    void releaseUnderFailStrategyOneReleasesNothingWhenAnyRowFails() throws Exception {
        // Under failstrategy "1", row 14 fails, so row 11 is not released either.
        JSONObject out = Jobs.runWith("/jobs/l/releaseonhold.json", SERVICE + "#releaseOnHoldData",
                "[{\"failstrategy\": \"1\", \"data\": [{\"salaryfileid\": 11}, {\"salaryfileid\": 14}]}]");
        assertEquals("1029", outcomes(out).get("14/null"));
        assertEquals(null, out.getJSONObject("written").get("hsas_onholdbill"));
    }

    @Test
    void addOnHoldDataRefusesEachRowAtTheCheckItFails() throws Exception {
        // The row template takes file id, task id, operate, isallowcal and extra fields, with a
        // trailing comma. Formatting a null task id prints the literal null, giving a JSON null.
        String row = "{\"salaryfileid\": %s, \"caltaskid\": %s, \"operate\": \"%s\", \"isallowcal\": \"%s\","
                + " \"onholdstartdate\": {\"$date\": \"2024-05-01\"}%s},";
        // 256 'x' characters, used as a remark that is too long.
        String longRemark = new String(new char[256]).replace('\0', 'x');
        // The first row gives onholdstartdate as a plain string instead of the {"$date"} form.
        String args = "[{\"issubmit\": \"1\", \"data\": [{\"salaryfileid\": 11, \"operate\": \"1\", \"isallowcal\": \"1\","
                + " \"onholdstartdate\": \"2024-05-01\"},"
                + String.format(row, 11, 23, "2", "1", "") + String.format(row, 11, 22, "2", "1", "")
                + String.format(row, 11, null, "4", "1", "") + String.format(row, 11, null, "1", "2", "")
                + String.format(row, 11, null, "1", "1", ", \"salaryonholdreasonid\": 72")
                + String.format(row, 12, 21, "2", "1", ", \"caltaskonholdreasonid\": 72")
                + String.format(row, 11, null, "1", "1", ", \"remark\": \"" + longRemark + "\"")
                + String.format(row, 11, null, "3", "1", "") + String.format(row, 11, 21, "2", "1", "") + "]}]";
        JSONObject out = Jobs.runWith("/jobs/l/addonhold.json", SERVICE + "#addOnHoldData", args);
        StringBuilder codes = new StringBuilder();
        for (Object item : out.getJSONObject("result").getJSONArray("result")) {
            codes.append(((JSONObject) item).getString("errorcode")).append(' ');
        }
        // One code per row, in input order. The plain-string date gives 1025, task 23 gives 1003,
        // task 22 gives 1027, operate 4 gives 1006, isallowcal 2 gives 1005, salary reason 72
        // gives 1019, task reason 72 gives 1020, the long remark gives 1023, operate 3 gives 1021,
        // and task 21 for file 11 gives 1024.
        assertEquals("1025 1003 1027 1006 1005 1019 1020 1023 1021 1024 ", codes.toString());
        assertEquals(null, out.getJSONObject("written").get("hsas_onholdbill"));
    }

    @Test
    void releaseRefusesABadFailStrategyAnUnknownTaskAndAFileWithoutABillInTheTask() throws Exception {
        // failstrategy "3" is not accepted for release, so the whole call is refused.
        assertEquals("1032", Jobs.runWith("/jobs/l/releaseonhold.json", SERVICE + "#releaseOnHoldData",
                "[{\"failstrategy\": \"3\", \"data\": [{\"salaryfileid\": 11}]}]").getJSONObject("result").getString("errorcode"));
        JSONObject out = Jobs.runWith("/jobs/l/releaseonhold.json", SERVICE + "#releaseOnHoldData",
                "[{\"data\": [{\"salaryfileid\": 11, \"caltaskid\": 21}, {\"salaryfileid\": 12, \"caltaskid\": 22}]}]");
        Map<String, String> outcomes = outcomes(out);
        // File 11 has no bill in task 21, while task 22 is unknown.
        assertEquals("1030", outcomes.get("11/21"));
        assertEquals("1003", outcomes.get("12/22"));
        assertEquals(null, out.getJSONObject("written").get("hsas_onholdbill"));
    }

    @Test
    void underFailStrategyOneARefusedRowStopsTheSaveOrSubmitOfTheOthers() throws Exception {
        String good = "{\"salaryfileid\": 11, \"operate\": \"1\", \"isallowcal\": \"1\", \"onholdstartdate\": {\"$date\": \"2024-05-01\"}}";
        // File 15's release date falls before its hold start. Under failstrategy "1", that refusal
        // is the only result row, and the valid row is not saved.
        JSONObject submitted = Jobs.runWith("/jobs/l/addonhold.json", SERVICE + "#addOnHoldData", "[{\"issubmit\": \"1\","
                + " \"failstrategy\": \"1\", \"data\": [{\"salaryfileid\": 15, \"operate\": \"1\", \"isallowcal\": \"1\","
                + " \"onholdstartdate\": {\"$date\": \"2024-05-01\"}, \"releasedate\": {\"$date\": \"2024-04-01\"}}, " + good + "]}]");
        assertEquals("{15/null=1008}", outcomes(submitted).toString());
        assertEquals(null, submitted.getJSONObject("written").get("hsas_onholdbill"));
        // The same rule holds for a draft save: unknown file 99 stops the other row.
        JSONObject saved = Jobs.runWith("/jobs/l/addonhold.json", SERVICE + "#addOnHoldData", "[{\"issubmit\": \"0\","
                + " \"failstrategy\": \"1\", \"data\": [{\"salaryfileid\": 99, \"operate\": \"1\", \"isallowcal\": \"1\","
                + " \"onholdstartdate\": {\"$date\": \"2024-05-01\"}}, " + good + "]}]");
        assertEquals("{99/null=1002}", outcomes(saved).toString());
        assertEquals(null, saved.getJSONObject("written").get("hsas_onholdbill"));
    }

    @Test
    void addOnHoldDataReportsTheSavedRowsAlsoWhenAsManyRowsFailedTheFieldChecks() throws Exception {
        // Two rows fail field checks and two pass; all four are reported, and only the two passing
        // rows are saved.
        JSONObject out = Jobs.runWith("/jobs/l/addonhold.json", SERVICE + "#addOnHoldData", "[{\"issubmit\": \"1\", \"data\": ["
                + "{\"salaryfileid\": 99, \"operate\": \"1\", \"isallowcal\": \"1\", \"onholdstartdate\": {\"$date\": \"2024-05-01\"}},"
                + "{\"salaryfileid\": 12, \"operate\": \"1\", \"isallowcal\": \"1\"},"
                + "{\"salaryfileid\": 11, \"operate\": \"1\", \"isallowcal\": \"1\", \"onholdstartdate\": {\"$date\": \"2024-05-01\"}},"
                + "{\"salaryfileid\": 12, \"caltaskid\": 21, \"operate\": \"2\", \"isallowcal\": \"0\","
                + " \"onholdstartdate\": {\"$date\": \"2024-05-01\"}}]}]");
        Map<String, String> outcomes = outcomes(out);
        assertEquals(4, outcomes.size());
        assertEquals("1002", outcomes.get("99/null"));
        assertEquals("1001", outcomes.get("12/null"));
        assertEquals("ok", outcomes.get("11/null"));
        assertEquals("ok", outcomes.get("12/21"));
        assertEquals(2, out.getJSONObject("written").getJSONArray("hsas_onholdbill").size());
    }
}
