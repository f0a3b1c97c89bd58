/*
 * Runs the insurance data tab update task and reads t_hsas_insurancedata through the tables
 * output. It checks the person and withhold date of each row, then that the job ends disabled.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class InsuranceDataTabUpdateTaskTest {

    @Test
    void fillsWithholdDateAndPersonOfRowsWithoutPerson() throws Exception {
        JSONObject out = Jobs.run("/jobs/m/insurancedatatab.json", "task:" + InsuranceDataTabUpdateTask.class.getName(), null);
        // Rows under tables are keyed by the SQL text itself, so this string must match the query
        // the run reports exactly.
        JSONArray rows = out.getJSONObject("tables").getJSONArray(
                "SELECT fid, fpersonid, fwithholddate FROM t_hsas_insurancedata ORDER BY fid");
        assertEquals("9001 2024-02-01 00:00:00", row(rows, 0));
        assertEquals("9002 2024-03-10 00:00:00", row(rows, 1));
        // The third row has person 0 with a date, while the fourth keeps person 7777 with no date.
        assertEquals("0 2024-01-05 00:00:00", row(rows, 2));
        assertEquals("7777 null", row(rows, 3));
        assertFalse(out.getJSONObject("result").getBooleanValue("jobEnabled"));
    }

    /**
     * Column keys in the tables output are upper case.
     */
    private static String row(JSONArray rows, int i) {
        return rows.getJSONObject(i).getString("FPERSONID") + " " + rows.getJSONObject(i).getString("FWITHHOLDDATE");
    }
}
