/*
 * Runs the biz data record upgrade task on a fresh fixture and on a resume fixture, checking the
 * usage counts left in t_hsas_bizdatarecord and the progress row written to hsas_upgraderecord.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class BizDataRecordUpgradeTaskTest {

    @Test
    void sumsUsageOfSameStartDateAndRecordsProgress() throws Exception {
        JSONObject out = Jobs.run("/jobs/m/bizdatarecord.json", "task:" + BizDataRecordUpgradeTask.class.getName(), null);
        // Counts pair with fids in order, giving 5, 1 and 9.
        assertEquals(Arrays.asList("5", "1", "9"),
                TaskTables.column(out, "SELECT fid, fusagecount FROM t_hsas_bizdatarecord ORDER BY fid", "FUSAGECOUNT"));
        // The progress row records 3 as the last data id handled and sets the success flag.
        JSONObject progress = out.getJSONObject("written").getJSONArray("hsas_upgraderecord").getJSONObject(0);
        assertEquals(3L, progress.getLongValue("lastdataid"));
        assertTrue(progress.getBooleanValue("issuccess"));
        assertTrue(TaskTables.disabled(out));
    }

    @Test
    void resumesAfterLastRecordUpToTheFirstUpgradeTime() throws Exception {
        // In the resume fixture only the second row gets a count, 6, and the rows on either side
        // stay 0.
        JSONObject out = Jobs.run("/jobs/m/bizdatarecord-resume.json", "task:" + BizDataRecordUpgradeTask.class.getName(), null);
        assertEquals(Arrays.asList("0", "6", "0"),
                TaskTables.column(out, "SELECT fid, fusagecount FROM t_hsas_bizdatarecord ORDER BY fid", "FUSAGECOUNT"));
        JSONObject progress = out.getJSONObject("written").getJSONArray("hsas_upgraderecord").getJSONObject(0);
        // The progress row keeps id 900 and records last data id 2; the three values are joined
        // into one string so a single comparison checks them all.
        assertEquals("900 2 2024-06-30 00:00:00", progress.getString("id") + " " + progress.getString("lastdataid") + " "
                + progress.getString("upgradetime"));
    }
}
