/*
 * Runs the default beforeBankOfferSplit extension through the Jobs host and checks that the event
 * it was given comes back untouched: the same pay-detail ids, no split flag and no split result
 * list.
 */
package kd.swc.hsas.business.bankoffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class BankOfferServiceImplTest {

    @Test
    void defaultExtensionDoesNotSplit() throws Exception {
        // The event is read back from the first call argument, so the assertions see its state
        // after the call returned.
        JSONObject event = Jobs.run("/jobs/j/extsplit.json", "call:" + BankOfferServiceImpl.class.getName() + "#beforeBankOfferSplit",
                "/jobs/j/extsplit-args.json").getJSONArray("arguments").getJSONObject(0);
        assertEquals("[1001,1002,1003]", event.getJSONArray("payDetailIds").toJSONString());
        assertNull(event.get("successSplit"));
        assertNull(event.get("exportSplitResultList"));
    }
}
