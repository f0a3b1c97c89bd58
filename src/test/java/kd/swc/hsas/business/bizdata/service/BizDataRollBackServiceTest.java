/*
 * Calls BizDataRollBackService#rollBackBizData through Jobs with fixtures or inline arguments and
 * checks three parts of the output. "result" holds per-row error codes or status plus
 * calHPDIBizDataList, "deleted" maps an entity to the ids removed, and "written" holds rows saved
 * back, such as restored end dates or abandoned change records.
 */
package kd.swc.hsas.business.bizdata.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class BizDataRollBackServiceTest {

    /**
     * The entry string names the service method, and every test here passes it to Jobs.
     */
    private static final String ROLLBACK = "call:" + BizDataRollBackService.class.getName() + "#rollBackBizData";

    @Test
    void rollBackDeletesTheDataAndRestoresTheEndDateItHadShortened() throws Exception {
        JSONObject out = Jobs.run("/jobs/b/rollback.json", ROLLBACK, "/jobs/b/rollbackbizdata-args.json");
        JSONObject result = out.getJSONObject("result");
        JSONArray rows = result.getJSONArray("result");
        // The first three rows are refused, each with its own code, and only the fourth, RD101,
        // succeeds with status "1".
        assertEquals("1103", rows.getJSONObject(0).getString("errorcode"));
        assertEquals("1021", rows.getJSONObject(1).getString("errorcode"));
        assertEquals("1050", rows.getJSONObject(2).getString("errorcode"));
        assertEquals("RD101", rows.getJSONObject(3).getString("bizdatacode"));
        assertEquals("1", rows.getJSONObject(3).getString("status"));
        // calHPDIBizDataList reports RD001, the data whose end date is restored below.
        assertEquals("RD001", result.getJSONArray("calHPDIBizDataList").getJSONObject(0).getString("bizdatacode"));
        assertEquals("[604]", out.getJSONObject("deleted").getString("hsas_recurbizdata"));
        JSONObject restored = out.getJSONObject("written").getJSONArray("hsas_recurbizdata").getJSONObject(0);
        assertEquals("RD001", restored.getString("identifynumber"));
        // The restore writes bsled back as null, the value it had before it was shortened in this
        // fixture.
        assertNull(restored.get("bsled"));
    }

    @Test
    void rollBackWithoutSourceSystemIsRefused() throws Exception {
        // The arguments carry data rows but no source system, so the whole call is refused before
        // any row is handled.
        JSONObject out = Jobs.runWith("/jobs/b/rollback.json", ROLLBACK,
            "[{\"data\": [{\"bizdatacode\": \"RD101\", \"bizitemid\": 202}]}]");
        assertEquals("1080/false", out.getJSONObject("result").getString("errorcode") + "/"
            + out.getJSONObject("result").getBoolean("success"));
        // Nothing is deleted, which confirms that the refusal comes before any row work.
        assertEquals(0, out.getJSONObject("deleted").size());
    }

    @Test
    void rollBackRefusesTransferredOrManuallyChangedDataAndRestoresNoEndDateThatMayNotBeRestored() throws Exception {
        JSONObject out = Jobs.run("/jobs/b/rollback-rules.json", ROLLBACK, "/jobs/b/rollback-rules-args.json");
        JSONArray rows = out.getJSONObject("result").getJSONArray("result");
        // Builds "bizdatacode/errorcode " in result order, so that both the outcome and the order
        // are checked at once.
        StringBuilder codes = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            codes.append(rows.getJSONObject(i).getString("bizdatacode")).append('/')
                .append(rows.getJSONObject(i).getString("errorcode")).append(' ');
        }
        // RD003: moved with a salary-file transfer; RD404: no such data; RD002: its own end date was set by hand
        assertEquals("RD003/1150 RD404/1022 RD002/1150 RD101/null RD303/null ", codes.toString());
        // Only two ids are deleted, although RD101 and RD303 both succeed.
        assertEquals("[604,633]", out.getJSONObject("deleted").getJSONArray("hsas_recurbizdata").toJSONString());
        // RD001's latest end-date change is an interface update, RD301's old end date would overlap RD302:
        // both stay shortened, and only the change records of the deleted data are abandoned
        JSONObject written = out.getJSONObject("written");
        // No recurring data is rewritten, so calHPDIBizDataList is empty as well.
        assertNull(written.get("hsas_recurbizdata"));
        assertEquals(0, out.getJSONObject("result").getJSONArray("calHPDIBizDataList").size());
        JSONArray abandoned = written.getJSONArray("hsas_bizdatabsledrecord");
        assertEquals(2, abandoned.size());
        // Change records 651 and 654 are written back with isabandon set, in this order.
        assertEquals(651L, abandoned.getJSONObject(0).getLongValue("id"));
        assertEquals(654L, abandoned.getJSONObject(1).getLongValue("id"));
        assertEquals("1", abandoned.getJSONObject(1).getString("isabandon"));
    }
}
