/*
 * Calls PerBankcardEditBillService methods by name through the Jobs harness, all over one
 * edit-bill data set. One test submits a new card edit bill and checks that the open bill is
 * written back as discarded, followed by the new bill and its attachment. Another passes a null
 * argument and expects failure with nothing written. A third lists a person's in-progress bills
 * and checks their order.
 */
package kd.swc.hsas.business.modifybankaccount.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class PerBankcardEditBillServiceTest {

    private static final String DATA = "/jobs/k/editbill.json";
    /**
     * ENTRY ends in '#', so appending a method name forms the call target.
     */
    private static final String ENTRY = "call:" + PerBankcardEditBillService.class.getName() + "#";

    @Test
    void discardsOpenBillOfTheCardAndSubmitsTheNewOne() throws Exception {
        // The arguments come from a separate file, while the data set supplies the existing open
        // bill of the card.
        JSONObject out = Jobs.run(DATA, ENTRY + "abandonAndSubmitNewEditBill", "/jobs/k/editbill-args.json");
        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        JSONObject written = out.getJSONObject("written");
        JSONArray bills = written.getJSONArray("hsas_perbceditbill");
        // Written rows keep their order: the old bill comes first with billstatus F, then the new
        // bill with billstatus B, carrying the resolved admin org 891 and contact 871.
        assertEquals("F", bills.getJSONObject(0).getString("billstatus"));
        JSONObject bill = bills.getJSONObject(1);
        assertEquals("B", bill.getString("billstatus"));
        assertEquals(891L, bill.getLongValue("adminorg"));
        assertEquals(871L, bill.getLongValue("percontact"));
        // The new bill's first entry stores two card purposes in its multi-select field.
        assertEquals(2, bill.getJSONArray("entryentity").getJSONObject(0).getJSONArray("modifycardpurposemul").size());
        assertEquals("/hsas/card.png", written.getJSONArray("bos_attachment").getJSONObject(0).getString("url"));
    }

    @Test
    void failsWithoutParameters() throws Exception {
        // A single null argument must fail before any write, so the written map stays empty.
        JSONObject out = Jobs.runWith(DATA, ENTRY + "abandonAndSubmitNewEditBill", "[null]");
        assertFalse(out.getJSONObject("result").getBooleanValue("success"));
        assertTrue(out.getJSONObject("written").isEmpty());
    }

    @Test
    void listsBillsInProgressOfAPersonByStatusOrder() throws Exception {
        // The expected order is PBE-001, PBE-003, PBE-002, which is not bill-number order, so the
        // check relies on ordering by status.
        JSONArray bills = Jobs.runWith(DATA, ENTRY + "getPerBankCardEditBillByPersonId", "[801]").getJSONArray("result");
        assertEquals(3, bills.size());
        assertEquals("PBE-001", bills.getJSONObject(0).getString("billno"));
        assertEquals("PBE-003", bills.getJSONObject(1).getString("billno"));
        assertEquals("PBE-002", bills.getJSONObject(2).getString("billno"));
    }
}
