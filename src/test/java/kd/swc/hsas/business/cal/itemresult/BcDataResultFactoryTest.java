/*
 * Builds item result DTOs from prorated fetch items and checks that they are grouped, rounded to
 * each item's precision, and flagged on error, using arguments from bcdataresult-args.json against
 * the proration fixture.
 */
package kd.swc.hsas.business.cal.itemresult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import host.Jobs;

class BcDataResultFactoryTest {

    @Test
    void groupsProratedFetchItemsAndRoundsByTheItemPrecision() throws Exception {
        JSONArray dtos = Jobs.run("/jobs/e/proration.json",
            "call:" + BcDataResultFactory.class.getName() + "#createItemResultDTOList", "/jobs/e/bcdataresult-args.json")
            .getJSONArray("result");
        assertEquals(4, dtos.size());
        // Four DTOs come out. The first is rounded to two places, 4.50, and the second, 6.25,
        // belongs to proration index 2.
        assertEquals("4.50", dtos.getJSONObject(0).getString("itemValue"));
        assertEquals("6.25", dtos.getJSONObject(1).getString("itemValue"));
        assertEquals(2, dtos.getJSONObject(1).getIntValue("prorationIndex"));
        // A date item keeps its value as a yyyy-MM-dd string, and the fourth DTO has its error
        // flag set.
        assertEquals("2024-03-13", dtos.getJSONObject(2).getString("itemValue"));
        assertTrue(dtos.getJSONObject(3).getBooleanValue("error"));
    }
}
