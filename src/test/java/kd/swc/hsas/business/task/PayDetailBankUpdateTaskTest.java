/*
 * Runs the pay detail bank update task and reads back the bank deposit id of each pay detail row
 * in fid order.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class PayDetailBankUpdateTaskTest {

    @Test
    void fillsBankFromCardAndMarksUnknownCards() throws Exception {
        JSONObject out = Jobs.run("/jobs/m/paydetailbank.json", "task:" + PayDetailBankUpdateTask.class.getName(), null);
        // Most rows get deposit ids, but one row gets -1 and the last gets 0.
        assertEquals(Arrays.asList("301", "301", "302", "-1", "305", "0"),
                TaskTables.column(out, "SELECT fid, fbankdepositid FROM t_hsas_paydetail_a ORDER BY fid", "FBANKDEPOSITID"));
        assertTrue(TaskTables.disabled(out));
    }
}
