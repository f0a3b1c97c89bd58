/*
 * Checks the write-backs of AgencyPayWriteBackService. These roll pay details up into each cal
 * person's pay status and recount agency pay bill totals. They also set detail pay states on
 * submitting to cash and on withdrawing. Each test reads the rows written per entity from the
 * run's output.
 */
package kd.swc.hsas.business.agencypay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class AgencyPayWriteBackServiceTest {

    @Test
    void rollsUpPayStateOfEachCalPersonAndSkipsAbandonedDetails() throws Exception {
        JSONObject out = Jobs.run("/jobs/k/paystate.json",
                "call:" + AgencyPayWriteBackService.class.getName() + "#updateCaltablePayState",
                "/jobs/k/paystate-args.json");
        JSONArray rows = out.getJSONObject("written").getJSONArray("hsas_calperson");
        // The map pairs each written person id with its status for one equality check.
        Map<Long, String> states = new LinkedHashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            states.put(rows.getJSONObject(i).getLong("id"), rows.getJSONObject(i).getString("paystatus"));
        }
        Map<Long, String> expected = new LinkedHashMap<>();
        expected.put(301L, "1");
        expected.put(302L, "2");
        expected.put(303L, "4");
        expected.put(304L, "5");
        assertEquals(expected, states);
    }

    @Test
    void aPaidDetailOutranksAFailedOneAndAMixWithoutPaidOrFailedIsUnpaidAndAPersonWithoutDetailsKeepsItsState()
            throws Exception {
        JSONArray rows = Jobs.runWith("/jobs/k/paystate.json", "call:" + AgencyPayWriteBackService.class.getName()
                + "#updateCaltablePayState", "[[306, 307, 308]]").getJSONObject("written").getJSONArray("hsas_calperson");
        // Three persons go in but two rows come out, because 308 has no details and is not
        // written.
        assertEquals(2, rows.size());
        // 306 mixes paid and failed details and must get 3; 307, with neither paid nor failed
        // details, must get 1.
        assertEquals("306=3", rows.getJSONObject(0).getLong("id") + "=" + rows.getJSONObject(0).getString("paystatus"));
        assertEquals("307=1", rows.getJSONObject(1).getLong("id") + "=" + rows.getJSONObject(1).getString("paystatus"));
    }

    @Test
    void billTotalIsRecountedWithoutAbandonedDetailsOnlyForBillsOfAbandonedDetails() throws Exception {
        JSONArray bills = Jobs.run("/jobs/k/agencytotal.json", "call:" + AgencyPayWriteBackService.class.getName()
                + "#updateDetailWriteBackAgencyPayBillTotalCount", "/jobs/k/agencytotal-args.json")
                .getJSONObject("written").getJSONArray("hsas_agencypaybill");
        // Only bill 61 has an abandoned detail, so it alone is rewritten, with one detail left in
        // its total.
        assertEquals(1, bills.size());
        assertEquals(61L, bills.getJSONObject(0).getLongValue("id"));
        assertEquals(1, bills.getJSONObject(0).getIntValue("totalcount"));
    }

    @Test
    void submittingToCashSetsDetailsPayingAndUnsubmittingSetsThemUnpaidWhateverTheirState() throws Exception {
        String entry = "call:" + AgencyPayWriteBackService.class.getName() + "#";
        // Each pair is a method and the paystate it must write: 3 after submitting, 1 after
        // withdrawing.
        for (String[] call : new String[][] {{"submitCasWriteBackDetail", "3"}, {"unSubmitCasWriteBackDetail", "1"}}) {
            JSONArray details = Jobs.runWith("/jobs/k/agencytotal.json", entry + call[0], "[[501, 502]]")
                    .getJSONObject("written").getJSONArray("hsas_paydetail");
            // Both details are written, whatever their earlier state.
            assertEquals(2, details.size());
            for (int i = 0; i < details.size(); i++) {
                assertEquals(call[1], details.getJSONObject(i).getString("paystate"));
            }
        }
    }
}
