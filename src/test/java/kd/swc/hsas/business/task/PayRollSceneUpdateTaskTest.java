/*
 * Runs the payroll scene update task and parses the groupcontent JSON text of each written scene
 * to check the default group it received.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class PayRollSceneUpdateTaskTest {

    @Test
    void buildsOneDefaultGroupFromTheEntriesOfScenesWithoutGroups() throws Exception {
        JSONObject out = Jobs.run("/jobs/m/payrollscene.json", "task:" + PayRollSceneUpdateTask.class.getName(), null);
        JSONArray scenes = out.getJSONObject("written").getJSONArray("hsas_payrollscene");
        assertEquals(2, scenes.size());
        // groupcontent is stored as a JSON array string, so it is parsed before the first group is
        // read.
        JSONObject group = JSON.parseArray(scenes.getJSONObject(0).getString("groupcontent")).getJSONObject(0);
        assertEquals(81L, group.getLongValue("calListRuleId"));
        // The first rule lists biz items 501 and 502, and the group holds two rules with
        // calListRuleId 81.
        assertEquals("[501,502]", group.getJSONArray("rules").getJSONObject(0).getJSONArray("bizItems").toJSONString());
        assertEquals(2, group.getJSONArray("rules").size());
        JSONObject second = JSON.parseArray(scenes.getJSONObject(1).getString("groupcontent")).getJSONObject(0);
        // The second scene's group has no calListRuleId at all.
        assertEquals(null, second.get("calListRuleId"));
        assertFalse(out.getJSONObject("result").getBooleanValue("scheduleEnabled"));
    }
}
