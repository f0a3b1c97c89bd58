package kd.swc.hsas.business.calplatform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import host.Jobs;

class CalPlatformHelperTest {

    @Test
    void oneShownChartRowPerChartSumsAsBarsOthersAsLines() throws Exception {
        JSONArray rows = Jobs.run("/jobs/f/empty.json", "call:" + CalPlatformHelper.class.getName()
            + "#setInitChartConfig", "/jobs/f/chartconfig-args.json").getJSONArray("arguments").getJSONObject(0)
            .getJSONArray("chartentry");
        assertEquals(4, rows.size());
        assertEquals("shouldpay", rows.getJSONObject(0).getString("itemname"));
        assertEquals("bar", rows.getJSONObject(0).getString("charttype"));
        assertEquals("line", rows.getJSONObject(2).getString("charttype"));
        assertEquals(true, rows.getJSONObject(3).getBoolean("isshow"));
    }
}
