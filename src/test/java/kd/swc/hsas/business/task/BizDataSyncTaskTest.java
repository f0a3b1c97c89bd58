/*
 * Runs the biz data sync task and checks what it writes to the hpdi biz data tables, operate logs
 * and history, and the hsas_upgraderecord progress rows. A second fixture, whose upgrade record
 * already succeeded, checks that the matching pass is skipped.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class BizDataSyncTaskTest {

    @Test
    void disablesAuthorizedDataAndAlignsExpiryWithLogs() throws Exception {
        JSONObject out = Jobs.run("/jobs/m/bizdatasync.json", "task:" + BizDataSyncTask.class.getName(), null);
        JSONObject written = out.getJSONObject("written");
        // Codes pair with statuses: the R rows end in 8 and 7, and the N rows in 8, 8 and 2.
        assertEquals(Arrays.asList("R1 8", "R2 7", "N1 8", "N2 8", "N3 2"), values(written.getJSONArray("hpdi_bizdata")));
        assertEquals("2024-12-31 00:00:00", written.getJSONArray("hpdi_bizdata").getJSONObject(0).getString("expirydate"));
        // Only N2 is written to the record table.
        assertEquals(Arrays.asList("N2 8"), values(written.getJSONArray("hpdi_bizdatarecord")));
        JSONArray logs = written.getJSONArray("hpdi_bizdataoperatelog");
        // Four operate logs are written, and the last one has model type 2.
        assertEquals(4, logs.size());
        assertEquals("2", logs.getJSONObject(3).getString("modeltype"));
        assertEquals(1, written.getJSONArray("hpdi_bizdataoperatehis").size());
        // Two upgrade records are written here, against only one in the skipped run below.
        assertEquals(2, written.getJSONArray("hsas_upgraderecord").size());
        assertTrue(TaskTables.disabled(out));
    }

    /**
     * Joins each row's bizdatacode and bizdatastatus with a space; for example code N3 with status
     * 2 gives "N3 2".
     */
    private static List<String> values(JSONArray rows) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            values.add(rows.getJSONObject(i).getString("bizdatacode") + " " + rows.getJSONObject(i).getString("bizdatastatus"));
        }
        return values;
    }

    @Test
    void skipsAPassWhoseUpgradeRecordSucceeded() throws Exception {
        JSONObject out = Jobs.run("/jobs/m/bizdatasync-done.json", "task:" + BizDataSyncTask.class.getName(), null);
        JSONObject written = out.getJSONObject("written");
        // Only N rows appear, so no R rows are written in this run.
        assertEquals(Arrays.asList("N1 8", "N2 8", "N3 2"), values(written.getJSONArray("hpdi_bizdata")));
        // The single upgrade record written is the one numbered nonrecur_bizdata_sync_hpdi.
        assertEquals("nonrecur_bizdata_sync_hpdi", written.getJSONArray("hsas_upgraderecord").getJSONObject(0).getString("number"));
        assertEquals(1, written.getJSONArray("hsas_upgraderecord").size());
    }
}
