/*
 * Checks SalaryFileDBHelper's two lookups over one fixture. The first maps each entity to the ids
 * of current records tied to a list of salary files. The second maps each entity to the one
 * related id of a single file.
 */
package kd.swc.hsas.business.salaryfile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class SalaryFileDBHelperTest {

    @Test
    void findsCurrentRecordsLinkedToEachFileAndKeepsUnknownIds() throws Exception {
        JSONObject out = Jobs.run("/jobs/h/salaryfile-db.json",
                "call:" + SalaryFileDBHelper.class.getName() + "#queryRelatedSalaryFileDataBySalaryFileIds",
                "/jobs/h/salaryfile-db-args.json");
        JSONObject result = out.getJSONObject("result");
        // The file list echoes every id asked for, including the unknown 999. The other lists hold
        // only the ids found, for example pay settings 101 and 103.
        assertEquals("[1,2,3,999]", result.getJSONArray("hsas_salaryfile").toJSONString());
        assertEquals("[101,103]", result.getJSONArray("hsas_paysetting").toJSONString());
        assertEquals("[201,202]", result.getJSONArray("hsas_salarystru").toJSONString());
        assertEquals("[301]", result.getJSONArray("hsas_itemgrpcfg").toJSONString());
    }

    @Test
    void findsCurrentPaySettingAndPositionRelationOfOneFile() throws Exception {
        String entry = "call:" + SalaryFileDBHelper.class.getName() + "#queryAllSalaryFileRelatedPkId";
        // File 1 has exactly two entries, pay setting 101 and position relation 401. File 3 has
        // none, so its map is empty rather than null.
        JSONObject first = Jobs.runWith("/jobs/h/salaryfile-db.json", entry, "[1]").getJSONObject("result");
        assertEquals(101L, first.getLongValue("hsas_paysetting"));
        assertEquals(401L, first.getLongValue("hsas_empposorgrel"));
        assertEquals(2, first.size());
        assertEquals(0, Jobs.runWith("/jobs/h/salaryfile-db.json", entry, "[3]").getJSONObject("result").size());
    }
}
