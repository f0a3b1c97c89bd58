/*
 * Runs the salary calculation style update task and checks which styles it wrote back and that the
 * job ends disabled.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class SalaryCalcStyleUpdateTaskTest {

    @Test
    void resubmitsOnlyPresetStyles() throws Exception {
        JSONObject out = Jobs.run("/jobs/m/salarycalcstyle.json", "task:" + SalaryCalcStyleUpdateTask.class.getName(), null);
        JSONArray styles = out.getJSONObject("written").getJSONArray("hsas_salarycalcstyle");
        // Exactly two styles are written, so any non-preset style in the data must not appear
        // here; both end with status C.
        assertEquals(2, styles.size());
        assertEquals("CS-01 C", styles.getJSONObject(0).getString("number") + " " + styles.getJSONObject(0).getString("status"));
        assertEquals("CS-02 C", styles.getJSONObject(1).getString("number") + " " + styles.getJSONObject(1).getString("status"));
        assertTrue(TaskTables.disabled(out));
    }
}
