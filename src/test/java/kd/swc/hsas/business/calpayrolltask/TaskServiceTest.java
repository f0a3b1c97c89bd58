package kd.swc.hsas.business.calpayrolltask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class TaskServiceTest {

    private static final String SERVICE = "call:" + TaskService.class.getName() + "#";

    @Test
    void createsHiddenTasksForValidRequestsAndAddsTheirMatchingFiles() throws Exception {
        JSONObject out = Jobs.run("/jobs/f/createtask.json", SERVICE + "checkCreateTaskParams+createTaskAndAddPerson",
            "/jobs/f/createtask-args.json");
        JSONObject errors = out.getJSONObject("result").getJSONObject("checkCreateTaskParams");
        assertEquals("[u3, u4, u5, u6]", new java.util.TreeSet<>(errors.keySet()).toString());
        assertEquals("该组参数重复。", errors.getString("u3"));
        JSONArray created = out.getJSONObject("result").getJSONArray("createTaskAndAddPerson");
        assertEquals(2, created.size());
        JSONArray tasks = out.getJSONObject("written").getJSONArray("hsas_calpayrolltask");
        assertEquals("March payroll", tasks.getJSONObject(0).getString("name"));
        assertEquals("Monthly staff-Monthly scene-2024-04", tasks.getJSONObject(1).getString("name"));
        assertTrue(tasks.getJSONObject(0).getBooleanValue("hide"));
        // u1's file 32 ends before the period and u2's file 33 is in another group: one person each, file 31
        JSONArray persons = out.getJSONObject("written").getJSONArray("hsas_calperson");
        assertEquals(2, persons.size());
        assertEquals(31L, persons.getJSONObject(0).getLongValue("salaryfile"));
    }

    @Test
    void autoCreateReportsAnExistingTaskAndNumbersRepeatedRuns() throws Exception {
        JSONObject result = Jobs.run("/jobs/f/createtask.json", SERVICE
            + "checkCreateTaskAndPersonParams+createTaskAndAddPersonAuto", "/jobs/f/createtaskauto-args.json")
            .getJSONObject("result");
        assertEquals("已存在相同薪资核算组、薪资核算场景、期间、任务类型的核算任务，任务ID：7001。",
            result.getJSONObject("checkCreateTaskAndPersonParams").getString("a2"));
        JSONArray created = result.getJSONArray("createTaskAndAddPersonAuto");
        assertEquals("a1", created.getJSONObject(0).getString("unionId"));
        assertTrue(created.getJSONObject(0).getString("message").startsWith("任务创建成功，核算人员添加中"));
        assertEquals("a4", created.getJSONObject(1).getString("unionId"));
    }

    @Test
    void addsPersonsToOpenTasksAndListsInvalidFiles() throws Exception {
        JSONObject result = Jobs.run("/jobs/f/createtask.json", SERVICE + "checkPersonParams+addPerson",
            "/jobs/f/addperson-args.json").getJSONObject("result");
        assertEquals("薪资核算任务状态为“审批通过”或“已废弃”，不可以添加核算人员。",
            result.getJSONObject("checkPersonParams").getString("p2"));
        assertEquals("入参字段核算任务不存在。", result.getJSONObject("checkPersonParams").getString("p4"));
        JSONObject added = result.getJSONArray("addPerson").getJSONObject(0);
        assertEquals(2, added.getJSONArray("personIdList").size());
        assertTrue(added.getString("message").endsWith("失败明细：34"));
    }

    @Test
    void createAndCalculateRequestsWithBadTypesGetOneFailureEach() throws Exception {
        String check = SERVICE + "checkCreateParamType";
        JSONObject out = Jobs.run("/jobs/f/empty.json", String.join("+", check, "checkCreateParamType",
            "checkCreateParamType", "checkCreateParamType", "checkCreateParamType"), "/jobs/f/createcalparams-args.json");
        JSONArray failures = out.getJSONArray("arguments").getJSONArray(1);
        assertEquals(3, failures.size());
        assertEquals("c3", failures.getJSONObject(0).getString("unionId"));
        assertEquals("入参字段“是否隐藏”值非法。", failures.getJSONObject(1).getString("message"));
        assertEquals("跟踪人字段值类型错误。", failures.getJSONObject(2).getString("message"));
        assertEquals(false, out.getJSONObject("result").getBoolean("checkCreateParamType"));
    }
}
