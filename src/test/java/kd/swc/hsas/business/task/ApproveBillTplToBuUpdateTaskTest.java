/*
 * Runs the template-to-business-unit task and checks three outputs: the createorg and ctrlstrategy
 * of the written templates, the use-org rows, and the use-register rows. The register query is
 * shared as a constant so assertions on different columns line up by row.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class ApproveBillTplToBuUpdateTaskTest {

    /**
     * Ordering by data id and then use org keeps row positions stable across the column assertions
     * below.
     */
    private static final String USE_REG = "SELECT fdataid, fuseorgid, fcreateorgid, fctrlstrategy, fisassign, fadminorgid,"
            + " fassignorgid FROM t_hsas_approvebilltplusereg ORDER BY fdataid, fuseorgid";

    @Test
    void givesTemplatesTheCreatorsTopUnitAndRegistersUse() throws Exception {
        JSONObject out = Jobs.run("/jobs/m/approvebilltplbu.json", "task:" + ApproveBillTplToBuUpdateTask.class.getName(), null);
        JSONArray tpls = out.getJSONObject("written").getJSONArray("hsas_approvebilltpl");
        assertEquals(4, tpls.size());
        // Templates 0, 1 and 3 are checked for createorg, while template 2 is checked for
        // ctrlstrategy instead.
        assertEquals("1 2 4", tpls.getJSONObject(0).getString("createorg") + " " + tpls.getJSONObject(1).getString("createorg")
                + " " + tpls.getJSONObject(3).getString("createorg"));
        assertEquals("5", tpls.getJSONObject(2).getString("ctrlstrategy"));
        // Data id 102 has two use-org rows.
        assertEquals(Arrays.asList("101", "102", "102", "103"), TaskTables.column(out,
                "SELECT fdataid, fuseorgid FROM t_hsas_approvebilltpl_u ORDER BY fdataid, fuseorgid", "FDATAID"));
        // Only the third register row is marked assigned, and it alone carries an assign org, 2.
        assertEquals(Arrays.asList("0", "0", "1", "0"), TaskTables.column(out, USE_REG, "FISASSIGN"));
        assertEquals(Arrays.asList(null, null, "2", null), TaskTables.column(out, USE_REG, "FASSIGNORGID"));
        assertTrue(TaskTables.disabled(out));
    }
}
