package kd.swc.hsas.business.payrolltask.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class PayRollTaskServiceTest {

    private static final String ENTRY = "call:" + PayRollTaskService.class.getName() + "#addPayrollTask";

    @Test
    void savesAValidTaskAsNextRunOrMarksTheFirstUnusableField() throws Exception {
        JSONObject out = Jobs.run("/jobs/f/createtask.json", ENTRY, "/jobs/f/addpayrolltask-args.json");
        JSONObject task = out.getJSONObject("written").getJSONArray("hsas_calpayrolltask").getJSONObject(0);
        assertEquals(out.getJSONObject("result").getString("id"), task.getString("id"));
        assertEquals("March payroll (form)", task.getString("name"));
        assertEquals("2", task.getString("calcount"));
        assertEquals(1L, task.getJSONArray("tracker").getJSONObject(0).getJSONObject("fbasedataid").getLongValue("id"));

        String args = Jobs.read("/jobs/f/addpayrolltask-args.json").replace("\"payrollgroup\": {\"id\": 11}",
            "\"payrollgroup\": {\"id\": 12}");
        out = Jobs.runWith("/jobs/f/createtask.json", ENTRY, args);
        assertEquals("payrollgroup", out.getJSONObject("result").getString("isSaveErrorMark"));
        assertEquals("payrollgroup.id", out.getJSONObject("result").getString("SaveErrorField"));
        assertFalse(out.getJSONObject("written").containsKey("hsas_calpayrolltask"));
    }

    @Test
    void autoAddRefusesATaskHeldByAnotherOperationAndNamesIt() throws Exception {
        String entry = "call:" + PayRollTaskService.class.getName() + "#autoAddCalPerson";
        assertEquals("核算任务正在发布工资条中，不能进行添加核算人员操作。",
            Jobs.runWith("/jobs/f/autoadd.json", entry, "[7002]").getString("result"));
        JSONObject out = Jobs.runWith("/jobs/f/autoadd.json", entry, "[7001]");
        assertEquals(null, out.get("result"));
        assertEquals("addcalperson", out.getJSONObject("written").getJSONArray("standin_tasklock").getJSONObject(0)
            .getString("opkey"));
    }
}
