package kd.swc.hsas.business.salaryfile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import host.Jobs;

class SalaryFileQueryServiceHelperTest {

    private static final String ENTRY = "call:" + SalaryFileQueryServiceHelper.class.getName() + "#queryFileBoDetail";

    @Test
    void returnsCurrentUndiscardedFilesOfTheNamedOrg() throws Exception {
        JSONArray files = Jobs.run("/jobs/h/query-salaryfile.json", ENTRY, "/jobs/h/query-salaryfile-args.json")
                .getJSONArray("result");
        assertEquals(2, files.size());
        assertEquals("SF-1", files.getJSONObject(0).getString("number"));
        assertEquals(31L, files.getJSONObject(0).getLongValue("employee_id"));
        assertEquals("SF-2", files.getJSONObject(1).getString("number"));
    }

    @Test
    void unknownNumbersMatchNothing() throws Exception {
        JSONArray files = Jobs.runWith("/jobs/h/query-salaryfile.json", ENTRY, "[{\"empnumbers\": [\"NOPE\"]}]")
                .getJSONArray("result");
        assertEquals(0, files.size());
    }
}
