/*
 * Runs the schedule task for new calculation templates and checks that it writes nothing.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class CalTaskNewTplDelSheduleTaskTest {

    @Test
    void retiredTaskChangesNothingAndStaysScheduled() throws Exception {
        JSONObject out = Jobs.run("/jobs/m/caltasknewtpl.json", "task:" + CalTaskNewTplDelSheduleTask.class.getName(), null);
        assertTrue(out.getJSONObject("written").isEmpty());
        // Both the job and its schedule remain enabled after the run.
        assertTrue(out.getJSONObject("result").getBooleanValue("jobEnabled"));
        assertTrue(out.getJSONObject("result").getBooleanValue("scheduleEnabled"));
    }
}
