/*
 * Runs BankOfferExportService#checkPayDetailByBankOfferTpl through Jobs.run or Jobs.runWith, each
 * time with a job fixture and an argument fixture or inline JSON arguments. The returned "written"
 * object holds the rows the call persisted, grouped by entity: pay-detail statuses in
 * hsas_paydetail, and file paths and row counts in hsas_bankreportlog. The tests open the
 * referenced export files with POI, or read them as UTF-8 text. Progress counters and per-row
 * errors are read afterwards from the SWCAppCache region named SWC_BANKOFFER_ plus the record id
 * in the arguments, so the cache checks depend on the run having finished. TreeMaps give toString
 * comparisons a fixed order by id or file name, whatever order the rows were written in.
 */
package kd.swc.hsas.business.bankoffer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;
import kd.swc.hsas.common.dto.BankOfferBatchExportDTO;
import kd.swc.hsas.common.dto.BankOfferExportErrorDTO;
import kd.swc.hsas.common.dto.BankOfferProgressInfo;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

class BankOfferExportServiceTest {

    @Test
    void exportsExcelAndTextFilesPerTemplateAndReportsFailures() throws Exception {
        JSONObject out = Jobs.run("/jobs/j/export.json",
                "call:" + BankOfferExportService.class.getName() + "#checkPayDetailByBankOfferTpl", "/jobs/j/export-args.json");
        // Keyed by detail id in a TreeMap, so toString lists the ids in ascending order; if an id
        // were written twice, the last status wins.
        Map<Long, String> status = new TreeMap<>();
        for (Object row : out.getJSONObject("written").getJSONArray("hsas_paydetail")) {
            status.put(((JSONObject) row).getLong("id"), ((JSONObject) row).getString("bankofferstatus"));
        }
        // 1003 and 1006 end with a different status code from the other four. These are the two
        // rows whose errors are asserted from the cache below.
        assertEquals("{1001=3, 1002=3, 1003=1, 1004=3, 1005=3, 1006=1}", status.toString());

        // Keyed by the bare file name so the assertion does not depend on the directory; the full
        // path is kept so that the file can be opened.
        Map<String, String> files = new TreeMap<>();
        for (Object log : out.getJSONObject("written").getJSONArray("hsas_bankreportlog")) {
            String url = ((JSONObject) log).getString("bankofferurl");
            files.put(new File(url).getName(), url);
        }
        // One template produced a workbook whose name carries its row count (2 rows), and the
        // other produced a text file.
        assertEquals("[工行代发_2笔.xlsx, 建行代发.txt]", files.keySet().toString());
        try (Workbook wb = WorkbookFactory.create(new File(files.get("工行代发_2笔.xlsx")))) {
            Sheet sheet = wb.getSheetAt(0);
            // DataFormatter returns each cell as it is displayed, so the checks hold whether a
            // cell is stored as text or as a number.
            DataFormatter text = new DataFormatter();
            // Row 0 carries the count summary in column 2, row 1 the column titles starting at
            // column 1, and row 3 a data row with name, account and amount in columns 1 to 3.
            assertEquals("总笔数：2", text.formatCellValue(sheet.getRow(0).getCell(2)));
            assertEquals("户名", text.formatCellValue(sheet.getRow(1).getCell(1)));
            assertEquals("李四|6222000033334444|8000.00", text.formatCellValue(sheet.getRow(3).getCell(1)) + "|"
                    + text.formatCellValue(sheet.getRow(3).getCell(2)) + "|" + text.formatCellValue(sheet.getRow(3).getCell(3)));
        }
        // The summary line gives the count and the total, 6000 + 7000 = 13000.00, with no grouping
        // separator, while detail amounts use one (6,000.00). Fields are pipe-separated and every
        // line ends with CRLF.
        assertEquals("总笔数:2 总金额:13000.00\r\n账号|户名|金额\r\n6217000055556666|赵六|6,000.00\r\n6217000077778888|孙七|7,000.00\r\n",
                new String(Files.readAllBytes(new File(files.get("建行代发.txt")).toPath()), StandardCharsets.UTF_8));

        // The region suffix rec-1 is the record id taken from the argument fixture.
        ISWCAppCache cache = SWCAppCache.get("SWC_BANKOFFER_rec-1");
        BankOfferProgressInfo progress = cache.get("cache_bankreport_key", BankOfferProgressInfo.class);
        // finish 6 = success 4 + fail 2, matching the six detail ids above, of which four carry
        // the exported status.
        assertEquals("6/4/2", progress.getFinish() + "/" + progress.getSuccess() + "/" + progress.getFail());
        Map<Long, String> errors = new TreeMap<>();
        // Batch ids are listed under one key, and each batch DTO is stored under its own key built
        // from that id; errors are gathered across all batches, keyed by detail id.
        for (Object batchId : (java.util.List<?>) cache.get("SWC_BANKOFFER_BATCH_IDS", java.util.List.class)) {
            BankOfferBatchExportDTO batch = cache.get("SWC_BANKOFFER_BATCH_" + batchId, BankOfferBatchExportDTO.class);
            for (BankOfferExportErrorDTO error : batch.getExportErrorDTOS()) {
                errors.put(error.getId(), error.getErrorMsg());
            }
        }
        assertEquals(2, errors.size());
        // Both empty source fields of 1003 (account name and bank account) are reported in one
        // message, ahead of the single closing failure sentence.
        assertEquals("报盘明细字段“户名”的字段来源“账户名”值不能为空。报盘明细字段“账号”的字段来源“银行账号”值不能为空。文件导出失败。",
                errors.get(1003L));
        // 1006 fails because its payment currency (USD) differs from the template's currency
        // (RMB).
        assertEquals("发放明细的收款币种（美元）与报盘模板适用币种（人民币）不一致，文件导出失败。", errors.get(1006L));
    }

    @Test
    void amountLimitRejectsALargeRowAndSplitsTheRestIntoFiles() throws Exception {
        JSONObject written = Jobs.run("/jobs/j/export-limit.json",
                "call:" + BankOfferExportService.class.getName() + "#checkPayDetailByBankOfferTpl", "/jobs/j/export-limit-args.json")
                .getJSONObject("written");
        // Maps each file name to its dataamount, the number of rows it holds.
        Map<String, Integer> files = new TreeMap<>();
        for (Object log : written.getJSONArray("hsas_bankreportlog")) {
            files.put(new File(((JSONObject) log).getString("bankofferurl")).getName(), ((JSONObject) log).getInteger("dataamount"));
        }
        // The accepted rows are split across two files of 1 and 2 rows, and each file name carries
        // its own count.
        assertEquals("{工行代发_1笔.xlsx=1, 工行代发_2笔.xlsx=2}", files.toString());
        Map<Long, String> status = new TreeMap<>();
        for (Object row : written.getJSONArray("hsas_paydetail")) {
            status.put(((JSONObject) row).getLong("id"), ((JSONObject) row).getString("bankofferstatus"));
        }
        // Three ids carry the exported status, matching the 1 + 2 file rows, while only 1006
        // carries the other status.
        assertEquals("{1001=3, 1002=3, 1003=3, 1006=1}", status.toString());
    }

    @Test
    void customBlankAndPersonColumnsAreFilledAndAMissingCustomValueFailsItsRow() throws Exception {
        JSONObject written = Jobs.run("/jobs/j/export-custom.json",
                "call:" + BankOfferExportService.class.getName() + "#checkPayDetailByBankOfferTpl", "/jobs/j/export-custom-args.json")
                .getJSONObject("written");
        // Only the first log row is read, since this fixture produces a single file.
        String url = written.getJSONArray("hsas_bankreportlog").getJSONObject(0).getString("bankofferurl");
        // Custom columns: 明细编号 is filled from the detail number, 备用 stays blank (nothing between
        // the pipes), and 工号 holds the employee number. The total is 6000 + 5000 = 11000.00.
        assertEquals("总笔数:2 总金额:11000.00\r\n账号|户名|金额|明细编号|备用|工号\r\n6217000055556666|赵六|6,000.00|PD1004||E004\r\n"
                + "6217000099990000|周八|5,000.00|PD1007||E007\r\n", new String(Files.readAllBytes(new File(url).toPath()), StandardCharsets.UTF_8));
        ISWCAppCache cache = SWCAppCache.get("SWC_BANKOFFER_rec-2");
        // Only the first batch is inspected; both failed rows are expected in it.
        Object batchId = cache.get("SWC_BANKOFFER_BATCH_IDS", java.util.List.class).get(0);
        java.util.List<BankOfferExportErrorDTO> errors = cache.get("SWC_BANKOFFER_BATCH_" + batchId, BankOfferBatchExportDTO.class)
                .getExportErrorDTOS();
        // Errors keep their order, 1005 then 1008, and both fail on the same missing detail-number
        // value.
        assertEquals("[1005, 1008]", "[" + errors.get(0).getId() + ", " + errors.get(1).getId() + "]");
        assertEquals("报盘明细字段“明细编号”的字段来源“发放明细编号”值不能为空。文件导出失败。", errors.get(0).getErrorMsg());
        assertEquals(errors.get(0).getErrorMsg(), errors.get(1).getErrorMsg());
    }

    @Test
    void aBatchWhoseFileNameFieldDiffersAndAValueLongerThanItsColumnAreNotExported() throws Exception {
        JSONObject written = Jobs.run("/jobs/j/export-unique.json",
                "call:" + BankOfferExportService.class.getName() + "#checkPayDetailByBankOfferTpl", "/jobs/j/export-unique-args.json")
                .getJSONObject("written");
        // No report log is written at all, because neither batch produced a file.
        assertEquals(null, written.get("hsas_bankreportlog"));
        ISWCAppCache cache = SWCAppCache.get("SWC_BANKOFFER_rec-3");
        Map<Long, String> errors = new TreeMap<>();
        for (Object batchId : (java.util.List<?>) cache.get("SWC_BANKOFFER_BATCH_IDS", java.util.List.class)) {
            for (BankOfferExportErrorDTO error : cache.get("SWC_BANKOFFER_BATCH_" + batchId, BankOfferBatchExportDTO.class)
                    .getExportErrorDTOS()) {
                errors.put(error.getId(), error.getErrorMsg());
            }
        }
        // 1001 and 1002 share a batch whose payroll month differs between rows, so its file name
        // or header cannot be built and both rows fail. 1003 fails on its own, because its bank
        // account is longer than the 19-character column limit.
        String notUnique = "薪资所属年月：值不唯一，导致文件名或表头信息生成失败，文件导出失败。";
        assertEquals("{1001=" + notUnique + ", 1002=" + notUnique + ", 1003=报盘明细字段“账号”的字段来源“银行账号”值长度超过模板限制“19”。文件导出失败。}",
                errors.toString());
    }

    @Test
    void tabSeparatedTextPadsEveryColumnToTheNextTabStopPastItsWidestCell() throws Exception {
        // Reuses the export-unique job fixture with different arguments, selecting a tab-separated
        // template.
        String url = Jobs.run("/jobs/j/export-unique.json", "call:" + BankOfferExportService.class.getName()
                + "#checkPayDetailByBankOfferTpl", "/jobs/j/export-tab-args.json").getJSONObject("written")
                .getJSONArray("hsas_bankreportlog").getJSONObject(0).getString("bankofferurl");
        // The amount title 金额 is followed by two tabs, while data cells get one, because the
        // column must reach the tab stop past its widest cell, 10,000.50, not just past its title.
        // There is a count line but no total.
        assertEquals("总笔数:2\r\n户名\t金额\t\t\r\n张三\t10,000.50\t\r\n李四\t8,000.00\t\r\n",
                new String(Files.readAllBytes(new File(url).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    void textCellsShowPayrollMonthPeriodNameAndAmountCutByTheItemsRoundRule() throws Exception {
        String url = Jobs.run("/jobs/j/export-unique.json", "call:" + BankOfferExportService.class.getName()
                + "#checkPayDetailByBankOfferTpl", "/jobs/j/export-csv-args.json").getJSONObject("written")
                .getJSONArray("hsas_bankreportlog").getJSONObject(0).getString("bankofferurl");
        // The payroll month is formatted as year-month, the period shows its name, and amounts
        // carry no grouping separator; 10000.50 keeps two decimals under the item's rounding rule.
        assertEquals("所属年月,周期,金额\r\n2026-11,固定核算周期,10000.50\r\n2026-10,临时核算周期,8000.00\r\n",
                new String(Files.readAllBytes(new File(url).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    void whenNoDetailFitsTheChosenBankCategoryEveryoneFailsAndProgressStopsAndNoTemplateIsAnError() throws Exception {
        String entry = "call:" + BankOfferExportService.class.getName() + "#checkPayDetailByBankOfferTpl";
        // In these arguments, the chosen bank category matches none of the details.
        JSONObject written = Jobs.run("/jobs/j/export.json", entry, "/jobs/j/export-nobank-args.json").getJSONObject("written");
        // No detail status is written when every row fails.
        assertEquals(null, written.get("hsas_paydetail"));
        ISWCAppCache cache = SWCAppCache.get("SWC_BANKOFFER_rec-9");
        BankOfferProgressInfo progress = cache.get("cache_bankreport_key", BankOfferProgressInfo.class);
        // The progress record ends with 2 finished, 0 succeeded, 2 failed and 0 remaining,
        // together with status 2.
        assertEquals("2:2/0/2/0", progress.getStatus() + ":" + progress.getFinish() + "/" + progress.getSuccess() + "/"
                + progress.getFail() + "/" + progress.getRemain());
        Map<Long, String> errors = new TreeMap<>();
        // On this path, errors are stored as one JSON string under bankOfferExportError, not in
        // per-batch DTOs.
        for (Object error : JSON.parseArray(cache.get("bankOfferExportError", String.class))) {
            errors.put(((JSONObject) error).getLong("id"), ((JSONObject) error).getString("errorMsg"));
        }
        assertEquals("{1001=发放明细的付款银行类别（中国工商银行）未指定银行报盘模板，导出失败。, "
                + "1004=发放明细的付款银行类别（中国建设银行）未指定银行报盘模板，导出失败。}", errors.toString());

        // The inline arguments are: detail id 1001, an empty template list, record rec-10, a
        // form-id map and an empty map. With no template, the call records an error notification
        // and writes no details.
        JSONObject none = Jobs.runWith("/jobs/j/export.json", entry, "[[1001], [], \"rec-10\", {\"formId\": \"hsas_paydetail\"}, {}]");
        assertEquals("showErrorNotification: 处理异常，请联系系统管理员。", none.getJSONArray("recorded").getString(0));
        assertEquals(null, none.getJSONObject("written").get("hsas_paydetail"));
    }

    @Test
    void aNoAccountTemplateTakesOnlyDetailsWithoutABankAndASingleTemplateTakesEveryBankButRejectsTheRest() throws Exception {
        String entry = "call:" + BankOfferExportService.class.getName() + "#checkPayDetailByBankOfferTpl";
        Map<String, Integer> files = new TreeMap<>();
        // In the no-account arguments, a template marked for details without a bank takes only
        // such rows, while the others go to their bank's template.
        for (Object log : Jobs.run("/jobs/j/export.json", entry, "/jobs/j/export-noacct-args.json").getJSONObject("written")
                .getJSONArray("hsas_bankreportlog")) {
            files.put(new File(((JSONObject) log).getString("bankofferurl")).getName(), ((JSONObject) log).getInteger("dataamount"));
        }
        assertEquals("{工行代发_1笔.xlsx=1, 建行代发.txt=1}", files.toString());

        // A single template takes every bank's details, giving one 2-row file, while a detail
        // without payment information is rejected.
        JSONObject written = Jobs.run("/jobs/j/export.json", entry, "/jobs/j/export-single-args.json").getJSONObject("written");
        JSONObject log = written.getJSONArray("hsas_bankreportlog").getJSONObject(0);
        assertEquals("工行代发_2笔.xlsx", new File(log.getString("bankofferurl")).getName());
        assertEquals(2, written.getJSONArray("hsas_paydetail").size());
        // This error is read from the rec-12 region, the record id of the single-template run.
        JSONObject error = JSON.parseArray(SWCAppCache.get("SWC_BANKOFFER_rec-12").get("bankOfferExportError", String.class))
                .getJSONObject(0);
        assertEquals("1007: 本次报盘不导出无付款信息的发放明细。", error.getLong("id") + ": " + error.getString("errorMsg"));
    }
}
