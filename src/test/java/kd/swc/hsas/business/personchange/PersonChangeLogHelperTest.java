/*
 * Runs PersonChangeLogHelper.generatePersonChange against a fixture of change logs. It checks what
 * gets saved: person change rows, proration events, and the logs themselves updated with a status
 * and an error message. The second test edits the fixture in memory and uses JobRunner.run with
 * raw JSON strings instead of resource paths.
 */
package kd.swc.hsas.business.personchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.JobRunner;
import host.Jobs;

class PersonChangeLogHelperTest {

    @Test
    void createsChangesAndEventsForMatchedLogsAndMarksTheUnmatchedOne() throws Exception {
        JSONObject out = Jobs.run("/jobs/i/personchange.json",
                "call:" + PersonChangeLogHelper.class.getName() + "#generatePersonChange", "/jobs/i/personchange-args.json");
        JSONObject written = out.getJSONObject("written");
        JSONArray changes = written.getJSONArray("hsas_personchange");
        // Two logs match and each yields one change and one proration event. A change gets its
        // number from the code rule, and the first change has generatedstatus 1 and change reason
        // 901.
        assertEquals(2, changes.size());
        assertEquals(901L, changes.getJSONObject(0).getLongValue("changereason"));
        assertNotNull(changes.getJSONObject(1).getString("number"));
        assertEquals("1", changes.getJSONObject(0).getString("generatedstatus"));
        assertEquals(2, written.getJSONArray("hsas_prorationevent").size());
        JSONArray logs = written.getJSONArray("hsas_personchangelog");
        // Status 1 marks a log that was turned into a change, and 0 marks one that was not. The
        // third log fails because its reason and action match no change reason, and it carries
        // this fixed message.
        assertEquals(1, logs.getJSONObject(0).getIntValue("status"));
        assertEquals(0, logs.getJSONObject(2).getIntValue("status"));
        assertEquals("调薪事由与动作未匹配到变动原因。", logs.getJSONObject(2).getString("errormsg"));
    }

    @Test
    void aFullCodeRuleSequenceMarksTheLogsWithItsOwnMessage() throws Exception {
        JSONObject data = JSON.parseObject(Jobs.read("/jobs/i/personchange.json"));
        JSONObject entities = data.getJSONObject("entities");
        // A code rule with prefix PC and a sequence length of 1 allows only PC1 to PC9.
        entities.put("bos_coderule", JSON.parseArray("[{\"entity\": \"hsas_personchange\", \"prefix\": \"PC\", \"seqlength\": 1}]"));
        JSONArray used = new JSONArray();
        // Seeding changes numbered PC1 through PC9, with ids 701 to 709, uses up every number, so
        // no new number can be generated.
        for (int i = 1; i <= 9; i++) {
            used.add(JSON.parseObject("{\"id\": " + (700 + i) + ", \"number\": \"PC" + i + "\"}"));
        }
        entities.put("hsas_personchange", used);
        JSONObject out = JSON.parseObject(JobRunner.run(data.toJSONString(),
                "call:" + PersonChangeLogHelper.class.getName() + "#generatePersonChange", Jobs.read("/jobs/i/personchange-args.json")));
        JSONArray logs = out.getJSONObject("written").getJSONArray("hsas_personchangelog");
        // The first log is marked failed with the message for an exhausted code rule sequence, not
        // the unmatched-reason message.
        assertEquals(0, logs.getJSONObject(0).getIntValue("status"));
        assertEquals("编码规则流水号已用完，生成人员变动记录失败，请调整编码规则配置。", logs.getJSONObject(0).getString("errormsg"));
    }
}
