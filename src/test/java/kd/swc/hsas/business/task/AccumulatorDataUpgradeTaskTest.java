/*
 * Runs the accumulator upgrade task against a fixture and checks two tables afterwards, the
 * use-org table and the use-register table, each read back ordered by data id.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class AccumulatorDataUpgradeTaskTest {

    @Test
    void addsMissingUseOrgAndUseRegisterRows() throws Exception {
        JSONObject out = Jobs.run("/jobs/m/accumulatorbu.json", "task:" + AccumulatorDataUpgradeTask.class.getName(), null);
        // Three data ids end up in the use-org table after the run.
        assertEquals(Arrays.asList("301", "302", "303"), TaskTables.column(out,
                "SELECT fdataid, fuseorgid FROM t_hsas_accumulator_u ORDER BY fdataid", "FDATAID"));
        // Only 302 and 303 appear in the use register, so data id 301 has no register row after
        // the run.
        assertEquals(Arrays.asList("302", "303"), TaskTables.column(out, "SELECT fdataid, fuseorgid, fcreateorgid,"
                + " fctrlstrategy, fisassign, fadminorgid, fassignorgid FROM t_hsas_accumulatorusereg ORDER BY fdataid", "FDATAID"));
        assertTrue(TaskTables.disabled(out));
    }
}
