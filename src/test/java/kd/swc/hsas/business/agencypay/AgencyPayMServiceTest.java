/*
 * Checks AgencyPayMService#unSubmitCas. Of three bills, 1 and 3 are withdrawn in the cash module,
 * and 2, already paid, is reported as failed.
 */
package kd.swc.hsas.business.agencypay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class AgencyPayMServiceTest {

    @Test
    void cancelsUnpaidBillsInCashModuleAndReportsPaidOneAsFailed() throws Exception {
        JSONObject out = Jobs.run("/jobs/k/cancelpay.json", "call:" + AgencyPayMService.class.getName() + "#unSubmitCas",
                "/jobs/k/cancelpay-args.json");
        JSONObject result = out.getJSONObject("result");
        assertEquals(Arrays.asList("1", "3"), result.getJSONArray("successBills").toJavaList(String.class));
        assertEquals(Arrays.asList("2"), result.getJSONArray("failBills").toJavaList(String.class));
        // The cash-module bill is written back with paystate "cancelled".
        assertEquals("cancelled", out.getJSONObject("written").getJSONArray("cas_agentpaybill").getJSONObject(0)
                .getString("paystate"));
    }
}
