/*
 * Tests the attendance business-data list helpers: items of a type limited by permission, ordering
 * of a person's dep-emp records, and turning page parameters into filter strings. Parameters are
 * passed as a Base64-serialized HashMap so that Date and list values keep their Java types through
 * the run. Results are compared as filter text.
 */
package kd.swc.hsas.business.attbizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;
import kd.bos.dataentity.serialization.SerializationUtils;

class AttBizDataListHelperTest {

    @Test
    void attendanceItemsOfTheTypeAreLimitedToPermittedOrSharedOnes() throws Exception {
        JSONObject out = Jobs.run("/jobs/c/attlist.json",
                "call:" + AttBizDataServiceHelper.class.getName() + "#queryAttBizItem", "/jobs/c/attitems-args.json");
        JSONArray items = out.getJSONArray("result");
        // Only 501 and 504 remain; items of the type that are neither permitted nor shared are
        // dropped.
        assertEquals(2, items.size());
        assertEquals(501L, items.getJSONObject(0).getLongValue("id"));
        assertEquals(504L, items.getJSONObject(1).getLongValue("id"));
    }

    @Test
    void depEmpsComePrimaryFirstThenLatestStart() throws Exception {
        JSONObject out = Jobs.run("/jobs/c/attlist.json",
                "call:" + AttBizDataListHelper.class.getName() + "#getDepEmp", "/jobs/c/attdepemp-args.json");
        JSONArray depEmps = out.getJSONArray("result");
        // 302 comes first as the primary record, then 301 and 304, the later start first.
        assertEquals(3, depEmps.size());
        assertEquals(302L, depEmps.getJSONObject(0).getLongValue("id"));
        assertEquals(301L, depEmps.getJSONObject(1).getLongValue("id"));
        assertEquals(304L, depEmps.getJSONObject(2).getLongValue("id"));
    }

    @Test
    void pageParamsBecomeFiltersSkippingEmptyOnesWithUsageOptionsOred() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("depemp", new ArrayList<>(Arrays.asList(301L, 302L)));
        // An empty attbizitem adds no filter, one reason seven params yield only four filters.
        params.put("attbizitem", "");
        params.put("auditstatus", "1,2");
        params.put("monthandyearoption", "1");
        // The two dates, at 0 and 86400000 ms, are one day apart. Together with monthandyearoption
        // 1 they become a single start/end range filter.
        params.put("attstartdate", new Date(0L));
        params.put("attenddate", new Date(86400000L));
        // Options 0 and 3 are ORed: 0 gives usagecount = 0, and 3 gives usagecount > 1.
        params.put("usagecountoption", "0,3");
        JSONArray filters = Jobs.runWith("/jobs/f/empty.json", "call:" + AttBizDataListHelper.class.getName()
            + "#getAttBizdataFilterList", "[\"" + SerializationUtils.serializeToBase64(params) + "\"]")
            .getJSONArray("result");
        assertEquals(4, filters.size());
        assertEquals("depemp.id in [301, 302]", filters.getString(0));
        assertEquals("auditstatus in [1, 2]", filters.getString(1));
        // Matched by pattern, because the date part depends on how dates print.
        assertTrue(filters.getString(2).matches("attstartdate >= .* AND \\(attenddate < .*\\)"));
        assertEquals("usagecount = 0 OR (usagecount > 1)", filters.getString(3));
    }

    @Test
    void listedUsageOptionsAreOredSkippingUnknownOnesAndAMonthFilterBoundsBothDates() throws Exception {
        String helper = "call:" + AttBizDataListHelper.class.getName();
        // From the list 3, 1, 9, option 9 is skipped. The clause for 1 comes first even though 3
        // is listed first.
        assertEquals("usagecount = 1 OR (usagecount > 1)", Jobs.runWith("/jobs/f/empty.json",
                helper + "#buildUsageCountOptionFilter", "[[\"3\", \"1\", \"9\"]]").getString("result"));
        // A single option given as a plain string also works; 2 gives usagecount >= 1.
        assertEquals("usagecount >= 1", Jobs.runWith("/jobs/f/empty.json",
                helper + "#buildUsageCountOptionFilter", "[\"2\"]").getString("result"));
        String month = Jobs.runWith("/jobs/f/empty.json", helper + "#getMonthAndYearFilter",
                "[[\"monthandyear\", \"<=\", {\"$date\": \"2024-03-01\"}]]").getString("result");
        // The back reference requires the same date on both sides: one month condition bounds both
        // dates with the same operator.
        assertTrue(month.matches("attstartdate <= (.*) AND \\(attenddate <= \\1\\)"), month);
    }
}
