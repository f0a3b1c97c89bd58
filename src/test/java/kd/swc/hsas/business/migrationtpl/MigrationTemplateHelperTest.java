/*
 * Checks three MigrationTemplateHelper lookups on the migtplitems data set. analyzeItemDatas is
 * keyed by unique code, and analyzeMatchItem by type code and item id. getItemParamMap, given true
 * as its last argument, returns only item 31, while analyzeMatchItem still returns the disabled
 * item 33.
 */
package kd.swc.hsas.business.migrationtpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class MigrationTemplateHelperTest {

    @Test
    void mapsEnabledItemsByUniqueCodeAndKeepsTheExistingMatchColumn() throws Exception {
        JSONObject result = Jobs.run("/jobs/n/migtplitems.json", "call:" + MigrationTemplateHelper.class.getName()
                + "#analyzeItemDatas", "/jobs/n/migtplitems-args.json").getJSONObject("result");
        // Keys are sorted through a TreeSet so the check ignores map order; U-SI001 keeps its
        // existing match column B.
        assertEquals("[U-BI001, U-FT001, U-SI001, U-SI002]", new TreeSet<>(result.keySet()).toString());
        assertEquals("B", result.getJSONObject("U-SI001").getString("matchcolumn"));
        assertEquals("3", result.getJSONObject("U-BI001").getString("itemType"));
        assertEquals(61L, result.getJSONObject("U-FT001").getLongValue("id"));
    }

    @Test
    void templateItemsLoadEvenWhenDisabledWhileTheFilteredLookupDropsThem() throws Exception {
        JSONObject matched = Jobs.run("/jobs/n/migtplitems.json", "call:" + MigrationTemplateHelper.class.getName()
                + "#analyzeMatchItem", "/jobs/n/migtplmatch-args.json").getJSONObject("result");
        // Match keys join a type code and an item id with a hyphen, as in 1-31; entry 4-61 has no
        // org key at all.
        assertEquals("[1-31, 1-33, 4-61]", new TreeSet<>(matched.keySet()).toString());
        assertEquals("Disabled item", matched.getJSONObject("1-33").getString("itemname"));
        assertFalse(matched.getJSONObject("4-61").containsKey("org"));
        JSONObject filtered = Jobs.runWith("/jobs/n/migtplitems.json", "call:" + MigrationTemplateHelper.class.getName()
                + "#getItemParamMap", "[[31, 33], \"1\", \"hsbs_salaryitem\", null, true]").getJSONObject("result");
        // The same two ids, 31 and 33, passed to getItemParamMap give back only 1-31.
        assertEquals("[1-31]", filtered.keySet().toString());
    }
}
