/*
 * Reads a payroll task together with its payroll group version and currency, then marks the listed
 * pay details as on hold, both in one call. The rows written back are checked, and an unknown task
 * id gives a null result.
 */
package kd.swc.hsas.business.cal.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class HSASCalListHelperTest {

    private static final String HELPER = "call:" + HSASCalListHelper.class.getName();

    @Test
    void readsTheTaskAndAbandonsTheListedPayDetailsOnce() throws Exception {
        JSONObject out = Jobs.run("/jobs/e/calpersonlist.json", HELPER + "#getTaskInfo+updateOnHoldStatus",
            "/jobs/e/callisttask-args.json");
        JSONObject task = out.getJSONObject("result").getJSONObject("getTaskInfo");
        assertEquals("CNY", task.getJSONObject("payrollgroupv").getJSONObject("currency").getString("number"));
        JSONArray details = out.getJSONObject("written").getJSONArray("hsas_paydetail");
        assertEquals(2, details.size());
        // Each listed pay detail is written once, with onholdstatus "5".
        assertEquals("5", details.getJSONObject(1).getString("onholdstatus"));
        // Task 999 is not in the fixture, so getTaskInfo returns null.
        assertNull(Jobs.runWith("/jobs/e/calpersonlist.json", HELPER + "#getTaskInfo", "[999]").get("result"));
    }
}
