/*
 * Checks dealInsuranceMsg in three cases. The link case writes insurance rows with a period date,
 * entries and batch id. Type "2" deletes only those listed rows that are not in use. A withhold
 * date written as year and month with a slash must throw KDBizException.
 */
package kd.swc.hsas.business.insurancedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;
import kd.bos.exception.KDBizException;

class InsuranceDataServiceHelperTest {

    private static final String DEAL = "call:" + InsuranceDataServiceHelper.class.getName() + "#dealInsuranceMsg";

    @Test
    void linkCreatesNewRowsWithDepempAndRefreshesBatchOfExistingOnes() throws Exception {
        JSONObject out = Jobs.run("/jobs/l/insurancelink.json", DEAL, "/jobs/l/insurancelink-args.json");
        JSONArray rows = out.getJSONObject("written").getJSONArray("hsas_insurancedata");
        assertEquals(3, rows.size());
        JSONObject first = rows.getJSONObject(0);
        // The period date is written as text with a midnight time; only the first of the three
        // rows gets depemp 951, and it has two entries.
        assertEquals("2024-05-31 00:00:00", first.getString("perioddate"));
        assertEquals(951L, first.getLongValue("depemp"));
        assertEquals(2, first.getJSONArray("entryentity").size());
        assertEquals(null, rows.getJSONObject(1).get("depemp"));
        // The third row is an existing one whose batch id is refreshed to 7002.
        assertEquals(7002L, rows.getJSONObject(2).getLongValue("batchid"));
    }

    @Test
    void unlinkDeletesOnlyRowsNotInUse() throws Exception {
        JSONObject out = Jobs.runWith("/jobs/l/insurancelink.json", DEAL, "[{\"type\": \"2\", \"ids\": [903, 904], \"logId\": 56}]");
        // Of the two ids listed, only 903 is deleted.
        assertEquals("[903]", out.getJSONObject("deleted").getJSONArray("hsas_insurancedata").toJSONString());
    }

    @Test
    void withholdDateInAnotherFormIsRefused() {
        assertThrows(KDBizException.class, () -> Jobs.runWith("/jobs/l/insurancelink.json", DEAL,
                "[{\"type\": \"1\", \"ids\": [901], \"withholddate\": \"2024/06\"}]"));
    }
}
