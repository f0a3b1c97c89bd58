/*
 * Drives CalPlatformHelper through Jobs, which runs one named static method against a JSON fixture
 * and returns a JSON object. The tests read that object under "arguments" for arguments changed in
 * place, "result" for the return value, and "recorded" for form actions captured as strings. Each
 * test checks only the part its method affects.
 */
package kd.swc.hsas.business.calplatform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class CalPlatformHelperTest {

    @Test
    void oneShownChartRowPerChartSumsAsBarsOthersAsLines() throws Exception {
        // The chart config is written into the first argument in place, so the rows are read back
        // from arguments[0] and not from a return value.
        JSONArray rows = Jobs.run("/jobs/f/empty.json", "call:" + CalPlatformHelper.class.getName()
            + "#setInitChartConfig", "/jobs/f/chartconfig-args.json").getJSONArray("arguments").getJSONObject(0)
            .getJSONArray("chartentry");
        // Row 0 is a summed item drawn as a bar, row 2 is drawn as a line, and row 3 is still
        // shown. The count of four follows from the rows in chartconfig-args.json.
        assertEquals(4, rows.size());
        assertEquals("shouldpay", rows.getJSONObject(0).getString("itemname"));
        assertEquals("bar", rows.getJSONObject(0).getString("charttype"));
        assertEquals("line", rows.getJSONObject(2).getString("charttype"));
        assertEquals(true, rows.getJSONObject(3).getBoolean("isshow"));
    }

    @Test
    void resultTemplateIsTheOnlyOrDefaultUsableOneOrATipWithoutAny() throws Exception {
        String entry = "call:" + CalPlatformHelper.class.getName() + "#dealCalReslutTpl";
        // Arguments in order are the group id, task 7001, the person ids, a view stub with a
        // formId, and a null last argument. Formatting changes only the group and the calling
        // form.
        String args = "[%d, 7001, [1001, 1002], {\"formId\": \"%s\"}, null]";
        // Group 11 resolves to template 701 and group 12 to 702. From the person list, the
        // template, persons and task go back to the parent, and then that form closes.
        assertEquals("[\"returnDataToParent: {personList=[1001, 1002], tplid=701, taskid=7001}\",\"close: hsas_calpersonlist\"]",
            Jobs.runWith("/jobs/f/calresulttpl.json", entry, String.format(args, 11, "hsas_calpersonlist"))
                .getString("recorded"));
        assertEquals("[\"returnDataToParent: {personList=[1001, 1002], tplid=702, taskid=7001}\",\"close: hsas_calpersonlist\"]",
            Jobs.runWith("/jobs/f/calresulttpl.json", entry, String.format(args, 12, "hsas_calpersonlist"))
                .getString("recorded"));
        // The same group 12 called from the single check card opens the detail result form instead
        // of returning data to a parent.
        assertEquals("[\"showForm: hsas_salarydetailresult (hsas_calperson)\"]", Jobs.runWith("/jobs/f/calresulttpl.json",
            entry, String.format(args, 12, "hsas_singlecheckcard")).getString("recorded"));
        // Group 13 has no usable template, so the only recorded action is the tip.
        assertEquals("[\"showTipNotification: 当前薪资核算组未设置薪资明细结果模板。\"]", Jobs.runWith("/jobs/f/calresulttpl.json",
            entry, String.format(args, 13, "hsas_calpersonlist")).getString("recorded"));
    }

    @Test
    void scenesOfAGroupAreThoseOfAllItsVersionsOnceEachOrATipWithoutGroup() throws Exception {
        String entry = "call:" + CalPlatformHelper.class.getName() + "#getPayrollSceneIds";
        // Scene ids from every version of group 11 come back with each id once.
        assertEquals("[901,902,903]", Jobs.runWith("/jobs/f/calresulttpl.json", entry,
            "[{\"$entity\": \"hsas_payrollgrp\", \"id\": 11}, {\"formId\": \"hsas_calplatform\"}]").getString("result"));
        // A null group gives no result at all and records a tip that asks for the group.
        JSONObject out = Jobs.runWith("/jobs/f/calresulttpl.json", entry, "[null, {\"formId\": \"hsas_calplatform\"}]");
        assertEquals(null, out.get("result"));
        assertEquals("[\"showTipNotification: 请先维护“薪资核算组”的值。\"]", out.getString("recorded"));
    }
}
