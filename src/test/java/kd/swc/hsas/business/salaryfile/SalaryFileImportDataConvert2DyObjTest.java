package kd.swc.hsas.business.salaryfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class SalaryFileImportDataConvert2DyObjTest {

    @Test
    void resolvesBaseDataByImportPropertyAndLogsRowsThatDoNotMatch() throws Exception {
        JSONArray args = Jobs.run("/jobs/h/import-convert.json",
                "call:" + SalaryFileImportDataConvert2DyObj.class.getName() + "#assembleImportData",
                "/jobs/h/import-convert-args.json").getJSONArray("arguments");
        JSONObject good = args.getJSONArray(1).getJSONObject(0).getJSONObject("entityDyobjs")
                .getJSONObject("hsas_salaryfile");
        assertEquals(31L, good.getJSONObject("employee").getLongValue("id"));
        assertEquals(1L, good.getJSONObject("org").getLongValue("id"));
        assertEquals(7L, good.getJSONObject("payrollgroup").getLongValue("id"));
        assertEquals("2024-01-01 00:00:00", good.getString("bsed"));
        JSONObject bad = args.getJSONArray(1).getJSONObject(1).getJSONObject("entityDyobjs")
                .getJSONObject("hsas_salaryfile");
        assertNull(bad.get("org"));
        assertNull(bad.get("payrollgroup"));
        JSONObject errors = args.getJSONObject(2).getJSONObject("rowErrors");
        assertNull(errors.get("2"));
        assertEquals(3, errors.getJSONArray("3").size());
    }
}
