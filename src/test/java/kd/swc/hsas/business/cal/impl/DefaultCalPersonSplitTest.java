/*
 * Checks how persons are split into action lists, such as calculate/recalculate, precalc only,
 * push tax, pull tax and after-calc, by each person's state, the configured modes and whether tax
 * calculation is on. The person JSON is built in code so that each test can pass a different set
 * of states.
 */
package kd.swc.hsas.business.cal.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class DefaultCalPersonSplitTest {

    private static final String ENTRY = "call:" + DefaultCalPersonSplit.class.getName() + "#splitCalPersonByCalMode";

    /** Persons 201..209 in states uncalculated, all calculated, partial, precalc/push/pull/after-calc error,
     * uncalculated, cancelling. */
    private static final String PERSONS = "[" + person(201, "0") + "," + person(202, "3") + "," + person(203, "2")
        + "," + person(204, "6") + "," + person(205, "7") + "," + person(206, "9") + "," + person(207, "10")
        + "," + person(208, "0") + "," + person(209, "11") + "]";

    /**
     * Each person's salary file id is the same as the person's id.
     */
    private static String person(long id, String state) {
        return "{\"$entity\": \"hsas_calperson\", \"id\": " + id + ", \"calstatus\": \"" + state
            + "\", \"salaryfile\": {\"id\": " + id + "}}";
    }

    /**
     * Besides the persons, modes and the tax flag, the args carry an empty list and the fixed
     * values 101 and 301.
     */
    private static JSONObject split(String persons, String modes, boolean openTaxCal) throws Exception {
        return Jobs.runWith("/jobs/d/calpersonsplit.json", ENTRY,
            "[" + persons + ", " + modes + ", [], " + openTaxCal + ", 101, 301]").getJSONObject("result");
    }

    @Test
    void taxOnlyModeRetriesTheFailedTaxStepAndWithoutTaxCalculationPushAndPullBecomeAfterCalculation()
        throws Exception {
        // Partial and error states both use mode "2"; uncalstate is not set.
        String modes = "{\"partialcaledstate\": \"2\", \"errorstate\": \"2\"}";
        JSONObject withTax = split(PERSONS, modes, true);
        // With tax on, 202 and 204 are recalculated, and the uncalculated 201 and 208 only get a
        // precalc. 203 and 205 push tax, 206 pulls tax, and 207 goes to after-calc. The cancelling
        // person 209 is in none of the checked lists.
        assertEquals("[202,204]", withTax.getJSONArray("calOrReCalIdList").toJSONString());
        assertEquals("[201,208]", withTax.getJSONArray("onlyPreCalIdList").toJSONString());
        assertEquals("[203,205]", withTax.getJSONArray("pushTaxIdList").toJSONString());
        assertEquals("[206]", withTax.getJSONArray("pullTaxIdList").toJSONString());
        assertEquals("[207]", withTax.getJSONArray("afterCalIdList").toJSONString());
        JSONObject withoutTax = split(PERSONS, modes, false);
        // With tax off, the push and pull persons go to after-calc instead, in the order 203, 207,
        // 205, 206.
        assertEquals("[203,207,205,206]", withoutTax.getJSONArray("afterCalIdList").toJSONString());
        assertEquals("[]", withoutTax.getJSONArray("pushTaxIdList").toJSONString());
        assertEquals("[]", withoutTax.getJSONArray("pullTaxIdList").toJSONString());
    }

    @Test
    void precalcOnlyModeAppliesToPartialAndErrorStatesAndPersonsWithoutUsableTaxFileAreLeftOut() throws Exception {
        // Two persons with ids 3000000201 and 3000000202 are put in front; neither appears in any
        // checked list.
        String persons = "[" + person(3000000201L, "0") + "," + person(3000000202L, "2") + ","
            + PERSONS.substring(1);
        JSONObject result = split(persons, "{\"uncalstate\": \"4\", \"partialcaledstate\": \"1\", \"errorstate\": \"1\"}", true);
        // uncalstate "4" sends uncalculated 201 and 208 to calculate together with 202. Mode "1"
        // puts the partial and error persons into precalc only, which leaves the three tax and
        // after-calc lists empty.
        assertEquals("[201,202,208]", result.getJSONArray("calOrReCalIdList").toJSONString());
        assertEquals("[203,204,205,206,207]", result.getJSONArray("onlyPreCalIdList").toJSONString());
        assertEquals(0, result.getJSONArray("pushTaxIdList").size() + result.getJSONArray("pullTaxIdList").size()
            + result.getJSONArray("afterCalIdList").size());
    }
}
