/*
 * Imports tax file template rows from a sheet through host.SheetImport. Each refused row gets its
 * messages under its row number, and valid rows are written to hsas_taxfiletmp.
 */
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
        // Row 5 has the unknown emptype code 9, and row 6 repeats TF001 from an earlier row.
        assertEquals("China：不存在编码为“9”的“emptype”。", errors.getJSONArray("5").getString(0));
        assertEquals("Excel中已存在个税档案编号为“TF001”的数据，请勿重复使用。", errors.getJSONArray("6").getString(0));
        JSONArray saved = out.getJSONObject("written").getJSONArray("hsas_taxfiletmp");
        // The second saved row is TF004, linked to person 13.
        assertEquals(2, saved.size());
        assertEquals("TF004", saved.getJSONObject(1).getString("number"));
        assertEquals(13L, saved.getJSONObject(1).getJSONObject("person").getLongValue("id"));
    }

    @Test
    void refusesARowWhoseSalaryFileHasALiveTaxFileLinkOverlappingItsStartDate() throws Exception {
        // Adds three links: an ended C link and an E link on file 3001, and a C link on file 3003
        // running from 2023-06-01 to 2024-06-30.
        String data = Jobs.read("/jobs/i/taxfile-import.json").replace("\"entities\": {", "\"entities\": {\"hsas_salarytaxfilerel\": ["
                + "{\"id\": 1, \"salaryfile\": 3001, \"number\": \"TF800\", \"status\": \"C\", \"bsed\": {\"$date\": \"2023-01-01\"}, \"bsled\": {\"$date\": \"2023-12-31\"}},"
                + "{\"id\": 2, \"salaryfile\": 3001, \"number\": \"TF801\", \"status\": \"E\", \"bsed\": {\"$date\": \"2023-01-01\"}},"
                + "{\"id\": 3, \"salaryfile\": 3003, \"number\": \"TF900\", \"status\": \"C\", \"bsed\": {\"$date\": \"2023-06-01\"}, \"bsled\": {\"$date\": \"2024-06-30\"}}],");
        JSONObject out = JSONObject.parseObject(host.JobRunner.run(data, "call:host.SheetImport#run",
                Jobs.read("/jobs/i/taxfile-import-args.json")));
        // Row 7 is refused naming TF900, and the saved rows shrink to TF001 alone.
        assertEquals("在同一时间段内已关联正常算税的个税档案TF900，请重新选择。",
                out.getJSONObject("result").getJSONObject("rowErrors").getJSONArray("7").getString(0));
        JSONArray saved = out.getJSONObject("written").getJSONArray("hsas_taxfiletmp");
        assertEquals(1, saved.size());
        assertEquals("TF001", saved.getJSONObject(0).getString("number"));
    }

    @Test
    void aRowNeedsAnEnabledRegionAndOneUnusedSalaryFileOfTheSamePersonAndRegionWhichAlsoPicksAnAmbiguousPerson() throws Exception {
        JSONObject out = Jobs.run("/jobs/i/taxfile-rules.json", "call:host.SheetImport#run", "/jobs/i/taxfile-rules-args.json");
        JSONObject errors = out.getJSONObject("result").getJSONObject("rowErrors");
        // Rows 4 to 9 hit the person, region, repeated salary file, empty number and disabled tax
        // service rules. Each row reports its first message at index 0.
        assertEquals("薪资档案的人员编码E001与个税人员编码E002不匹配，请修改。", errors.getJSONArray("4").getString(0));
        assertEquals("个税管理属地“HK”与薪资档案的发薪管理属地“CN”不一致，请修改。", errors.getJSONArray("5").getString(0));
        assertEquals("Excel中已存在发薪档案编号为“SF003”的数据，请勿重复使用。", errors.getJSONArray("7").getString(0));
        assertEquals("发薪档案编号不能为空，请修改。", errors.getJSONArray("8").getString(0));
        assertEquals("国家/地区“Macau”没有启用个税云服务，无法导入该国家/地区的人员个税档案。", errors.getJSONArray("9").getString(0));
        JSONArray saved = out.getJSONObject("written").getJSONArray("hsas_taxfiletmp");
        // Only TF013 is saved, for person 14.
        assertEquals(1, saved.size());
        assertEquals("TF013", saved.getJSONObject(0).getString("number"));
        assertEquals(14L, saved.getJSONObject(0).getJSONObject("person").getLongValue("id"));
    }
}
