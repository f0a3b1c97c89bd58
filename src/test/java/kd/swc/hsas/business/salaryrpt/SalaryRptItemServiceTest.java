/*
 * Checks queryItemMap of SalaryRptItemService in two modes. With the argument file, rows are
 * grouped under entity names and come back in a defined order. With ids grouped by type, rows are
 * keyed first by type and then by id.
 */
package kd.swc.hsas.business.salaryrpt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class SalaryRptItemServiceTest {

    @Test
    void listsAuditedAmountItemsSortedInsideTheirGroupAndAuditedTags() throws Exception {
        JSONObject result = Jobs.run("/jobs/n/rptitems.json", "call:" + SalaryRptItemService.class.getName()
                + "#queryItemMap", "/jobs/n/rptitems-args.json").getJSONObject("result");
        // The expected order 33, 32, 31 is the sort order inside the item group, not the order of
        // the ids.
        assertEquals("[33, 32, 31]", ids(result.getJSONArray("hsbs_salaryitem")).toString());
        assertEquals("[41, 42]", ids(result.getJSONArray("hsbs_statisticstag")).toString());
        assertEquals("[51]", ids(result.getJSONArray("hsbs_bizitem")).toString());
    }

    /**
     * ids collects the "id" of each row in order, so sequence can be compared as a list string.
     */
    private static List<Long> ids(JSONArray rows) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            ids.add(rows.getJSONObject(i).getLong("id"));
        }
        return ids;
    }

    @Test
    void itemsAreFoundByTypeAndIdWhateverTheirStatusAndTypesWithoutRowsAreLeftOut() throws Exception {
        // The argument asks for items 31, 35 and 99, business item 59, and tag 43.
        JSONObject result = Jobs.runWith("/jobs/n/rptitems.json", "call:" + SalaryRptItemService.class.getName()
                + "#queryItemMap", "[{\"item\": [31, 35, 99], \"itembs\": [59], \"itemtag\": [43]}]").getJSONObject("result");
        // itembs is left out because 59 matches no row, and item 99 is dropped in the same way.
        assertEquals("[item, itemtag]", new java.util.TreeSet<>(result.keySet()).toString());
        assertEquals("[31, 35]", new java.util.TreeSet<>(result.getJSONObject("item").keySet()).toString());
        // Tag 43 is still returned by id.
        assertEquals("Old tag", result.getJSONObject("itemtag").getJSONObject("43").getString("name"));
    }
}
