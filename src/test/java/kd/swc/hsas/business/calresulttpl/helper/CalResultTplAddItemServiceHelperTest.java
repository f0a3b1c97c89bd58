package kd.swc.hsas.business.calresulttpl.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class CalResultTplAddItemServiceHelperTest {

    private static final String ENTRY = "call:" + CalResultTplAddItemServiceHelper.class.getName() + "#getAllItemData";

    @Test
    void auditedEnabledItemsOfEachKindKeyedByName() throws Exception {
        JSONObject result = Jobs.run("/jobs/f/additem.json", ENTRY, "/jobs/f/additem-args.json").getJSONObject("result");
        assertEquals(new HashSet<>(Arrays.asList("Base pay", "Pension")), result.getJSONObject("salaryitemkey").keySet());
        assertEquals("Earnings", result.getJSONObject("salaryitemkey").getJSONObject("Base pay")
            .getString("salaryitemtype_name"));
        assertEquals("[Attendance days]", result.getJSONObject("ftitemkey").keySet().toString());
        assertEquals("[Bonus entry]", result.getJSONObject("bsitemkey").keySet().toString());
        assertEquals("加班", result.getJSONObject("bsattitemkey").getJSONObject("Overtime hours").getString("bizTypeName"));
        assertEquals(new HashSet<>(Arrays.asList("Year pay total", "Year bonus total")),
            result.getJSONObject("ackey").keySet());

        assertFalse(Jobs.runWith("/jobs/f/additem.json", ENTRY, "[10, false]").getJSONObject("result")
            .containsKey("ackey"));
    }
}
