/*
 * Tests AdminOrgCompanyChangeHelper.companyChangeSync, which moves the postings of given admin
 * orgs to a new company and updates company-employee rows. The result carries an isSuccess flag,
 * and written lists each entity saved.
 */
package kd.swc.hsas.business.personhr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class AdminOrgCompanyChangeHelperTest {

    private static final String DATA = "/jobs/i/companychange.json";
    private static final String ENTRY = "call:" + AdminOrgCompanyChangeHelper.class.getName() + "#companyChangeSync";

    @Test
    void movesPostingsOfTheOrgAndTheCompanyEmployeesOfPrimaryOnes() throws Exception {
        JSONObject out = Jobs.run(DATA, ENTRY, "/jobs/i/companychange-args.json");
        assertTrue(out.getJSONObject("result").getBooleanValue("isSuccess"));
        JSONArray postings = out.getJSONObject("written").getJSONArray("hsas_empposorgrelhr");
        // Both postings are saved, and the second has company 1002. Only one company-employee row,
        // id 61, is written.
        assertEquals(2, postings.size());
        assertEquals(1002L, postings.getJSONObject(1).getLongValue("company"));
        JSONArray cmpemps = out.getJSONObject("written").getJSONArray("hsas_cmpemp");
        assertEquals(1, cmpemps.size());
        assertEquals(61L, cmpemps.getJSONObject(0).getLongValue("id"));
    }

    @Test
    void changesNothingForAnOrgWithoutPostings() throws Exception {
        // The arguments are a list of org ids, the target company id 1002, and a date in {$date}
        // form. Org 999 has no postings, so the call succeeds and nothing is written.
        JSONObject out = Jobs.runWith(DATA, ENTRY, "[[999], 1002, {\"$date\": \"2024-07-01\"}]");
        assertTrue(out.getJSONObject("result").getBooleanValue("isSuccess"));
        assertTrue(out.getJSONObject("written").isEmpty());
    }
}
