/*
 * Tests lookups in CalItemGroupServiceHelper. These are picking one formula per salary item,
 * filtering ids by their first effective record at a date, choosing each item's earliest-started
 * formula, and ordering item types by their index. Two data sets are used: pickformula and
 * formulabsed.
 */
package kd.swc.hsas.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class CalItemGroupServiceHelperTest {

    /**
     * ENTRY ends with "#", so each test adds the method name directly after it.
     */
    private static final String ENTRY = "call:" + CalItemGroupServiceHelper.class.getName() + "#";

    @Test
    void keepsOneFormulaPerItemAndDropsItemsWithTwoOrNone() throws Exception {
        JSONObject result = Jobs.run("/jobs/f/pickformula.json", "call:" + CalItemGroupServiceHelper.class.getName()
            + "#getSelectFormulaMap", "/jobs/f/pickformula-args.json").getJSONObject("result");
        // Only item 3001 has exactly one formula. Items with two formulas or none are left out of
        // the map.
        assertEquals(1, result.size());
        assertEquals("F001", result.getJSONObject("3001").getString("number"));
    }

    @Test
    void firstBsedIdsAreAuditedCurrentAndStartedByTheDateWithinTheGivenIds() throws Exception {
        // An empty id list applies no restriction and yields 101 and 105. Limiting to 101 to 103
        // leaves only 101.
        assertEquals("[101,105]", Jobs.runWith("/jobs/f/formulabsed.json", ENTRY + "checkOrGetMultiEntityFirstBsed",
            "[{\"$date\": \"2024-03-31\"}, [], \"hsas_formula\"]").getString("result"));
        assertEquals("[101]", Jobs.runWith("/jobs/f/formulabsed.json", ENTRY + "checkOrGetMultiEntityFirstBsed",
            "[{\"$date\": \"2024-03-31\"}, [101, 102, 103], \"hsas_formula\"]").getString("result"));
    }

    @Test
    void selectsTheEarliestStartedFormulaOfEachItem() throws Exception {
        // The filter is passed as a field, operator, value triple.
        JSONArray picked = Jobs.runWith("/jobs/f/formulabsed.json", ENTRY + "selectSalaryItem",
            "[[\"status\", \"=\", \"C\"]]").getJSONArray("result");
        assertEquals(2, picked.size());
        // Two formulas remain, 104 and then 102, one for each item.
        assertEquals(104L, picked.getJSONObject(0).getLongValue("id"));
        assertEquals(102L, picked.getJSONObject(1).getLongValue("id"));
    }

    @Test
    void itemTypesComeInIndexOrderSkippingUnknownIds() throws Exception {
        // Both calls get ids 41, 42 and the unknown 99. The list orders by index, so 42 (index 1)
        // comes before 41 (index 3), and 99 is skipped in both results.
        JSONObject result = Jobs.runWith("/jobs/f/formulabsed.json", ENTRY + "getSalaryItemTypeIndex+getSalaryItemTypeIndexMap",
            "[[[41, 42, 99]], [[41, 42, 99]]]").getJSONObject("result");
        assertEquals("[42,41]", result.getString("getSalaryItemTypeIndex"));
        JSONObject indexes = result.getJSONObject("getSalaryItemTypeIndexMap");
        assertEquals(2, indexes.size());
        assertEquals(3, indexes.getIntValue("41"));
        assertEquals(1, indexes.getIntValue("42"));
    }

    @Test
    void aThirdFormulaOfAnItemIsRejectedLikeTheSecond() throws Exception {
        // Three formulas of the same item are passed with an empty second argument. Even a third
        // formula rules the item out, so the map is empty.
        JSONObject result = Jobs.runWith("/jobs/f/pickformula.json", ENTRY + "getSelectFormulaMap", "[[{\"primaryKeyValue\": "
            + "2001000000002}, {\"primaryKeyValue\": 2001000000003}, {\"primaryKeyValue\": 2001000000006}], []]")
            .getJSONObject("result");
        assertEquals(0, result.size());
    }
}
