package kd.swc.hsas.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class CalItemGroupServiceHelperTest {

    @Test
    void keepsOneFormulaPerItemAndDropsItemsWithTwoOrNone() throws Exception {
        JSONObject result = Jobs.run("/jobs/f/pickformula.json", "call:" + CalItemGroupServiceHelper.class.getName()
            + "#getSelectFormulaMap", "/jobs/f/pickformula-args.json").getJSONObject("result");
        assertEquals(1, result.size());
        assertEquals("F001", result.getJSONObject("3001").getString("number"));
    }
}
