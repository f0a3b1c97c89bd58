/*
 * Calls DeleteCalPersonTask's execute method directly with an argument file. It checks the
 * messages returned, the ids deleted from the person and proration tables, and the rows written
 * back. A second fixture applies a data rule, so one more person is kept and reported.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class DeleteCalPersonTaskTest {

    @Test
    void deletesOnlyUncalculatedPersonsWithTheirProration() throws Exception {
        // The call: form names a method after #, unlike the task: form used elsewhere.
        JSONObject out = Jobs.run("/jobs/e/delcalperson.json", "call:" + DeleteCalPersonTask.class.getName() + "#execute",
            "/jobs/e/delcalperson-args.json");
        // Here the result is a list of messages, and one message starting with SF-002 is expected.
        JSONArray messages = out.getJSONArray("result");
        assertEquals(1, messages.size());
        assertTrue(messages.getString(0).startsWith("SF-002"));
        JSONObject deleted = out.getJSONObject("deleted");
        // Deleted ids are compared as JSON text, so their order matters.
        assertEquals("[201,203]", deleted.getJSONArray("hsas_calperson").toJSONString());
        assertEquals("[801,803]", deleted.getJSONArray("hsas_calprorationrel").toJSONString());
        assertEquals("[861]", deleted.getJSONArray("hsas_slprorationrecord").toJSONString());
        JSONObject written = out.getJSONObject("written");
        assertEquals(1, written.getJSONArray("hsas_prorationevent").size());
        // The calculation task's calpersoncount is written back as 1.
        assertEquals(1, written.getJSONArray("hsas_calpayrolltask").getJSONObject(0).getIntValue("calpersoncount"));
    }

    @Test
    void personsOutsideTheDataRuleAreKeptAndReported() throws Exception {
        JSONObject out = Jobs.run("/jobs/e/delcalperson-dataright.json",
            "call:" + DeleteCalPersonTask.class.getName() + "#execute", "/jobs/e/delcalperson-args.json");
        JSONArray messages = out.getJSONArray("result");
        assertEquals(2, messages.size());
        // The second message starts with SF-003 and names the data rule permission, and only
        // person 201 is deleted.
        assertTrue(messages.getString(1).startsWith("SF-003") && messages.getString(1).contains("数据规则权限"));
        assertEquals("[201]", out.getJSONObject("deleted").getJSONArray("hsas_calperson").toJSONString());
    }
}
