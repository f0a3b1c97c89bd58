/*
 * Runs the per-contact update task against the perbankcontact data and checks each bill's contact
 * id, ordered by bill id, plus that the job ends disabled.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class PerBankModifyBillPerContactUpdateTaskTest {

    @Test
    void fillsContactOfPersonAndMarksPersonsWithoutContact() throws Exception {
        JSONObject out = Jobs.run("/jobs/m/perbankcontact.json",
                "task:" + PerBankModifyBillPerContactUpdateTask.class.getName(), null);
        // One expected value per bill row in fid order; the fourth row is expected to hold -1
        // rather than a contact id.
        assertEquals(Arrays.asList("71", "72", "72", "-1", "88"),
                TaskTables.column(out, "SELECT fid, fpercontactid FROM t_hsas_perbceditbill ORDER BY fid", "FPERCONTACTID"));
        assertTrue(TaskTables.disabled(out));
    }
}
