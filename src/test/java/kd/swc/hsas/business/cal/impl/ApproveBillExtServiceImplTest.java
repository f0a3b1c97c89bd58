/*
 * Fills a bill's calculation tasks and then calls afterSetBillData, in that order and in one call.
 * The bill taken from "arguments" keeps its number and its two tasks, with task 102 second.
 */
package kd.swc.hsas.business.cal.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;

class ApproveBillExtServiceImplTest {

    @Test
    void defaultExtensionLeavesTheFilledBillAsItIs() throws Exception {
        JSONObject bill = Jobs.run("/jobs/e/approvebill.json",
            "call:" + HSASCalApproveBillHelper.class.getName() + "#setCalTasks+afterSetBillData",
            "/jobs/e/approvebillext-args.json").getJSONArray("arguments").getJSONObject(0);
        assertEquals("AB-4", bill.getString("billno"));
        assertEquals(2, bill.getJSONArray("caltasks").size());
        assertEquals(102L, bill.getJSONArray("caltasks").getJSONObject(1).getJSONObject("fbasedataid").getLongValue("id"));
    }
}
