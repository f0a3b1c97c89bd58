/*
 * Checks that AccMemberHelper#getAccMemberInfo lists member rows for one accumulator within one
 * task. A match gives a single row, and an unknown first argument gives none.
 */
package kd.swc.hsas.business.accumulator.accmember;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import host.Jobs;

class AccMemberHelperTest {

    private static final String ENTRY = "call:" + AccMemberHelper.class.getName() + "#getAccMemberInfo";

    @Test
    void listsMembersOfOneAccumulatorInOneTaskOnly() throws Exception {
        JSONArray rows = Jobs.run("/jobs/n/accmember.json", ENTRY, "/jobs/n/accmember-args.json").getJSONArray("result");
        assertEquals(1, rows.size());
        // The accmember field is JSON text, so the item id is matched as a substring.
        assertTrue(rows.getJSONObject(0).getString("accmember").contains("\"itemid\":12"));
        // 999 matches nothing, and the result is an empty list rather than null.
        assertTrue(Jobs.runWith("/jobs/n/accmember.json", ENTRY, "[999, 701]").getJSONArray("result").isEmpty());
    }
}
