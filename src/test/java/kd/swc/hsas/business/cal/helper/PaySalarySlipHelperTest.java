/*
 * Covers the payroll slip helper. Releasing writes hsas_calperson rows and msg_message notices,
 * and recovering writes status changes back; both are read from "written". Other tests cover how
 * the release rule and the default slip view are chosen, how a release record is saved, how
 * choosing a view fills the form model (read from "arguments"), and how the slip view's DTO
 * derives its expiry date and notification channels. UI messages are read from "recorded".
 */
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
        // A successful release returns true.
        JSONObject out = Jobs.run("/jobs/e/salaryslip.json", HELPER + "#releaseSalarySlip", "/jobs/e/salaryslip-args.json");
        assertTrue(out.getBooleanValue("result"));
        JSONArray released = out.getJSONObject("written").getJSONArray("hsas_calperson");
        // Persons 201 and 203 are released, and the second of them is written with salarystatus
        // "1".
        assertEquals("[201,203]", ids(released));
        assertEquals("1", released.getJSONObject(1).getString("salarystatus"));
        JSONArray messages = out.getJSONObject("written").getJSONArray("msg_message");
        assertEquals(1, messages.size());
        // One message is sent, to user 901 by email, under the hsas_releasesalaryslip template
        // scene.
        assertEquals("[901]", messages.getJSONObject(0).getString("userids"));
        assertEquals("email", messages.getJSONObject(0).getString("notifytype"));
        assertEquals("hsas_releasesalaryslip", messages.getJSONObject(0).getString("tplscene"));
        // Recovering task 101 with an empty second list writes only person 202, with salarystatus
        // "3".
        JSONArray recovered = Jobs.runWith("/jobs/e/salaryslip.json", HELPER + "#recoverSalarySlip", "[[101], []]")
            .getJSONObject("written").getJSONArray("hsas_calperson");
        assertEquals(1, recovered.size());
        assertEquals(202L, recovered.getJSONObject(0).getLongValue("id"));
        assertEquals("3", recovered.getJSONObject(0).getString("salarystatus"));
    }

    @Test
    void releasingAgainTakesOnlyRecoveredOrInvalidSlips() throws Exception {
        // The arguments are passed inline in the order the method takes them. Only person 206 is
        // picked, because it is the only recovered or invalid slip in the fixture.
        JSONObject out = Jobs.runWith("/jobs/e/salaryslip.json", HELPER + "#releaseSalarySlip",
            "[null, [7001, 7002, \"January slip\", \"\", \"2099-12-31\", []], [101], [], false, false, true]");
        assertEquals("[206]", ids(out.getJSONObject("written").getJSONArray("hsas_calperson")));
    }

    /**
     * Joins the id fields with commas inside brackets, which matches the JSON text of a long
     * array; an empty array gives "[]".
     */
    private static String ids(JSONArray rows) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            ids.append(i == 0 ? "" : ",").append(rows.getJSONObject(i).getLongValue("id"));
        }
        return "[" + ids + "]";
    }

    @Test
    void releaseWithoutSecurityKeyIsRefused() throws Exception {
        // The nokey fixture has no security key, so the release returns false, writes nothing, and
        // records a message pointing to the slip security settings (工资条安全设置).
        JSONObject out = Jobs.run("/jobs/e/salaryslip-nokey.json", HELPER + "#releaseSalarySlip",
            "/jobs/e/salaryslip-args.json");
        assertFalse(out.getBooleanValue("result"));
        assertTrue(out.getJSONObject("written").isEmpty());
        assertTrue(out.getJSONArray("recorded").getString(0).contains("工资条安全设置"));
    }

    @Test
    void releaseRuleComesFromTheGroupSceneEntryOrElseFromTheSceneVersion() throws Exception {
        // Tasks 104 and 105 get no rule, which leaves three entries. 101 and 102 take their rule
        // from the group scene entry and 103 from the scene version.
        JSONObject rules = Jobs.runWith("/jobs/e/salaryslip-rule.json", HELPER + "#getReleaseSalarySlip",
            "[[101, 102, 103, 104, 105]]").getJSONObject("result");
        assertEquals("APPROVE", rules.getString("101"));
        assertEquals("AUDIT", rules.getString("102"));
        assertEquals("PAY", rules.getString("103"));
        assertEquals(3, rules.size());
    }

    @Test
    void defaultSlipViewPrefersTheSceneVersionAndMustBeUsableByTheOrgs() throws Exception {
        // Task 102 gives view 42 from its scene version. Task 103 gives 0 for org 1, where no view
        // can be used, and 43 for org 2.
        assertEquals(42L, Jobs.runWith("/jobs/e/salaryslip-rule.json", HELPER + "#getDefaultSalarySlipView", "[102, [1]]")
            .getLongValue("result"));
        assertEquals(0L, Jobs.runWith("/jobs/e/salaryslip-rule.json", HELPER + "#getDefaultSalarySlipView", "[103, [1]]")
            .getLongValue("result"));
        assertEquals(43L, Jobs.runWith("/jobs/e/salaryslip-rule.json", HELPER + "#getDefaultSalarySlipView", "[103, [2]]")
            .getLongValue("result"));
    }

    @Test
    void releaseRecordKeepsTheHistoryVersionOfTheChosenView() throws Exception {
        // The saved record keeps the history version 4101 of view 41 together with the caption.
        JSONArray records = Jobs.runWith("/jobs/e/salaryslip-rule.json", HELPER + "#saveSalarySlipReleaseRecord",
            "[{\"salaryview\": {\"id\": 41, \"$entity\": \"hsbs_salaryslipview\"}, \"caption\": \"January slip\"}]")
            .getJSONObject("written").getJSONArray("hsas_releasesalsliprecord");
        assertEquals(1, records.size());
        assertEquals(4101L, records.getJSONObject(0).getLongValue("salaryviewv"));
        assertEquals("January slip", records.getJSONObject(0).getString("caption"));
    }

    @Test
    void chosenViewFillsCaptionAndNoteUnlessItCannotSendAndBothFieldsAreRequired() throws Exception {
        String entry = HELPER + "#setSalaryViewValue";
        String args = "[{\"formId\": \"hsas_paysalaryslip\"}, {\"caption\": \"old\", \"remark\": \"old note\", "
            + "\"salaryview\": 45}, {\"$entity\": \"hsbs_salaryslipview\", \"id\": %d}]";
        // View 44 puts its caption, "Monthly slip", into the model and clears the remark.
        JSONObject model = Jobs.runWith("/jobs/e/salaryslip-rule.json", entry, String.format(args, 44))
            .getJSONArray("arguments").getJSONObject(1);
        assertEquals("Monthly slip", model.getString("caption"));
        assertEquals(null, model.getString("remark"));
        // View 45 cannot be released by email, so the view is reset to "", the old caption stays,
        // and one error notification is recorded.
        JSONObject out = Jobs.runWith("/jobs/e/salaryslip-rule.json", entry, String.format(args, 45));
        assertEquals("", out.getJSONArray("arguments").getJSONObject(1).getString("salaryview"));
        assertEquals("old", out.getJSONArray("arguments").getJSONObject(1).getString("caption"));
        assertEquals("[\"showErrorNotification: 暂不支持邮件发布，请重新选择显示方案。\"]", out.getString("recorded"));
        // An empty caption fails checkValue and records two messages.
        out = Jobs.runWith("/jobs/e/salaryslip-rule.json", HELPER + "#checkValue",
            "[{\"$entity\": \"hsas_paysalaryslip\", \"caption\": \"\"}, {\"formId\": \"hsas_paysalaryslip\"}]");
        assertFalse(out.getBooleanValue("result"));
        assertEquals(2, out.getJSONArray("recorded").size());
    }

    @Test
    void slipViewIsValidForItsDaysOrUntil2099AndNotifiesOnlyOverItsTemplatesChannels() throws Exception {
        String entry = HELPER + "#getCalSalarySlipViewDTO";
        String args = "[{\"$entity\": \"hsas_paysalaryslip\", \"caption\": \"March slip\", \"salaryview\": "
            + "{\"$entity\": \"hsbs_salaryslipview\", \"id\": 44, \"sourcevid\": 4401, \"validduration\": 30, "
            + "\"isunlimited\": %s, \"ispushnotify\": %s, \"msgtemplate\": [{\"fbasedataid_id\": 1}, {\"fbasedataid_id\": 2}]}}]";
        // With isunlimited false, the invalid date is today plus validduration, here 30 days. The
        // two message templates give one email DTO and one sms DTO, in that order.
        JSONObject dto = Jobs.runWith("/jobs/e/salaryslip-rule.json", entry, String.format(args, false, true))
            .getJSONObject("result");
        assertTrue(dto.getString("invalidDate").startsWith(java.time.LocalDate.now().plusDays(30).toString()));
        assertEquals(4401L, dto.getLongValue("salaryViewVid"));
        JSONArray msgs = dto.getJSONArray("msgDtos");
        assertEquals("email,sms", msgs.getJSONObject(0).getString("notifyType") + "," + msgs.getJSONObject(1)
            .getString("notifyType"));
        assertEquals("hsas_releasesalaryslip", msgs.getJSONObject(1).getString("tplScenel"));
        // With isunlimited true, the date is fixed at 2099-12-31 23:59:59, and with ispushnotify
        // false no message DTOs are built.
        dto = Jobs.runWith("/jobs/e/salaryslip-rule.json", entry, String.format(args, true, false)).getJSONObject("result");
        assertEquals("2099-12-31 23:59:59", dto.getString("invalidDate"));
        assertTrue(dto.getJSONArray("msgDtos").isEmpty());
    }
}
