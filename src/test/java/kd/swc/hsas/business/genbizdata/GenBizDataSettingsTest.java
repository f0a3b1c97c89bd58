/*
 * Runs three GenBizDataService methods against the genbizsettings data set. First, the related
 * fetch item codes, whose order is compared as exact JSON text. Then progress updates of the
 * background task: a full update finishes the task and deletes task lock 91, and a partial update
 * at 60 leaves the lock in place.
 */
package kd.swc.hsas.business.genbizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class GenBizDataSettingsTest {

    private static final String SERVICE = "call:" + GenBizDataService.class.getName();

    @Test
    void relatedFetchItemsComeFromEnabledItemsOfEnabledConfigs() throws Exception {
        JSONObject out = Jobs.runWith("/jobs/c/genbizsettings.json", SERVICE + "#selectRelatedFetchItem", "[]");
        // Only the listed codes count as related fetch items, and they must come back in this
        // exact order.
        assertEquals("[\"FI-GROSS\",\"FI-ATT\",\"FI-SOC\"]", out.getJSONArray("result").toJSONString());
    }

    @Test
    void fullProgressFinishesTheBackgroundTaskAndReleasesTheTaskLock() throws Exception {
        JSONObject out = Jobs.run("/jobs/c/genbizsettings.json", SERVICE + "#updateGenBizDataProcess",
                "/jobs/c/genbizprogress-args.json");
        JSONObject bgTask = out.getJSONObject("written").getJSONArray("standin_bgtask").getJSONObject(0);
        assertEquals(100, bgTask.getIntValue("progress"));
        assertEquals("finished", bgTask.getString("status"));
        assertEquals("[91]", out.getJSONObject("deleted").getJSONArray("standin_tasklock").toJSONString());
    }

    @Test
    void partialProgressKeepsTheTaskLock() throws Exception {
        // Inline arguments are the progress value 60 and 21; the deleted section then has no
        // tasklock entry at all.
        JSONObject out = Jobs.runWith("/jobs/c/genbizsettings.json", SERVICE + "#updateGenBizDataProcess", "[60, 21]");
        assertEquals(60, out.getJSONObject("written").getJSONArray("standin_bgtask").getJSONObject(0).getIntValue("progress"));
        assertNull(out.getJSONObject("deleted").get("standin_tasklock"));
    }
}
