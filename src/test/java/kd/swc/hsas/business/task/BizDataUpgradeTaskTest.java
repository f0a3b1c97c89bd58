/*
 * Runs the biz data upgrade task and checks the identify numbers of both biz data tables: blank
 * ones get generated HSAS codes, and existing ones are left as they were.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class BizDataUpgradeTaskTest {

    @Test
    void givesFreshCodesOnlyToBlankIdentifyNumbers() throws Exception {
        JSONObject out = Jobs.run("/jobs/m/bizdataupgrade.json", "task:" + BizDataUpgradeTask.class.getName(), null);
        List<String> recur = TaskTables.column(out, "SELECT fid, fidentifynumber FROM t_hsas_recurbizdata ORDER BY fid", "FIDENTIFYNUMBER");
        List<String> nonRecur = TaskTables.column(out, "SELECT fid, fidentifynumber FROM t_hsas_nonrecurbizdata ORDER BY fid", "FIDENTIFYNUMBER");
        // Generated codes are checked only by their HSAS prefix, since their exact value is not
        // fixed.
        assertTrue(recur.get(0).startsWith("HSAS") && recur.get(2).startsWith("HSAS") && nonRecur.get(0).startsWith("HSAS"));
        // Two codes generated in the same table must differ.
        assertNotEquals(recur.get(0), recur.get(2));
        assertEquals("R-OLD", recur.get(1));
        // The second non-recurring row stays null after the run.
        assertEquals(null, nonRecur.get(1));
        assertEquals("N-OLD", nonRecur.get(2));
        assertTrue(TaskTables.disabled(out));
    }
}
