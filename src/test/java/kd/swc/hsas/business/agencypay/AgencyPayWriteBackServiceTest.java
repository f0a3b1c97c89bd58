package kd.swc.hsas.business.agencypay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class AgencyPayWriteBackServiceTest {

    @Test
    void rollsUpPayStateOfEachCalPersonAndSkipsAbandonedDetails() throws Exception {
        JSONObject out = Jobs.run("/jobs/k/paystate.json",
                "call:" + AgencyPayWriteBackService.class.getName() + "#updateCaltablePayState",
                "/jobs/k/paystate-args.json");
        JSONArray rows = out.getJSONObject("written").getJSONArray("hsas_calperson");
        Map<Long, String> states = new LinkedHashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            states.put(rows.getJSONObject(i).getLong("id"), rows.getJSONObject(i).getString("paystatus"));
        }
        Map<Long, String> expected = new LinkedHashMap<>();
        expected.put(301L, "1");
        expected.put(302L, "2");
        expected.put(303L, "4");
        expected.put(304L, "5");
        assertEquals(expected, states);
    }
}
