/*
 * Calls handPayResult directly on each concrete pay-result handler, all against one payresult
 * fixture, and reads back what each run wrote. A normal pay result updates the bill counts, the
 * pay details and the calculation person. Renote and cancel-renote work all or nothing: one bad
 * entry gives code 500 and leaves written empty. Cancel-pay validation only checks, and answers
 * either nothing or a message. The info helper builds the argument shape that the handlers read.
 */
package kd.swc.hsas.business.agencypay.payresult.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class PayResultHandlerTest {

    private static final String DATA = "/jobs/k/payresult.json";

    @Test
    void payResultWritesBillEntriesDetailsAndCalPerson() throws Exception {
        JSONObject out = Jobs.run(DATA, "call:" + PayResultHandler.class.getName() + "#handPayResult",
                "/jobs/k/payresult-pay-args.json");
        JSONObject written = out.getJSONObject("written");
        JSONObject bill = written.getJSONArray("hsas_agencypaybill").getJSONObject(0);
        assertEquals("K", bill.getString("auditstatus"));
        assertEquals(1, bill.getIntValue("paidcount"));
        assertEquals(1, bill.getIntValue("unpaycount"));
        JSONArray details = written.getJSONArray("hsas_paydetail");
        // The two details end in different states, 4 and 5, matching the one paid and one unpaid
        // count on the bill.
        assertEquals("4", details.getJSONObject(0).getString("paystate"));
        assertEquals("5", details.getJSONObject(1).getString("paystate"));
        assertEquals("3", written.getJSONArray("hsas_calperson").getJSONObject(0).getString("paystatus"));
    }

    @Test
    void renoteOfAnUnpaidEntryBlocksTheWholeBatch() throws Exception {
        JSONObject out = Jobs.run(DATA, "call:" + RenoteResultHandler.class.getName() + "#handPayResult",
                "/jobs/k/payresult-renote-args.json");
        // Code 500 together with an empty written section shows that the whole batch is checked
        // before anything is saved.
        assertEquals("500", out.getJSONObject("result").getString("code"));
        assertTrue(out.getJSONObject("written").isEmpty());
    }

    @Test
    void cancelRenoteTurnsAFailedEntryBackToPaid() throws Exception {
        JSONObject out = Jobs.runWith(DATA, "call:" + CancelRenoteResultHandler.class.getName() + "#handPayResult",
                "[{\"refundPayInfos\": [{\"entryInfos\": [{\"sourceInfos\": [{\"sourcePk\": 2, \"sourceEntryPks\": [22]}]}]}]}]");
        assertEquals("0", out.getJSONObject("result").getString("code"));
        JSONObject written = out.getJSONObject("written");
        assertEquals("4", written.getJSONArray("hsas_paydetail").getJSONObject(0).getString("paystate"));
        assertEquals("4", written.getJSONArray("hsas_calperson").getJSONObject(0).getString("paystatus"));
    }

    @Test
    void cancelRenoteIsRefusedWhileTheDetailHasAPendingAccountChange() throws Exception {
        JSONObject out = Jobs.runWith(DATA, "call:" + CancelRenoteResultHandler.class.getName() + "#handPayResult",
                "[{\"refundPayInfos\": [{\"entryInfos\": [{\"sourceInfos\": [{\"sourcePk\": 3, \"sourceEntryPks\": [31]}]}]}]}]");
        assertEquals("500", out.getJSONObject("result").getString("code"));
        assertTrue(out.getJSONObject("written").isEmpty());
    }

    @Test
    void cancelPayValidationOnlyChecksAndAnswersTheReasonOfAnUnpaidEntry() throws Exception {
        String entry = "call:" + CancelPayValidateResultHandler.class.getName() + "#handPayResult";
        // Both entries report e_issuccess true, so the outcome depends only on the stored pay
        // state of entries 21 and 11.
        String paid = "{\"sourcebillid\": 2, \"sourceentryid\": 21, \"e_issuccess\": true}";
        String unpaid = "{\"sourcebillid\": 1, \"sourceentryid\": 11, \"e_issuccess\": true}";
        JSONObject ok = Jobs.runWith(DATA, entry, info(paid));
        // A passing check returns no result at all, not an empty message.
        assertEquals(null, ok.get("result"));
        assertTrue(ok.getJSONObject("written").isEmpty());
        JSONObject refused = Jobs.runWith(DATA, entry, info(paid + ", " + unpaid));
        // One unpaid entry beside a paid one is enough to refuse the batch. The answer contains a
        // fixed phrase, and nothing is written.
        assertTrue(refused.getString("result").contains("\u4e0d\u5141\u8bb8\u53d6\u6d88\u4ed8\u6b3e"));
        assertTrue(refused.getJSONObject("written").isEmpty());
    }

    @Test
    void payResultOfAnUnknownEntryWritesNothing() throws Exception {
        // Even with known entry 11 beside it, unknown entry 99 leaves written empty, so the
        // handler writes nothing at all.
        JSONObject out = Jobs.runWith(DATA, "call:" + PayResultHandler.class.getName() + "#handPayResult",
                info("{\"sourcebillid\": 1, \"sourceentryid\": 11, \"e_issuccess\": true}, "
                        + "{\"sourcebillid\": 1, \"sourceentryid\": 99, \"e_issuccess\": true}"));
        assertTrue(out.getJSONObject("written").isEmpty());
    }

    private static String info(String entries) {
        // Takes entry objects that are already comma-joined and returns the one-argument list
        // handPayResult expects: an info object whose $array holds a single cas_agentpaybill
        // entity with those entries.
        return "[{\"info\": {\"$array\": [{\"$entity\": \"cas_agentpaybill\", \"entry\": [" + entries + "]}]}}]";
    }
}
