/*
 * Tests four entry points of SalaryFileServiceHelper; each test adds "#method" to the shared CLASS
 * prefix. Both matching calls return one reply per request row. A reply holds matchSalaryFileIds,
 * a single matchSalaryFileId when exactly one file fits, queryRowCount, and success for parameter
 * errors. syncSalaryFileExtField writes extension field rows together with a trigger's parameter
 * entries. genPersonChangeForSalaryFile writes person change records and salary file rows.
 */
package kd.swc.hsas.business.salaryfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class SalaryFileServiceHelperTest {

    private static final String CLASS = "call:" + SalaryFileServiceHelper.class.getName();

    @Test
    void matchesFilesByPositionGroupAndEndDateAndRejectsBadParams() throws Exception {
        JSONArray rows = Jobs.run("/jobs/h/match-salaryfile.json", CLASS + "#matchSalaryFile",
                "/jobs/h/match-salaryfile-args.json").getJSONArray("result");
        // The first request matches two files, so they are returned as a list.
        assertEquals("[1,2]", rows.getJSONObject(0).getJSONArray("matchSalaryFileIds").toJSONString());
        // When only one file matches, the reply gives its id directly and queryRowCount is 1.
        assertEquals(1L, rows.getJSONObject(1).getLongValue("matchSalaryFileId"));
        assertEquals(1, rows.getJSONObject(1).getIntValue("queryRowCount"));
        assertEquals(3L, rows.getJSONObject(2).getLongValue("matchSalaryFileId"));
        // Rows 4 and 5 carry bad parameters and are expected to fail, while row 3 is not asserted.
        assertEquals(false, rows.getJSONObject(4).getBoolean("success"));
        assertEquals(false, rows.getJSONObject(5).getBoolean("success"));
    }

    @Test
    void syncsExtensionFieldsAndDisablesDroppedOnes() throws Exception {
        JSONObject out = Jobs.run("/jobs/h/sync-extfield.json", CLASS + "#syncSalaryFileExtField",
                "/jobs/h/sync-extfield-args.json");
        assertTrue(out.getJSONObject("result").getBoolean("success"));
        // Three field rows are written: a new field, a renamed field, and a field that has been
        // dropped.
        JSONArray fields = out.getJSONObject("written").getJSONArray("hsas_salaryfileextfield");
        assertEquals(3, fields.size());
        assertEquals("shoesize", fields.getJSONObject(0).getString("fieldkey"));
        // The new field is given index 1003.
        assertEquals(1003, fields.getJSONObject(0).getIntValue("index"));
        assertEquals("Home town", fields.getJSONObject(1).getString("fieldname"));
        // The dropped field is not deleted; it is written with enable set to "0".
        assertEquals("0", fields.getJSONObject(2).getString("enable"));
        // The trigger's parameter entries also end up with three rows, and the new field comes
        // second.
        JSONArray params = out.getJSONObject("written").getJSONArray("hsbs_triggercolla").getJSONObject(0)
                .getJSONArray("paramentryentity");
        assertEquals(3, params.size());
        assertEquals("shoesize", params.getJSONObject(1).getString("fieldkey"));
    }

    @Test
    void createsPersonChangeOnlyForFilesWithAChangeReason() throws Exception {
        JSONObject out = Jobs.run("/jobs/h/person-change.json", CLASS + "#genPersonChangeForSalaryFile",
                "/jobs/h/person-change-args.json");
        assertTrue(out.getJSONObject("result").getBoolean("success"));
        // Both files appear in data, but only one person change is created, the one for the file
        // that has change reason 5.
        assertEquals(2, out.getJSONObject("result").getJSONArray("data").size());
        JSONArray created = out.getJSONObject("written").getJSONArray("hsas_personchange");
        assertEquals(1, created.size());
        assertEquals(5L, created.getJSONObject(0).getLongValue("changereason"));
        // Both salary files are written back, including the one that did not get a person change.
        assertEquals(2, out.getJSONObject("written").getJSONArray("hsas_salaryfile").size());
    }

    @Test
    void extensionFieldWithoutDeleteFlagFailsTheSync() throws Exception {
        // The replace only works if the argument file contains the exact text , "delete": true.
        // Without that flag the whole sync fails and writes nothing.
        String args = Jobs.read("/jobs/h/sync-extfield-args.json").replace(", \"delete\": true", "");
        JSONObject out = Jobs.runWith("/jobs/h/sync-extfield.json", CLASS + "#syncSalaryFileExtField", args);
        assertEquals(false, out.getJSONObject("result").getBoolean("success"));
        assertTrue(out.getJSONObject("written").isEmpty());
    }

    @Test
    void matchesCurrentFilesOfAPersonByGroupAndOnlyTheAskedStatuses() throws Exception {
        String entry = CLASS + "#matchSalaryFileByPerson";
        JSONArray rows = Jobs.run("/jobs/h/match-byperson.json", entry, "/jobs/h/match-byperson-args.json")
                .getJSONArray("result");
        assertEquals("[1]", rows.getJSONObject(0).getJSONArray("matchSalaryFileIds").toJSONString());
        assertEquals(2L, rows.getJSONObject(1).getLongValue("matchSalaryFileId"));
        // A person with no matching file gets a count of 0 and an empty id list, not null.
        assertEquals(0, rows.getJSONObject(2).getIntValue("queryRowCount"));
        assertEquals("[]", rows.getJSONObject(2).getJSONArray("matchSalaryFileIds").toJSONString());
        assertEquals(0, rows.getJSONObject(3).getIntValue("queryRowCount"));
        // Asking for both statuses A and C returns files 1 and 3, and because two files match, no
        // single matchSalaryFileId is set.
        JSONObject both = Jobs.runWith("/jobs/h/match-byperson.json", entry,
                "[[{\"person\": 41, \"payrollgrp\": 7, \"status\": [\"A\", \"C\"]}]]").getJSONArray("result").getJSONObject(0);
        assertEquals("[1,3]", both.getJSONArray("matchSalaryFileIds").toJSONString());
        assertEquals(null, both.get("matchSalaryFileId"));
    }
}
