/*
 * Runs the insurance data update task on three fixtures: one with typed items, one without item
 * types, and one without dated rows. Each written entry is flattened to storage type, numeric
 * value, amount value and null flag, to check how values were moved.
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

class InsuranceDataUpdateTaskTest {

    @Test
    void setsStorageTypeAndMovesValueByItemDataType() throws Exception {
        JSONObject out = Jobs.run("/jobs/m/insurancedataupdate.json", "task:" + InsuranceDataUpdateTask.class.getName(), null);
        JSONArray data = out.getJSONObject("written").getJSONArray("hsas_insurancedata");
        // In the first record, a number entry keeps 12.5 as numvalue and an amount entry has 500
        // as amountvalue. Entries with the null flag set end with a zero amount, and some also
        // have an empty storage type.
        assertEquals(Arrays.asList("number 12.5 0 false", "amount 0 500 false", " 7 0 true", "amount 0 0 true"),
                entries(data.getJSONObject(0)));
        // Only two records are written in all.
        assertEquals(Arrays.asList("amount 0 300 false", " 5 0 true"), entries(data.getJSONObject(1)));
        assertEquals(2, data.size());
        assertTrue(TaskTables.disabled(out));
    }

    /**
     * Formats each entryentity row as "storagetype numvalue amountvalue isnull". A null field
     * prints as null and an empty one as nothing, so " 7 0 true" has an empty storage type.
     */
    private static List<String> entries(JSONObject data) {
        List<String> values = new ArrayList<>();
        JSONArray rows = data.getJSONArray("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            values.add(row.getString("storagetype") + " " + row.getString("numvalue") + " " + row.getString("amountvalue")
                    + " " + row.getString("isnull"));
        }
        return values;
    }

    @Test
    void staysScheduledWithoutItemTypesAndStopsAtOnceWithoutDatedRows() throws Exception {
        JSONObject noItems = Jobs.run("/jobs/m/insurancedataupdate-noitems.json", "task:" + InsuranceDataUpdateTask.class.getName(), null);
        // Without item types the job stays enabled and no insurance data is written.
        assertTrue(noItems.getJSONObject("result").getBooleanValue("jobEnabled"));
        assertFalse(noItems.getJSONObject("written").containsKey("hsas_insurancedata"));
        JSONObject noDates = Jobs.run("/jobs/m/insurancedataupdate-nodates.json", "task:" + InsuranceDataUpdateTask.class.getName(), null);
        // Without dated rows nothing at all is written, and the run ends disabled.
        assertTrue(noDates.getJSONObject("written").isEmpty());
        assertTrue(TaskTables.disabled(noDates));
    }
}
