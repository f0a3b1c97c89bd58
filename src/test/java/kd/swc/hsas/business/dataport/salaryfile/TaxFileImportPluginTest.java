package kd.swc.hsas.business.dataport.salaryfile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class TaxFileImportPluginTest {

    @Test
    void savesValidTaxFilesAndReportsUnknownTypesAndRepeatedNumbers() throws Exception {
        JSONObject out = Jobs.run("/jobs/i/taxfile-import.json", "call:host.SheetImport#run",
                "/jobs/i/taxfile-import-args.json");
        JSONObject errors = out.getJSONObject("result").getJSONObject("rowErrors");
        assertEquals("China：不存在编码为“9”的“emptype”。", errors.getJSONArray("5").getString(0));
        assertEquals("Excel中已存在个税档案编号为“TF001”的数据，请勿重复使用。", errors.getJSONArray("6").getString(0));
        JSONArray saved = out.getJSONObject("written").getJSONArray("hsas_taxfiletmp");
        assertEquals(2, saved.size());
        assertEquals("TF004", saved.getJSONObject(1).getString("number"));
        assertEquals(13L, saved.getJSONObject(1).getJSONObject("person").getLongValue("id"));
    }
}
