/*
 * Tests two query entries of CalResultQueryServiceImpl. getSalaryResult maps each person id to its
 * asked item ids and their values. getSalaryItemRelBizItemResult is checked only on an empty
 * person list.
 */
package kd.swc.hsas.business.sdkservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class CalResultQueryServiceImplTest {

    private static final String SERVICE = "call:" + CalResultQueryServiceImpl.class.getName();

    @Test
    void salaryResultTakesTheUnsplitValueOfEachAskedItem() throws Exception {
        JSONObject result = Jobs.run("/jobs/e/calresult.json", SERVICE + "#getSalaryResult", "/jobs/e/calresult-args.json")
            .getJSONObject("result");
        // Two persons come back, but 202 has only one item with a value, so its map holds a single
        // entry.
        assertEquals(2, result.size());
        // Values are compared as strings, whether numeric like "5000" or text like "A".
        assertEquals("5000", result.getJSONObject("201").getString("7001"));
        assertEquals("A", result.getJSONObject("201").getString("7002"));
        assertEquals(1, result.getJSONObject("202").size());
        assertEquals("6200.5", result.getJSONObject("202").getString("7001"));
    }

    @Test
    void itemRelationQueryRejectsAnEmptyPersonList() throws Exception {
        // An empty calPersonIdList returns success false with no data rather than throwing.
        JSONObject reply = Jobs.runWith("/jobs/e/calresult.json", SERVICE + "#getSalaryItemRelBizItemResult",
            "[{\"calPersonIdList\": [], \"isNeedProrationDate\": false}]").getJSONObject("result");
        assertFalse(reply.getBooleanValue("success"));
        assertNull(reply.get("data"));
    }
}
