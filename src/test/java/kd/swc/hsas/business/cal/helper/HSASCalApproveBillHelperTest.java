/*
 * Tests the approval-bill helper: the calculation persons behind a bill's entries, the persons not
 * passed on audited bills, per-bill group permission, and pay details grouped per calculation
 * person.
 */
package kd.swc.hsas.business.cal.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class HSASCalApproveBillHelperTest {

    private static final String HELPER = "call:" + HSASCalApproveBillHelper.class.getName();

    @Test
    void findsTheCalPersonsOfTheBillsEntriesOnceEach() throws Exception {
        JSONArray result = Jobs.run("/jobs/e/approvebill.json",
            "call:" + HSASCalApproveBillHelper.class.getName() + "#getNeedUpdateCalPersonList",
            "/jobs/e/approvebill-args.json").getJSONArray("result");
        // Entries that point to the same person yield one row, so two persons remain; the second
        // carries its calculation result id 3002.
        assertEquals(2, result.size());
        assertEquals(201L, result.getJSONObject(0).getLongValue("id"));
        assertEquals(3002L, result.getJSONObject(1).getLongValue("calresultid"));
    }

    @Test
    void notPassedPersonsComeOnlyFromAuditedBillsOfTheTasks() throws Exception {
        // The keys are person ids as strings; only the audited bills of task 101 contribute,
        // giving 211 and 212.
        JSONObject persons = Jobs.runWith("/jobs/e/approvebill.json", HELPER + "#getNotPassCalPersonIds", "[[101], {}]")
            .getJSONObject("result");
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("211", "212")), persons.keySet());
    }

    @Test
    void billPassesGroupPermissionOnlyWhenEveryGroupOfItIsPermitted() throws Exception {
        // Bill 511 passes because all its groups are permitted. 512 and 503 each have a group that
        // is not permitted, and the unknown bill 999 is reported false as well.
        JSONObject perm = Jobs.runWith("/jobs/e/approvebill.json", HELPER + "#validateGrpPerm",
            "[\"47150e89000000ac\", [511, 512, 503, 999]]").getJSONObject("result");
        assertTrue(perm.getBooleanValue("511"));
        assertFalse(perm.getBooleanValue("512"));
        assertFalse(perm.getBooleanValue("503"));
        assertFalse(perm.getBooleanValue("999"));
    }

    @Test
    void payDetailsAreGroupedPerAskedCalPersonLeavingOutAbandonedOnes() throws Exception {
        // Abandoned pay details are left out, and a person with none left, here 202, gets no key
        // at all.
        JSONObject details = Jobs.runWith("/jobs/e/approvebill.json", HELPER + "#queryPayDetails", "[[201, 202, 203]]")
            .getJSONObject("result");
        assertEquals(2, details.size());
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(801L, 802L)),
            new java.util.HashSet<>(details.getJSONArray("201").toJavaList(Long.class)));
        assertEquals("[804]", details.getString("203"));
    }
}
