/*
 * Checks that exportExcelTemplate records a download whose file, resolved through
 * FileServiceFactory and opened with POI, has the expected header texts in its second row. An
 * unknown migration template id 99 must record an error notification instead.
 */
package kd.swc.hsas.business.importtaskguide;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.file.Files;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import host.Jobs;
import kd.bos.fileservice.FileServiceFactory;

class ImportTaskGuideExportServiceTest {

    private static final String ENTRY = "call:" + ImportTaskGuideExportService.class.getName() + "#exportExcelTemplate";

    @Test
    void downloadsATemplateWithTheFixedAndItemColumnsOfTheMigrationTemplate() throws Exception {
        JSONArray recorded = Jobs.runWith("/jobs/n/histimport.json", ENTRY, "[{\"customParams\": {\"migrationtplId\": 41,"
                + " \"writetasktype\": \"2\", \"importTaskId\": 1}}]").getJSONArray("recorded");
        // The first recorded entry is "download: " followed by the file url, so the prefix is cut
        // off before the url is resolved.
        String url = recorded.getString(0).substring("download: ".length());
        try (InputStream in = Files.newInputStream(FileServiceFactory.resolve(url));
                XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            // Row index 1 holds the headers; cells 1 and 5 are fixed columns and cell 12 carries
            // the item name Base pay.
            Row head = workbook.getSheetAt(0).getRow(1);
            assertEquals("*薪资核算组", head.getCell(1).getStringCellValue());
            assertEquals("支付日期(yyyy-MM-dd)", head.getCell(5).getStringCellValue());
            assertEquals("Base pay", head.getCell(12).getStringCellValue());
        }
        JSONArray unknown = Jobs.runWith("/jobs/n/histimport.json", ENTRY, "[{\"customParams\": {\"migrationtplId\": 99,"
                + " \"writetasktype\": \"2\", \"importTaskId\": 1}}]").getJSONArray("recorded");
        // For template 99 the only thing recorded is the error notification text.
        assertEquals("showErrorNotification: 下载导入模板失败。", unknown.getString(0));
    }
}
