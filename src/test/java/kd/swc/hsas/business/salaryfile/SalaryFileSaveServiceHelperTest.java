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
        JSONObject out = Jobs.run("/jobs/h/save-salaryfile.json", ENTRY, "/jobs/h/save-salaryfile-args.json");
        JSONObject result = out.getJSONObject("result");
        assertFalse(result.getBoolean("success"));
        assertEquals(3, result.getIntValue("successRows"));
        assertEquals(3, result.getIntValue("failRows"));
        JSONArray rows = result.getJSONArray("data");
        assertEquals("new", rows.getJSONObject(0).getString("opType"));
        assertEquals("modify", rows.getJSONObject(1).getString("opType"));
        assertEquals("saveafteraudit", rows.getJSONObject(2).getString("opType"));
        assertEquals("请填写“计薪人员”。", rows.getJSONObject(3).getString("message"));
        assertTrue(rows.getJSONObject(4).getString("message").contains("payrollgroup"));
        assertTrue(rows.getJSONObject(5).getString("message").contains("计薪人员组"));
        JSONArray files = out.getJSONObject("written").getJSONArray("hsas_salaryfile");
        assertEquals(3, files.size());
        assertEquals("C", files.getJSONObject(0).getString("status"));
        assertTrue(files.getJSONObject(0).getString("number").startsWith("SALARYFILE-"));
        assertEquals(601L, files.getJSONObject(0).getJSONObject("empposinfo").getLongValue("id"));
        assertEquals("A", files.getJSONObject(1).getString("status"));
        assertEquals("draft changed", files.getJSONObject(1).getString("description"));
        assertEquals("C", files.getJSONObject(2).getString("status"));
    }

    @Test
    void rejectsChangingTheIdentityOfAnExistingFile() throws Exception {
        JSONObject row = Jobs.runWith("/jobs/h/save-salaryfile.json", ENTRY, "[[{\"id\": 2, \"employee\": 33,"
                + " \"org\": 1, \"payrollgroup\": 7, \"payrollregion\": 87, \"depemp\": 503, \"empgroup\": 3,"
                + " \"bsed\": \"2024-03-01\"}]]").getJSONObject("result").getJSONArray("data").getJSONObject(0);
        assertFalse(row.getBoolean("success"));
        assertTrue(row.getString("message").startsWith("无法修改"));
    }
}
