/*
 * Runs the biz data tab update task and reads back the org and group columns of
 * t_hsas_nonrecurbizdata to check what was copied from salary files.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class BizDataTabUpdateTaskTest {

    /**
     * One ordered query serves both column assertions, so values line up by fid.
     */
    private static final String ROWS = "SELECT fid, forgid, fpayrollregionid, fpayrollgroupid, fadminorgid, fempgroupid"
            + " FROM t_hsas_nonrecurbizdata ORDER BY fid";

    @Test
    void copiesOrgAndGroupsOfFoundSalaryFiles() throws Exception {
        JSONObject out = Jobs.run("/jobs/m/bizdatatab.json", "task:" + BizDataTabUpdateTask.class.getName(), null);
        // The fourth row gets org 0 and no emp group; the fifth has org 1009 and no emp group.
        assertEquals(Arrays.asList("1001", "1001", "1002", "0", "1009"), TaskTables.column(out, ROWS, "FORGID"));
        assertEquals(Arrays.asList("5001", "5001", "5002", null, null), TaskTables.column(out, ROWS, "FEMPGROUPID"));
        assertTrue(TaskTables.disabled(out));
    }
}
