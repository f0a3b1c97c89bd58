/*
 * Drives UpdatePaySettingService through the Jobs harness and checks the JSON it returns. Each
 * test names a fixture of stored entities, an entry string of the form call:<class>#<method>, and
 * arguments given either as a JSON file (Jobs.run) or inline (Jobs.runWith). The returned keys
 * read back are written (saved entities per form id), result (the method's return value) and
 * recorded (captured UI calls as text). Written rows are read by position, so their order is part
 * of what is checked. The ids used, such as 401-414 and 301-305, must match the fixture files.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class UpdatePaySettingServiceTest {

    /**
     * Every test appends #method to this prefix. The class name comes from class.getName() at run
     * time, so moving or renaming the service keeps the entry in step.
     */
    private static final String ENTRY = "call:" + UpdatePaySettingService.class.getName();

    @Test
    void coversTheExistingSettingAndCreatesAnAuditedOneFromThePayRule() throws Exception {
        JSONObject out = Jobs.run("/jobs/n/paysetting.json", ENTRY + "#updatePaySetting", "/jobs/n/paysetting-args.json");
        JSONArray written = out.getJSONObject("written").getJSONArray("hsas_paysetting");
        // Two rows are expected. Index 0 is the existing setting 701, whose first entry now points
        // at bank card 902. Index 1 is the new setting built for salary file 401.
        assertEquals(2, written.size());
        JSONObject covered = written.getJSONObject(0);
        assertEquals(701L, covered.getLongValue("id"));
        assertEquals(902L, covered.getJSONArray("entryentity").getJSONObject(0).getJSONObject("perbankcard").getLongValue("id"));
        JSONObject created = written.getJSONObject(1);
        assertEquals(401L, created.getJSONObject("salaryfile").getLongValue("id"));
        // On the new setting, status C and a payrate of 100 on the first entry are what the pay
        // rule in the fixture is expected to produce.
        assertEquals("C", created.getString("status"));
        assertEquals("100", created.getJSONArray("entryentity").getJSONObject(0).getString("payrate"));
    }

    @Test
    void reportsAbandonedFilesAndFilesWithoutAPayRule() throws Exception {
        // The arguments are the salary file ids 401 to 404 and the flag false. The third test
        // passes true with another fixture.
        JSONObject result = Jobs.runWith("/jobs/n/paysetting.json", ENTRY + "#synUpdatePaySetting",
                "[[401, 402, 403, 404], false]").getJSONObject("result");
        // The four files split into 2 successes and 2 failures. errorList has one entry per
        // failure: first an abandoned file, then file 404 with NOT_PAY_RULE.
        assertEquals(2, result.getIntValue("successNum"));
        assertEquals(2, result.getIntValue("failNum"));
        JSONArray errors = result.getJSONArray("errorList");
        assertEquals("SALARY_FILE_ABANDON", errors.getJSONObject(0).getString("errorEnum"));
        assertEquals(404L, errors.getJSONObject(1).getLongValue("salaryFileId"));
        assertEquals("NOT_PAY_RULE", errors.getJSONObject(1).getString("errorEnum"));
    }

    @Test
    void handKeptSettingsOnlyFollowTheBankCardAndRulesOutsideTheFileOrPrecisionFail() throws Exception {
        JSONObject out = Jobs.runWith("/jobs/n/paysetting-rules.json", ENTRY + "#synUpdatePaySetting",
                "[[411, 412, 413, 414], true]");
        // With the flag true and the rules fixture, the failures come back in this order: bank
        // card deleted, salary item not in use, amount accuracy.
        JSONArray errors = out.getJSONObject("result").getJSONArray("errorList");
        assertEquals("BANK_CARD_DELETE", errors.getJSONObject(0).getString("errorEnum"));
        assertEquals("SALARY_ITEM_UNUSE", errors.getJSONObject(1).getString("errorEnum"));
        assertEquals("AMOUNT_ACCURACY", errors.getJSONObject(2).getString("errorEnum"));
        JSONArray written = out.getJSONObject("written").getJSONArray("hsas_paysetting");
        // The first written setting's first entry now points at card 907 with amount 800. The
        // second written setting's first entry has its card cleared to null.
        JSONObject newestCard = written.getJSONObject(0).getJSONArray("entryentity").getJSONObject(0);
        assertEquals(907L, newestCard.getJSONObject("perbankcard").getLongValue("id"));
        assertEquals("800", newestCard.getString("payamount"));
        assertEquals(null, written.getJSONObject(1).getJSONArray("entryentity").getJSONObject(0).get("perbankcard"));
    }

    @Test
    void reportsEachPersonsOutcomeAndPersonsWithoutASalaryFile() throws Exception {
        JSONObject result = Jobs.run("/jobs/n/paysetting.json", ENTRY + "#synUpdatePersonPaySetting",
                "/jobs/n/paysetting-person-args.json").getJSONObject("result");
        // Results arrive as a list, so they are keyed by personId to check each person regardless
        // of order. A repeated personId would overwrite an earlier one, and the size check of 4
        // would then fail.
        java.util.Map<Long, JSONObject> byPerson = new java.util.HashMap<>();
        for (Object item : result.getJSONObject("data").getJSONArray("resultList")) {
            byPerson.put(((JSONObject) item).getLong("personId"), (JSONObject) item);
        }
        assertEquals(4, byPerson.size());
        assertEquals(true, byPerson.get(301L).getBoolean("updateSuccess"));
        // Person 304 fails with code 40004. Person 305 has no salary file, so salaryFileId is null
        // and the code is 40001.
        assertEquals("40004", byPerson.get(304L).getString("errorCode"));
        assertEquals(null, byPerson.get(305L).get("salaryFileId"));
        assertEquals("40001", byPerson.get(305L).getString("errorCode"));
        // An empty personIdList makes the whole call report success false.
        assertEquals(false, Jobs.runWith("/jobs/n/paysetting.json", ENTRY + "#synUpdatePersonPaySetting",
                "[{\"personIdList\": []}]").getJSONObject("result").getBoolean("success"));
    }

    @Test
    void progressUpdateRunsOnlyForPersonsWithAFileInPermissionAndOpensTheProgressPage() throws Exception {
        // The arguments are a form descriptor for hsas_paysetting, a null, a one-element person id
        // list filled in by String.format, and false.
        String args = "[{\"formId\": \"hsas_paysetting\"}, null, [%d], false]";
        JSONObject none = Jobs.runWith("/jobs/n/paysetting.json", ENTRY + "#openProgressAndUpdatePaySetting", String.format(args, 305));
        // Person 305 has no salary file, so the run only records an error notification with this
        // fixed text and saves nothing.
        assertEquals("[\"showErrorNotification: 权限内计薪人员无关联薪资档案，无需更新发放设置。\"]", none.getString("recorded"));
        assertEquals(0, none.getJSONObject("written").size());
        JSONObject out = Jobs.runWith("/jobs/n/paysetting.json", ENTRY + "#openProgressAndUpdatePaySetting", String.format(args, 301));
        // Person 301 leads to the progress form being shown, plus one saved pay setting and one
        // saved standin_bgtask row.
        assertEquals("[\"showForm: hsas_paysettingupdateprog\"]", out.getString("recorded"));
        assertEquals(1, out.getJSONObject("written").getJSONArray("hsas_paysetting").size());
        assertEquals(1, out.getJSONObject("written").getJSONArray("standin_bgtask").size());
    }
}
