/*
 * Checks dataPreDeal, which links imported temporary rows to payroll tasks. Each test runs it on a
 * predeal data set and reads back the written tasks, temporary rows and verify details. The cases
 * cover one new task for rows sharing a period with failure codes for the rest, the scene version
 * a new task takes, reuse of an existing import task, and filling in the file number or group name
 * on rows that lack a file number.
 */
package kd.swc.hsas.business.importtaskguide;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.JobRunner;
import host.Jobs;

class DataPreDealServiceTest {

    @Test
    void createsOneTaskForRowsOfTheSamePeriodAndRecordsRowsWithUnknownPeriods() throws Exception {
        // The plus-joined entry calls dataPreDeal and then both count getters on the same object;
        // the result holds each return value under its method name.
        JSONObject out = Jobs.run("/jobs/n/predeal.json", "call:" + DataPreDealService.class.getName()
                + "#dataPreDeal+getSuccessCount+getFailCount", "/jobs/n/predeal-args.json");
        // Three rows succeed and two fail, and only one task is written for all the successful
        // rows.
        assertEquals(3, out.getJSONObject("result").getIntValue("getSuccessCount"));
        assertEquals(2, out.getJSONObject("result").getIntValue("getFailCount"));
        JSONObject written = out.getJSONObject("written");
        JSONArray tasks = written.getJSONArray("hsas_calpayrolltask");
        assertEquals(1, tasks.size());
        JSONObject task = tasks.getJSONObject(0);
        assertEquals("Group A-Monthly pay-Monthly-2024-01", task.getString("name"));
        assertEquals(6601L, task.getLongValue("payrollgroupv"));
        // The new task's id is the caltask of the second temporary row, which ties that row to the
        // task.
        assertEquals(task.getLongValue("id"), written.getJSONArray("hsas_temporarydata").getJSONObject(1).getLongValue("caltask"));
        JSONArray details = written.getJSONArray("hsas_verifydetail");
        // Failed rows carry failure codes as strings, here "1" and "5", in the order the details
        // are written.
        assertEquals("1", details.getJSONObject(0).getString("failmsg"));
        assertEquals("5", details.getJSONObject(1).getString("failmsg"));
    }

    @Test
    void aNewTaskTakesTheSceneVersionInForceInItsPeriod() throws Exception {
        JSONObject data = JSON.parseObject(Jobs.read("/jobs/n/predeal.json"));
        // Adds scene version 6610 at index 1, ahead of the existing versions. It has the same boid
        // 611, its own bsed and bsled dates, and is not marked current.
        data.getJSONObject("entities").getJSONArray("hsas_payrollscene").add(1, JSON.parseObject("{\"id\": 6610, "
                + "\"boid\": 611, \"iscurrentversion\": \"0\", \"datastatus\": \"1\", \"bsed\": {\"$date\": \"2019-01-01\"}, "
                + "\"bsled\": {\"$date\": \"2023-12-31\"}, \"calrule\": {\"$entity\": \"hsas_calrule\", \"id\": 621}}"));
        JSONObject out = JSON.parseObject(JobRunner.run(data.toJSONString(), "call:" + DataPreDealService.class.getName()
                + "#dataPreDeal", "{\"new\": [1, 5001], \"args\": [[1001, 1002], 7, \"Default group\"]}"));
        // The task still takes version 6611, so the inserted version's list position does not
        // decide the choice.
        assertEquals(6611L, out.getJSONObject("written").getJSONArray("hsas_calpayrolltask").getJSONObject(0)
                .getLongValue("payrollscenev"));
    }

    @Test
    void reusesTheOnlyLiveImportTaskOfAPeriodAndRejectsRowsWhoseTaskIsAmbiguous() throws Exception {
        JSONObject out = Jobs.runWith("/jobs/n/predeal-existing.json", "call:" + DataPreDealService.class.getName()
                + "#dataPreDeal", "{\"new\": [1, 5002], \"args\": [[1001, 1002], 7, \"Default group\"]}");
        JSONObject written = out.getJSONObject("written");
        // No task is created; the first row links to existing task 9001 and copies its name "Jan
        // task".
        assertEquals(null, written.get("hsas_calpayrolltask"));
        JSONObject linked = written.getJSONArray("hsas_temporarydata").getJSONObject(0);
        assertEquals(9001L, linked.getLongValue("caltask"));
        assertEquals("Jan task", linked.getString("caltaskname"));
        JSONObject rejected = written.getJSONArray("hsas_verifydetail").getJSONObject(0);
        // Row 1002 cannot be tied to a single task and gets a verify detail with code "7".
        assertEquals(1002L, rejected.getLongValue("temporarydata"));
        assertEquals("7", rejected.getString("failmsg"));
    }

    @Test
    void namedRowsWithoutFileNumberGetTheFileOfTheEmployeeVersionStartedOnTheirWorkStartDateInThePeriod() throws Exception {
        JSONArray rows = Jobs.runWith("/jobs/n/predeal-matchfile.json", "call:" + DataPreDealService.class.getName()
                + "#dataPreDeal", "{\"new\": [1, 5001], \"args\": [[1101, 1102, 1103], 7, \"Default group\"]}")
                .getJSONObject("written").getJSONArray("hsas_temporarydata");
        // Only the first row gets file SF302 and keeps an empty group name. The other two keep an
        // empty file number and get a group name: either the "Default group" passed as the third
        // argument, or "Staff".
        assertEquals("SF302", rows.getJSONObject(0).getString("filenumber"));
        assertEquals("", rows.getJSONObject(0).getString("empgroupname"));
        assertEquals("", rows.getJSONObject(1).getString("filenumber"));
        assertEquals("Default group", rows.getJSONObject(1).getString("empgroupname"));
        assertEquals("", rows.getJSONObject(2).getString("filenumber"));
        assertEquals("Staff", rows.getJSONObject(2).getString("empgroupname"));
    }
}
