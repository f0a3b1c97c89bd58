/*
 * Runs the professional-title upgrade task with an arguments file and checks the written title
 * rows, the written education row and the job flags. Unlike the other task tests, it expects the
 * job to stay enabled with only its schedule turned off.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class PerprotitleDataUpgradeTaskTest {

    @Test
    void copiesMasterDataIntoExistingCopiesAndMarksOrphans() throws Exception {
        JSONObject out = Jobs.run("/jobs/m/perprotitle.json", "task:" + PerprotitleDataUpgradeTask.class.getName(),
                "/jobs/m/perprotitle-args.json");
        JSONObject written = out.getJSONObject("written");
        // Each entry is "id qualification datastatus awarddate"; 701 and 702 keep status 1, while
        // 703 and 704 are expected with -1 and no award date.
        assertEquals(Arrays.asList("701 CPA 1 keep", "702 CFA 1 null", "703 gone -1 null", "704 history -1 null"),
                rows(written.getJSONArray("hsas_perprotitlehr")));
        assertEquals("North University", written.getJSONArray("hsas_pereduexp").getJSONObject(0).getString("school"));
        // TaskTables.disabled would fail here: jobEnabled must stay true while scheduleEnabled is
        // false.
        assertTrue(out.getJSONObject("result").getBooleanValue("jobEnabled"));
        assertFalse(out.getJSONObject("result").getBooleanValue("scheduleEnabled"));
    }

    /**
     * Joins four fields per written row with spaces; a missing field prints as "null" through
     * string concatenation, which is why the expectations spell "null" out.
     */
    private static List<String> rows(JSONArray rows) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            values.add(row.getString("id") + " " + row.getString("qualification") + " " + row.getString("datastatus")
                    + " " + row.getString("awarddate"));
        }
        return values;
    }
}
