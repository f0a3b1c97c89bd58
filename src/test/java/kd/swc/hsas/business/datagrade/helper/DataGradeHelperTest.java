/*
 * Runs checkConditionRequired over the condition rows in datagrade-args.json. It returns true and
 * records a single tip for row 3, the first row missing a data length, so later gaps add no
 * further tip.
 */
package kd.swc.hsas.business.datagrade.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class DataGradeHelperTest {

    @Test
    void stopsAtTheFirstRowWithAMissingRequiredValue() throws Exception {
        JSONObject out = Jobs.run("/jobs/f/empty.json", "call:" + DataGradeHelper.class.getName()
            + "#checkConditionRequired", "/jobs/f/datagrade-args.json");
        assertTrue(out.getBooleanValue("result"));
        assertEquals("[\"showTipNotification: 条件设置第3行，数据长度不能为空。\"]", out.getString("recorded"));
    }
}
