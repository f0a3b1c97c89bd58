/*
 * Drives two ImportTaskUtils methods against the importtask-status data set. Each method is called
 * several times in one run by joining its name with plus signs and passing one argument list per
 * call.
 */
package kd.swc.hsas.business.importtaskguide.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class ImportTaskUtilsTest {

    private static final String DATA = "/jobs/n/importtask-status.json";
    private static final String ENTRY = "call:" + ImportTaskUtils.class.getName() + "#";

    @Test
    void taskStatusFollowsItsTemporaryRowsEmptyAllWrittenOrMixed() throws Exception {
        JSONArray tasks = Jobs.runWith(DATA, ENTRY + "updateImportTaskStatus+updateImportTaskStatus+updateImportTaskStatus",
                "[[1], [2], [3]]").getJSONObject("written").getJSONArray("hsas_importtask");
        // Tasks 1, 2 and 3 are updated in turn and come back in that order. Task 1 has no rows and
        // gets status "0" with count 0. Task 2 gets status "2" and task 3 status "1", both with
        // count 2.
        assertEquals("0", tasks.getJSONObject(0).getString("taskstatus"));
        assertEquals(0, tasks.getJSONObject(0).getIntValue("count"));
        assertEquals("2", tasks.getJSONObject(1).getString("taskstatus"));
        assertEquals(2, tasks.getJSONObject(1).getIntValue("count"));
        assertEquals("1", tasks.getJSONObject(2).getString("taskstatus"));
        assertEquals(2, tasks.getJSONObject(2).getIntValue("count"));
    }

    @Test
    void preDealFinishesOnlyWhenTheCountsReachTheTotalAndHoldsTheBarBelowFullUntilThen() throws Exception {
        JSONObject written = Jobs.runWith(DATA, ENTRY + "updatePreDaalProgress+updatePreDaalProgress",
                "[[9, 0, 21], [9, 1, 22]]").getJSONObject("written");
        JSONArray records = written.getJSONArray("hsas_verifyrecord");
        // Record 9 is updated twice, with 0 and bar 21, then with 1 and bar 22. The first write
        // keeps status "1" with no end time, success count 159 and its bar held at 99.
        assertEquals("1", records.getJSONObject(0).getString("status"));
        assertNull(records.getJSONObject(0).get("endtime"));
        assertEquals(159, records.getJSONObject(0).getIntValue("sucesscount"));
        // The second write sets status "2" with fail count 41 and fills its bar to 100.
        assertEquals("2", records.getJSONObject(1).getString("status"));
        assertEquals(41, records.getJSONObject(1).getIntValue("failcount"));
        JSONArray bars = written.getJSONArray("standin_bgtask");
        assertEquals(99, bars.getJSONObject(0).getIntValue("progress"));
        assertEquals(100, bars.getJSONObject(1).getIntValue("progress"));
    }
}
