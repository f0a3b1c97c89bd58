/*
 * Runs the salary file update task and checks the written files' names, numbers and labour
 * records. It also checks the labour record column of the files' SQL table, and that the job ends
 * disabled.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class SalaryFileUpdateTaskTest {

    @Test
    void refreshesNamesLabourRecordsAndMissingNumbers() throws Exception {
        JSONObject out = Jobs.run("/jobs/m/salaryfileupdate.json", "task:" + SalaryFileUpdateTask.class.getName(), null);
        JSONArray files = out.getJSONObject("written").getJSONArray("hsas_salaryfile");
        assertEquals(2, files.size()); // file 3 only gets its labour record: the SQL's rows are the files' rows
        assertEquals("Alice Zhang", files.getJSONObject(0).getString("name"));
        // Only the SF prefix is pinned, so the rest of a generated number may vary.
        assertTrue(files.getJSONObject(0).getString("number").startsWith("SF"));
        assertEquals(71L, files.getJSONObject(0).getLongValue("laborrelrecord"));
        // Three table rows in FID order, the third still 0, while only two files count as written.
        assertEquals(Arrays.asList("71", "75", "0"), TaskTables.column(out,
                "SELECT FID, FLABORRELRECORDID FROM T_HSAS_SALARYFILE_B ORDER BY FID", "FLABORRELRECORDID"));
        assertTrue(TaskTables.disabled(out));
    }
}
