/*
 * Runs the depemp upgrade task with an argument file. It checks the rows rewritten in three
 * tables, formatted as id, number and show name, and that the schedule ends disabled.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class DepempDataUpgradeTaskTest {

    @Test
    void resyncsCopiesWithMissingFieldsOrMismatchedNumber() throws Exception {
        JSONObject out = Jobs.run("/jobs/m/depemp.json", "task:" + DepempDataUpgradeTask.class.getName(), "/jobs/m/depemp-args.json");
        JSONObject written = out.getJSONObject("written");
        assertEquals(Arrays.asList("601 E001 Accountant"), rows(written.getJSONArray("hsas_depemp")));
        // Row 612 is written with a null show name, which the formatter prints as the text null.
        assertEquals(Arrays.asList("611 P001 Payroll Lead", "612 P002 null"), rows(written.getJSONArray("hsas_empposorgrelhr")));
        assertEquals(1, written.getJSONArray("hsas_managingscope").size());
        // One managing scope row is written, with cmpemp 91.
        assertEquals(91L, written.getJSONArray("hsas_managingscope").getJSONObject(0).getLongValue("cmpemp"));
        assertFalse(out.getJSONObject("result").getBooleanValue("scheduleEnabled"));
    }

    /**
     * Formats each row as "id number showname"; for example id 601, number E001 and showname
     * Accountant give "601 E001 Accountant".
     */
    private static List<String> rows(JSONArray rows) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            values.add(row.getString("id") + " " + row.getString("number") + " " + row.getString("showname"));
        }
        return values;
    }
}
