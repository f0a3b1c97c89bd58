/*
 * Runs bankAccountModify on one account modify bill. The bill's first entry gets a copy of its pay
 * detail pointing at the new card. The second entry's detail is marked abandoned and gets no copy.
 * The bill status, the pay details and the calculation person's pay status are all checked in what
 * is written.
 */
package kd.swc.hsas.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class BankAccountModifyServiceHelperTest {

    @Test
    void replacesPayDetailWithCopyOnNewCardAndSkipsAbandonedOne() throws Exception {
        JSONObject out = Jobs.run("/jobs/k/acctmodify.json",
                "call:" + BankAccountModifyServiceHelper.class.getName() + "#bankAccountModify",
                "/jobs/k/acctmodify-args.json");
        JSONObject written = out.getJSONObject("written");
        JSONObject bill = written.getJSONArray("hsas_acctmodifybill").getJSONObject(0);
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("S", bill.getString("updatestatus"));
        JSONArray entries = bill.getJSONArray("entryentity");
        // The copy's id is stored on the first bill entry and must match the new hsas_paydetail
        // row.
        long copyId = entries.getJSONObject(0).getLongValue("modifypaydetail");
        // The entry whose detail is abandoned gets no modifypaydetail key at all.
        assertFalse(entries.getJSONObject(1).containsKey("modifypaydetail"));

        JSONArray details = written.getJSONArray("hsas_paydetail");
        assertEquals(2, details.size());
        JSONObject copy = details.getJSONObject(0);
        assertEquals(copyId, copy.getLongValue("id"));
        // The copy points at new card 602 and bank 801.
        assertEquals(602L, copy.getJSONObject("perbankcard").getLongValue("id"));
        assertEquals(801L, copy.getJSONObject("bank").getLongValue("id"));
        // The copy's paystate is "1" and its agencypaystate is "0".
        assertEquals("1", copy.getString("paystate"));
        assertEquals("0", copy.getString("agencypaystate"));
        // The second written detail is the original, now marked abandoned.
        assertTrue(details.getJSONObject(1).getBooleanValue("abandonedstatus"));
        assertEquals("1", written.getJSONArray("hsas_calperson").getJSONObject(0).getString("paystatus"));
    }
}
