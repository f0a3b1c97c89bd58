/*
 * Drives CalResultCoverServiceImpl methods through Jobs by appending "#method" to one entry
 * prefix. The tests read "written" rows per entity, the "arguments" array the run reports, and
 * "recorded" UI calls. In "arguments", index 1 holds the person ids to recalculate, index 8 the
 * rejected import rows, and index 10 a map whose key "1" repeats those ids. The recalculation-list
 * test calls removeCacheDataByIdList first and then queries getNeedRecalPersonIdList on a fresh
 * instance, so it depends on state held outside the instance.
 */
package kd.swc.hsas.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class CalResultCoverServiceImplTest {

    private static final String SERVICE = "call:" + CalResultCoverServiceImpl.class.getName();

    @Test
    void importSavesValidCoverValuesAndReportsBadRows() throws Exception {
        // Three valid cover values are saved, and one operation log is written for each.
        JSONObject out = Jobs.run("/jobs/e/resultcover.json", SERVICE + "#doSaveImportResultCoverData",
            "/jobs/e/resultcover-args.json");
        JSONArray covers = out.getJSONObject("written").getJSONArray("hsas_calresultcoverdata");
        assertEquals(3, covers.size());
        assertEquals("5200.00", covers.getJSONObject(0).getString("itemvalue"));
        assertEquals(3, out.getJSONObject("written").getJSONArray("hsas_resultcoveroplog").size());
        JSONArray args = out.getJSONArray("arguments");
        assertEquals("[201,202]", args.getJSONArray(1).toJSONString());
        JSONArray errors = args.getJSONArray(8);
        assertEquals(3, errors.size());
        // The first error message quotes the bad value "abc" from its row.
        assertTrue(errors.getJSONObject(0).getString("errMsg").contains("abc"));
        // The third rejected row is identified by its file number SF-999.
        assertEquals("SF-999", errors.getJSONObject(2).getString("fileNumber"));
        // The same two persons appear under key "1" of the map at index 10.
        assertEquals("[201,202]", args.getJSONObject(10).getJSONArray("1").toJSONString());
    }

    @Test
    void saveAndRecalculateHandsTheCoveredPersonsToTheEngine() throws Exception {
        // A calrecord for version V1 is written, counting 2 persons and 1 salary item.
        JSONObject written = Jobs.run("/jobs/e/resultcover-recal.json", SERVICE + "#doSaveAndReCal",
            "/jobs/e/resultcover-recal-args.json").getJSONObject("written");
        assertEquals("V1", written.getJSONArray("hsas_calrecord").getJSONObject(0).getString("calversionno"));
        assertEquals(2, written.getJSONArray("hsas_calrecord").getJSONObject(0).getIntValue("totalcount"));
        assertEquals(1, written.getJSONArray("hsas_calrecord").getJSONObject(0).getIntValue("salaryitemcount"));
        // The calrecord id is generated during the run, so it is spliced into the expected
        // remote-call arguments: task 101, that id, "preTaxCal", true.
        assertEquals("[101,100001,\"preTaxCal\",true]".replace("100001",
            written.getJSONArray("hsas_calrecord").getJSONObject(0).getString("id")),
            written.getJSONArray("standin_remotecall").getJSONObject(0).getString("args"));
    }

    @Test
    void removedFilesLeaveTheRecalculationListAndOperationLogsAreSaved() throws Exception {
        // Removes SF-001 for version V1, task 101 and type "2"; the next line depends on this
        // having run first.
        Jobs.runWith("/jobs/e/resultcover-recal.json", SERVICE + "#removeCacheDataByIdList",
            "[\"V1\", 101, \"2\", [\"SF-001\"]]");
        // After the removal, only person 202 stays in the list for task 101 and type "2".
        assertEquals("[202]", new CalResultCoverServiceImpl().getNeedRecalPersonIdList(101L, "2").toString());
        // One log row is written per message, in the order given.
        JSONArray logs = Jobs.runWith("/jobs/e/resultcover-recal.json", SERVICE + "#saveOpLogData",
            "[[\"Base pay of SF-001 covered\", \"Bonus of SF-002 covered\"], 101, \"2\"]")
            .getJSONObject("written").getJSONArray("hsas_calitemoperatelog");
        assertEquals(2, logs.size());
        assertEquals("Bonus of SF-002 covered", logs.getJSONObject(1).getString("opcontent"));
    }

    @Test
    void withTaxCalculationEachPersonCheckRejectsItsRowAndOnlyValidPersonsAreRecalculated() throws Exception {
        JSONObject out = Jobs.run("/jobs/e/resultcover.json", SERVICE + "#doSaveImportResultCoverData",
            "/jobs/e/resultcover-tax-args.json");
        JSONArray args = out.getJSONArray("arguments");
        // Under tax calculation, only person 203 passes every check and is recalculated.
        assertEquals("[203]", args.getJSONArray(1).toJSONString());
        JSONArray errors = args.getJSONArray(8);
        assertEquals(5, errors.size());
        // Errors follow input order: a missing required field, a name mismatch, an employee-number
        // problem, then SF-004 and SF-005, the last refused because its calculation status does
        // not allow covering.
        assertTrue(errors.getJSONObject(0).getString("errMsg").contains("必填"));
        assertTrue(errors.getJSONObject(1).getString("errMsg").contains("姓名不匹配"));
        assertTrue(errors.getJSONObject(2).getString("errMsg").contains("工号"));
        assertEquals("SF-004", errors.getJSONObject(3).getString("fileNumber"));
        assertEquals("SF-005", errors.getJSONObject(4).getString("fileNumber"));
        assertTrue(errors.getJSONObject(4).getString("errMsg").contains("核算状态不允许覆盖"));
        // The one cover row saved belongs to person 203.
        assertEquals(203L, out.getJSONObject("written").getJSONArray("hsas_calresultcoverdata").getJSONObject(0)
            .getLongValue("calperson"));
    }

    @Test
    void templateListsOnlyCoverableItemsAndImportRejectsRepeatedItemTitles() throws Exception {
        // exportExcelTemplate records a download message, and the file path starts at its first
        // '/'.
        String download = Jobs.runWith("/jobs/e/resultcover.json", SERVICE + "#exportExcelTemplate",
            "[{\"customParams\": {\"caltaskid\": 101}}, true]").getJSONArray("recorded").getString(0);
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(download.substring(download.indexOf('/'))))) {
            // Row 0 holds the task name in column 1, and row 2 the titles: four fixed columns,
            // then items.
            assertEquals("Jan payroll", wb.getSheetAt(0).getRow(0).getCell(1).getStringCellValue());
            Row head = wb.getSheetAt(0).getRow(2);
            assertEquals("*档案编号", head.getCell(0).getStringCellValue());
            assertEquals("备注", head.getCell(3).getStringCellValue());
            assertEquals("Base pay", head.getCell(4).getStringCellValue());
            assertEquals("Bonus", head.getCell(5).getStringCellValue());
            // A last cell number of 6 means only the two coverable items get columns.
            assertEquals(6, head.getLastCellNum());
            // The second sheet lists calculation statuses, one of which is expected at row 4.
            assertEquals("计算完成（未锁定）", wb.getSheetAt(1).getRow(4).getCell(0).getStringCellValue());
        }
        // Each sheet row is a map from column index to text; %s fills column 5, the second item
        // title.
        String sheet = "[{\"0\": \"核算任务名称\"}, {\"0\": \"template\"}, "
            + "{\"0\": \"*档案编号\", \"3\": \"备注\", \"4\": \"Base pay\", \"5\": \"%s\"}]";
        assertTrue(Jobs.runWith("/jobs/e/resultcover.json", SERVICE + "#checkExcelTemplate",
            "[" + String.format(sheet, "Bonus") + ", 101]").getBooleanValue("result"));
        // Repeating "Base pay" in column 5 duplicates an item title, so the check fails.
        assertFalse(Jobs.runWith("/jobs/e/resultcover.json", SERVICE + "#checkExcelTemplate",
            "[" + String.format(sheet, "Base pay") + ", 101]").getBooleanValue("result"));
    }

    @Test
    void prorationRowsCoverTheirSegmentAndItemsNotCoverableAreRejected() throws Exception {
        JSONObject out = Jobs.run("/jobs/e/resultcover.json", SERVICE + "#doSaveImportResultCoverData",
            "/jobs/e/resultcover-prorate-args.json");
        JSONObject cover = out.getJSONObject("written").getJSONArray("hsas_proratecoverdata").getJSONObject(0);
        assertEquals(7001L, cover.getLongValue("salaryitem"));
        // The proration cover row stores the segment's start and end dates, 2024-03-01 to
        // 2024-03-15.
        assertEquals("2024-03-01 00:00:00", cover.getString("startdate"));
        assertEquals("2024-03-15 00:00:00", cover.getString("enddate"));
        JSONArray args = out.getJSONArray("arguments");
        assertEquals("[201]", args.getJSONArray(1).toJSONString());
        // "Net pay" is not coverable, so its row is rejected and only person 201 is recalculated.
        assertTrue(args.getJSONArray(8).getJSONObject(0).getString("errMsg").contains("Net pay"));
    }
}
