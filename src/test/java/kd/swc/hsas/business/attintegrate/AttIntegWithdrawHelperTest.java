/*
 * Checks batchWithdraw for attendance-integration batches. Unused files are withdrawn by deleting
 * their data, and a refused file is reported with its error codes. A summary log and item logs are
 * written. Which entity the data is deleted from depends on the kind of batch.
 */
package kd.swc.hsas.business.attintegrate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class AttIntegWithdrawHelperTest {

    private static final String WITHDRAW = "call:" + AttIntegWithdrawHelper.class.getName() + "#batchWithdraw";

    @Test
    void withdrawDeletesUnusedFilesOfTheBatchAndLogsTheRefusedOne() throws Exception {
        JSONObject out = Jobs.run("/jobs/c/attwithdraw.json", WITHDRAW, "/jobs/c/attwithdraw-args.json");
        JSONObject data = out.getJSONObject("result").getJSONObject("data");
        // Files 3001 and 3003 are withdrawn, and the refused file gets two error codes in its
        // errorinfo entry.
        assertEquals("[3001,3003]", data.getJSONArray("successfileids").toJSONString());
        assertEquals("[\"1050\",\"6015\"]", data.getJSONArray("errorinfo").getJSONObject(0).getJSONArray("errorcodes")
                .toJSONString());
        assertEquals("[801,802]", out.getJSONObject("deleted").getJSONArray("hsas_nonrecurbizdata").toJSONString());
        JSONObject sumLog = out.getJSONObject("written").getJSONArray("hsas_attintegsumlog").getJSONObject(0);
        assertEquals("2", sumLog.getString("operationtype"));
        // Two file ids succeed, yet successquantity is 1, so these counts are not one per file.
        assertEquals(1, sumLog.getIntValue("successquantity"));
        assertEquals(1, sumLog.getIntValue("failquantity"));
        assertEquals(2, out.getJSONObject("written").getJSONArray("hsas_attintegitemlog").size());
    }

    @Test
    void withdrawOfAttendanceItemsUsesTheAttendanceEntity() throws Exception {
        // For version V-2 with files 2001 and 2002, only 2001 is withdrawn. Its data is deleted
        // from hsas_attbizdatasummary, not hsas_nonrecurbizdata.
        JSONObject out = Jobs.runWith("/jobs/c/attwithdraw.json", WITHDRAW,
                "[{\"version\": \"V-2\", \"attfile\": [2001, 2002], \"sessionid\": \"S-2\"}]");
        assertEquals("[2001]", out.getJSONObject("result").getJSONObject("data").getJSONArray("successfileids")
                .toJSONString());
        assertEquals("[601]", out.getJSONObject("deleted").getJSONArray("hsas_attbizdatasummary").toJSONString());
    }
}
