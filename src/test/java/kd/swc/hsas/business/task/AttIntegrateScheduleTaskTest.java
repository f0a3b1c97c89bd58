/*
 * Runs the attendance publish task and checks both sides of its work: the queued messages it sends
 * and the batch logs it writes back with a new message state.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class AttIntegrateScheduleTaskTest {

    @Test
    void publishesOnlyUnsentBatchLogsAndMarksThemSent() throws Exception {
        JSONObject out = Jobs.run("/jobs/c/attpublish.json", "task:" + AttIntegrateScheduleTask.class.getName(), null);
        JSONArray messages = out.getJSONArray("messages");
        // Two messages are expected, and the second carries batch log id 42 in its body.
        assertEquals(2, messages.size());
        assertEquals("kd.swc.hscs.attdataintegrate_queue", messages.getJSONObject(0).getString("queue"));
        assertEquals(42L, messages.getJSONObject(1).getJSONObject("body").getLongValue("batchLogId"));
        JSONArray logs = out.getJSONObject("written").getJSONArray("hsas_attintegbatchlog");
        // Each written log has msgstate 1, and the log count matches the number of messages sent.
        assertEquals(2, logs.size());
        assertEquals("1", logs.getJSONObject(0).getString("msgstate"));
        assertEquals("1", logs.getJSONObject(1).getString("msgstate"));
    }
}
