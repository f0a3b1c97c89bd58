/*
 * Runs the view helper with two calls joined by '+', showOrHideTaxFile first and then either
 * saveTaxFile or standardValidate. The result is keyed by method name. "recorded" lists the UI
 * actions the calls trigger, such as shown forms and notifications. The first two tests edit only
 * the argument text. The third test calls host.JobRunner.run with raw data and argument strings,
 * so it can also edit the data set before each run.
 */
package kd.swc.hsas.business.salaryfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class SalaryTaxFileRelViewHelperTest {

    private static final String ENTRY = "call:" + SalaryTaxFileRelViewHelper.class.getName()
            + "#showOrHideTaxFile+saveTaxFile";

    @Test
    void savesTaxFileOfTheEmbeddedPageAndLinksItToTheSalaryFile() throws Exception {
        JSONObject out = Jobs.run("/jobs/h/tax-file.json", ENTRY, "/jobs/h/tax-file-args.json");
        JSONObject saved = out.getJSONObject("result").getJSONObject("saveTaxFile");
        assertTrue(saved.getBoolean("success"));
        // The tax file id returned by the save must be the same id that the link row stores.
        long taxFileId = saved.getJSONObject("data").getLongValue("taxfile");
        JSONObject rel = out.getJSONObject("written").getJSONArray("hsas_salarytaxfilerel").getJSONObject(0);
        assertEquals(1L, rel.getLongValue("salaryfile"));
        assertEquals(taxFileId, rel.getLongValue("taxfile"));
        // The embedded form hsas_addtaxfiletmp must have been shown during the run.
        assertTrue(out.getJSONArray("recorded").contains("showForm: hsas_addtaxfiletmp"));
    }

    @Test
    void failsWithoutPersonAndSkipsRegionsWithoutTaxCalculation() throws Exception {
        String args = Jobs.read("/jobs/h/tax-file-args.json");
        // The replace only takes effect if the argument text contains , "person": 91 exactly.
        JSONObject noPerson = Jobs.runWith("/jobs/h/tax-file.json", ENTRY, args.replace(", \"person\": 91", ""));
        assertFalse(noPerson.getJSONObject("result").getJSONObject("saveTaxFile").getBoolean("success"));
        assertNull(noPerson.getJSONObject("written").get("hsas_salarytaxfilerel"));
        // Every 86 in the argument text becomes 87. The save still reports success, but data is
        // null, meaning no tax file was created.
        JSONObject noTax = Jobs.runWith("/jobs/h/tax-file.json", ENTRY, args.replace("86", "87"))
                .getJSONObject("result").getJSONObject("saveTaxFile");
        assertTrue(noTax.getBoolean("success"));
        assertNull(noTax.get("data"));
    }

    @Test
    void checkBeforeSaveNeedsTheAddRightAndNoTaxFileLinkedOverTheSameTime() throws Exception {
        String entry = "call:" + SalaryTaxFileRelViewHelper.class.getName() + "#showOrHideTaxFile+standardValidate";
        String data = Jobs.read("/jobs/h/tax-validate.json");
        String args = Jobs.read("/jobs/h/tax-validate-args.json");
        // JobRunner.run takes the data text itself rather than a path and returns JSON text, which
        // is parsed here.
        JSONObject open = JSONObject.parseObject(host.JobRunner.run(data, entry, args));
        assertFalse(open.getJSONObject("result").getBoolean("standardValidate"));
        assertTrue(open.getJSONArray("recorded").contains("showErrorNotification: 在同一时间段内已关联正常算税的个税档案TF-5，请重新选择。"));
        // Moving the linked tax file's end date earlier removes the overlap, so validation passes.
        String ended = data.replace("2024-06-30", "2023-12-31");
        assertTrue(JSONObject.parseObject(host.JobRunner.run(ended, entry, args)).getJSONObject("result")
                .getBoolean("standardValidate"));
        // When the granted permission is set to false, validation fails and a tip notification is
        // shown instead of the overlap error.
        JSONObject denied = JSONObject.parseObject(host.JobRunner.run(data.replace("\"granted\": true", "\"granted\": false"), entry, args));
        assertFalse(denied.getJSONObject("result").getBoolean("standardValidate"));
        assertTrue(denied.getJSONArray("recorded").contains("showTipNotification: 您没有“人员个税档案”的“新增”权限。"));
    }
}
