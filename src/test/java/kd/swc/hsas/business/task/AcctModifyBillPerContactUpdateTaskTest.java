/*
 * Runs the contact update task against a fixture and checks the contact id left on each bill entry
 * row, along with the disabled state reported for the run.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class AcctModifyBillPerContactUpdateTaskTest {

    @Test
    void fillsContactThroughSalaryFileAndLeavesUnknownFiles() throws Exception {
        JSONObject out = Jobs.run("/jobs/m/acctcontact.json", "task:" + AcctModifyBillPerContactUpdateTask.class.getName(), null);
        // Values are compared by position because the query orders by fentryid; the list mixes
        // found ids 71 and 72 with -1 and 0.
        assertEquals(Arrays.asList("71", "72", "-1", "0", "71"), TaskTables.column(out,
                "SELECT fentryid, fpercontactid FROM t_hsas_acctmodifybillent ORDER BY fentryid", "FPERCONTACTID"));
        assertTrue(TaskTables.disabled(out));
    }
}
