/*
 * Exercises SyncPersonHelper.syncData, which copies HR person and employee data into payroll-side
 * entities, and buildSyncLogData, which builds sync log rows. The syncData tests share one fixture
 * and one argument file and read the per-entity written lists. buildSyncLogData is checked through
 * its fifth argument, the log list it fills in.
 */
package kd.swc.hsas.business.personhr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class SyncPersonHelperTest {

    private static final String DATA = "/jobs/i/syncperson.json";
    private static final String ENTRY = "call:" + SyncPersonHelper.class.getName() + "#syncData";

    @Test
    void copiesCurrentEmployeesAndTheirPersonsIntoThePayrollCopies() throws Exception {
        JSONObject out = Jobs.run(DATA, ENTRY, "/jobs/i/syncperson-args.json");
        JSONObject data = out.getJSONObject("result").getJSONObject("data");
        // Two employees are processed and both succeed. One person row and two employee rows are
        // saved, with names taken from the source data.
        assertEquals(2, data.getIntValue("total"));
        assertEquals(2, data.getIntValue("success"));
        JSONArray persons = out.getJSONObject("written").getJSONArray("hsas_personhr");
        assertEquals("Li Lei", persons.getJSONObject(0).getString("name"));
        JSONArray employees = out.getJSONObject("written").getJSONArray("hsas_employee");
        assertEquals(2, employees.size());
        assertEquals("Han Mei", employees.getJSONObject(1).getString("showname"));
    }

    @Test
    void copiesTheFieldsOfAnEntityThatHasNoPayrollCopyYet() throws Exception {
        // An entity with no payroll copy yet gets a new row carrying id 31, number C002 and
        // company 5.
        JSONObject copy = Jobs.run(DATA, ENTRY, "/jobs/i/syncperson-args.json").getJSONObject("written")
                .getJSONArray("hsas_cmpemp").getJSONObject(0);
        assertEquals(31L, copy.getLongValue("id"));
        assertEquals("C002", copy.getString("number"));
        assertEquals(5L, copy.getLongValue("company"));
    }

    @Test
    void refusesASyncWithoutEmployeeNumbers() throws Exception {
        // An empty argument object has no employee-number filter, so the call fails with "no
        // filter".
        JSONObject out = Jobs.runWith(DATA, ENTRY, "[{}]");
        assertFalse(out.getJSONObject("result").getBooleanValue("success"));
        assertEquals("no filter", out.getJSONObject("result").getString("message"));
    }

    @Test
    void stopsWhenAnEmployeeCopyCarriesTheStopMark() throws Exception {
        // replace changes every "mid": 0 in the fixture text to 9. With that mark set, no person
        // is written and success is 0.
        String data = Jobs.read(DATA).replace("\"mid\": 0", "\"mid\": 9");
        JSONObject out = JSONObject.parseObject(host.JobRunner.run(data, ENTRY, Jobs.read("/jobs/i/syncperson-args.json")));
        assertNull(out.getJSONObject("written").get("hsas_personhr"));
        assertEquals(0, out.getJSONObject("result").getJSONObject("data").getIntValue("success"));
    }

    @Test
    void copiesOnlyFieldsOfTheSameKindAndMarksCopiesWithoutSourceAsGone() throws Exception {
        JSONArray titles = Jobs.run(DATA, ENTRY, "/jobs/i/syncperson-args.json").getJSONObject("written")
                .getJSONArray("hsas_perprotitlehr");
        // Title 81 gets its qualification copied, while awarddate stays null. Title 82 has no
        // source and is marked with datastatus -1.
        JSONObject copied = titles.getJSONObject(0);
        assertEquals(81L, copied.getLongValue("id"));
        assertEquals("Engineer", copied.getString("qualification"));
        assertNull(copied.get("awarddate"));
        assertEquals(82L, titles.getJSONObject(1).getLongValue("id"));
        assertEquals("-1", titles.getJSONObject(1).getString("datastatus"));
    }

    @Test
    void failureOfAnEmployeeWithALogRowIsAppendedAndEveryOtherEmployeeGetsItsOwnRow() throws Exception {
        String entry = "call:" + SyncPersonHelper.class.getName() + "#buildSyncLogData";
        // getJSONArray(4) reads the fifth argument as it stands after the call, which is the list
        // of log rows.
        JSONArray logs = Jobs.run(DATA, entry, "/jobs/i/synclog-args.json").getJSONArray("arguments").getJSONArray(4);
        // Two rows are expected. The failed employee's existing row gets both target entities
        // joined by a space and both reasons joined by " | ". E002 gets a new row with status F
        // and batch SYNC-1.
        assertEquals(2, logs.size());
        assertEquals("hsas_personhr hsas_employee", logs.getJSONObject(0).getString("targetentity"));
        assertEquals("name missing | no position", logs.getJSONObject(0).getString("syncfailurereason"));
        assertEquals("E002", logs.getJSONObject(1).getString("empnumber"));
        assertEquals("F", logs.getJSONObject(1).getString("syncstatus"));
        assertEquals("SYNC-1", logs.getJSONObject(1).getString("batchnumber"));
        // Replacing the first hrpi_employee in the argument text with hrpi_person yields three
        // rows instead of two.
        String person = Jobs.read("/jobs/i/synclog-args.json").replaceFirst("hrpi_employee", "hrpi_person");
        assertEquals(3, Jobs.runWith(DATA, entry, person).getJSONArray("arguments").getJSONArray(4).size());
    }
}
