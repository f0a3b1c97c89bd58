/*
 * Runs the approve-bill payroll-group task and inspects the written bills, flattening each one
 * into its bill number followed by its payroll group ids so one string comparison checks both.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class ApproveBillPrgpUpdateTaskTest {

    @Test
    void fillsEmptyPayrollGroupsFromFoundTasks() throws Exception {
        JSONObject out = Jobs.run("/jobs/m/approvebillprgp.json", "task:" + ApproveBillPrgpUpdateTask.class.getName(), null);
        JSONArray bills = out.getJSONObject("written").getJSONArray("hsas_approvebill");
        // Exactly two bills are written, and their order within the written array is relied on.
        assertEquals(2, bills.size());
        assertEquals("AB-1 41", groups(bills.getJSONObject(0)));
        assertEquals("AB-2 42", groups(bills.getJSONObject(1)));
        assertTrue(TaskTables.disabled(out));
    }

    /**
     * Builds "billno id id ..."; for example a bill AB-1 with one group whose fbasedataid id is 41
     * gives "AB-1 41", and an empty group array gives just the bill number.
     */
    private static String groups(JSONObject bill) {
        StringBuilder text = new StringBuilder(bill.getString("billno"));
        JSONArray groups = bill.getJSONArray("payrollgroups");
        for (int i = 0; i < groups.size(); i++) {
            // Each group entry nests its id under fbasedataid.
            text.append(' ').append(groups.getJSONObject(i).getJSONObject("fbasedataid").getString("id"));
        }
        return text.toString();
    }
}
