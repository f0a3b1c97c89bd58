/*
 * Runs the migration upgrade task for calculation tables and checks which tables survive, which
 * task each points to, and which rows remain in the four entry tables.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class CalTableDataFromMigrationUpgradeTaskTest {

    private static final String TABLES = "SELECT fid, forgid, fcaltaskid, fcalperiodid FROM t_hsas_caltable ORDER BY fid";
    /**
     * UNION ALL tags each entry table with a short label, and ordering by label then fid gives one
     * flat list, which is the order the expected 2, 1, 5 is read in.
     */
    private static final String ENTRIES = "SELECT 'entry' t, fid FROM t_hsas_caltableentry UNION ALL SELECT 'bs', fid"
            + " FROM t_hsas_calbsentry UNION ALL SELECT 'sp', fid FROM t_hsas_calspentry UNION ALL SELECT 'bc', fid"
            + " FROM t_hsas_calbcentry ORDER BY 1, 2";

    @Test
    void fillsTablesOfTaskedPersonsAndDeletesTheRest() throws Exception {
        JSONObject out = Jobs.run("/jobs/m/caltablemigration.json",
                "task:" + CalTableDataFromMigrationUpgradeTask.class.getName(), null);
        // Tables 1, 2 and 5 remain, linked to tasks 501, 502 and 777 in the same order.
        assertEquals(Arrays.asList("1", "2", "5"), TaskTables.column(out, TABLES, "FID"));
        assertEquals(Arrays.asList("501", "502", "777"), TaskTables.column(out, TABLES, "FCALTASKID"));
        assertEquals(Arrays.asList("2", "1", "5"), TaskTables.column(out, ENTRIES, "FID"));
        assertTrue(TaskTables.disabled(out));
    }
}
