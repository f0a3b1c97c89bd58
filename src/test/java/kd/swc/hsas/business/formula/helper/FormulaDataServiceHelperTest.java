package kd.swc.hsas.business.formula.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class FormulaDataServiceHelperTest {

    @Test
    void catalogueHoldsAuditedEnabledItemsOfTheCountryAndFunctions() throws Exception {
        JSONObject result = Jobs.run("/jobs/g/catalogue.json",
                "call:" + FormulaDataServiceHelper.class.getName() + "#getAllItemAndFuncData",
                "/jobs/g/catalogue-args.json").getJSONObject("result");
        assertEquals("[MONTHS, ROUND]", new java.util.TreeSet<>(result.getJSONObject("funcKey").keySet()).toString());
        assertEquals("数学函数", result.getJSONObject("funcKey").getJSONObject("ROUND").getString("functypeName"));
        JSONObject items = result.getJSONObject("salaryitemkey");
        assertEquals(2, items.size());
        assertEquals("扣款项", items.getJSONObject("社保扣款").getString("salaryitemtype_name"));
        assertEquals("AC_YEARINC", result.getJSONObject("ackey").getJSONObject("年度累计收入").getString("uniquecode"));
        assertEquals(1, result.getJSONObject("ackey").size());
    }
}
