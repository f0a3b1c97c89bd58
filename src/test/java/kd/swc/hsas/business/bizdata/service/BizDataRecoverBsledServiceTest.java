/*
 * Runs recoverBsledDatas against the rollback fixture and checks the four entities it writes: the
 * restored recurring row, its modification log, the hpdi_bizdata row and the end-date change
 * records.
 */
package kd.swc.hsas.business.bizdata.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class BizDataRecoverBsledServiceTest {

    @Test
    void recoverRestoresTheEndDateShortenedByTheRejectedData() throws Exception {
        JSONObject out = Jobs.run("/jobs/b/rollback.json",
            "call:" + BizDataRecoverBsledService.class.getName() + "#recoverBsledDatas", "/jobs/b/recoverbsleddatas-args.json");
        JSONObject written = out.getJSONObject("written");
        // The restored row RD001 has bsled set back to null, so the shortened end date is removed
        // entirely rather than set to another date.
        JSONObject restored = written.getJSONArray("hsas_recurbizdata").getJSONObject(0);
        assertEquals("RD001", restored.getString("identifynumber"));
        assertNull(restored.get("bsled"));
        assertEquals("Rejected by approver", written.getJSONArray("hsas_bizdatamodifyrecord").getJSONObject(0).getString("description"));
        // The row sent to hpdi_bizdata is expected to carry operate 10, and the second end-date
        // change record is marked abandoned with isabandon 1.
        assertEquals("10", written.getJSONArray("hpdi_bizdata").getJSONObject(0).getString("operate"));
        assertEquals("1", written.getJSONArray("hsas_bizdatabsledrecord").getJSONObject(1).getString("isabandon"));
    }
}
