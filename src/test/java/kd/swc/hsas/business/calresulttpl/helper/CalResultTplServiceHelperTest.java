/*
 * Runs three CalResultTplServiceHelper methods in one job, so they share one fixture and its saved
 * rows. The returns sit under "result" keyed by method name, and persisted rows sit under
 * "written" keyed by entity.
 */
package kd.swc.hsas.business.calresulttpl.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class CalResultTplServiceHelperTest {

    @Test
    void findsOtherDefaultsOfTheGroupsClearsThemAndListsEntryLinesByNumber() throws Exception {
        // The "+" joins the methods, which run in the order given. The update therefore acts on
        // the defaults that the first call found.
        JSONObject out = Jobs.run("/jobs/f/calresulttpl.json", "call:" + CalResultTplServiceHelper.class.getName()
            + "#getCalResultTplIsDefaultInfo+updateCalResultDefaultInfo+getCalResultTplByNumber",
            "/jobs/f/tpldefault-args.json");
        JSONObject result = out.getJSONObject("result");
        // 701 is the template being edited, 702 is no default: only 703 (group 12) remains
        JSONArray defaults = result.getJSONArray("getCalResultTplIsDefaultInfo");
        assertEquals(1, defaults.size());
        assertEquals(703L, defaults.getJSONObject(0).getLongValue("id"));
        // The cleared template keeps its name and only its isdefault flag becomes "0".
        JSONObject cleared = out.getJSONObject("written").getJSONArray("hsas_calresulttpl").getJSONObject(0);
        assertEquals("0", cleared.getString("isdefault"));
        assertEquals("Interns detail", cleared.getString("name"));
        // one row per payroll-list line of TPL01; the unknown TPL09 adds none
        JSONArray lines = result.getJSONArray("getCalResultTplByNumber");
        assertEquals(2, lines.size());
        // Line rows are flat, with dotted keys that name the entry and its field.
        assertEquals("number", lines.getJSONObject(1).getString("payrolllist.field"));
        assertEquals("SI001", lines.getJSONObject(1).getString("resultlist.itemnumber"));
    }
}
