/*
 * Tests SalaryFileImportDataConvert2DyObj.assembleImportData, which turns imported rows into
 * entity objects. Its arguments are the entity number, a list of [row number, column values]
 * pairs, and an error holder. After the call, the second argument carries a dyobjs map for each
 * row, and the third carries rowErrors keyed by the row number as text. Base data references
 * resolve to objects with ids. Values that cannot be converted are left null and logged against
 * their row.
 */
package kd.swc.hsas.business.salaryfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class SalaryFileImportDataConvert2DyObjTest {

    @Test
    void resolvesBaseDataByImportPropertyAndLogsRowsThatDoNotMatch() throws Exception {
        JSONArray args = Jobs.run("/jobs/h/import-convert.json",
                "call:" + SalaryFileImportDataConvert2DyObj.class.getName() + "#assembleImportData",
                "/jobs/h/import-convert-args.json").getJSONArray("arguments");
        JSONObject good = args.getJSONArray(1).getJSONObject(0).getJSONObject("dyobjs")
                .getJSONObject("hsas_salaryfile");
        // Row 2 resolves employee 31, org 1 and payroll group 7, and its bsed date is stored with
        // a midnight time.
        assertEquals(31L, good.getJSONObject("employee").getLongValue("id"));
        assertEquals(1L, good.getJSONObject("org").getLongValue("id"));
        assertEquals(7L, good.getJSONObject("payrollgroup").getLongValue("id"));
        assertEquals("2024-01-01 00:00:00", good.getString("bsed"));
        JSONObject bad = args.getJSONArray(1).getJSONObject(1).getJSONObject("dyobjs")
                .getJSONObject("hsas_salaryfile");
        // Row 3 leaves org and payroll group null and logs three errors, while row 2 has no entry
        // in rowErrors.
        assertNull(bad.get("org"));
        assertNull(bad.get("payrollgroup"));
        JSONObject errors = args.getJSONObject(2).getJSONObject("rowErrors");
        assertNull(errors.get("2"));
        assertEquals(3, errors.getJSONArray("3").size());
    }

    @Test
    void nonNumericTextInALongColumnIsLoggedAgainstItsRow() throws Exception {
        // A single row 2 whose boid column holds text that is not a number.
        JSONObject errors = Jobs.runWith("/jobs/h/import-convert.json",
                "call:" + SalaryFileImportDataConvert2DyObj.class.getName() + "#assembleImportData",
                "[\"hsas_salaryfile\", [[2, {\"name\": \"Ann\", \"bsed\": \"2024-01-01\", \"boid\": \"B1\"}]], {}]")
                .getJSONArray("arguments").getJSONObject(2).getJSONObject("rowErrors");
        // The first message for row 2 is the format error naming boid.
        assertEquals("数据格式错误：boid", errors.getJSONArray("2").getString(0));
    }

    @Test
    void entryBankCardsResolveToTheCardOfTheRowsPersonAndBadEntryValuesAreLogged() throws Exception {
        JSONArray args = Jobs.run("/jobs/h/import-paysetting.json",
                "call:" + SalaryFileImportDataConvert2DyObj.class.getName() + "#assembleImportData",
                "/jobs/h/import-paysetting-args.json").getJSONArray("arguments");
        JSONObject good = args.getJSONArray(1).getJSONObject(0).getJSONObject("dyobjs")
                .getJSONObject("hsas_paysetting").getJSONArray("entryentity").getJSONObject(0);
        // Row 2's entry resolves bank card 51, and its amount keeps its decimal as 100.5.
        assertEquals(51L, good.getJSONObject("perbankcard").getLongValue("id"));
        assertEquals("100.5", good.getString("payamount"));
        JSONObject bad = args.getJSONArray(1).getJSONObject(1).getJSONObject("dyobjs")
                .getJSONObject("hsas_paysetting").getJSONArray("entryentity").getJSONObject(0);
        // Row 3's entry gets neither card nor amount. Its errors come in order: the payamount
        // format error first, then the missing bank account message.
        assertNull(bad.get("perbankcard"));
        assertNull(bad.get("payamount"));
        JSONObject errors = args.getJSONObject(2).getJSONObject("rowErrors");
        assertNull(errors.get("2"));
        assertEquals("数据格式错误：payamount", errors.getJSONArray("3").getString(0));
        assertEquals("银行账号不存在，请前往维护人员银行卡信息。", errors.getJSONArray("3").getString(1));
    }
}
