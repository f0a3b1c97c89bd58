/*
 * Exercises PayRollTaskService through the Jobs harness: adding a task from form arguments, the
 * lock check on auto-adding persons, choosing the attendance period, cover-change detection and
 * cleanup, scene and group checks, period and rule-version handling on the form, default names and
 * data permission. Several methods report only through the written, deleted or recorded output
 * rather than a return value. checkResultCoverChanged also fills SWCAppCache, which the test reads
 * back directly.
 */
package kd.swc.hsas.business.payrolltask.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;
import kd.swc.hsbp.common.cache.SWCAppCache;

class PayRollTaskServiceTest {

    /**
     * ENTRY is used only by the first test; the others build their own entries from the class
     * name.
     */
    private static final String ENTRY = "call:" + PayRollTaskService.class.getName() + "#addPayrollTask";

    @Test
    void savesAValidTaskAsNextRunOrMarksTheFirstUnusableField() throws Exception {
        // The returned id equals the written task's id, so the result names the task that was
        // actually saved.
        JSONObject out = Jobs.run("/jobs/f/createtask.json", ENTRY, "/jobs/f/addpayrolltask-args.json");
        JSONObject task = out.getJSONObject("written").getJSONArray("hsas_calpayrolltask").getJSONObject(0);
        assertEquals(out.getJSONObject("result").getString("id"), task.getString("id"));
        assertEquals("March payroll (form)", task.getString("name"));
        assertEquals("2", task.getString("calcount"));
        assertEquals(1L, task.getJSONArray("tracker").getJSONObject(0).getJSONObject("fbasedataid").getLongValue("id"));

        // Swapping payroll group 11 for 12 in the same arguments makes the save fail. The result
        // marks payrollgroup and its field path, and no task row is written.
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
        // Task 7002 is held by payslip publishing, and the refusal message names that operation.
        assertEquals("核算任务正在发布工资条中，不能进行添加核算人员操作。",
            Jobs.runWith("/jobs/f/autoadd.json", entry, "[7002]").getString("result"));
        // Task 7001 is free, so the method returns null and writes a lock row with opkey
        // addcalperson.
        JSONObject out = Jobs.runWith("/jobs/f/autoadd.json", entry, "[7001]");
        assertEquals(null, out.get("result"));
        assertEquals("addcalperson", out.getJSONObject("written").getJSONArray("standin_tasklock").getJSONObject(0)
            .getString("opkey"));
    }

    @Test
    void attendancePeriodIsTheTasksOwnTheOneBeforeOrNoneWhenTwoBackIsMissing() throws Exception {
        String entry = "call:" + PayRollTaskService.class.getName() + "#getAttDateRange";
        // matchattperiod 0 keeps period 82 and 1 steps back to 81. 2 gives none because the period
        // two back is missing.
        String args = "[{\"$entity\": \"hsas_payrollscene\", \"matchattperiod\": \"%s\"}, {\"$entity\": "
            + "\"hsbs_calperiod\", \"id\": 82}, {\"$entity\": \"hsbs_calperiodtype\", \"id\": 61}]";
        assertEquals(82L, Jobs.runWith("/jobs/f/createtask.json", entry, String.format(args, "0"))
            .getJSONObject("result").getLongValue("id"));
        assertEquals(81L, Jobs.runWith("/jobs/f/createtask.json", entry, String.format(args, "1"))
            .getJSONObject("result").getLongValue("id"));
        assertNull(Jobs.runWith("/jobs/f/createtask.json", entry, String.format(args, "2")).get("result"));
    }

    @Test
    void coverChangeIsFlaggedAndCachedOnlyForItemsThatStopAllowingCover() throws Exception {
        String entry = "call:" + PayRollTaskService.class.getName() + "#checkResultCoverChanged";
        // Item 5102 on task 7001 stops allowing cover, so true is returned and [1] is cached under
        // keys built from the task id. Item 5103, or task 7009, gives false.
        assertTrue(Jobs.runWith("/jobs/f/resultcover.json", entry, "[7001, 5102]").getBooleanValue("result"));
        assertEquals("[1]", String.valueOf(SWCAppCache.get("cal_task_check_value_cache_key_7001")
            .get("cal_task_check_cache_key_7001", List.class)));
        assertFalse(Jobs.runWith("/jobs/f/resultcover.json", entry, "[7001, 5103]").getBooleanValue("result"));
        assertFalse(Jobs.runWith("/jobs/f/resultcover.json", entry, "[7009, 5102]").getBooleanValue("result"));
    }

    @Test
    void coverDataIsDeletedForTheTasksPersonsAndGivenItemsOnly() throws Exception {
        // Only rows 1 and 4 of the result cover data and row 1 of the prorate cover data are
        // deleted, as they belong to the task's persons and item 1.
        JSONObject deleted = Jobs.runWith("/jobs/f/resultcover.json", "call:" + PayRollTaskService.class.getName()
            + "#deleteItemCoverData", "[7001, [1]]").getJSONObject("deleted");
        assertEquals("[1,4]", deleted.getString("hsas_calresultcoverdata"));
        assertEquals("[1]", deleted.getString("hsas_proratecoverdata"));
    }

    @Test
    void groupInfoOfAUsableTaskOrEveryUnusablePartNamedWhereItsListViewIsSet() throws Exception {
        String entry = "call:" + PayRollTaskService.class.getName() + "#checkAndGetPayRollGroupInfo";
        // A usable task yields a four-entry map whose callistviewv is 7101.
        JSONObject info = Jobs.runWith("/jobs/f/taskscene.json", entry, "[7101]").getJSONObject("result");
        assertEquals(4, info.size());
        assertEquals(7101L, info.getLongValue("callistviewv"));
        assertEquals("[\"薪资核算场景不可用。\",\"该薪资核算组的薪资核算场景分录上核算名单显示方案不可用，请重新选择薪资核算场景或联系管理员进行修改。\","
            + "\"该薪资核算场景上的核算名单规则不可用，请重新选择薪资核算场景或联系管理员进行修改。\"]",
            Jobs.runWith("/jobs/f/taskscene.json", entry, "[7102]").getString("result"));
        // Task 7102 lists one message for each unusable part. 7103 gives a single message that
        // places the list view on the scene, whereas 7102's message places it on the group's scene
        // entry.
        assertEquals("[\"该薪资核算场景上的核算名单显示方案不可用，请重新选择薪资核算场景或联系管理员进行修改。\"]",
            Jobs.runWith("/jobs/f/taskscene.json", entry, "[7103]").getString("result"));
    }

    @Test
    void periodChoiceEnablesTheRuleVersionOrTellsWhatIsMissingForThePeriod() throws Exception {
        String entry = "call:" + PayRollTaskService.class.getName() + "#setDateAboutPeriodAndCalRuleV";
        // %s is the group version's bsed and %d the rule id, and the recorded calls show what the
        // method did to the form.
        String args = "[{\"formId\": \"hsas_calpayrolltask\", \"model\": {\"payrollgroupv\": {\"$entity\": "
            + "\"hsas_payrollgrp\", \"id\": 1101, \"bsed\": {\"$date\": \"%s\"}}}}, {\"$entity\": \"hsbs_calperiod\", "
            + "\"id\": 81}, %d]";
        assertEquals("[\"setEnable: true [calrulev]\"]", Jobs.runWith("/jobs/f/createtask.json", entry,
            String.format(args, "2024-03-31", 51)).getString("recorded"));
        // A later bsed still enables calrulev but adds a tip that the group version is not valid
        // across the period.
        assertEquals("[\"setEnable: true [calrulev]\",\"showTipNotification: 所选薪资核算组版本在薪资起止日期范围内无效，"
            + "可能会出现错误数据，建议重新维护薪资核算组版本或选择其他期间。\"]", Jobs.runWith("/jobs/f/createtask.json", entry,
            String.format(args, "2024-04-01", 51)).getString("recorded"));
        // Rule id 0 disables calrulev without a tip.
        assertEquals("[\"setEnable: false [calrulev]\"]", Jobs.runWith("/jobs/f/createtask.json", entry,
            String.format(args, "2024-03-31", 0)).getString("recorded"));
        // Rule 99 has no version in effect by the period end, so a tip is recorded before calrulev
        // is enabled.
        assertEquals("[\"showTipNotification: 计算规则在薪资结束日期前不存在已生效的数据版本，请新增计算规则版本信息或更改期间。\","
            + "\"setEnable: true [calrulev]\"]", Jobs.runWith("/jobs/f/createtask.json", entry,
            String.format(args, "2024-03-31", 99)).getString("recorded"));
    }

    @Test
    void periodTypeOffersItsPeriodsOrNamesItselfWhenDisabled() throws Exception {
        // Period type 61 offers periods 81 and 82, a disabled type returns a message naming it,
        // and a null type returns null.
        String entry = "call:" + PayRollTaskService.class.getName() + "#checkPeriodTypeAndGetPeriodPkIdList";
        assertEquals("[81,82]", Jobs.runWith("/jobs/f/createtask.json", entry,
            "[{\"$entity\": \"hsbs_calperiodtype\", \"id\": 61}]").getString("result"));
        assertEquals("“期间类型”：Monthly被禁用，无法使用期间数据。", Jobs.runWith("/jobs/f/createtask.json", entry,
            "[{\"$entity\": \"hsbs_calperiodtype\", \"name\": \"Monthly\", \"enable\": \"0\"}]").getString("result"));
        assertNull(Jobs.runWith("/jobs/f/createtask.json", entry, "[null]").get("result"));
    }

    @Test
    void defaultTaskNameJoinsTheGivenPartsAndIsCutAtFiftyCharacters() throws Exception {
        // Parts are joined with '-': payroll group 11's name followed by the period's name.
        String entry = "call:" + PayRollTaskService.class.getName() + "#getCalPayRollTaskDefaultName";
        String args = "[{\"$entity\": \"hsas_calpayrolltask\", \"payrollgroup\": %s, %s\"period\": {\"id\": 81}}]";
        assertEquals("Monthly staff-2024-03", Jobs.runWith("/jobs/f/createtask.json", entry,
            String.format(args, "{\"id\": 11}", "")).getString("result"));
        // The 41-character group name, '-' and 'Monthly' make 49 characters. The 50th is the space
        // that starts the next part, where the cut falls.
        assertEquals("A payroll group whose name is rather long-Monthly ", Jobs.runWith("/jobs/f/createtask.json", entry,
            String.format(args, "{\"id\": 5, \"name\": \"A payroll group whose name is rather long\"}",
                "\"payrollscene\": {\"id\": 901}, ")).getString("result"));
    }

    @Test
    void taskIsPermittedOnlyWhenTheOperationIsGrantedAndItMeetsTheDataRules() throws Exception {
        // Task 7101 with save is permitted. Task 7102 fails the data rules, and delete is not
        // granted on 7101.
        String entry = "call:" + PayRollTaskService.class.getName() + "#checkDataPermission";
        assertTrue(Jobs.runWith("/jobs/f/taskscene.json", entry, "[7101, \"save\"]").getBooleanValue("result"));
        assertFalse(Jobs.runWith("/jobs/f/taskscene.json", entry, "[7102, \"save\"]").getBooleanValue("result"));
        assertFalse(Jobs.runWith("/jobs/f/taskscene.json", entry, "[7101, \"delete\"]").getBooleanValue("result"));
    }
}
