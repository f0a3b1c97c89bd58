/*
 * Runs three lookups of the calculation-detail view helper in one call against the caldetailexport
 * fixture. Each method's answer is read from "result" under its own name: the report's calculation
 * person id, how many person ids were found, and the status of the second person-status relation.
 */
package kd.swc.hsas.business.cal.calreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class CalDetailViewHelperTest {

    private static final String HELPER = "call:" + CalDetailViewHelper.class.getName();

    @Test
    void findsTheDetailsOfTheRecordAndTheirPersonsStatus() throws Exception {
        JSONObject result = Jobs.run("/jobs/d/caldetailexport.json",
            HELPER + "#getCalReportInfoById+getCalPersonIds+getCalPersonAndStatusRelations",
            "/jobs/d/caldetailview-args.json").getJSONObject("result");
        assertEquals(202L, result.getJSONObject("getCalReportInfoById").getLongValue("calpersonid"));
        assertEquals(2, result.getJSONArray("getCalPersonIds").size());
        assertEquals("4", result.getJSONArray("getCalPersonAndStatusRelations").getJSONObject(1).getString("calstatus"));
        // With the inline id pair [402, 302], the report-info lookup finds nothing, and "result"
        // is expected to be null rather than an empty object.
        assertNull(Jobs.runWith("/jobs/d/caldetailexport.json", HELPER + "#getCalReportInfoById", "[402, 302]")
            .get("result"));
    }
}
