package kd.swc.hsas.business.bizdata.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class BizDataRollBackServiceTest {

    private static final String ROLLBACK = "call:" + BizDataRollBackService.class.getName() + "#rollBackBizData";

    @Test
    void rollBackDeletesTheDataAndRestoresTheEndDateItHadShortened() throws Exception {
        JSONObject out = Jobs.run("/jobs/b/rollback.json", ROLLBACK, "/jobs/b/rollbackbizdata-args.json");
        JSONObject result = out.getJSONObject("result");
        JSONArray rows = result.getJSONArray("result");
        assertEquals("1103", rows.getJSONObject(0).getString("errorcode"));
        assertEquals("1021", rows.getJSONObject(1).getString("errorcode"));
        assertEquals("1050", rows.getJSONObject(2).getString("errorcode"));
        assertEquals("RD101", rows.getJSONObject(3).getString("bizdatacode"));
        assertEquals("1", rows.getJSONObject(3).getString("status"));
        assertEquals("RD001", result.getJSONArray("calHPDIBizDataList").getJSONObject(0).getString("bizdatacode"));
        assertEquals("[604]", out.getJSONObject("deleted").getString("hsas_recurbizdata"));
        JSONObject restored = out.getJSONObject("written").getJSONArray("hsas_recurbizdata").getJSONObject(0);
        assertEquals("RD001", restored.getString("identifynumber"));
        assertNull(restored.get("bsled"));
    }

    @Test
    void rollBackWithoutSourceSystemIsRefused() throws Exception {
        JSONObject out = Jobs.runWith("/jobs/b/rollback.json", ROLLBACK,
            "[{\"data\": [{\"bizdatacode\": \"RD101\", \"bizitemid\": 202}]}]");
        assertEquals("1080", out.getJSONObject("result").getString("errorcode"));
        assertEquals(0, out.getJSONObject("deleted").size());
    }
}
