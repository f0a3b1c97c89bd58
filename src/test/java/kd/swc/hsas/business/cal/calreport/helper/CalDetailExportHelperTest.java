/*
 * Exercises the detail and message exports, which write an xlsx workbook and record their progress
 * in the app cache. Each export's progress entry is found by its download key. A finished export
 * shows progress 100.0, and the entry's url is a local file path that is opened with POI to check
 * the sheet's cells. The third test cancels a calculation first, then exports on a thread pool and
 * waits for the pool to go idle before reading the file.
 */
package kd.swc.hsas.business.cal.calreport.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import host.Jobs;
import kd.bos.context.RequestContext;
import kd.bos.form.StandInFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.cal.service.CalTableCalService;
import kd.swc.hsas.common.constants.CalTableExportProgressConstants;
import kd.swc.hsas.common.vo.CalTableExportProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;

class CalDetailExportHelperTest {

    @Test
    void exportsTheRecordsDetailsToAWorkbook() throws Exception {
        Jobs.run("/jobs/d/caldetailexport.json", "call:" + CalDetailExportHelper.class.getName() + "#mutiThreadExport",
            "/jobs/d/caldetailexport-args.json");
        // The progress record is stored under the download key passed in the args file, here
        // "dl-1", in the export progress cache region.
        CalTableExportProgressInfo progress = SWCAppCache.get(CalTableExportProgressConstants.CACHE_REGION)
            .get("dl-1", CalTableExportProgressInfo.class);
        assertEquals(100.0, progress.getProgress());
        try (InputStream in = Files.newInputStream(Paths.get(progress.getUrl()));
             XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheet("caldetail");
            // getLastRowNum is zero-based, so 2 means a header row plus two detail rows.
            assertEquals(2, sheet.getLastRowNum());
            assertEquals("File no", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("SF-002", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals("Bob", sheet.getRow(2).getCell(1).getStringCellValue());
            // Status and failure reason are written as display text: the failed second person
            // shows 失败 (failed) with reason 计算失败 (calculation failed), and the first shows 成功
            // (succeeded).
            assertEquals("失败", sheet.getRow(2).getCell(2).getStringCellValue());
            assertEquals("计算失败", sheet.getRow(2).getCell(3).getStringCellValue());
            assertEquals("成功", sheet.getRow(1).getCell(2).getStringCellValue());
        }
    }

    @Test
    void exportsTheCalMessagesOfTheFilterSortedByFileThenIndex() throws Exception {
        Jobs.run("/jobs/d/caldetailexport.json", "call:" + CalDetailExportHelper.class.getName() + "#exportCalMessageData",
            "/jobs/d/calmessageexport-args.json");
        CalTableExportProgressInfo progress = SWCAppCache.get(CalTableExportProgressConstants.CACHE_REGION)
            .get("dl-2", CalTableExportProgressInfo.class);
        assertEquals(100.0, progress.getProgress());
        try (InputStream in = Files.newInputStream(Paths.get(progress.getUrl()));
             XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheet("calmessage");
            // There is a header row plus three message rows. They are sorted by file number first,
            // so SF-001's row comes before Bob's, and then by index, so "first" comes before
            // "second".
            assertEquals(3, sheet.getLastRowNum());
            assertEquals("Formula", sheet.getRow(0).getCell(2).getStringCellValue());
            assertEquals("SF-001", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("first", sheet.getRow(2).getCell(3).getStringCellValue());
            assertEquals("Bob", sheet.getRow(3).getCell(1).getStringCellValue());
            assertEquals("second", sheet.getRow(3).getCell(3).getStringCellValue());
        }
    }

    @Test
    void anExportAfterACancelShowsTheDetailsAsTheCancelLeftThem() throws Exception {
        // The cancel must run before the export, because the export reads the detail rows in the
        // state the cancel leaves them.
        Jobs.run("/jobs/d/cancelcal.json", "call:" + CalTableCalService.class.getName() + "#cancelCal",
            "/jobs/d/cancelcal-args.json");
        // A LinkedHashMap keeps insertion order, so calstatus becomes column 0 and failmsg becomes
        // column 1 of the sheet.
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("calstatus", "Status");
        headers.put("failmsg", "Reason");
        new CalDetailExportHelper().mutiThreadExport(RequestContext.get(), "caldetail", headers, 1,
            new QFilter[] {new QFilter("record.id", "=", 301L)}, new CountDownLatch(1), new StandInFormView(), 2, "dl-3");
        // mutiThreadExport hands its work to the thread pool, so the file and its url exist only
        // after the pool is idle. The wait is capped at 120000 ms.
        ThreadPools.awaitIdle(120000L);
        String url = SWCAppCache.get(CalTableExportProgressConstants.CACHE_REGION)
            .get("dl-3", CalTableExportProgressInfo.class).getUrl();
        try (InputStream in = Files.newInputStream(Paths.get(url)); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheet("caldetail");
            assertEquals(2, sheet.getLastRowNum());
            for (int row = 1; row <= 2; row++) {
                assertEquals("", sheet.getRow(row).getCell(0).getStringCellValue()); // state '4' has no text
                // After the cancel, the reason cell holds a single space rather than an empty
                // string.
                assertEquals(" ", sheet.getRow(row).getCell(1).getStringCellValue());
            }
        }
    }
}
