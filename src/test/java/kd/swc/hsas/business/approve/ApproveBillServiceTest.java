/*
 * Runs ApproveBillService methods against the approval-bill and item-account fixtures and checks
 * what they write or delete. The cases cover linking pay details to a bill, rebuilding item
 * counts, finding bills by calculation person, and deciding whether a template or row is a pay
 * detail. The last two cases cover two ways of saving item counts: adding to the stored record, or
 * replacing it. The rows helper flattens a written item account into one line so those two cases
 * compare as plain strings.
 */
package kd.swc.hsas.business.approve;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class ApproveBillServiceTest {

    private static final String DATA = "/jobs/k/approvebill.json";
    /**
     * Ends in '#' so that each test appends the method it calls.
     */
    private static final String ENTRY = "call:" + ApproveBillService.class.getName() + "#";

    @Test
    void linksOnlyNotAbandonedPayDetailsOfTheCalPersons() throws Exception {
        JSONObject out = Jobs.run(DATA, ENTRY + "updatePayDetail", "/jobs/k/approvebill-paydetail-args.json");
        JSONArray details = out.getJSONObject("written").getJSONArray("hsas_paydetail");
        // Only two details are linked, 5101 and 5102, because an abandoned detail of the same
        // persons is skipped.
        assertEquals(2, details.size());
        assertEquals(5101L, details.getJSONObject(0).getLongValue("id"));
        assertEquals(5102L, details.getJSONObject(1).getLongValue("id"));
        assertEquals(4001L, details.getJSONObject(1).getLongValue("approvebill"));
    }

    @Test
    void recountsItemsOfOpenBillsCountingZeroAndOtherValues() throws Exception {
        JSONObject out = Jobs.run(DATA, ENTRY + "updateHistoryData", null);
        // The old item account 4101 is deleted and a new one is written for bill 4001; it is not
        // updated in place.
        assertEquals(4101L, out.getJSONObject("deleted").getJSONArray("hsas_itemaccount").getLongValue(0));
        JSONObject account = out.getJSONObject("written").getJSONArray("hsas_itemaccount").getJSONObject(0);
        assertEquals(4001L, account.getLongValue("approvebill"));
        assertEquals(2, account.getIntValue("totalaccount"));
        JSONArray rows = account.getJSONArray("entryentity");
        assertEquals(3, rows.size());
        // Zero values and other values are counted apart: the first item, with one zero and one
        // other value, gives 1 and 1.
        assertEquals(1, rows.getJSONObject(0).getIntValue("zeroitemnum"));
        assertEquals(1, rows.getJSONObject(0).getIntValue("otheritemnum"));
        assertEquals("fetchitem", rows.getJSONObject(2).getString("itemfieldcode"));
        assertEquals(1, rows.getJSONObject(2).getIntValue("otheritemnum"));
    }

    @Test
    void findsBillsOfCalPersonsExceptDiscardedAndPreviewBills() throws Exception {
        JSONObject out = Jobs.run(DATA, ENTRY + "queryApproveBillByCalPersonId", "/jobs/k/approvebill-query-args.json");
        JSONArray found = out.getJSONArray("result");
        assertEquals(3, found.size());
        for (int i = 0; i < found.size(); i++) {
            // Three bills come back, none of them for person 5003, whose bills are the discarded
            // and preview ones.
            assertEquals(true, found.getJSONObject(i).getLongValue("calPersonId") != 5003L);
        }
    }

    @Test
    void payDetailMeansASchemeEntryOfReportThreeForTheRowOrEachRequestedTemplate() throws Exception {
        // Given a list of ids, the result maps every id to a flag, so even 6009 gets a key: 6001
        // and 6003 are true, 6002 and 6009 false.
        JSONObject perId = Jobs.runWith(DATA, ENTRY + "isPayDetail", "[[6001, 6002, 6003, 6009]]").getJSONObject("result");
        assertEquals(4, perId.size());
        assertEquals(true, perId.getBoolean("6001") && perId.getBoolean("6003"));
        assertEquals(false, perId.getBoolean("6002") || perId.getBoolean("6009"));
        // Given a template entity instead, the answer is a single boolean: true, because one
        // scheme entry refers to report 3.
        assertEquals(true, Jobs.runWith(DATA, ENTRY + "isPayDetail", "[{\"$entity\": \"hsas_approvebilltpl\", "
                + "\"schemeentryentity\": [{\"referreport\": \"1\"}, {\"referreport\": \"3\"}]}]").getBoolean("result"));
    }

    /**
     * Flattens the first written item account into "id total code=zero/other ..." in entry order,
     * for example "4201 5 salaryitem=2/3 ...".
     */
    private static String rows(JSONObject out) {
        StringBuilder text = new StringBuilder();
        JSONObject account = out.getJSONObject("written").getJSONArray("hsas_itemaccount").getJSONObject(0);
        text.append(account.getLongValue("id")).append(' ').append(account.getIntValue("totalaccount"));
        for (Object row : account.getJSONArray("entryentity")) {
            JSONObject entry = (JSONObject) row;
            text.append(' ').append(entry.getString("itemfieldcode")).append('=').append(entry.getIntValue("zeroitemnum"))
                    .append('/').append(entry.getIntValue("otheritemnum"));
        }
        return text.toString();
    }

    @Test
    void countsOfAStoredRecordAreAddedToAndNewItemsAppendedButNotOnesOfAnUnknownField() throws Exception {
        JSONObject out = Jobs.run("/jobs/k/itemaccount.json", ENTRY + "updateItemAccountDy", "/jobs/k/itemaccount-args.json");
        // Adding keeps record 4201 and its entries: salaryitem and fetchitem are summed with the
        // args and supportitem is appended. nosuch stays 7/7, because counts for an unknown field
        // are not added.
        assertEquals("4201 5 salaryitem=2/3 fetchitem=0/3 nosuch=7/7 supportitem=0/2", rows(out));
        // A request for bill 4005 with total 0 writes nothing.
        assertEquals(true, Jobs.runWith("/jobs/k/itemaccount.json", ENTRY + "updateItemAccountDy",
                "[{\"approveBillId\": 4005, \"totalItemAccount\": 0}]").getJSONObject("written").isEmpty());
    }

    @Test
    void adjustedCountsReplaceTheStoredOnesAndDropItemsNoLongerCounted() throws Exception {
        JSONObject out = Jobs.run("/jobs/k/itemaccount.json", ENTRY + "saveAdjustedItemAccountDy", "/jobs/k/itemaccount-args.json");
        // Replacing sets the total to 2 and salaryitem to 1/1, and drops fetchitem because it is
        // no longer counted. nosuch is again left at 7/7.
        assertEquals("4201 2 salaryitem=1/1 nosuch=7/7 supportitem=0/2", rows(out));
        // For bill 4999 the replace call writes nothing.
        assertEquals(true, Jobs.runWith("/jobs/k/itemaccount.json", ENTRY + "saveAdjustedItemAccountDy",
                "[{\"approveBillId\": 4999, \"totalItemAccount\": 1}]").getJSONObject("written").isEmpty());
    }
}
