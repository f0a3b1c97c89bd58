package kd.swc.hsas.business.attbizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class AttBizDataListHelperTest {

    @Test
    void attendanceItemsOfTheTypeAreLimitedToPermittedOrSharedOnes() throws Exception {
        JSONObject out = Jobs.run("/jobs/c/attlist.json",
                "call:" + AttBizDataServiceHelper.class.getName() + "#queryAttBizItem", "/jobs/c/attitems-args.json");
        JSONArray items = out.getJSONArray("result");
        assertEquals(2, items.size());
        assertEquals(501L, items.getJSONObject(0).getLongValue("id"));
        assertEquals(504L, items.getJSONObject(1).getLongValue("id"));
    }

    @Test
    void depEmpsComePrimaryFirstThenLatestStart() throws Exception {
        JSONObject out = Jobs.run("/jobs/c/attlist.json",
                "call:" + AttBizDataListHelper.class.getName() + "#getDepEmp", "/jobs/c/attdepemp-args.json");
        JSONArray depEmps = out.getJSONArray("result");
        assertEquals(3, depEmps.size());
        assertEquals(302L, depEmps.getJSONObject(0).getLongValue("id"));
        assertEquals(301L, depEmps.getJSONObject(1).getLongValue("id"));
        assertEquals(304L, depEmps.getJSONObject(2).getLongValue("id"));
    }
}
