/*
 * Runs mutiThreadExport for the verify-detail export and reads the outcome from the progress entry
 * cached under dl-1 in the CalTableExportProgressConstants region. The progress must reach 100 and
 * its url must open as a workbook. The first sheet should hold a header row and three data rows: a
 * Reason header in column 5, a name in the first data row and a reason text in the second.
 */
package kd.swc.hsas.business.importtaskguide.export;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.file.Files;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import host.Jobs;
import kd.bos.fileservice.FileServiceFactory;
import kd.swc.hsas.common.constants.CalTableExportProgressConstants;
import kd.swc.hsas.common.vo.CalTableExportProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;

class MigrationDetailExportHelperTest {

    @Test
    void writesOneTranslatedRowPerKnownVerifyDetailAndPublishesTheFile() throws Exception {
        Jobs.run("/jobs/n/verifyexport.json", "call:" + MigrationDetailExportHelper.class.getName()
                + "#mutiThreadExport", "/jobs/n/verifyexport-args.json");
        CalTableExportProgressInfo progress = SWCAppCache.get(CalTableExportProgressConstants.CACHE_REGION)
                .get("dl-1", CalTableExportProgressInfo.class);
        // Progress is stored as a double, so the expected value is written as 100d.
        assertEquals(100d, progress.getProgress());
        try (InputStream in = Files.newInputStream(FileServiceFactory.resolve(progress.getUrl()));
                XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            // A last row index of 3 means a header row plus three data rows.
            assertEquals(3, sheet.getLastRowNum());
            assertEquals("Reason", sheet.getRow(0).getCell(5).getStringCellValue());
            assertEquals("Dee", sheet.getRow(1).getCell(2).getStringCellValue());
            assertEquals("期间不存在。", sheet.getRow(2).getCell(5).getStringCellValue());
        }
    }
}
