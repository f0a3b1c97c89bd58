/*
 * Drives saveSalaryFile, which takes a single parameter, a list of row maps, so inline arguments
 * take the form [[{...}]]. The reply under "result" has an overall success flag, successRows and
 * failRows counts, and one entry in data per input row, holding either its opType or an error
 * message. Rows are checked one by one: a failing row is reported in its own slot without stopping
 * the rows that pass. "written" holds the entity rows that were persisted, grouped by entity name,
 * so the tests can compare what was saved with what was reported.
 */
package kd.swc.hsas.business.salaryfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class SalaryFileSaveServiceHelperTest {

    private static final String ENTRY = "call:" + SalaryFileSaveServiceHelper.class.getName() + "#saveSalaryFile";

    @Test
    void createsModifiesAndChangesFilesAndReportsBadRows() throws Exception {
        // The argument file holds six rows in this order: a new file, a change to a draft, a
        // change to an audited file, then three rows with bad values.
        JSONObject out = Jobs.run("/jobs/h/save-salaryfile.json", ENTRY, "/jobs/h/save-salaryfile-args.json");
        JSONObject result = out.getJSONObject("result");
        // One failing row is enough to make the overall success false, even though three rows
        // count as successful.
        assertFalse(result.getBoolean("success"));
        assertEquals(3, result.getIntValue("successRows"));
        assertEquals(3, result.getIntValue("failRows"));
        JSONArray rows = result.getJSONArray("data");
        // The data entries keep the input order, so index 0 to 2 are the good rows and index 3 to
        // 5 are the bad ones.
        assertEquals("new", rows.getJSONObject(0).getString("opType"));
        assertEquals("modify", rows.getJSONObject(1).getString("opType"));
        assertEquals("saveafteraudit", rows.getJSONObject(2).getString("opType"));
        assertEquals("请填写“计薪人员”。", rows.getJSONObject(3).getString("message"));
        // One failure message names the raw key payrollgroup, while the next uses the field's
        // display label.
        assertTrue(rows.getJSONObject(4).getString("message").contains("payrollgroup"));
        assertTrue(rows.getJSONObject(5).getString("message").contains("计薪人员组"));
        // Only the three successful rows reach hsas_salaryfile; the failed rows write nothing.
        JSONArray files = out.getJSONObject("written").getJSONArray("hsas_salaryfile");
        assertEquals(3, files.size());
        // A new file is saved with status C and a generated number that starts with SALARYFILE-.
        assertEquals("C", files.getJSONObject(0).getString("status"));
        assertTrue(files.getJSONObject(0).getString("number").startsWith("SALARYFILE-"));
        // The empposinfo reference resolves to position record 601.
        assertEquals(601L, files.getJSONObject(0).getJSONObject("empposinfo").getLongValue("id"));
        // The modified draft keeps status A and takes the new description.
        assertEquals("A", files.getJSONObject(1).getString("status"));
        assertEquals("draft changed", files.getJSONObject(1).getString("description"));
        assertEquals("C", files.getJSONObject(2).getString("status"));
    }

    @Test
    void rejectsChangingTheIdentityOfAnExistingFile() throws Exception {
        // This row updates existing file 2. It differs from the accepted update of file 2 further
        // down in its payrollregion, 87 against 86, and in leaving out adminorg and
        // salarycalcstyle.
        JSONObject row = Jobs.runWith("/jobs/h/save-salaryfile.json", ENTRY, "[[{\"id\": 2, \"employee\": 33,"
                + " \"org\": 1, \"payrollgroup\": 7, \"payrollregion\": 87, \"depemp\": 503, \"empgroup\": 3,"
                + " \"bsed\": \"2024-03-01\"}]]").getJSONObject("result").getJSONArray("data").getJSONObject(0);
        assertFalse(row.getBoolean("success"));
        assertTrue(row.getString("message").startsWith("无法修改"));
    }

    @Test
    void rowsWithBadRawValuesFailOneByOneAndNothingIsSaved() throws Exception {
        // Every row in this argument file carries a different malformed raw value, so each message
        // below belongs to its own row.
        JSONObject out = Jobs.run("/jobs/h/save-salaryfile.json", ENTRY, "/jobs/h/save-salaryfile-bad-args.json");
        assertEquals(6, out.getJSONObject("result").getIntValue("failRows"));
        JSONArray rows = out.getJSONObject("result").getJSONArray("data");
        // Nineteen digits is the length of Long.MAX_VALUE, so a longer id cannot be held as a
        // long.
        assertEquals("“id”的值超过19位最大长度。", rows.getJSONObject(0).getString("message"));
        assertEquals("请填写“计薪人员”。", rows.getJSONObject(1).getString("message"));
        assertEquals("请填写生效日期。", rows.getJSONObject(2).getString("message"));
        // Only the start of this message is fixed, because the rest of the text varies.
        assertTrue(rows.getJSONObject(3).getString("message").startsWith("“岗位是否算薪结束当停止算薪时”参数错误"));
        assertEquals("“payrollregion”的值转换失败，请检查数据类型和长度。", rows.getJSONObject(4).getString("message"));
        assertTrue(rows.getJSONObject(5).getString("message").startsWith("格式错误"));
        // Since every row fails, nothing is written at all.
        assertTrue(out.getJSONObject("written").isEmpty());
    }

    @Test
    void aShortNonNumericEmployeeFailsOnlyItsOwnRow() throws Exception {
        // The first row gives the employee as the short string "E031", which cannot be converted.
        // The second row is a complete update of file 2 and still succeeds, leaving one success
        // and one failure.
        JSONObject result = Jobs.runWith("/jobs/h/save-salaryfile.json", ENTRY, "[[{\"employee\": \"E031\","
                + " \"bsed\": \"2024-01-01\"}, {\"id\": 2, \"employee\": 33, \"org\": 1, \"payrollgroup\": 7,"
                + " \"payrollregion\": 86, \"depemp\": 503, \"empgroup\": 3, \"adminorg\": 41, \"salarycalcstyle\": 6,"
                + " \"bsed\": \"2024-03-01\"}]]").getJSONObject("result");
        assertEquals(1, result.getIntValue("successRows"));
        assertEquals(1, result.getIntValue("failRows"));
        assertEquals("“employee”的值转换失败，请检查数据类型和长度。",
                result.getJSONArray("data").getJSONObject(0).getString("message"));
    }

    @Test
    void payEndOfTheMainPositionIsOnlyAllowedWhenChangingAFileThatIsNotPaidNormally() throws Exception {
        // The three rows are each refused for ending pay on the main position: one is a new file,
        // one is a file that is not audited, and one is a file still paid normally.
        JSONArray rows = Jobs.run("/jobs/h/save-salaryfile.json", ENTRY, "/jobs/h/save-salaryfile-endpay-args.json")
                .getJSONObject("result").getJSONArray("data");
        assertEquals("新增薪资档案时，主要岗位不允许算薪结束。", rows.getJSONObject(0).getString("message"));
        assertEquals("数据状态不是已审核，主要岗位不允许算薪结束。", rows.getJSONObject(1).getString("message"));
        assertEquals("正常算薪时，主要岗位不允许算薪结束。", rows.getJSONObject(2).getString("message"));
        // The same end-pay flag "1" is accepted on file 2, and that file is then written with
        // paystatus "2".
        JSONObject out = Jobs.runWith("/jobs/h/save-salaryfile.json", ENTRY, "[[{\"id\": 2, \"employee\": 33,"
                + " \"org\": 1, \"payrollgroup\": 7, \"payrollregion\": 86, \"depemp\": 503, \"empgroup\": 3,"
                + " \"adminorg\": 41, \"salarycalcstyle\": 6, \"bsed\": \"2024-03-01\", \"empIsEndWhenStopPay\": \"1\"}]]");
        assertTrue(out.getJSONObject("result").getBoolean("success"));
        assertEquals("2", out.getJSONObject("written").getJSONArray("hsas_salaryfile").getJSONObject(0).getString("paystatus"));
    }
}
