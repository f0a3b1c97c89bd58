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

    @Test
    void releaseRuleComesFromTheGroupSceneEntryOrElseFromTheSceneVersion() throws Exception {
        JSONObject rules = Jobs.runWith("/jobs/e/salaryslip-rule.json", HELPER + "#getReleaseSalarySlip",
            "[[101, 102, 103, 104, 105]]").getJSONObject("result");
        assertEquals("APPROVE", rules.getString("101"));
        assertEquals("AUDIT", rules.getString("102"));
        assertEquals("PAY", rules.getString("103"));
        assertEquals(3, rules.size());
    }

    @Test
    void defaultSlipViewPrefersTheSceneVersionAndMustBeUsableByTheOrgs() throws Exception {
        assertEquals(42L, Jobs.runWith("/jobs/e/salaryslip-rule.json", HELPER + "#getDefaultSalarySlipView", "[102, [1]]")
            .getLongValue("result"));
        assertEquals(0L, Jobs.runWith("/jobs/e/salaryslip-rule.json", HELPER + "#getDefaultSalarySlipView", "[103, [1]]")
            .getLongValue("result"));
        assertEquals(43L, Jobs.runWith("/jobs/e/salaryslip-rule.json", HELPER + "#getDefaultSalarySlipView", "[103, [2]]")
            .getLongValue("result"));
    }

    @Test
    void releaseRecordKeepsTheHistoryVersionOfTheChosenView() throws Exception {
        JSONArray records = Jobs.runWith("/jobs/e/salaryslip-rule.json", HELPER + "#saveSalarySlipReleaseRecord",
            "[{\"salaryview\": {\"id\": 41, \"$entity\": \"hsbs_salaryslipview\"}, \"caption\": \"January slip\"}]")
            .getJSONObject("written").getJSONArray("hsas_releasesalsliprecord");
        assertEquals(1, records.size());
        assertEquals(4101L, records.getJSONObject(0).getLongValue("salaryviewv"));
        assertEquals("January slip", records.getJSONObject(0).getString("caption"));
    }
}
