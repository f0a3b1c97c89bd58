/*
 * Runs the calculation task link transfer task on two fixtures. Rows leave t_hsas_calbizdatarel
 * and appear in t_hsas_calnonbizdatarel with a payroll date, and a page whose insert clashes must
 * stay in the source. TARGET is shared so each column assertion reads the same ordered rows.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class BizDataCalTaskRelTransTaskTest {

    private static final String TARGET = "SELECT fid, fbizdataid, fcaltaskid, fpayrolldate, fcreatetime FROM t_hsas_calnonbizdatarel ORDER BY fid";

    @Test
    void movesNonRecurringLinksWithPayrollDateOfTheirTask() throws Exception {
        JSONObject out = Jobs.run("/jobs/m/caltaskrel.json", "task:" + BizDataCalTaskRelTransTask.class.getName(), null);
        // Only row 4 is left in the source, while rows 1 to 3 appear in the target.
        assertEquals(Collections.singletonList("4"),
                TaskTables.column(out, "SELECT fid, fisrecur FROM t_hsas_calbizdatarel ORDER BY fid", "FID"));
        assertEquals(Arrays.asList("1", "2", "3"), TaskTables.column(out, TARGET, "FID"));
        // Payroll dates pair with fids; the third moved row has no date, so its column value is
        // null.
        assertEquals(Arrays.asList("2024-03-25 00:00:00", "2024-04-25 00:00:00", null),
                TaskTables.column(out, TARGET, "FPAYROLLDATE"));
        assertTrue(TaskTables.disabled(out));
    }

    @Test
    void aPageWhoseInsertClashesIsRolledBackAndStaysInTheSource() throws Exception {
        // With the clash fixture both source rows remain, the target keeps only its row with biz
        // data id 9, and nothing appears under written.
        JSONObject out = Jobs.run("/jobs/m/caltaskrel-clash.json", "task:" + BizDataCalTaskRelTransTask.class.getName(), null);
        assertEquals(Arrays.asList("1", "2"),
                TaskTables.column(out, "SELECT fid, fisrecur FROM t_hsas_calbizdatarel ORDER BY fid", "FID"));
        assertEquals(Collections.singletonList("9"), TaskTables.column(out, TARGET, "FBIZDATAID"));
        assertTrue(out.getJSONObject("written").isEmpty());
    }

    @Test
    void keepsTheTimeOfDayOfMovedRows() throws Exception {
        JSONObject out = Jobs.run("/jobs/m/caltaskrel.json", "task:" + BizDataCalTaskRelTransTask.class.getName(), null);
        assertEquals(Arrays.asList("2024-03-01 10:00:00", "2024-04-01 10:00:00", "2024-04-01 10:00:00"),
                TaskTables.column(out, TARGET, "FCREATETIME"));
    }
}
