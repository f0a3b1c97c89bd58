package kd.swc.hsas.business.personhr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class SyncPersonHelperTest {

    private static final String DATA = "/jobs/i/syncperson.json";
    private static final String ENTRY = "call:" + SyncPersonHelper.class.getName() + "#syncData";

    @Test
    void copiesCurrentEmployeesAndTheirPersonsIntoThePayrollCopies() throws Exception {
        JSONObject out = Jobs.run(DATA, ENTRY, "/jobs/i/syncperson-args.json");
        JSONObject data = out.getJSONObject("result").getJSONObject("data");
        assertEquals(2, data.getIntValue("total"));
        assertEquals(2, data.getIntValue("success"));
        JSONArray persons = out.getJSONObject("written").getJSONArray("hsas_personhr");
        assertEquals("Li Lei", persons.getJSONObject(0).getString("name"));
        JSONArray employees = out.getJSONObject("written").getJSONArray("hsas_employee");
        assertEquals(2, employees.size());
        assertEquals("Han Mei", employees.getJSONObject(1).getString("showname"));
    }

    @Test
    void refusesASyncWithoutEmployeeNumbers() throws Exception {
        JSONObject out = Jobs.runWith(DATA, ENTRY, "[{}]");
        assertFalse(out.getJSONObject("result").getBooleanValue("success"));
        assertEquals("no filter", out.getJSONObject("result").getString("message"));
    }

    @Test
    void stopsWhenAnEmployeeCopyCarriesTheStopMark() throws Exception {
        String data = Jobs.read(DATA).replace("\"mid\": 0", "\"mid\": 9");
        JSONObject out = JSONObject.parseObject(host.JobRunner.run(data, ENTRY, Jobs.read("/jobs/i/syncperson-args.json")));
        assertNull(out.getJSONObject("written").get("hsas_personhr"));
        assertEquals(0, out.getJSONObject("result").getJSONObject("data").getIntValue("success"));
    }
}
