/*
 * Runs the salary file query helper through the Jobs harness against one JSON data set and checks
 * what comes back under "result". Two entry points are covered. queryFileBoDetail returns a plain
 * array of files, filtered by org or employee numbers, with optional paging.
 * querySalaryFileBoByEmp wraps its files in a reply that carries success, data and message. Both
 * read the same data set, so the file numbers and employee ids asserted in one test match those
 * asserted in the others.
 */
package kd.swc.hsas.business.salaryfile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class SalaryFileQueryServiceHelperTest {

    /**
     * The entry string is "call:" plus the fully qualified class name plus "#method", which is the
     * form the harness resolves; getName keeps it in step if the class moves.
     */
    private static final String ENTRY = "call:" + SalaryFileQueryServiceHelper.class.getName() + "#queryFileBoDetail";

    private static final String BY_EMP = "call:" + SalaryFileQueryServiceHelper.class.getName() + "#querySalaryFileBoByEmp";

    @Test
    void returnsCurrentUndiscardedFilesOfTheNamedOrg() throws Exception {
        JSONArray files = Jobs.run("/jobs/h/query-salaryfile.json", ENTRY, "/jobs/h/query-salaryfile-args.json")
                .getJSONArray("result");
        // The argument file selects exactly two files, and the index checks below depend on them
        // coming back in the order SF-1, SF-2.
        assertEquals(2, files.size());
        assertEquals("SF-1", files.getJSONObject(0).getString("number"));
        assertEquals(31L, files.getJSONObject(0).getLongValue("employee_id"));
        assertEquals("SF-2", files.getJSONObject(1).getString("number"));
    }

    @Test
    void unknownNumbersMatchNothing() throws Exception {
        // runWith takes the arguments inline as a JSON array with one element per parameter, here
        // a single map.
        JSONArray files = Jobs.runWith("/jobs/h/query-salaryfile.json", ENTRY, "[{\"empnumbers\": [\"NOPE\"]}]")
                .getJSONArray("result");
        assertEquals(0, files.size());
    }

    @Test
    void byEmployeeGivesAuditedFilesWithTheAskedFieldsPlusEmployeeAndNumber() throws Exception {
        JSONObject out = Jobs.runWith("/jobs/h/query-salaryfile.json", BY_EMP, "[{\"employees\": [\"31\", 32], "
                + "\"selectProperties\": \"name\"}]").getJSONObject("result");
        assertEquals(true, out.getBoolean("success"));
        JSONArray files = out.getJSONArray("data");
        assertEquals(2, files.size());
        // Sorting the key names with a TreeSet makes the check independent of map order; only name
        // was asked for, yet employee_id and number are present as well.
        assertEquals("[employee_id, name, number]", new java.util.TreeSet<>(files.getJSONObject(0).keySet()).toString());
        assertEquals("SF-1", files.getJSONObject(0).getString("number"));
        assertEquals("Cid", files.getJSONObject(1).getString("name"));
        assertEquals(32L, files.getJSONObject(1).getLongValue("employee_id"));
        // The count entry, given the same argument file as the first test, must agree with its two
        // rows.
        assertEquals(2, Jobs.run("/jobs/h/query-salaryfile.json", "call:" + SalaryFileQueryServiceHelper.class.getName()
                + "#queryFileBoCount", "/jobs/h/query-salaryfile-args.json").getIntValue("result"));
    }

    @Test
    void byEmployeeRejectsMissingOrNonNumericEmployeesAndAStatusThatIsNoList() throws Exception {
        // Three invalid argument sets: an empty employee list, a non-numeric id inside the list,
        // and a status given as a string instead of a list.
        for (String args : new String[] {"[{\"employees\": []}]", "[{\"employees\": [\"31\", \"x\"]}]",
            "[{\"employees\": [31], \"status\": \"C\"}]"}) {
            JSONObject out = Jobs.runWith("/jobs/h/query-salaryfile.json", BY_EMP, args).getJSONObject("result");
            assertEquals(false, out.getBoolean("success"));
            // Each of the three cases fails with the same fixed parameter-error message.
            assertEquals("参数错误。", out.getString("message"));
        }
    }

    @Test
    void pagesOnlyWithIntegerPageValuesAndKeepsTheGivenStatuses() throws Exception {
        // With pageIndex 1 and pageSize 1 for ORG1 the detail query returns a single row, SF-2.
        JSONArray page = Jobs.runWith("/jobs/h/query-salaryfile.json", ENTRY, "[{\"orgnumbers\": [\"ORG1\"], "
                + "\"pageIndex\": 1, \"pageSize\": 1}]").getJSONArray("result");
        assertEquals(1, page.size());
        assertEquals("SF-2", page.getJSONObject(0).getString("number"));
        // The by-employee call gets the same page values but is expected to ignore them, so all
        // three files with status A or C come back.
        JSONArray all = Jobs.runWith("/jobs/h/query-salaryfile.json", BY_EMP, "[{\"employees\": [31, 32], \"status\": "
                + "[\"A\", \"C\"], \"selectProperties\": \"number\", \"pageIndex\": 1, \"pageSize\": 1}]")
                .getJSONObject("result").getJSONArray("data");
        assertEquals(3, all.size());
        assertEquals("SF-2", all.getJSONObject(1).getString("number"));
    }
}
