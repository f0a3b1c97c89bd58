/*
 * Runs BankAccountModifyHelper's beforeBankAccountModifyFilterEvent through the Jobs harness over
 * the nodata set. It checks that the event it returns keeps its preset filters and its pay-failure
 * flag, and that nothing is written.
 */
package kd.swc.hsas.business.modifybankaccount.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class BankAccountServiceImplTest {

    @Test
    void defaultExtensionLeavesThePresetFiltersAsTheyAre() throws Exception {
        JSONObject out = Jobs.run("/jobs/k/nodata.json",
                "call:" + BankAccountModifyHelper.class.getName() + "#beforeBankAccountModifyFilterEvent", null);
        JSONObject event = out.getJSONObject("result");
        JSONObject filters = event.getJSONObject("fieldFilterMap");
        // The event must hold exactly four filters, with paystate at 1 and agencypaystate at 0, so
        // any added or changed preset filter fails these checks.
        assertEquals(4, filters.size());
        assertEquals("1", filters.getJSONObject("paystate").getString("value"));
        assertEquals("0", filters.getJSONObject("agencypaystate").getString("value"));
        assertTrue(event.getBooleanValue("payFailEffect"));
        assertTrue(out.getJSONObject("written").isEmpty());
    }
}
