/*
 * Checks the row checks of SalaryFileImportPlugin through full sheet imports: unknown data,
 * submitted files, disabled orgs, payroll group permission, fixed key fields, and duplicate
 * employee numbers. "rowErrors" maps the sheet row number, as a string, to that row's messages.
 */
package kd.swc.hsas.business.dataport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class SalaryFileImportPluginTest {

    @Test
    void reportsUnknownAndSubmittedFilesAndFillsPostingDefaults() throws Exception {
        JSONObject out = Jobs.run("/jobs/i/salaryfile-import.json", "call:host.SheetImport#run",
                "/jobs/i/salaryfile-import-args.json");
        JSONObject errors = out.getJSONObject("result").getJSONObject("rowErrors");
        // Row 6 gets both the unknown employee E404 and the missing main position message, so one
        // failing check does not hide the next.
        assertEquals("基础资料(employee)中不存在“E404”。", errors.getJSONArray("6").getString(0));
        assertEquals("所填写的计薪人员不存在主要岗位。", errors.getJSONArray("6").getString(1));
        assertEquals("该档案已提交，不能修改。", errors.getJSONArray("7").getString(0));
        // The second saved file has its posting defaults filled: position DE002, start 2023-05-01,
        // admin org 501 and paystatus "1".
        JSONObject second = out.getJSONObject("written").getJSONArray("hsas_salaryfile").getJSONObject(1);
        assertEquals("DE002", second.getJSONObject("depemp").getString("number"));
        assertEquals("2023-05-01 00:00:00", second.getString("bsed"));
        assertEquals(501L, second.getJSONObject("adminorg").getLongValue("id"));
        assertEquals("1", second.getString("paystatus"));
    }

    @Test
    void aDisabledAdminOrgFailsItsRowOnlyAndTheValidRowIsSaved() throws Exception {
        JSONObject out = Jobs.runWith("/jobs/i/salaryfile-import.json", "call:host.SheetImport#run",
                "[\"getSalaryFileImportEntityRel\", \"kd.swc.hsas.business.dataport.SalaryFileImportPlugin\", "
                        + "\"kd.swc.hsas.business.dataport.SalaryFileImportDataTask\", \"/jobs/i/salaryfile-adminorg.xlsx\"]");
        // Only row 5 fails, on its disabled admin org, and the one saved row keeps admin org 501.
        assertEquals("{\"5\":[\"基础资料(adminorg)业务状态不等于“已启用”。\"]}",
                out.getJSONObject("result").getString("rowErrors"));
        JSONArray written = out.getJSONObject("written").getJSONArray("hsas_salaryfile");
        assertEquals(1, written.size());
        assertEquals(501L, written.getJSONObject(0).getJSONObject("adminorg").getLongValue("id"));
    }

    @Test
    void refusesRowsOutsideTheUsersPayrollGroups() throws Exception {
        // Injects a user who is not a superuser and a data rule that limits payrollgroup to 402.
        // JobRunner.run takes the fixture as text, so the edited copy can be passed in directly.
        String data = Jobs.read("/jobs/i/salaryfile-import.json").replace("\"entities\": {",
                "\"entities\": {\"bos_user\": [{\"id\": 1, \"issuperuser\": false}], \"perm_datarule\": [{\"id\": 9, \"user\": 1, \"entity\": \"hsas_salaryfile\", "
                        + "\"field\": \"payrollgroup\", \"ids\": \"402\"}],");
        JSONObject out = JSONObject.parseObject(host.JobRunner.run(data, "call:host.SheetImport#run",
                Jobs.read("/jobs/i/salaryfile-import-args.json")));
        JSONArray rowFour = out.getJSONObject("result").getJSONObject("rowErrors").getJSONArray("4");
        assertEquals("您没有“薪资核算组”的权限,不能导入档案,请联系管理员", rowFour.getString(0));
        // Besides row 4 being refused, nothing is written and importedcount is 0.
        assertTrue(out.getJSONObject("written").isEmpty());
        assertEquals(0, out.getJSONObject("result").getJSONObject("progress").getIntValue("importedcount"));
    }

    @Test
    void updatesByNumberOnlyWhenTheFourKeyFieldsStayAndRefusesANewFileWithTheKeyOfAnExistingOne() throws Exception {
        JSONObject out = Jobs.run("/jobs/i/salaryfile-update.json", "call:host.SheetImport#run",
                "/jobs/i/salaryfile-update-args.json");
        JSONObject errors = out.getJSONObject("result").getJSONObject("rowErrors");
        // Row 4 changes one of the four key fields and is refused. Row 6 is a new file whose key
        // already exists.
        assertEquals("薪资档案的“计薪人员”、“算发薪管理组织”、“发薪管理属地”、“薪资核算组”字段不能修改。", errors.getJSONArray("4").getString(0));
        assertEquals("已存在相同“计薪人员”、“薪资核算组”、“算发薪管理组织”、“发薪管理属地”的档案，不能重复新增。",
                errors.getJSONArray("6").getString(0));
        JSONArray written = out.getJSONObject("written").getJSONArray("hsas_salaryfile");
        assertEquals(1, written.size());
        // Only file 3005 is updated by number, keeping status A and taking the new start date
        // 2024-03-01.
        assertEquals(3005L, written.getJSONObject(0).getLongValue("id"));
        assertEquals("A", written.getJSONObject(0).getString("status"));
        assertEquals("2024-03-01 00:00:00", written.getJSONObject(0).getString("bsed"));
    }

    @Test
    void anEmployeeNumberHeldTwiceIsSettledByTheEmploymentRecordOfTheRow() throws Exception {
        JSONObject out = Jobs.run("/jobs/i/salaryfile-dupemp.json", "call:host.SheetImport#run",
                "/jobs/i/salaryfile-dupemp-args.json");
        JSONObject saved = out.getJSONObject("written").getJSONArray("hsas_salaryfile").getJSONObject(0);
        // The employee number fits two employees, and the row's employment record picks employee
        // 21 with depemp 601. Row 5 names DE999, which that employee lacks.
        assertEquals(21L, saved.getJSONObject("employee").getLongValue("id"));
        assertEquals(601L, saved.getJSONObject("depemp").getLongValue("id"));
        assertEquals("该计薪人员不存在业务编码为“DE999”的任职经历，请修改后再试。",
                out.getJSONObject("result").getJSONObject("rowErrors").getJSONArray("5").getString(0));
    }
}
