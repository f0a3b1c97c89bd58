/*
 * Calls BizDataHelper methods through the Jobs host and checks their results or the rows they
 * write. Jobs.run takes a job file, a call target of the form call:Class#method and an argument
 * file; runWith passes the arguments inline as a JSON array instead.
 */
package kd.swc.hsas.business.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class BizDataHelperTest {

    /**
     * Each test appends the method name to this prefix to build its call target.
     */
    private static final String HELPER = "call:" + BizDataHelper.class.getName() + "#";

    @Test
    void updateFileInfoCopiesTheFileOrgFieldsOntoItsNonRecurringData() throws Exception {
        JSONObject out = Jobs.run("/jobs/b/bizdata.json", HELPER + "updateFileInfoInBizDataTab",
            "/jobs/b/updatefileinfoinbizdatatab-args.json");
        // Two nonrecurring rows are written: the first gets org 2, the second payroll group 72 and
        // employee group 95.
        JSONArray rows = out.getJSONObject("written").getJSONArray("hsas_nonrecurbizdata");
        assertEquals(2, rows.size());
        assertEquals(2L, rows.getJSONObject(0).getLongValue("org"));
        assertEquals(72L, rows.getJSONObject(1).getLongValue("payrollgroup"));
        assertEquals(95L, rows.getJSONObject(1).getLongValue("empgroup"));
    }

    @Test
    void usageCountOptionsAreJoinedWithOr() throws Exception {
        JSONObject out = Jobs.runWith("/jobs/b/bizdata.json", HELPER + "buildUsageCountOptionFilter", "[[\"0\", \"3\"]]");
        // The two option codes produce two conditions joined by OR, with the second one in
        // parentheses.
        assertEquals("usagecount = 0 OR (usagecount > 1)", out.getString("result"));
    }

    @Test
    void rowsOfOnePersonAndItemGoToSuccessiveSubLists() throws Exception {
        JSONArray groups = Jobs.run("/jobs/b/bizdata.json", HELPER + "getSamePersonSameItemBizDatas",
            "/jobs/b/samepersonsameitem-args.json").getJSONArray("result");
        // Three groups come back: the first holds three rows, the second starts with row 2 and the
        // third with row 5.
        assertEquals(3, groups.size());
        assertEquals(3, groups.getJSONArray(0).size());
        assertEquals(2L, groups.getJSONArray(1).getJSONObject(0).getLongValue("id"));
        assertEquals(5L, groups.getJSONArray(2).getJSONObject(0).getLongValue("id"));
    }

    @Test
    void onlyAuditedUnusedSelectedRowsOfSourceThreeCanBeRejected() throws Exception {
        // Of the four selected keys, only the first is expected to pass the filter for
        // hsas_nonrecurbizdata.
        JSONArray ids = Jobs.runWith("/jobs/b/bizdatahelper.json", HELPER + "filterRejectIdList",
            "[[{\"primaryKeyValue\": 5100000000001}, {\"primaryKeyValue\": 5100000000002}, {\"primaryKeyValue\": 5100000000003},"
            + " {\"primaryKeyValue\": 5100000000004}], \"hsas_nonrecurbizdata\"]").getJSONArray("result");
        assertEquals(1, ids.size());
        assertEquals(5100000000001L, ids.getLongValue(0));
    }

    @Test
    void changedRangeMayNotOverlapTheOtherRowsOfItsFileAndItem() throws Exception {
        // Rows 1 (Jan 1 to Mar 31), 2 (from Jul 1, no end) and 3 (Apr 1 to Jun 30) are the other
        // rows passed in, and 3 is passed as the first argument.
        String others = "[{\"$entity\": \"hsas_recurbizdata\", \"id\": 1, \"bsed\": {\"$date\": \"2024-01-01\"}, \"bsled\": {\"$date\": \"2024-03-31\"}},"
            + " {\"$entity\": \"hsas_recurbizdata\", \"id\": 2, \"bsed\": {\"$date\": \"2024-07-01\"}},"
            + " {\"$entity\": \"hsas_recurbizdata\", \"id\": 3, \"bsed\": {\"$date\": \"2024-04-01\"}, \"bsled\": {\"$date\": \"2024-06-30\"}}]";
        // Apr 1 to Jun 30 and an open end from Apr 1 give true; Apr 1 to Jul 15 (reaching into row
        // 2), an open end from Aug 1, and Dec 1 2023 to Jun 30 (reaching into row 1) give false.
        assertEquals(true, overlapCheck("\"2024-06-30\"", "2024-04-01", others));
        assertEquals(true, overlapCheck(null, "2024-04-01", others));
        assertEquals(false, overlapCheck("\"2024-07-15\"", "2024-04-01", others));
        assertEquals(false, overlapCheck(null, "2024-08-01", others));
        assertEquals(false, overlapCheck("\"2024-06-30\"", "2023-12-01", others));
    }

    private static boolean overlapCheck(String bsled, String bsed, String others) throws Exception {
        // A null end is sent as JSON null, otherwise wrapped as a $date object; bsled arrives
        // already quoted, while bsed is quoted here.
        String end = bsled == null ? "null" : "{\"$date\": " + bsled + "}";
        return Jobs.runWith("/jobs/b/bizdatahelper.json", HELPER + "checkUpdateBsledIsOverlap",
            "[3, " + end + ", {\"$date\": \"" + bsed + "\"}, " + others + "]").getBooleanValue("result");
    }

    @Test
    void newRecurringDataStartingInsideAClosedRangeEndsThatRangeTheDayBefore() throws Exception {
        String syn = "call:" + kd.swc.hsas.business.bizdata.service.BizDataServiceHelper.class.getName() + "#synBizDataBySalaryFile";
        // %s is filled with either nothing or a bsled field, so the same new row is tried with and
        // without an end date.
        String row = "[{\"operate\": \"1\", \"opsystem\": \"hpdi\", \"data\": [{\"bizdatacode\": \"RD110\", \"batchcode\": \"B1\","
            + " \"salaryfileid\": 12, \"bizitemid\": 202, \"value\": \"45\", \"bsed\": {\"$date\": \"2023-06-01\"}%s,"
            + " \"datasources\": \"1\", \"srcsystem\": \"hpdi\"}]}]";
        // In both passes the stored RD010 row is expected to be rewritten with its end set to
        // 2023-05-31, the day before the new row's 2023-06-01 start.
        for (String end : new String[] {"", ", \"bsled\": {\"$date\": \"2024-02-29\"}"}) {
            JSONArray written = Jobs.runWith("/jobs/b/synbizdata.json", syn, String.format(row, end))
                .getJSONObject("written").getJSONArray("hsas_recurbizdata");
            assertEquals(2, written.size());
            assertEquals("RD010", written.getJSONObject(1).getString("identifynumber"));
            assertEquals("2023-05-31 00:00:00", written.getJSONObject(1).getString("bsled"));
        }
    }
}
