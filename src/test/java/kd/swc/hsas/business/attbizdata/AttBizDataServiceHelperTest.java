/*
 * Tests saving, deleting and checking attendance business data through AttBizDataServiceHelper.
 * Failures are read as a map from a row key to its reason code. Saving keeps good rows but fails
 * every row of a file that holds a bad one. Deleting keeps every row of a file that holds a used
 * row. The value check applies the bounds that are set before the scale limit, and existing data
 * is keyed by period, file and item.
 */
package kd.swc.hsas.business.attbizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class AttBizDataServiceHelperTest {

    private static final String HELPER = "call:" + AttBizDataServiceHelper.class.getName();

    /**
     * A later failure with the same key overwrites an earlier one, so each key keeps only its last
     * reason code.
     */
    private static Map<String, String> reasons(JSONObject result, String key) {
        Map<String, String> reasons = new HashMap<>();
        for (Object item : result.getJSONArray("failInfoList")) {
            reasons.put(((JSONObject) item).getString(key), ((JSONObject) item).getString("reasonCode"));
        }
        return reasons;
    }

    @Test
    void saveStoresValidRowsAndFailsTheWholeFileOfABadRow() throws Exception {
        JSONObject out = Jobs.run("/jobs/c/attbizdata.json", HELPER + "#saveAttBizData", "/jobs/c/saveattbizdata-args.json");
        JSONObject result = out.getJSONObject("result");
        // Only U1 and U2 are saved, in that order; U3, U4 and U5 fail, each with a reason code of
        // its own.
        assertEquals("[\"U1\",\"U2\"]", result.getJSONArray("successUniqueCodeSet").toJSONString());
        Map<String, String> reasons = reasons(result, "uniqueCode");
        assertEquals("6002", reasons.get("U4"));
        assertEquals("6001", reasons.get("U5"));
        assertEquals("3060", reasons.get("U3"));
        assertEquals("1001", out.getJSONObject("written").getJSONArray("hsas_attbizdatasummary").getJSONObject(0)
                .getString("groupid"));
    }

    @Test
    void deleteKeepsEveryRowOfAFileWithAUsedRow() throws Exception {
        JSONObject out = Jobs.run("/jobs/c/attbizdata.json", HELPER + "#deleteAttBizData", "/jobs/c/deleteattbizdata-args.json");
        Map<String, String> reasons = reasons(out.getJSONObject("result"), "identifynumber");
        assertEquals("6013", reasons.get("AT-603"));
        assertEquals("6015", reasons.get("AT-604"));
        // Summaries 601 and 602 are deleted, while AT-603 and AT-604 stay and are reported with
        // different codes.
        assertEquals("[601,602]", out.getJSONObject("deleted").getJSONArray("hsas_attbizdatasummary").toJSONString());
    }

    @Test
    void valueMustLieWithinTheBoundsThatAreSetAndThenWithinTheScaleLimit() throws Exception {
        // isminvalnull and ismaxvalnull leave that bound open. scalelimit 1 allows one decimal
        // place, as 100.5 passing and 7.25 failing show.
        String openMin = "{\"$entity\": \"hsbs_attbizitem\", \"isminvalnull\": true, \"maxvalue\": 8.0, \"scalelimit\": 1}";
        String openMax = "{\"$entity\": \"hsbs_attbizitem\", \"minvalue\": 1.0, \"ismaxvalnull\": true, \"scalelimit\": 1}";
        String both = "{\"$entity\": \"hsbs_attbizitem\", \"minvalue\": 1.0, \"maxvalue\": 8.0, \"scalelimit\": 1}";
        assertEquals("true null", check(openMin, "8"));
        assertEquals("false 6003", check(openMin, "8.5"));
        assertEquals("false 6003", check(openMax, "0.5"));
        assertEquals("true null", check(openMax, "100.5"));
        // 7.25 lies within 1 to 8 but has two decimals, so it fails the scale check with 6007.
        // 9.25 also has two decimals yet fails the bound with 6003, so bounds are checked first.
        assertEquals("false 6007", check(both, "7.25"));
        assertEquals("false 6003", check(both, "9.25"));
    }

    /**
     * Returns "result reasonCode". The reason is stored on the first argument, an empty state
     * object, and read back from the arguments; a value that passes leaves it null.
     */
    private static String check(String item, String value) throws Exception {
        JSONObject out = Jobs.runWith("/jobs/c/attbizdata.json", HELPER + "#checkBigDecimalValue",
                "[{}, " + item + ", " + value + "]");
        JSONObject state = out.getJSONArray("arguments").getJSONObject(0);
        return out.getBoolean("result") + " " + state.getString("reasonCode");
    }

    @Test
    void existingDataIsKeyedByDayFileAndItemLeavingOutFailedRows() throws Exception {
        JSONObject keys = Jobs.run("/jobs/c/attexist.json", HELPER + "#getExistAttBizDataInfo", "/jobs/c/attexist-args.json")
                .getJSONObject("result");
        assertEquals(2, keys.size());
        // Each key joins start date, end date, file id and item id with underscores. Failed rows
        // are left out, leaving two keys.
        assertEquals("AT-701", keys.getString("2024-01-01_2024-01-31_301_501"));
        assertEquals("AT-703", keys.getString("2024-01-01_2024-01-31_302_501"));
    }
}
