/*
 * Tests the calculation-result query helper. It links salary items to the business data each item
 * consumes, validates the arguments of that query, and reads calculation results either by person
 * or by result-table id. Decimal values are compared with compareTo, so a difference in scale such
 * as 300 against 300.00 does not fail a check.
 */
package kd.swc.hsas.business.cal.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class CalResultQueryHelperTest {

    private static final String HELPER = "call:" + CalResultQueryHelper.class.getName();

    @Test
    void itemRelationKeepsTheBusinessDataThatEachConsumeMethodTakesWithinTheSegment() throws Exception {
        // isNeedProrationDate true asks for segment dates, which is why the startDate check on the
        // sixth relation applies.
        JSONObject reply = Jobs.runWith("/jobs/e/bizitemrel.json", HELPER + "#getSalaryItemRelBizItemResult",
            "[{\"calPersonIdList\": [201, 202], \"isNeedProrationDate\": true}]").getJSONObject("result");
        assertTrue(reply.getBooleanValue("success"));
        JSONArray data = reply.getJSONArray("data");
        JSONArray rels = data.getJSONObject(0).getJSONArray("itemRelList");
        StringBuilder picked = new StringBuilder();
        for (int i = 0; i < rels.size(); i++) {
            picked.append(rels.getJSONObject(i).getString("bizDataId")).append('=')
                .append(rels.getJSONObject(i).getString("itemValue")).append(' ');
        }
        // sum: both recurring rows of the segment (not the later or unconsumed one); max of the rows
        // starting in the segment; earliest and newest attendance rows inside it; min of segment 1
        assertEquals("9102=50 9101=100 9202=450 9302=6 9402=3 9502=150 ", picked.toString());
        // The sixth relation, the min of segment 1, carries its segment start date of 2024-01-16.
        assertEquals("2024-01-16 00:00:00", rels.getJSONObject(5).getString("startDate"));
        // The fourth relation has no attStartDate key at all, not even a null one.
        assertFalse(rels.getJSONObject(3).containsKey("attStartDate"));
        // Person 202 still gets an entry in the reply, with an empty relation list.
        assertEquals(202L, data.getJSONObject(1).getLongValue("calPersonId"));
        assertTrue(data.getJSONObject(1).getJSONArray("itemRelList").isEmpty());
    }

    @Test
    void itemRelationQueryRejectsAMissingDateFlagAndTooLargeBatches() throws Exception {
        // Leaving out isNeedProrationDate fails the call with a message saying the flag for
        // returning segment dates is empty.
        JSONObject noFlag = Jobs.runWith("/jobs/e/bizitemrel.json", HELPER + "#getSalaryItemRelBizItemResult",
            "[{\"calPersonIdList\": [201]}]").getJSONObject("result");
        assertFalse(noFlag.getBooleanValue("success"));
        assertEquals("是否返回分段日期为空", noFlag.getString("message"));
        // 501 copies of id 201 are one over the 500-id batch limit, so the call fails even though
        // the ids repeat.
        String ids = String.join(",", Collections.nCopies(501, "201"));
        JSONObject tooMany = Jobs.runWith("/jobs/e/bizitemrel.json", HELPER + "#getSalaryItemRelBizItemResult",
            "[{\"calPersonIdList\": [" + ids + "], \"isNeedProrationDate\": false}]").getJSONObject("result");
        assertFalse(tooMany.getBooleanValue("success"));
        assertEquals("核算名单ID参数个数每批不能超过500", tooMany.getString("message"));
    }

    @Test
    void basicItemResultTakesTheLastProrationSegment() throws Exception {
        // Only person 201 has a result for item 8001, so the map holds one key. Its value, 300,
        // comes from the last proration segment.
        JSONObject result = Jobs.runWith("/jobs/e/calresult.json", HELPER + "#getCalResult", "[[201, 202], \"BS\", [8001]]")
            .getJSONObject("result");
        assertEquals(1, result.size());
        assertEquals(0, result.getJSONObject("201").getBigDecimal("8001").compareTo(new java.math.BigDecimal("300")));
    }

    @Test
    void resultQueryPagesTheFilteredPersonsThenReadsTheirFields() throws Exception {
        // The filter keeps task 101, the order is filenumber descending, and the last two
        // arguments page the rows. The page holds two rows: Bob first, then id 201.
        JSONArray rows = Jobs.runWith("/jobs/e/calresult.json", HELPER + "#getCalPersonInfos",
            "[[\"id\", \"name\"], [[\"caltask\", \"=\", 101]], \"filenumber desc\", 1, 2]").getJSONArray("result");
        assertEquals(2, rows.size());
        assertEquals("Bob", rows.getJSONObject(0).getString("name"));
        assertEquals(201L, rows.getJSONObject(1).getLongValue("id"));
    }

    @Test
    void resultByTableIdIsKeyedByTheResultTable() throws Exception {
        JSONObject result = Jobs.runWith("/jobs/e/calresult.json", HELPER + "#getCalResultByCalTableId",
            "[[3001, 3002], \"SL\", [7001, 7002]]").getJSONObject("result");
        // The keys are the result-table ids given, as strings, and each maps item ids to their
        // values.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("3001", "3002")), result.keySet());
        assertEquals("A", result.getJSONObject("3001").getString("7002"));
        assertEquals("6200.5", result.getJSONObject("3002").getString("7001"));
    }

    @Test
    void resultByTableIdTakesTheSalaryItemOfSegmentZero() throws Exception {
        // When several segments exist, the value of segment zero is taken, here 5000.
        JSONObject result = Jobs.runWith("/jobs/e/calresult.json", HELPER + "#getCalResultByCalTableId",
            "[[3001], \"SL\", [7001]]").getJSONObject("result");
        assertEquals(0, result.getJSONObject("3001").getBigDecimal("7001").compareTo(new java.math.BigDecimal("5000")));
    }
}
