/*
 * Drives a pay-result handler through AgentPayResultHandEnum against the shared payresult fixture.
 * Each call uses one entry string that chains getHandler into handPayResult. The reback case
 * checks the bill entry and pay detail that are written back, and that an unknown source entry
 * writes nothing. The cancelRenoteValidate case checks that validation answers a code without
 * writing anything, and that it refuses source 3, entry 31.
 */
package kd.swc.hsas.business.agencypay.payresult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class AgentPayResultHandEnumTest {

    private static final String DATA = "/jobs/k/payresult.json";
    /**
     * The '+' chains two calls on one entry, so the inline args below are a pair of lists: the
     * first goes to getHandler and the second to the returned handler's handPayResult.
     */
    private static final String ENTRY = "call:" + AgentPayResultHandEnum.class.getName() + "#getHandler+handPayResult";

    @Test
    void rebackMarksEntriesReturnedAndCancelRenoteValidateOnlyChecks() throws Exception {
        JSONObject written = Jobs.run(DATA, ENTRY, "/jobs/k/payresult-reback-args.json").getJSONObject("written");
        JSONArray entries = written.getJSONArray("hsas_agencypaybill").getJSONObject(0).getJSONArray("entryentity");
        assertEquals("-1/出纳退单。", entries.getJSONObject(1).getString("paystate") + "/" + entries.getJSONObject(1).getString("failreason"));
        assertEquals("5", written.getJSONArray("hsas_paydetail").getJSONObject(0).getString("paystate"));
        // Source entry 99 matches nothing, so the reback run leaves the written section empty
        // instead of failing part way.
        assertTrue(Jobs.runWith(DATA, ENTRY, "[[\"reback\"], [{\"info\": {\"$array\": [{\"$entity\": \"cas_agentpaybill\", "
            + "\"entry\": [{\"sourcebillid\": 1, \"sourceentryid\": 99}]}]}}]]").getJSONObject("written").isEmpty());

        JSONObject checked = Jobs.run(DATA, ENTRY, "/jobs/k/payresult-cancelrenotevalidate-args.json");
        assertEquals("0", checked.getJSONObject("result").getJSONObject("handPayResult").getString("code"));
        assertTrue(checked.getJSONObject("written").isEmpty());
        // Source 3, entry 31 is the entry that the direct cancel-renote test also refuses, so
        // validation alone already answers code 500.
        JSONObject refused = Jobs.runWith(DATA, ENTRY, "[[\"cancelRenoteValidate\"], [{\"refundPayInfos\": [{\"entryInfos\": "
            + "[{\"sourceInfos\": [{\"sourcePk\": 3, \"sourceEntryPks\": [31]}]}]}]}]]");
        assertEquals("500", refused.getJSONObject("result").getJSONObject("handPayResult").getString("code"));
    }
}
