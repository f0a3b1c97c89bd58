/*
 * Checks the on-hold bill rules by sending rows to addOnHoldData and to the page save. It reads
 * back per-row error codes, written hsas_onholdbill rows and deleted bill ids. taskRows builds a
 * request of calculation-task rows, and codes flattens the answer into one string, so a whole
 * batch is compared at once. Every test uses the addonhold data set, so each expected code depends
 * on how that data set configures the salary file.
 */
package kd.swc.hsas.business.onhold.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

/** The bill rules behind the on-hold API, run through OnHoldInterfaceService#addOnHoldData. */
class OnHoldBillInterfaceServiceTest {

    /**
     * The add entry targets OnHoldInterfaceService, while the page-save tests further down call
     * OnHoldBillInterfaceService directly.
     */
    private static final String ADD = "call:" + OnHoldInterfaceService.class.getName() + "#addOnHoldData";

    /**
     * Every row names calculation task 21 with operate 2, allow-calculation 1 and the same start
     * date; only the salary file ids and the issubmit flag vary between calls.
     */
    private static String taskRows(String isSubmit, int... salaryFileIds) {
        StringBuilder rows = new StringBuilder("[{\"issubmit\": \"" + isSubmit + "\", \"data\": [");
        for (int id : salaryFileIds) {
            rows.append("{\"salaryfileid\": ").append(id).append(", \"caltaskid\": 21, \"operate\": \"2\", \"isallowcal\": \"1\",")
                .append(" \"onholdstartdate\": {\"$date\": \"2024-05-01\"}},");
        }
        return rows.append("]}]").toString();
    }

    /**
     * Walks result.result in answer order and appends salaryfileid:errorcode and a space for each
     * row. A row without an error reads 'null', and the string always ends in a space: rows 15
     * with 1008 and 11 without a code give '15:1008 11:null '.
     */
    private static String codes(JSONObject out) {
        StringBuilder codes = new StringBuilder();
        for (Object item : out.getJSONObject("result").getJSONArray("result")) {
            JSONObject row = (JSONObject) item;
            codes.append(row.getString("salaryfileid")).append(':').append(row.getString("errorcode")).append(' ');
        }
        return codes.toString();
    }

    @Test
    void salaryFileBillNeedsAReleaseDateAfterItsStartAndAStartInsideTheFileValidity() throws Exception {
        // These are operate 1 rows. File 15's release date equals its start date, file 16 starts
        // before its file's validity, and file 11 releases one day after it starts.
        JSONObject out = Jobs.runWith("/jobs/l/addonhold.json", ADD, "[{\"issubmit\": \"1\", \"data\": ["
            + "{\"salaryfileid\": 15, \"operate\": \"1\", \"isallowcal\": \"1\", \"onholdstartdate\": {\"$date\": \"2024-05-01\"},"
            + " \"releasedate\": {\"$date\": \"2024-05-01\"}},"
            + "{\"salaryfileid\": 16, \"operate\": \"1\", \"isallowcal\": \"0\", \"onholdstartdate\": {\"$date\": \"2022-12-31\"}},"
            + "{\"salaryfileid\": 11, \"operate\": \"1\", \"isallowcal\": \"1\", \"onholdstartdate\": {\"$date\": \"2024-05-01\"},"
            + " \"releasedate\": {\"$date\": \"2024-05-02\"}}]}]");
        // Only file 11 passes, so it alone is written as a bill, and since issubmit is 1 its
        // status is 2.
        assertEquals("15:1008 16:1017 11:null ", codes(out));
        JSONArray bills = out.getJSONObject("written").getJSONArray("hsas_onholdbill");
        assertEquals(1, bills.size());
        assertEquals("11", bills.getJSONObject(0).getString("salaryfile"));
        assertEquals(2, bills.getJSONObject(0).getIntValue("status"));
    }

    @Test
    void taskBillOfAPaidHeldOrBankOfferedPersonIsRefusedWithTheCodeOfSaveOrSubmit() throws Exception {
        // The same three files are refused whether the request is submitted or saved, but with a
        // different code in each mode. For example, file 15 gives 1012 on submit and 1011 on save,
        // so the codes tell the two apart.
        JSONObject submitted = Jobs.runWith("/jobs/l/addonhold.json", ADD, taskRows("1", 15, 16, 17));
        assertEquals("15:1012 16:1010 17:1014 ", codes(submitted));
        JSONObject saved = Jobs.runWith("/jobs/l/addonhold.json", ADD, taskRows("0", 15, 16, 17));
        assertEquals("15:1011 16:1009 17:1013 ", codes(saved));
        // Refused rows write no bill at all.
        assertEquals(null, saved.getJSONObject("written").get("hsas_onholdbill"));
    }

    @Test
    void submittingATaskRowOverADraftBillUpdatesThatBill() throws Exception {
        // File 18's task row carries a reason id and a remark that must land on the bill that
        // already exists for it.
        JSONObject out = Jobs.runWith("/jobs/l/addonhold.json", ADD, "[{\"issubmit\": \"1\", \"data\": [{\"salaryfileid\": 18,"
            + " \"caltaskid\": 21, \"operate\": \"2\", \"isallowcal\": \"1\", \"onholdstartdate\": {\"$date\": \"2024-05-01\"},"
            + " \"caltaskonholdreasonid\": 71, \"remark\": \"audit\"}]}]");
        assertEquals("18:null ", codes(out));
        JSONArray bills = out.getJSONObject("written").getJSONArray("hsas_onholdbill");
        assertEquals(1, bills.size());
        JSONObject bill = bills.getJSONObject(0);
        // The single written bill keeps id 83 instead of getting a new id. Its cause and remark
        // come from caltaskonholdreasonid and remark.
        assertEquals(83L, bill.getLongValue("id"));
        assertEquals(2, bill.getIntValue("status"));
        assertEquals("71", bill.getString("cause"));
        assertEquals("audit", bill.getString("remark"));
        // Submitting also sets the calculation person's onholdstatus to 2.
        assertEquals("2", out.getJSONObject("written").getJSONArray("hsas_calperson").getJSONObject(0).getString("onholdstatus"));
    }

    @Test
    void pageSaveUpdatesTheDraftBillItNamesDeletesTheRemovedOnesAndRefusesRowsLackingStartDateOrAllowCal() throws Exception {
        // The page arguments come from savepage-args.json and are passed to saveOnHold unchanged.
        JSONObject out = Jobs.run("/jobs/l/addonhold.json", "call:" + OnHoldBillInterfaceService.class.getName() + "#saveOnHold",
            "/jobs/l/savepage-args.json");
        JSONObject result = out.getJSONObject("result");
        // The four counters are joined into one string: one bill saved with pk 84, two rows failed
        // and three rows in total.
        assertEquals("[84] 1/2/3", result.getString("SavePkIds") + " " + result.getIntValue("successCount") + "/"
            + result.getIntValue("failCount") + "/" + result.getIntValue("totalRecordCount"));
        // The messages go through a TreeSet, so the comparison does not depend on the order
        // errorMsgSet returns them. One row lacks allow-calculation and the other lacks a start
        // date.
        assertEquals("[Bo（E52）：人员薪资档案（SF-012）第1行是否允许计算为空，无法保存。, "
            + "Bo（E52）：人员薪资档案（SF-012）第2行停缓发开始日期为空，无法保存。]",
            new java.util.TreeSet<>(result.getJSONArray("errorMsgSet").toJavaList(String.class)).toString());
        // Bill 81 is deleted, as the test's title says, because it was removed from the page.
        assertEquals("[81]", out.getJSONObject("deleted").getString("hsas_onholdbill"));
        JSONObject bill = out.getJSONObject("written").getJSONArray("hsas_onholdbill").getJSONObject(0);
        // The updated bill stays at status 0 with allow-calculation 1, cause 71, the new remark
        // and its release date. substring(0, 10) drops the time part of the release date.
        assertEquals("0|1|71|again|2024-07-01", bill.getString("status") + "|" + bill.getString("isallowcal") + "|"
            + bill.getString("cause") + "|" + bill.getString("remark") + "|" + bill.getString("releasedate").substring(0, 10));
    }

    @Test
    void pageSavedTwiceUpdatesTheBillOfTheFirstSaveInsteadOfAddingAnother() throws Exception {
        // A one-person page keyed p51 with a single salary file 11 that is not on hold and has
        // allow-calculation 1.
        String page = "{\"p51\": {\"personName\": \"Ann\", \"personNo\": \"E001\", \"salaryfileList\": [{\"salaryfile\": \"11\","
            + " \"salaryNumber\": \"SF-011\", \"salaryIndex\": 1, \"salaryfileStatus\": \"00\", \"salaryIsPass\": false,"
            + " \"salaryonholdstatus\": false, \"salaryonholdstartdate\": \"2024-05-01\", \"salaryisallowcal\": \"1\","
            + " \"salaryFirstBred\": \"2023-01-01\", \"salaryBrled\": \"2999-12-31\"}]}}";
        // '+' joins two saveOnHold calls, and the outer array holds one argument list per call.
        // The second list uses $arg entries for its first two arguments.
        JSONObject out = Jobs.runWith("/jobs/l/addonhold.json", "call:" + OnHoldBillInterfaceService.class.getName()
            + "#saveOnHold+saveOnHold", "[[" + page + ", [\"p51\"], [], \"0\"], [{\"$arg\": [0, 0]}, {\"$arg\": [0, 1]}, [], \"0\"]]");
        JSONArray bills = out.getJSONObject("written").getJSONArray("hsas_onholdbill");
        // Both saves together write one bill, and the result kept under saveOnHold names that
        // bill's id in SavePkIds.
        assertEquals(1, bills.size());
        assertEquals("[" + bills.getJSONObject(0).getString("id") + "]",
            out.getJSONObject("result").getJSONObject("saveOnHold").getString("SavePkIds"));
    }
}
