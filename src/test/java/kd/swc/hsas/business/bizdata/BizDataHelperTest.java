package kd.swc.hsas.business.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class BizDataHelperTest {

    private static final String HELPER = "call:" + BizDataHelper.class.getName() + "#";

    @Test
    void updateFileInfoCopiesTheFileOrgFieldsOntoItsNonRecurringData() throws Exception {
        JSONObject out = Jobs.run("/jobs/b/bizdata.json", HELPER + "updateFileInfoInBizDataTab",
            "/jobs/b/updatefileinfoinbizdatatab-args.json");
        JSONArray rows = out.getJSONObject("written").getJSONArray("hsas_nonrecurbizdata");
        assertEquals(2, rows.size());
        assertEquals(2L, rows.getJSONObject(0).getLongValue("org"));
        assertEquals(72L, rows.getJSONObject(1).getLongValue("payrollgroup"));
        assertEquals(95L, rows.getJSONObject(1).getLongValue("empgroup"));
    }

    @Test
    void usageCountOptionsAreJoinedWithOr() throws Exception {
        JSONObject out = Jobs.runWith("/jobs/b/bizdata.json", HELPER + "buildUsageCountOptionFilter", "[[\"0\", \"3\"]]");
        assertEquals("usagecount = 0 OR (usagecount > 1)", out.getString("result"));
    }
}
