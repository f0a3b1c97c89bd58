package kd.swc.hsas.business.cal.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class PaySalarySlipHelperTest {

    private static final String HELPER = "call:" + PaySalarySlipHelper.class.getName();

    @Test
    void releasesTheChosenSlipsAndRecoversReleasedOnes() throws Exception {
        JSONObject out = Jobs.run("/jobs/e/salaryslip.json", HELPER + "#releaseSalarySlip", "/jobs/e/salaryslip-args.json");
        assertTrue(out.getBooleanValue("result"));
        JSONArray released = out.getJSONObject("written").getJSONArray("hsas_calperson");
        assertEquals(3, released.size());
        assertEquals("1", released.getJSONObject(0).getString("salarystatus"));
        JSONArray recovered = Jobs.runWith("/jobs/e/salaryslip.json", HELPER + "#recoverSalarySlip", "[[101], []]")
            .getJSONObject("written").getJSONArray("hsas_calperson");
        assertEquals(1, recovered.size());
        assertEquals(202L, recovered.getJSONObject(0).getLongValue("id"));
        assertEquals("3", recovered.getJSONObject(0).getString("salarystatus"));
    }

    @Test
    void releaseWithoutSecurityKeyIsRefused() throws Exception {
        JSONObject out = Jobs.run("/jobs/e/salaryslip-nokey.json", HELPER + "#releaseSalarySlip",
            "/jobs/e/salaryslip-args.json");
        assertFalse(out.getBooleanValue("result"));
        assertTrue(out.getJSONObject("written").isEmpty());
        assertTrue(out.getJSONArray("recorded").getString(0).contains("工资条安全设置"));
    }
}
