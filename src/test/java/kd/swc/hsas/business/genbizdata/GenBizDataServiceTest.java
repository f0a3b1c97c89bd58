package kd.swc.hsas.business.genbizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class GenBizDataServiceTest {

    private static final String SERVICE = "call:" + GenBizDataService.class.getName();

    @Test
    void genBizDataKeepsOnlyPersonsWhoseEveryValueWasAccepted() throws Exception {
        JSONObject out = Jobs.run("/jobs/c/genbizdata.json", SERVICE + "#genBizData", "/jobs/c/genbizdata-args.json");
        assertTrue(out.getBooleanValue("result"));
        JSONObject written = out.getJSONObject("written");
        JSONArray bizData = written.getJSONArray("hsas_nonrecurbizdata");
        assertEquals(1, bizData.size());
        assertEquals("88.00", bizData.getJSONObject(0).getString("datavalue"));
        assertEquals(12L, bizData.getJSONObject(0).getLongValue("salaryfile"));
        assertEquals(42L, written.getJSONArray("hsas_calperson").getJSONObject(0).getLongValue("id"));
        assertEquals("2", written.getJSONArray("hsas_calperson").getJSONObject(0).getString("bizdatagenstatus"));
        assertEquals(42L, written.getJSONArray("hsas_personbizref").getJSONObject(0).getLongValue("person"));
        // person 41's accepted value is rolled back because its other value was out of range
        assertEquals(1, out.getJSONObject("deleted").getJSONArray("hsas_nonrecurbizdata").size());
    }

    @Test
    void delGenBizDataKeepsReferencesOfAPersonWhoseDataIsInUse() throws Exception {
        JSONObject out = Jobs.run("/jobs/c/delgenbizdata.json", "call:" + DelGenBizDataTask.class.getName() + "#call",
                "/jobs/c/delgenbizdata-args.json");
        JSONArray persons = out.getJSONObject("written").getJSONArray("hsas_calperson");
        assertEquals(2, persons.size());
        assertEquals(41L, persons.getJSONObject(0).getLongValue("id"));
        assertEquals("1", persons.getJSONObject(0).getString("bizdatagenstatus"));
        assertEquals(43L, persons.getJSONObject(1).getLongValue("id"));
        assertEquals("[501,502]", out.getJSONObject("deleted").getJSONArray("hsas_nonrecurbizdata").toJSONString());
        assertEquals("[81,82]", out.getJSONObject("deleted").getJSONArray("hsas_personbizref").toJSONString());
    }
}
