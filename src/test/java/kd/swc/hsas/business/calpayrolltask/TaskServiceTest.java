/*
 * Tests the payroll task service through chained calls in the Jobs harness. Each request passes a
 * check call first, and the results of both calls are keyed by method name. Creating a task writes
 * task rows and adds calculation persons from salary files that match the task's group and period.
 * Auto-create reports existing tasks and numbers taken names. Adding persons is checked against
 * task status. Type checks collect failures into an argument list. Several tests inject extra rows
 * into the shared data by string replacement, so the replaced fragments must match the data file's
 * text exactly.
 */
package kd.swc.hsas.business.calpayrolltask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.JobRunner;
import host.Jobs;

class TaskServiceTest {

    /**
     * Method names are appended to this prefix, and '+' chains several calls in one run.
     */
    private static final String SERVICE = "call:" + TaskService.class.getName() + "#";

    @Test
    void createsTasksWithTheRequestedHideFlagForValidRequestsAndAddsTheirMatchingFiles() throws Exception {
        JSONObject out = Jobs.run("/jobs/f/createtask.json", SERVICE + "checkCreateTaskParams+createTaskAndAddPerson",
            "/jobs/f/createtask-args.json");
        JSONObject errors = out.getJSONObject("result").getJSONObject("checkCreateTaskParams");
        // The keys are sorted through a TreeSet so the assertion does not depend on the map's key
        // order. Requests u3 to u6 fail, and u3 fails as a duplicate of an earlier one.
        assertEquals("[u3, u4, u5, u6]", new java.util.TreeSet<>(errors.keySet()).toString());
        assertEquals("该组参数重复。", errors.getString("u3"));
        JSONArray created = out.getJSONObject("result").getJSONArray("createTaskAndAddPerson");
        assertEquals(2, created.size());
        JSONArray tasks = out.getJSONObject("written").getJSONArray("hsas_calpayrolltask");
        assertEquals("March payroll", tasks.getJSONObject(0).getString("name"));
        // With no name given, the task name is the group, scene and period joined by '-'.
        assertEquals("Monthly staff-Monthly scene-2024-04", tasks.getJSONObject(1).getString("name"));
        // Each task keeps the hide flag its request asked for.
        assertFalse(tasks.getJSONObject(0).getBooleanValue("hide"));
        assertTrue(tasks.getJSONObject(1).getBooleanValue("hide"));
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
        // a2 matches task 7001 on group, scene, period and task type. The message gives that
        // task's id.
        assertEquals("已存在相同薪资核算组、薪资核算场景、期间、任务类型的核算任务，任务ID：7001。",
            result.getJSONObject("checkCreateTaskAndPersonParams").getString("a2"));
        JSONArray created = result.getJSONArray("createTaskAndAddPersonAuto");
        // a1 and a4 pass the checks, and their created entries keep the request order.
        assertEquals("a1", created.getJSONObject(0).getString("unionId"));
        assertTrue(created.getJSONObject(0).getString("message").startsWith("任务创建成功，核算人员添加中"));
        assertEquals("a4", created.getJSONObject(1).getString("unionId"));
    }

    @Test
    void addsPersonsToOpenTasksAndListsInvalidFiles() throws Exception {
        JSONObject result = Jobs.run("/jobs/f/createtask.json", SERVICE + "checkPersonParams+addPerson",
            "/jobs/f/addperson-args.json").getJSONObject("result");
        // A task that is approved or discarded cannot take persons. A task id not found in the
        // data gets a separate message.
        assertEquals("薪资核算任务状态为“审批通过”或“已废弃”，不可以添加核算人员。",
            result.getJSONObject("checkPersonParams").getString("p2"));
        assertEquals("入参字段核算任务不存在。", result.getJSONObject("checkPersonParams").getString("p4"));
        // Only two person ids are added. The message ends with the failed file 34.
        JSONObject added = result.getJSONArray("addPerson").getJSONObject(0);
        assertEquals(2, added.getJSONArray("personIdList").size());
        assertTrue(added.getString("message").endsWith("失败明细：34"));
    }

    @Test
    void addPersonSummarisesEveryRequestIncludingThoseThatFailedTheChecks() throws Exception {
        // The edit gives addPerson two arguments instead of three and appends a request p5 with no
        // salary files. This tests whether requests that failed the checks are still summarised.
        JSONArray added = Jobs.runWith("/jobs/f/createtask.json", SERVICE + "checkPersonParams+addPerson",
            Jobs.read("/jobs/f/addperson-args.json").replace("[{\"$arg\": [0, 0, 0]}]", "{\"$arg\": [0, 0]}")
                .replace("\"salaryFiles\": [31]}\n ]", "\"salaryFiles\": [31]},\n  {\"unionId\": \"p5\", \"taskId\": 7001}\n ]"))
            .getJSONObject("result").getJSONArray("addPerson");
        // All five requests get an entry. p5 has no files, so its person list is empty.
        assertEquals(5, added.size());
        assertTrue(added.getJSONObject(3).getString("message").startsWith("人员添加完成，共1人"));
        assertTrue(added.getJSONObject(4).getJSONArray("personIdList").isEmpty());
    }

    @Test
    void createAndCalculateRequestsWithBadTypesGetOneFailureEach() throws Exception {
        String check = SERVICE + "checkCreateParamType";
        // Five type checks run in one chain. Failures are added to the second argument, which the
        // harness returns under arguments.
        JSONObject out = Jobs.run("/jobs/f/empty.json", String.join("+", check, "checkCreateParamType",
            "checkCreateParamType", "checkCreateParamType", "checkCreateParamType"), "/jobs/f/createcalparams-args.json");
        JSONArray failures = out.getJSONArray("arguments").getJSONArray(1);
        assertEquals(3, failures.size());
        assertEquals("c3", failures.getJSONObject(0).getString("unionId"));
        assertEquals("入参字段“是否隐藏”值非法。", failures.getJSONObject(1).getString("message"));
        assertEquals("跟踪人字段值类型错误。", failures.getJSONObject(2).getString("message"));
        // The last check's result under its method key is false.
        assertEquals(false, out.getJSONObject("result").getBoolean("checkCreateParamType"));
    }

    @Test
    void takenTaskNamesGetTheNextThreeDigitNumberAfterTheStoredAndTheBatchOnes() throws Exception {
        // Two stored tasks named April payroll and April payroll-002 are added. The batch's two
        // new tasks then take -003 and -004, following the highest taken number.
        String data = Jobs.read("/jobs/f/createtask.json").replace("\"hsas_calpayrolltask\": [",
            "\"hsas_calpayrolltask\": [{\"id\": 7011, \"name\": \"April payroll\", \"hide\": true}, "
            + "{\"id\": 7012, \"name\": \"April payroll-002\", \"hide\": true},");
        JSONObject out = JSON.parseObject(JobRunner.run(data, SERVICE + "checkCreateTaskAndPersonParams"
            + "+createTaskAndAddPersonAuto", Jobs.read("/jobs/f/taskname-args.json")));
        JSONArray tasks = out.getJSONObject("written").getJSONArray("hsas_calpayrolltask");
        assertEquals("April payroll-003", tasks.getJSONObject(0).getString("name"));
        assertEquals("April payroll-004", tasks.getJSONObject(1).getString("name"));
    }

    @Test
    void addOnTaskReusesTheHiddenOneKeepsOnlyFilesOfTheRegularTaskAndTakenNamesFallBackToTheDefault()
            throws Exception {
        // A salary file row 3401 for boid 34 is injected as a non-current version.
        String data = Jobs.read("/jobs/f/createtask.json").replace("\"hsas_salaryfile\": [", "\"hsas_salaryfile\": [{\"id\": "
            + "3401, \"boid\": 34, \"iscurrentversion\": \"0\", \"datastatus\": \"1\", \"status\": \"C\", \"enable\": \"1\", "
            + "\"paystatus\": \"1\", \"payrollgroup\": {\"id\": 11}, \"bsed\": {\"$date\": \"2024-01-01\"}, "
            + "\"bsled\": {\"$date\": \"2999-12-31\"}},");
        String entry = SERVICE + "checkCreateTaskParams+createTaskAndAddPerson";
        // A person 601 of task 7002 on file 31 is injected, along with a hidden task 7013. Task
        // 7013 matches the add-on request's group, scene, period and type.
        JSONObject out = JSON.parseObject(JobRunner.run(data.replace("\"hsas_calpayrolltask\": [", "\"hsas_calperson\": "
            + "[{\"id\": 601, \"caltask\": {\"id\": 7002}, \"salaryfile\": {\"id\": 31}}], \"hsas_calpayrolltask\": "
            + "[{\"id\": 7013, \"payrollgroup\": {\"id\": 11}, \"payrollscene\": {\"id\": 901}, \"period\": {\"id\": 81}, "
            + "\"tasktype\": \"1\", \"hide\": true},"), entry, Jobs.read("/jobs/f/taskaddon-args.json")));
        JSONArray persons = out.getJSONObject("written").getJSONArray("hsas_calperson");
        // The add-on request reuses the hidden task 7013 instead of creating one, and adds file 31
        // to it.
        assertEquals(7013L, out.getJSONObject("result").getJSONArray("createTaskAndAddPerson").getJSONObject(0)
            .getLongValue("taskId"));
        assertEquals("7013:31", persons.getJSONObject(0).getString("caltask") + ":" + persons.getJSONObject(0)
            .getString("salaryfile"));
        assertEquals(2, persons.size());
        // The second new task's name is already taken, so the default group-scene-period name is
        // used.
        assertEquals("Monthly staff-Monthly scene-2024-04", out.getJSONObject("written").getJSONArray("hsas_calpayrolltask")
            .getJSONObject(1).getString("name"));
        // With islimitadd set to true, files not in the regular task are refused. Request r1 fails
        // with that message.
        out = JSON.parseObject(JobRunner.run(data.replace("\"islimitadd\": false\n", "\"islimitadd\": true\n"), entry,
            Jobs.read("/jobs/f/taskaddon-args.json")));
        assertEquals("任务创建失败。档案不存在于常规任务中。", out.getJSONObject("result").getJSONObject("checkCreateTaskParams")
            .getString("r1"));
    }
}
