/*
 * Tests the payroll task serial number helper and the person list page builder. The serial is
 * stored per entity and prefix in hsas_serialnumber: saving updates the matching row or adds a new
 * one, and the next index follows the stored value or starts at 1. The page builder copies task
 * fields into custom parameters, or returns null for an absent task.
 */
package kd.swc.hsas.business.calpayrolltask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class CalPayrollTaskHelperTest {

    private static final String ENTRY = "call:" + CalPayrollTaskHelper.class.getName() + "#saveSerialNumber";

    @Test
    void savesSerialOverTheRowOfEntityAndPrefixOrAddsOne() throws Exception {
        // The argument file matches the existing row 1, so that row is updated to serial 8 instead
        // of a new row being added.
        JSONArray written = Jobs.run("/jobs/f/serialnumber.json", ENTRY, "/jobs/f/serialnumber-args.json")
            .getJSONObject("written").getJSONArray("hsas_serialnumber");
        assertEquals(1, written.size());
        assertEquals(1L, written.getJSONObject(0).getLongValue("id"));
        assertEquals(8, written.getJSONObject(0).getIntValue("serialnumber"));

        // Prefix PT209912 has no stored row, so the written row carries that prefix with serial 1.
        written = Jobs.runWith("/jobs/f/serialnumber.json", ENTRY, "[1, \"PT209912\", \"hsas_calpayrolltask\"]")
            .getJSONObject("written").getJSONArray("hsas_serialnumber");
        assertEquals("PT209912", written.getJSONObject(0).getString("prefixserial"));
        assertEquals(1, written.getJSONObject(0).getIntValue("serialnumber"));
    }

    @Test
    void nextSerialFollowsTheTaskEntitysRecordOfThePrefixOrStartsAtOne() throws Exception {
        String entry = "call:" + CalPayrollTaskHelper.class.getName() + "#getSerialIndex";
        // PT202401 has a stored serial, so 8 is returned. PT209912 has none, so counting starts at
        // 1.
        assertEquals(8, Jobs.runWith("/jobs/f/serialnumber.json", entry, "[\"PT202401\"]").getIntValue("result"));
        assertEquals(1, Jobs.runWith("/jobs/f/serialnumber.json", entry, "[\"PT209912\"]").getIntValue("result"));
    }

    @Test
    void personListPageCarriesTheTaskUnderItsParamNamesOrIsNullForAGoneTask() throws Exception {
        String entry = "call:" + CalPayrollTaskHelper.class.getName() + "#getCalTableListForm";
        JSONObject page = Jobs.runWith("/jobs/f/createtask.json", entry, "[\"p1\", 7001]").getJSONObject("result");
        // The page id is built as the parent id, then "bill", then the task id: p1 + bill + 7001.
        assertEquals("p1bill7001", page.getString("pageId"));
        JSONObject params = page.getJSONObject("customParams");
        assertEquals("T-7001", params.getString("payrolltaskdatanumber"));
        assertEquals("81", params.getString("calPeriodId"));
        assertEquals("1", params.getString("calTimes"));
        assertEquals("0", params.getString("countryId"));
        // Task 7999 is not in the data, so no page is built and the result is null.
        assertNull(Jobs.runWith("/jobs/f/createtask.json", entry, "[\"p1\", 7999]").get("result"));
    }
}
