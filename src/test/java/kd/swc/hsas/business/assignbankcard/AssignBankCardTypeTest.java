/*
 * Checks AssignBankCardType.assignByRule against the assigncard fixture. A pay detail whose person
 * has exactly one card for the rule's purpose gets that card and its bank written. A detail with
 * two matching cards is reported in matchFailList and left unwritten. The second test inserts a
 * special rule into the fixture text and reruns through JobRunner, showing that a special rule
 * matching no one leaves the default assignment in place.
 */
package kd.swc.hsas.business.assignbankcard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.JobRunner;
import host.Jobs;

class AssignBankCardTypeTest {

    @Test
    void assignsTheOnlyCardOfTheRulePurposeAndFailsWhenTwoCardsMatch() throws Exception {
        JSONObject out = Jobs.run("/jobs/k/assigncard.json",
                "call:" + AssignBankCardType.class.getName() + "#assignByRule", "/jobs/k/assigncard-args.json");
        JSONObject result = out.getJSONObject("result");
        // Both details are listed as matched by rule, yet only 531 is written, because 532 matched
        // two cards.
        assertEquals(2, result.getJSONArray("detailCardMatchByRule").size());
        assertEquals(532L, result.getJSONArray("matchFailList").getJSONObject(0).getJSONObject("payDetail")
                .getLongValue("id"));
        JSONArray details = out.getJSONObject("written").getJSONArray("hsas_paydetail");
        assertEquals(1, details.size());
        assertEquals(531L, details.getJSONObject(0).getLongValue("id"));
        assertEquals(641L, details.getJSONObject(0).getLongValue("perbankcard"));
        assertEquals(800L, details.getJSONObject(0).getLongValue("bank"));
    }

    @Test
    void aSpecialRuleThatMatchesNobodyFallsBackToTheDefaultRule() throws Exception {
        // The text replace puts one specialentryentity just ahead of opentryentity, holding a
        // single condition, number = SF-999. The triple escaping produces JSON text nested inside
        // a JSON string.
        String data = Jobs.read("/jobs/k/assigncard.json").replace("\"opentryentity\": [", "\"specialentryentity\": [{\"id\": 9512, "
                + "\"rulecontent\": \"[{\\\"fieldName\\\": \\\"number\\\", \\\"compareType\\\": \\\"=\\\", \\\"value\\\": \\\"SF-999\\\"}]\"}], "
                + "\"opentryentity\": [");
        JSONObject out = JSON.parseObject(JobRunner.run(data,
                "call:" + AssignBankCardType.class.getName() + "#assignByRule", Jobs.read("/jobs/k/assigncard-args.json")));
        JSONArray details = out.getJSONObject("written").getJSONArray("hsas_paydetail");
        assertEquals(1, details.size());
        // Card 641 is the same one the default rule gave in the first test.
        assertEquals(641L, details.getJSONObject(0).getLongValue("perbankcard"));
    }
}
