/*
 * Exercises BankAccountModifyHelper in four areas: generating bank account modify bills with their
 * workflow instances and notices, the API that changes pay detail bank cards and reports an error
 * code for each rejected row, the current user's notice template settings, and finding bills from
 * pay details. Each test runs a helper method on a JSON data set and reads the result, written and
 * deleted sections. Some tests join several methods with plus signs, so later calls see earlier
 * calls' effects in the same run.
 */
package kd.swc.hsas.business.modifybankaccount.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class BankAccountModifyHelperTest {

    @Test
    void generatesWorkflowBillAndDirectBillAndNotifiesTheEmployees() throws Exception {
        JSONObject out = Jobs.run("/jobs/k/modifybill.json",
                "call:" + BankAccountModifyHelper.class.getName() + "#generateBankAccountModifyBill",
                "/jobs/k/modifybill-args.json");
        JSONObject written = out.getJSONObject("written");
        JSONArray bills = written.getJSONArray("hsas_acctmodifybill");
        assertEquals(2, bills.size());
        // The first bill has status "B", two entries, and its id is the business key of the
        // written workflow instance; the second has status "C" and one entry pointing at card 612.
        assertEquals("B", bills.getJSONObject(0).getString("billstatus"));
        assertEquals(2, bills.getJSONObject(0).getJSONArray("entryentity").size());
        JSONObject direct = bills.getJSONObject(1);
        assertEquals("C", direct.getString("billstatus"));
        assertEquals(1, direct.getJSONArray("entryentity").size());
        assertEquals(612L, direct.getJSONArray("entryentity").getJSONObject(0).getJSONObject("modifyperbankcard")
                .getLongValue("id"));
        assertEquals(bills.getJSONObject(0).getString("id"),
                written.getJSONArray("wf_processinstance").getJSONObject(0).getString("businesskey"));
        assertEquals(2, written.getJSONArray("msg_message").size());
    }

    @Test
    void apiChangesValidCardsAndReportsEachRejectedRowWithItsCode() throws Exception {
        JSONObject out = Jobs.run("/jobs/k/modifycard.json",
                "call:" + BankAccountModifyHelper.class.getName() + "#modifyPayDetailBankCard",
                "/jobs/k/modifycard-args.json");
        // Each row is rendered as payDetailId:ok or payDetailId:errorCode, so one string shows the
        // outcome of all six rows in order.
        JSONArray results = out.getJSONObject("result").getJSONObject("data").getJSONArray("resultList");
        StringBuilder codes = new StringBuilder();
        for (int i = 0; i < results.size(); i++) {
            JSONObject result = results.getJSONObject(i);
            codes.append(result.getLongValue("payDetailId")).append(':')
                    .append(result.getBooleanValue("modifySuccess") ? "ok" : result.getString("errorCode")).append(' ');
        }
        assertEquals("521:ok 522:ok 523:ok 524:40002 525:40001 526:40003", codes.toString().trim());
        // Three bills are written, as many as the accepted rows.
        assertEquals(3, out.getJSONObject("written").getJSONArray("hsas_acctmodifybill").size());
    }

    @Test
    void apiRefusesTheSameCardAndACardOfAnotherEmployee() throws Exception {
        JSONObject out = Jobs.runWith("/jobs/k/modifycard.json",
                "call:" + BankAccountModifyHelper.class.getName() + "#modifyPayDetailBankCard",
                "[[{\"payDetailId\": 527, \"acctModifyWay\": \"3\", \"acctModifyReasonId\": 41, \"modifyPerBankCardId\": 631},"
                        + "{\"payDetailId\": 528, \"acctModifyWay\": \"3\", \"acctModifyReasonId\": 41, \"modifyPerBankCardId\": 631}]]");
        JSONArray results = out.getJSONObject("result").getJSONObject("data").getJSONArray("resultList");
        for (int i = 0; i < results.size(); i++) {
            JSONObject result = results.getJSONObject(i);
            // Both rows name card 631 with the same way and reason: row 527 gets 40004 and row 528
            // gets 40002, and no bill is written.
            assertEquals(result.getLongValue("payDetailId") == 527L ? "40004" : "40002", result.getString("errorCode"));
        }
        assertEquals(null, out.getJSONObject("written").get("hsas_acctmodifybill"));
    }

    /**
     * Prefix for entries on this helper; the method names follow the hash.
     */
    private static final String HELPER = "call:" + BankAccountModifyHelper.class.getName() + "#";

    @Test
    void noticeTemplateSettingsAreCountedAndDeletedOnlyForTheCurrentUser() throws Exception {
        assertEquals(1, Jobs.runWith("/jobs/k/msgtmpl.json", HELPER + "queryMsgTmplCount", "[]").getIntValue("result"));
        // The three calls share one run: queryMsgTmpl returns 861, the delete removes 861 and 862,
        // and the count after it is 0.
        JSONObject out = Jobs.runWith("/jobs/k/msgtmpl.json", HELPER + "queryMsgTmpl+deleteNoticeMsgTmpl+queryMsgTmplCount",
                "[[], [], []]");
        assertEquals(861L, out.getJSONObject("result").getJSONObject("queryMsgTmpl").getLongValue("id"));
        assertEquals("[861,862]", out.getJSONObject("deleted").getString("hsas_acctmodifymsg"));
        assertEquals(0, out.getJSONObject("result").getIntValue("queryMsgTmplCount"));
    }

    @Test
    void billsAreFoundThroughTheOriginalOrTheModifiedPayDetailOfAnyEntry() throws Exception {
        // Pay details 11, 12 and 15 lead to bills 901, 902 and 903, returned in that order.
        JSONArray bills = Jobs.runWith("/jobs/k/billofdetail.json", HELPER + "getBankAccountBillPkIdList", "[[11, 12, 15]]")
                .getJSONArray("result");
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < bills.size(); i++) {
            ids.append(bills.getJSONObject(i).getLongValue("id")).append(' ');
        }
        assertEquals("901 902 903", ids.toString().trim());
    }

    @Test
    void oneNoticeGoesPerPersonAuditorAndOriginalAccountAsFirstShownOnThePage() throws Exception {
        String entry = HELPER + "generateBankAccountModifyBill";
        // With the first-args file one message is written; with an empty object as the second
        // argument, two are written.
        assertEquals(1, Jobs.run("/jobs/k/modifybill.json", entry, "/jobs/k/modifybill-first-args.json")
                .getJSONObject("written").getJSONArray("msg_message").size());
        JSONArray args = JSONArray.parseArray(Jobs.read("/jobs/k/modifybill-first-args.json"));
        args.set(1, new JSONObject());
        assertEquals(2, Jobs.runWith("/jobs/k/modifybill.json", entry, args.toJSONString())
                .getJSONObject("written").getJSONArray("msg_message").size());
    }
}
