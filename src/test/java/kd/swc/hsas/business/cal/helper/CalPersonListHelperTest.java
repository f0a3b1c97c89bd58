/*
 * Covers the calculation person list helper: data-rule filtering of person ids, storing a task's
 * person count, syncing list field settings with extended properties, and how a delete result is
 * shown. Writes and deletes are read back from the "written" and "deleted" maps that Jobs returns,
 * and UI calls are read from "recorded" in the order they were made.
 */
package kd.swc.hsas.business.cal.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class CalPersonListHelperTest {

    private static final String HELPER = "call:" + CalPersonListHelper.class.getName();

    @Test
    void dataRuleKeepsOnlyPermittedPersons() throws Exception {
        JSONArray ids = Jobs.run("/jobs/e/calpersonlist.json", HELPER + "#getFitDataRuleIds",
            "/jobs/e/calpersonlist-args.json").getJSONArray("result");
        // Both sides are turned into sets, so only the permitted ids 201 and 202 matter and their
        // order does not.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(201L, 202L)),
            new java.util.HashSet<>(ids.toJavaList(Long.class)));
    }

    @Test
    void personCountOfTheTaskIsStored() throws Exception {
        // Task 101 is expected to get exactly one written hsas_calpayrolltask row, with
        // calpersoncount 3.
        JSONArray tasks = Jobs.runWith("/jobs/e/calpersonlist.json", HELPER + "#updatePersonCount", "[101]")
            .getJSONObject("written").getJSONArray("hsas_calpayrolltask");
        assertEquals(1, tasks.size());
        JSONObject task = tasks.getJSONObject(0);
        assertEquals(101L, task.getLongValue("id"));
        assertEquals(3, task.getIntValue("calpersoncount"));
    }

    @Test
    void fieldSyncAddsPlainNewFieldsKeepsKnownOnesAndDropsDeletedOnes() throws Exception {
        JSONObject out = Jobs.run("/jobs/e/callistcfg.json", HELPER + "#syncRelExtProp", "/jobs/e/callistcfg-args.json");
        JSONArray added = out.getJSONObject("written").getJSONArray("hsbs_callistfieldcfg");
        // The two new fields are appended after the existing ones with indexes 3 and 4, in the
        // order they were added, and setting 72 is deleted.
        assertEquals(2, added.size());
        assertEquals("pereduexp.education.name", added.getJSONObject(0).getString("field"));
        assertEquals(3, added.getJSONObject(0).getIntValue("index"));
        assertEquals("pereduexp.datastatus", added.getJSONObject(1).getString("field"));
        assertEquals(4, added.getJSONObject(1).getIntValue("index"));
        assertEquals("[72]", out.getJSONObject("deleted").getJSONArray("hsbs_callistfieldcfg").toJSONString());
        JSONArray preset = out.getJSONObject("result").getJSONObject("data").getJSONObject("presetDataMap")
            .getJSONArray("hsbs_callistfieldcfg");
        // The preset list keeps the known setting 71 first, followed by the ids generated for the
        // two added rows.
        assertEquals(java.util.Arrays.asList(71L, added.getJSONObject(0).getLong("id"), added.getJSONObject(1).getLong("id")),
            preset.toJavaList(Long.class));
    }

    @Test
    void deleteResultIsASuccessTipTheOnlyFailureOrTheResultFormForSeveral() throws Exception {
        String entry = HELPER + "#showDelResult";
        String args = "[%d, %s, {\"formId\": \"hsas_calpersonlist\"}]";
        // An empty failure list gives the success tip 删除成功 (deleted successfully). A refresh is
        // always recorded before any notification or form.
        assertEquals("[\"invokeOperation: refresh\",\"showSuccessNotification: 删除成功。\"]", Jobs.runWith(
            "/jobs/e/calpersonlist.json", entry, String.format(args, 2, "[]")).getString("recorded"));
        // A single failure is shown directly as an error notification carrying its message.
        assertEquals("[\"invokeOperation: refresh\",\"showErrorNotification: SF-001 is locked\"]", Jobs.runWith(
            "/jobs/e/calpersonlist.json", entry, String.format(args, 1, "[\"SF-001 is locked\"]")).getString("recorded"));
        // Two or more failures open the hsbp_operationresult form instead of a notification.
        assertEquals("[\"invokeOperation: refresh\",\"showForm: hsbp_operationresult\"]", Jobs.runWith(
            "/jobs/e/calpersonlist.json", entry, String.format(args, 3, "[\"SF-001 is locked\", \"SF-002 is paid\"]"))
                .getString("recorded"));
    }
}
