/*
 * Checks two lookups. getAllItemData groups audited, enabled items by kind, and getCalResultTpl
 * lists the templates of a payroll group that are in effect. Both return values are read from
 * "result".
 */
package kd.swc.hsas.business.calresulttpl.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class CalResultTplAddItemServiceHelperTest {

    /**
     * Both tests of getAllItemData share this entry and differ only in fixture or arguments.
     */
    private static final String ENTRY = "call:" + CalResultTplAddItemServiceHelper.class.getName() + "#getAllItemData";

    @Test
    void auditedEnabledItemsOfEachKindKeyedByName() throws Exception {
        // The result maps each kind key to an object keyed by item name. Each item object carries
        // display fields such as the type name.
        JSONObject result = Jobs.run("/jobs/f/additem.json", ENTRY, "/jobs/f/additem-args.json").getJSONObject("result");
        assertEquals(new HashSet<>(Arrays.asList("Base pay", "Pension")), result.getJSONObject("salaryitemkey").keySet());
        assertEquals("Earnings", result.getJSONObject("salaryitemkey").getJSONObject("Base pay")
            .getString("salaryitemtype_name"));
        assertEquals("[Attendance days]", result.getJSONObject("ftitemkey").keySet().toString());
        assertEquals("[Bonus entry]", result.getJSONObject("bsitemkey").keySet().toString());
        // Entries under bsattitemkey carry a bizTypeName resolved for the item, here the overtime
        // type.
        assertEquals("加班", result.getJSONObject("bsattitemkey").getJSONObject("Overtime hours").getString("bizTypeName"));
        assertEquals(new HashSet<>(Arrays.asList("Year pay total", "Year bonus total")),
            result.getJSONObject("ackey").keySet());

        // With false as the second argument the ackey kind is left out entirely, not returned
        // empty.
        assertFalse(Jobs.runWith("/jobs/f/additem.json", ENTRY, "[10, false]").getJSONObject("result")
            .containsKey("ackey"));
    }

    @Test
    void templatesOfAGroupInEffectTodayPassTheDefaultQueryExtension() throws Exception {
        String entry = "call:" + CalResultTplAddItemServiceHelper.class.getName() + "#getCalResultTpl";
        // Group 11 yields its audited templates that are in effect today, with TPL01 first and
        // TPL02 second.
        JSONArray templates = Jobs.runWith("/jobs/f/calresulttpl.json", entry, "[11]").getJSONArray("result");
        // 703 starts in 2099 and is in group 12, 704 is not audited
        assertEquals("[TPL01, TPL02]", Arrays.asList(templates.getJSONObject(0).getString("number"),
            templates.getJSONObject(1).getString("number")).toString());
        // A group with no templates gives an empty array, not null.
        assertEquals(0, Jobs.runWith("/jobs/f/calresulttpl.json", entry, "[99]").getJSONArray("result").size());
    }
}
