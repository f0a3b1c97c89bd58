package kd.swc.hsas.business.bankoffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;
import kd.swc.hsbp.common.cache.SWCAppCache;

class BankOfferHelperTest {

    @Test
    void failureFileHasOneColumnPerFieldAndOneRowPerFailedDetail() throws Exception {
        Jobs.run("/jobs/j/errorfile.json", "call:" + BankOfferHelper.class.getName() + "#errorExcelExport",
                "/jobs/j/errorfile-args.json");
        String url = SWCAppCache.get("SWC_BANKOFFER_rec-1").get("failDetailUrl", String.class);
        try (Workbook wb = WorkbookFactory.create(new File(url))) {
            Sheet sheet = wb.getSheetAt(0);
            DataFormatter text = new DataFormatter();
            Row head = sheet.getRow(0);
            assertEquals(27, head.getLastCellNum());
            assertEquals("姓名|工号|错误信息", text.formatCellValue(head.getCell(0)) + "|" + text.formatCellValue(head.getCell(1))
                    + "|" + text.formatCellValue(head.getCell(26)));
            assertEquals(2, sheet.getLastRowNum());
            assertEquals("周八|E006|美元|2", text.formatCellValue(sheet.getRow(2).getCell(0)) + "|"
                    + text.formatCellValue(sheet.getRow(2).getCell(1)) + "|" + text.formatCellValue(sheet.getRow(2).getCell(17))
                    + "|" + text.formatCellValue(sheet.getRow(2).getCell(15)));
            assertEquals("2026-11-30", text.formatCellValue(sheet.getRow(1).getCell(14)));
        }
        Jobs.runWith("/jobs/j/errorfile.json", "call:" + BankOfferHelper.class.getName() + "#errorExcelExport", "[[], \"rec-1\"]");
        assertNull(SWCAppCache.get("SWC_BANKOFFER_rec-1").get("failDetailUrl", String.class));
    }

    @Test
    void payDetailFieldMapListsExportAndPersonFields() throws Exception {
        JSONObject result = Jobs.run("/jobs/j/fieldmap.json", "call:" + BankOfferHelper.class.getName() + "#getPayDetailFieldMap",
                "/jobs/j/fieldmap-args.json").getJSONObject("result");
        assertEquals(8, result.size());
        assertEquals("收款银行", result.getString("agentpaybank.name"));
        assertEquals("工号", result.getString("number"));
    }
}
