/*
 * Runs parseAndCheckExcelData on uploaded workbooks and checks both outcomes of an import. Valid
 * rows are saved as temporary data. The rest go into an error workbook whose url and failure count
 * sit in SWCAppCache under import_cache_ plus the returned cacheKey. Each test first copies its
 * workbook from the test resources to the path FileServiceFactory resolves, so the file exists
 * there before the run. The first test covers a six-row history import; the second a common import
 * whose rows must match an existing task, organization, group and scene the user may use.
 */
package kd.swc.hsas.business.importtaskguide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;
import kd.bos.fileservice.FileServiceFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

class ImportTaskGuideImportServiceTest {

    @Test
    void savesTheValidRowsOfTheSheetAndListsTheOthersInTheErrorFile() throws Exception {
        Path upload = FileServiceFactory.resolve("jobs/n/histimport.xlsx");
        // Files.copy does not create parent folders, so they are created first; REPLACE_EXISTING
        // lets the test run again over an earlier copy.
        Files.createDirectories(upload.getParent());
        try (InputStream in = getClass().getResourceAsStream("/jobs/n/histimport.xlsx")) {
            Files.copy(in, upload, StandardCopyOption.REPLACE_EXISTING);
        }
        JSONObject out = Jobs.run("/jobs/n/histimport.json", "call:" + ImportTaskGuideImportService.class.getName()
                + "#parseAndCheckExcelData", "/jobs/n/histimport-args.json");
        // totalCount comes back as text; of the six rows read, two are saved and the import task's
        // count is set to 2.
        assertEquals("6", out.getJSONObject("result").getString("totalCount"));
        JSONArray saved = out.getJSONObject("written").getJSONArray("hsas_temporarydata");
        assertEquals(2, saved.size());
        assertEquals(701L, saved.getJSONObject(0).getLongValue("adminorg"));
        assertEquals("6000.50", saved.getJSONObject(1).getJSONArray("itementry").getJSONObject(0).getString("itemvalue"));
        assertEquals(2, out.getJSONObject("written").getJSONArray("hsas_importtask").getJSONObject(0).getIntValue("count"));

        ISWCAppCache cache = SWCAppCache.get("import_cache_" + out.getJSONObject("result").getString("cacheKey"));
        // The other four rows are counted as failures: six read minus two saved.
        assertEquals(4, cache.get("failCount", Integer.class).intValue());
        try (InputStream in = Files.newInputStream(FileServiceFactory.resolve(cache.get("fileUrl", String.class)));
                XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            // getLastRowNum is zero-based, so 5 means rows 0 to 5. Rows 0 and 1 come before the
            // data, leaving four error rows from index 2, each with its reason in the first cell.
            assertEquals(5, sheet.getLastRowNum());
            StringBuilder reasons = new StringBuilder();
            for (int row = 2; row <= 5; row++) {
                reasons.append(sheet.getRow(row).getCell(0).getStringCellValue()).append('|');
            }
            // Reasons are matched by substring on the joined text, which is also the failure
            // message, so a mismatch shows every reason.
            assertTrue(reasons.toString().contains("姓名"), reasons.toString());
            assertTrue(reasons.toString().contains("组织不匹配"), reasons.toString());
            assertTrue(reasons.toString().contains("数据格式填写错误"), reasons.toString());
            assertTrue(reasons.toString().contains("工号不存在"), reasons.toString());
        }
    }

    @Test
    void commonImportKeepsOnlyRowsOfAnExistingTaskOfTheOrgWhoseGroupAndSceneTheUserMayUse() throws Exception {
        Path upload = FileServiceFactory.resolve("jobs/n/commonimport.xlsx");
        Files.createDirectories(upload.getParent());
        try (InputStream in = getClass().getResourceAsStream("/jobs/n/commonimport.xlsx")) {
            Files.copy(in, upload, StandardCopyOption.REPLACE_EXISTING);
        }
        JSONObject out = Jobs.run("/jobs/n/commonimport.json", "call:" + ImportTaskGuideImportService.class.getName()
                + "#parseAndCheckExcelData", "/jobs/n/commonimport-args.json");
        JSONArray saved = out.getJSONObject("written").getJSONArray("hsas_temporarydata");
        assertEquals(1, saved.size());
        assertEquals("E001", saved.getJSONObject(0).getString("empnumber"));
        // The one saved row, employee E001, gets payroll group 601 and payroll scene 611.
        assertEquals(601L, saved.getJSONObject(0).getLongValue("payrollgroup"));
        assertEquals(611L, saved.getJSONObject(0).getLongValue("payrollscene"));
        ISWCAppCache cache = SWCAppCache.get("import_cache_" + out.getJSONObject("result").getString("cacheKey"));
        try (InputStream in = Files.newInputStream(FileServiceFactory.resolve(cache.get("fileUrl", String.class)));
                XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            StringBuilder reasons = new StringBuilder();
            for (int row = 2; row <= sheet.getLastRowNum(); row++) {
                reasons.append(sheet.getRow(row).getCell(0).getStringCellValue()).append('|');
            }
            // Data starts at index 2, so the last index minus one gives the count of error rows,
            // five here, one for each reason checked below.
            assertEquals(5, sheet.getLastRowNum() - 1, reasons.toString());
            // Each reason must appear somewhere in the joined text; their order in the sheet is
            // not checked.
            for (String reason : new String[] {"请填写“薪资核算任务”", "请填写“姓名”", "薪资核算任务不存在",
                "薪资核算组与算发薪管理组织不匹配", "您没有该薪资核算场景的数据权限"}) {
                assertTrue(reasons.toString().contains(reason), reasons.toString());
            }
        }
    }
}
