/*
 * Runs whole salary file sheet imports through host.SheetImport. The four arguments are the
 * entity-rel method, the import plugin, the data task and the xlsx path. The progress counters
 * come back as strings and saved rows come back under "written".
 */
package kd.swc.hsas.business.dataport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class PersonImportSheetHandlerTest {

    private static final String DATA = "/jobs/i/salaryfile-import.json";

    @Test
    void savesTheRowsOfTheSheetThatPassAndCountsTheOthers() throws Exception {
        JSONObject out = Jobs.run(DATA, "call:host.SheetImport#run", "/jobs/i/salaryfile-import-args.json");
        JSONObject progress = out.getJSONObject("result").getJSONObject("progress");
        // Two rows are saved and two are refused, which the test names as the rows that fail
        // checks.
        assertEquals("2", progress.getString("importedcount"));
        assertEquals("2", progress.getString("importerrorcount"));
        JSONArray files = out.getJSONObject("written").getJSONArray("hsas_salaryfile");
        assertEquals(2, files.size());
        assertEquals("E001", files.getJSONObject(0).getJSONObject("employee").getString("empnumber"));
        // The second saved file is in status A.
        assertEquals("A", files.getJSONObject(1).getString("status"));
    }

    @Test
    void aTrailingNoteRowIsNotImportedAndTheRowsBeforeItAreSaved() throws Exception {
        JSONObject out = Jobs.runWith(DATA, "call:host.SheetImport#run", "[\"getSalaryFileImportEntityRel\", "
                + "\"kd.swc.hsas.business.dataport.SalaryFileImportPlugin\", "
                + "\"kd.swc.hsas.business.dataport.SalaryFileImportDataTask\", \"/jobs/i/salaryfile-note.xlsx\"]");
        JSONObject progress = out.getJSONObject("result").getJSONObject("progress");
        // Progress reaches 100 and one row is counted, so the trailing note row is neither
        // imported nor counted as imported.
        assertEquals("100", progress.getString("importprogress"));
        assertEquals("1", progress.getString("importedcount"));
        assertEquals("E001", out.getJSONObject("written").getJSONArray("hsas_salaryfile").getJSONObject(0)
                .getJSONObject("employee").getString("empnumber"));
    }

    @Test
    void rejectsASheetMadeForAnotherEntity() throws Exception {
        // The tax-template rel and plugin are paired with the salary-file sheet. The parse error
        // names the sheet's own entity, nothing is counted, and no hsas_taxfiletmp row is written.
        JSONObject out = Jobs.runWith(DATA, "call:host.SheetImport#run", "[\"getTaxTempImportEntityRel\", "
                + "\"kd.swc.hsas.business.dataport.salaryfile.TaxFileImportPlugin\", "
                + "\"kd.swc.hsas.business.dataport.SalaryFileImportDataTask\", \"/jobs/i/salaryfile-import.xlsx\"]");
        assertTrue(out.getJSONObject("result").getString("parseError").contains("hsas_salaryfile"));
        assertEquals("0", out.getJSONObject("result").getJSONObject("progress").getString("importedcount"));
        assertTrue(!out.getJSONObject("written").containsKey("hsas_taxfiletmp"));
    }
}
