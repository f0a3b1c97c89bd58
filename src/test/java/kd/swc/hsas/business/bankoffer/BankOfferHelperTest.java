/*
 * Tests the BankOfferHelper parts of a bank-offer export: the failure workbook, the pay-detail
 * field map, the error for a pay bank without a template, tag translation and fixed-length
 * padding. The failure export publishes its file location through SWCAppCache under a key built
 * from the record id. The test reads the path from there and opens the workbook with Apache POI. A
 * second export with no failures clears that entry.
 */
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

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;
import kd.swc.hsbp.common.cache.SWCAppCache;

class BankOfferHelperTest {

    @Test
    void failureFileHasOneColumnPerFieldAndOneRowPerFailedDetail() throws Exception {
        Jobs.run("/jobs/j/errorfile.json", "call:" + BankOfferHelper.class.getName() + "#errorExcelExport",
                "/jobs/j/errorfile-args.json");
        // The cache region is SWC_BANKOFFER_ followed by the record id that the export received as
        // its second argument.
        String url = SWCAppCache.get("SWC_BANKOFFER_rec-1").get("failDetailUrl", String.class);
        try (Workbook wb = WorkbookFactory.create(new File(url))) {
            Sheet sheet = wb.getSheetAt(0);
            DataFormatter text = new DataFormatter();
            Row head = sheet.getRow(0);
            // getLastCellNum is one past the last index, so 27 means columns 0 to 26, with the
            // error column last.
            assertEquals(27, head.getLastCellNum());
            assertEquals("姓名|工号|错误信息", text.formatCellValue(head.getCell(0)) + "|" + text.formatCellValue(head.getCell(1))
                    + "|" + text.formatCellValue(head.getCell(26)));
            // getLastRowNum is zero-based, so 2 means a header row plus two failed details.
            assertEquals(2, sheet.getLastRowNum());
            assertEquals("周八|E006|美元|2", text.formatCellValue(sheet.getRow(2).getCell(0)) + "|"
                    + text.formatCellValue(sheet.getRow(2).getCell(1)) + "|" + text.formatCellValue(sheet.getRow(2).getCell(17))
                    + "|" + text.formatCellValue(sheet.getRow(2).getCell(15)));
            // Read through DataFormatter, so the date is checked in its displayed form.
            assertEquals("2026-11-30", text.formatCellValue(sheet.getRow(1).getCell(14)));
        }
        // The same record id with an empty failure list writes no file and removes failDetailUrl
        // from the cache.
        Jobs.runWith("/jobs/j/errorfile.json", "call:" + BankOfferHelper.class.getName() + "#errorExcelExport", "[[], \"rec-1\"]");
        assertNull(SWCAppCache.get("SWC_BANKOFFER_rec-1").get("failDetailUrl", String.class));
    }

    @Test
    void payDetailFieldMapListsExportAndPersonFields() throws Exception {
        JSONObject result = Jobs.run("/jobs/j/fieldmap.json", "call:" + BankOfferHelper.class.getName() + "#getPayDetailFieldMap",
                "/jobs/j/fieldmap-args.json").getJSONObject("result");
        // Eight entries, keyed by field path such as agentpaybank.name or number, each mapped to
        // its display name.
        assertEquals(8, result.size());
        assertEquals("收款银行", result.getString("agentpaybank.name"));
        assertEquals("工号", result.getString("number"));
    }

    private static final String HELPER = "call:" + BankOfferHelper.class.getName() + "#";

    @Test
    void payBankErrorTellsNotExportedOnlyWhenNoBankAndNoAcctExportIsOff() throws Exception {
        // The third argument is a list filled in place, so the errors are read back from the
        // arguments.
        JSONArray withCate = Jobs.run("/jobs/j/errorfile.json", HELPER + "isNotSamePayBank", "/jobs/j/paybank-args.json")
                .getJSONArray("arguments").getJSONArray(2);
        assertEquals(1, withCate.size());
        assertEquals("发放明细的付款银行类别（ICBC）未指定银行报盘模板，导出失败。", withCate.getJSONObject(0).getString("errorMsg"));
        assertEquals("Ann|SF-1", withCate.getJSONObject(0).getString("personName") + "|"
                + withCate.getJSONObject(0).getString("salaryFileNumber"));
        // Detail 6 has no pay bank; the first argument toggles exporting details without payment
        // info. With false, the not-exported message is given. With true, the missing-template
        // message is given with a blank bank category.
        String noBank = "[%s, {\"$entity\": \"hsas_paydetail\", \"id\": 6}, []]";
        assertEquals("本次报盘不导出无付款信息的发放明细。", Jobs.runWith("/jobs/j/errorfile.json", HELPER + "isNotSamePayBank",
                String.format(noBank, "false")).getJSONArray("arguments").getJSONArray(2).getJSONObject(0).getString("errorMsg"));
        assertEquals("发放明细的付款银行类别（ ）未指定银行报盘模板，导出失败。", Jobs.runWith("/jobs/j/errorfile.json",
                HELPER + "isNotSamePayBank", String.format(noBank, "true")).getJSONArray("arguments").getJSONArray(2)
                .getJSONObject(0).getString("errorMsg"));
    }

    @Test
    void tagsTurnBetweenDisplayNamesAndFieldsByTheChosenRuleMap() throws Exception {
        // The two flags choose the rule map. In the first call two display-name tags become field
        // names, while a tag that map lacks stays as written. In the second call field tags become
        // display names, and the unknown {x} is kept.
        assertEquals("{payrolldate}_{totalnum}_{收款币种总金额}", Jobs.runWith("/jobs/j/errorfile.json", HELPER + "extractMessage",
                "[\"{薪资所属年月}_{总笔数}_{收款币种总金额}\", true, true]").getString("result"));
        assertEquals("{收款币种总金额}-{支付主体.名称}{x}", Jobs.runWith("/jobs/j/errorfile.json", HELPER + "extractMessage",
                "[\"{totalamount}-{paysubjecthis}{x}\", false, false]").getString("result"));
    }

    @Test
    void fixedLengthFieldsArePaddedLeftOrRightCountingChineseAsTwo() throws Exception {
        // Args are text, mode, width and pad character. Mode 1 pads on the left, and the two
        // Chinese characters count as 4 of width 6, so two zeros go in front. Mode 2 pads on the
        // right to width 5. Text longer than the width, as in mode 3 with width 4, comes back
        // unchanged.
        assertEquals("00张三", Jobs.runWith("/jobs/j/errorfile.json", HELPER + "swallowField", "[\"张三\", \"1\", 6, \"0\"]")
                .getString("result"));
        assertEquals("12###", Jobs.runWith("/jobs/j/errorfile.json", HELPER + "swallowField", "[\"12\", \"2\", 5, \"#\"]")
                .getString("result"));
        assertEquals("123456", Jobs.runWith("/jobs/j/errorfile.json", HELPER + "swallowField", "[\"123456\", \"3\", 4, \"0\"]")
                .getString("result"));
    }
}
