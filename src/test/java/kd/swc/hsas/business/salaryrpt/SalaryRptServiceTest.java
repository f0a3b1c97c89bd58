/*
 * Tests SalaryRptService against two data sets: one for copying display schemes and one for saved
 * display settings. Calls joined by '+' run one after another in a single job, with each result
 * stored under its method name. Arguments written as {"$arg": [0, 0]} hand a later call something
 * taken from an earlier call's arguments, so the cache tests depend on that link. "arguments"
 * exposes argument objects after the call, which lets the tests see in-place changes.
 */
package kd.swc.hsas.business.salaryrpt;

import kd.bos.exception.KDBizException;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class SalaryRptServiceTest {

    private static final String ENTRY = "call:" + SalaryRptService.class.getName();

    @Test
    void copiesKnownSchemesForTheNewReportAsPrivateAndRenumbersTheirFields() throws Exception {
        JSONObject out = Jobs.run("/jobs/n/rptschemecopy.json", ENTRY + "#copyDisplaySchemes",
                "/jobs/n/rptschemecopy-args.json");
        JSONObject result = out.getJSONObject("result");
        // The result is keyed by the ids of the new schemes, and the same number of rows is
        // written.
        assertEquals("[201, 202]", result.keySet().toString());
        assertEquals(2, out.getJSONObject("written").getJSONArray("hsas_salaryrptdisplayschm").size());
        JSONObject copy = result.getJSONObject("201");
        assertEquals("hsas_salarydetailrpt", copy.getString("reportformid"));
        // Each copy is saved with sharescheme "0".
        assertEquals("0", copy.getString("sharescheme"));
        // Entry seq values are renumbered, so the second entry has seq 2.
        assertEquals(2L, copy.getJSONArray("entryentity").getJSONObject(1).getLongValue("seq"));
    }

    @Test
    void storesTheAdvancedSettingsOfTheSchemeFlagsAsJson() throws Exception {
        JSONObject out = Jobs.runWith("/jobs/n/rptschemecopy.json", ENTRY + "#setSchemeAdvanceInfo",
                "[{\"$entity\": \"hsas_salaryrptdisplayschm\", \"isdiffvalshow\": true, \"diffvalshowname\": \"Diff\","
                        + " \"isshowadd\": \"1\"}]");
        // The method writes advanceinfo into its argument as JSON text. isdiffvalshow maps to
        // diffValShow, isshowadd "1" maps to showAdd true, and a missing delete flag becomes
        // showDel false.
        JSONObject info = JSON.parseObject(out.getJSONArray("arguments").getJSONObject(0).getString("advanceinfo"));
        assertEquals(true, info.getBoolean("diffValShow"));
        assertEquals(true, info.getBoolean("showAdd"));
        assertEquals(false, info.getBoolean("showDel"));
        assertEquals("Diff", info.getString("diffValShowName"));
    }

    @Test
    void readsOnlyTheCurrentUsersSavedDisplaySettingOfTheReportType() throws Exception {
        // The single argument is the report type: type 2 has a saved row, and type 3 has none, so
        // it returns null.
        JSONObject setting = Jobs.runWith("/jobs/n/rptdisset.json", ENTRY + "#getDisplaySettingFromDB", "[2]")
                .getJSONObject("result");
        assertEquals(1, setting.getIntValue("sumtype"));
        assertEquals(false, setting.getBoolean("isshowtotal"));
        assertEquals(null, Jobs.runWith("/jobs/n/rptdisset.json", ENTRY + "#getDisplaySettingFromDB", "[3]").get("result"));
    }

    @Test
    void displaySettingComesFromThePageThenTheSavedRowElseDefaultsAreCachedForLater() throws Exception {
        // The first %s fills the extra arguments of the first call and the second %s fills those
        // of the second call. The second call's first argument is {"$arg": [0, 0]} instead of a
        // new object.
        String twoCalls = "{\"new\": [\"hsas_salaryrpt\"], \"args\": [[{\"formId\": \"hsas_salaryrpt\"}%s], [{\"$arg\": [0, 0]}, %s]]}";
        String getThenCache = ENTRY + "#getDisplaySetting+getDisplaySettingCache";
        JSONObject saved = Jobs.runWith("/jobs/n/rptdisset.json", getThenCache, String.format(twoCalls, ", 2", "2"))
                .getJSONObject("result");
        assertEquals(1, saved.getJSONObject("getDisplaySetting").getIntValue("sumtype"));
        // After the read, the cache holds exactly the setting that was returned.
        assertEquals(saved.get("getDisplaySetting"), saved.get("getDisplaySettingCache"));
        JSONObject none = Jobs.runWith("/jobs/n/rptdisset.json", getThenCache, String.format(twoCalls, ", 3", "3"))
                .getJSONObject("result");
        assertEquals(none.get("getDisplaySettingCache"), none.get("getDisplaySetting"));
        // With no saved row, defaults are produced, sumtype 2 and isshowtotal true, and those
        // defaults are cached.
        assertEquals(2, none.getJSONObject("getDisplaySettingCache").getIntValue("sumtype"));
        assertEquals(true, none.getJSONObject("getDisplaySettingCache").getBoolean("isshowtotal"));
        // Updating the cache with 2, 3, true makes the next read return sumtype 3 rather than the
        // saved 1.
        JSONObject cached = Jobs.runWith("/jobs/n/rptdisset.json", ENTRY + "#updateDisplaySettingCache+getDisplaySetting",
                String.format(twoCalls, ", 2, 3, true", "2")).getJSONObject("result").getJSONObject("getDisplaySetting");
        assertEquals(3, cached.getIntValue("sumtype"));
    }

    @Test
    void reportTypeIsResolvedOncePerPageAndAFormWithoutOneFails() throws Exception {
        // Both calls store their result under the same key. The second call names hsas_other, yet
        // the expected formId is still hsas_salarydetailrpt.
        JSONObject type = Jobs.runWith("/jobs/n/rptdisset.json", ENTRY + "#getRptTypeVo+getRptTypeVo",
                "{\"new\": [\"hsas_salaryrpt\"], \"args\": [[{}, \"hsas_salarydetailrpt\"], [{\"$arg\": [0, 0]}, \"hsas_other\"]]}")
                .getJSONObject("result").getJSONObject("getRptTypeVo");
        assertEquals("hsas_salarydetailrpt", type.getString("formId"));
        // On a fresh run, the form hsas_other has no report type and throws KDBizException.
        assertThrows(KDBizException.class, () -> Jobs.runWith("/jobs/n/rptdisset.json", ENTRY + "#getRptTypeVo",
                "[{}, \"hsas_other\"]"));
    }

    @Test
    void savingASchemeAsANewOneTakesTheDialogsNameAndDescButNoSourceAndNeedsAnId() throws Exception {
        // The arguments are the report form id, the source scheme id, and the dialog values.
        String args = "[\"hsas_salarydetailrpt\", %s, {\"name\": \"Mine\", \"schemedesc\": \"my copy\"}]";
        JSONObject out = Jobs.runWith("/jobs/n/rptschemecopy.json", ENTRY + "#copyDisplayScheme", String.format(args, "\"201\""));
        JSONObject copy = out.getJSONObject("result");
        assertEquals("Mine", copy.getString("name"));
        assertEquals("my copy", copy.getString("schemedesc"));
        assertEquals("hsas_salarydetailrpt", copy.getString("reportformid"));
        // sourceid is 0, so the copy keeps no link to the scheme it came from.
        assertEquals(0L, copy.getLongValue("sourceid"));
        assertEquals(1, out.getJSONObject("written").getJSONArray("hsas_salaryrptdisplayschm").size());
        // A null scheme id gives a null result and writes nothing.
        out = Jobs.runWith("/jobs/n/rptschemecopy.json", ENTRY + "#copyDisplayScheme", String.format(args, "null"));
        assertEquals(null, out.get("result"));
        assertEquals(0, out.getJSONObject("written").size());
    }
}
