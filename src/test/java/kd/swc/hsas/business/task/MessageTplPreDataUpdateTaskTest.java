/*
 * Runs the preset message template update task and checks that a single template and its scene are
 * rewritten, with the schedule switched off afterwards.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class MessageTplPreDataUpdateTaskTest {

    @Test
    void rewordsOnlyThePresetTemplateAndScene() throws Exception {
        JSONObject out = Jobs.run("/jobs/m/messagetpl.json", "task:" + MessageTplPreDataUpdateTask.class.getName(), null);
        JSONArray tpls = out.getJSONObject("written").getJSONArray("msg_template");
        // Only the hsas_bankaccountmodify template is written, and it is now bound to scene
        // hsas_bankcardmodify.
        assertEquals(1, tpls.size());
        JSONObject tpl = tpls.getJSONObject(0);
        assertEquals("hsas_bankaccountmodify", tpl.getString("number"));
        assertEquals("hsas_bankcardmodify", tpl.getString("msgscene"));
        // The new template text contains the bank card number placeholder, and the common language
        // copy matches it exactly.
        assertTrue(tpl.getString("msgtemplate").contains("{model.perbankcard.bankcardnum}"));
        assertEquals(tpl.getString("msgtemplate"), tpl.getString("commonlang"));
        // The scene's name is set to the Chinese text for bank card change.
        assertEquals("银行卡变更", out.getJSONObject("written").getJSONArray("msg_tplscene").getJSONObject(0).getString("name"));
        assertFalse(out.getJSONObject("result").getBooleanValue("scheduleEnabled"));
    }
}
