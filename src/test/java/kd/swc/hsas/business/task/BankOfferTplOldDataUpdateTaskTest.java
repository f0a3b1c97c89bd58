/*
 * Runs the bank offer template update task and inspects the detail entries of each written
 * template, then checks that the job stays enabled while its schedule is switched off.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class BankOfferTplOldDataUpdateTaskTest {

    @Test
    void addsSequenceRowAndDefaultQueryTable() throws Exception {
        JSONObject out = Jobs.run("/jobs/m/bankoffertpl.json", "task:" + BankOfferTplOldDataUpdateTask.class.getName(), null);
        JSONArray tpls = out.getJSONObject("written").getJSONArray("hsas_bankoffertpl");
        // The first template grows to three detail rows: a row with fieldsource 3 first, then rows
        // querying hsas_bankofferexport and hsas_salaryfile.
        JSONArray first = tpls.getJSONObject(0).getJSONArray("detailent");
        assertEquals(3, first.size());
        assertEquals("3", first.getJSONObject(0).getString("fieldsource"));
        assertEquals("hsas_bankofferexport", first.getJSONObject(1).getString("fieldquerytable"));
        assertEquals("hsas_salaryfile", first.getJSONObject(2).getString("fieldquerytable"));
        // The other two templates end with two rows and one row, so not every template gets the
        // same additions.
        assertEquals(2, tpls.getJSONObject(1).getJSONArray("detailent").size());
        assertEquals(1, tpls.getJSONObject(2).getJSONArray("detailent").size());
        // Unlike most tasks here, the job flag stays true and only the schedule flag is false.
        assertTrue(out.getJSONObject("result").getBooleanValue("jobEnabled"));
        assertFalse(out.getJSONObject("result").getBooleanValue("scheduleEnabled"));
    }
}
