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
        long taxFileId = saved.getJSONObject("data").getLongValue("taxfile");
        JSONObject rel = out.getJSONObject("written").getJSONArray("hsas_salarytaxfilerel").getJSONObject(0);
        assertEquals(1L, rel.getLongValue("salaryfile"));
        assertEquals(taxFileId, rel.getLongValue("taxfile"));
        assertTrue(out.getJSONArray("recorded").contains("showForm: hsas_addtaxfiletmp"));
    }

    @Test
    void failsWithoutPersonAndSkipsRegionsWithoutTaxCalculation() throws Exception {
        String args = Jobs.read("/jobs/h/tax-file-args.json");
        JSONObject noPerson = Jobs.runWith("/jobs/h/tax-file.json", ENTRY, args.replace(", \"person\": 91", ""));
        assertFalse(noPerson.getJSONObject("result").getJSONObject("saveTaxFile").getBoolean("success"));
        assertNull(noPerson.getJSONObject("written").get("hsas_salarytaxfilerel"));
        JSONObject noTax = Jobs.runWith("/jobs/h/tax-file.json", ENTRY, args.replace("86", "87"))
                .getJSONObject("result").getJSONObject("saveTaxFile");
        assertTrue(noTax.getBoolean("success"));
        assertNull(noTax.get("data"));
    }
}
