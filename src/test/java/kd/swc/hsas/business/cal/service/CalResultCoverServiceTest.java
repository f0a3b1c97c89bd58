/*
 * Calls the cover-item assembly for a calculation rule id and checks the map it returns. The map
 * is keyed by salary item id, and each item's settings come from its data definition. A second
 * call checks what happens when the rule id has no items.
 */
package kd.swc.hsas.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class CalResultCoverServiceTest {

    @Test
    void coverableItemsAreTheRulesItemsAllowingCoverWithTheirDataSettings() throws Exception {
        JSONObject items = Jobs.runWith("/jobs/e/coveritems.json",
            "call:" + CalResultCoverService.class.getName() + "#assembleCoverSalaryItemMap", "[921]")
            .getJSONObject("result");
        // Serialising the key set checks that exactly items 7001 and 7004 were kept, and no
        // others.
        assertEquals("[\"7001\",\"7004\"]", JSONObject.toJSONString(items.keySet()));
        JSONObject basePay = items.getJSONObject("7001");
        assertEquals("Base pay", basePay.getString("itemname"));
        assertEquals("amount", basePay.getString("datatype"));
        assertEquals("2", basePay.getString("scale"));
        assertEquals("41", basePay.getString("dataround"));
        assertEquals("1", items.getJSONObject("7004").getString("calblock"));
        // Item 7004 has no rounding setting, so reading it yields null instead of a default value.
        assertNull(items.getJSONObject("7004").getString("dataround"));
        // Rule 999 matches nothing, so the result is an empty map rather than null.
        assertTrue(Jobs.runWith("/jobs/e/coveritems.json", "call:" + CalResultCoverService.class.getName()
            + "#assembleCoverSalaryItemMap", "[999]").getJSONObject("result").isEmpty());
    }
}
