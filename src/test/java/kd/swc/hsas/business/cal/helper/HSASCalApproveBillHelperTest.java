package kd.swc.hsas.business.cal.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import host.Jobs;

class HSASCalApproveBillHelperTest {

    @Test
    void findsTheCalPersonsOfTheBillsEntriesOnceEach() throws Exception {
        JSONArray result = Jobs.run("/jobs/e/approvebill.json",
            "call:" + HSASCalApproveBillHelper.class.getName() + "#getNeedUpdateCalPersonList",
            "/jobs/e/approvebill-args.json").getJSONArray("result");
        assertEquals(2, result.size());
        assertEquals(201L, result.getJSONObject(0).getLongValue("id"));
        assertEquals(3002L, result.getJSONObject(1).getLongValue("calresultid"));
    }
}
