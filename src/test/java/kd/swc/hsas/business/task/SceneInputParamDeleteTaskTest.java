/*
 * Runs the scene input delete task on two data sets. It checks which sceneinput entry rows
 * survive, with and without payroll data, and that the job ends disabled in both cases.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class SceneInputParamDeleteTaskTest {

    /**
     * The same query text is the key under which the runner's output lists the table's rows.
     */
    private static final String ROWS = "SELECT fentryid FROM t_brm_sceneinput ORDER BY fentryid";

    @Test
    void deletesPresetInputsWhenNoPayrollDataExists() throws Exception {
        JSONObject out = Jobs.run("/jobs/m/sceneinput.json", "task:" + SceneInputParamDeleteTask.class.getName(), null);
        // With no payroll data only these two entries remain.
        assertEquals(Arrays.asList("42", "1822414059606138882"), TaskTables.column(out, ROWS, "FENTRYID"));
        assertTrue(TaskTables.disabled(out));
    }

    @Test
    void keepsPresetInputsOnceAccountingDataExistsButStillDisables() throws Exception {
        JSONObject out = Jobs.run("/jobs/m/sceneinput-used.json", "task:" + SceneInputParamDeleteTask.class.getName(), null);
        // With accounting data these three entries remain, yet the job is still switched off.
        assertEquals(Arrays.asList("42", "1822414059606138880", "1822414059606138881"), TaskTables.column(out, ROWS, "FENTRYID"));
        assertTrue(TaskTables.disabled(out));
    }
}
