package kd.swc.hsas.business.assignbankcard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class AssignBankCardTypeTest {

    @Test
    void assignsTheOnlyCardOfTheRulePurposeAndFailsWhenTwoCardsMatch() throws Exception {
        JSONObject out = Jobs.run("/jobs/k/assigncard.json",
                "call:" + AssignBankCardType.class.getName() + "#assignByRule", "/jobs/k/assigncard-args.json");
        JSONObject result = out.getJSONObject("result");
        assertEquals(2, result.getJSONArray("detailCardMatchByRule").size());
        assertEquals(532L, result.getJSONArray("matchFailList").getJSONObject(0).getJSONObject("payDetail")
                .getLongValue("id"));
        JSONArray details = out.getJSONObject("written").getJSONArray("hsas_paydetail");
        assertEquals(1, details.size());
        assertEquals(531L, details.getJSONObject(0).getLongValue("id"));
        assertEquals(641L, details.getJSONObject(0).getLongValue("perbankcard"));
        assertEquals(800L, details.getJSONObject(0).getLongValue("bank"));
    }
}
