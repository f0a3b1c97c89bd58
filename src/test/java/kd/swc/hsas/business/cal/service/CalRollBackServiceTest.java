/*
 * Drives calRollBack through the Jobs harness and reads back the rows it wrote to the calculation
 * record, request and person tables. The returned value is the new record id, which the record and
 * request rows must both carry. A second case passes one unknown person id, to show it is counted
 * but not written.
 */
package kd.swc.hsas.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class CalRollBackServiceTest {

    /**
     * The same entry string is shared by both tests, so a renamed method needs changing only here.
     */
    private static final String ENTRY = "call:" + CalRollBackService.class.getName() + "#calRollBack";

    @Test
    void rollBackRecordsTheRequestAndMarksThePersonsCancelling() throws Exception {
        JSONObject out = Jobs.run("/jobs/d/rollback.json", ENTRY, "/jobs/d/rollback-args.json");
        long recordId = out.getLongValue("result");
        JSONObject written = out.getJSONObject("written");
        JSONObject record = written.getJSONArray("hsas_calrecord").getJSONObject(0);
        // The result, the record row's id and the request's calrecord field must all be the same
        // id. This ties the three writes together.
        assertEquals(recordId, record.getLongValue("id"));
        assertEquals("2", record.getString("optype"));
        assertEquals(2, record.getIntValue("salaryitemcount"));
        JSONObject request = written.getJSONArray("hsas_calrequest").getJSONObject(0);
        assertEquals("uncal", request.getString("requesttype"));
        assertEquals(recordId, request.getLongValue("calrecord"));
        JSONArray persons = written.getJSONArray("hsas_calperson");
        assertEquals(2, persons.size());
        assertEquals("11", persons.getJSONObject(1).getString("calstatus"));
    }

    @Test
    void unknownPersonIsCountedButNotTouched() throws Exception {
        // The inline arguments give person ids 201 and 999 for task 101. Only 201 exists in the
        // rollback data.
        JSONObject written = Jobs.runWith("/jobs/d/rollback.json", ENTRY,
            "{\"new\": [101, [201, 999]], \"args\": [\"uncal\", \"B-2\"]}").getJSONObject("written");
        // totalcount is taken from the ids passed in (two), but only the one person found gets a
        // row written.
        assertEquals(2, written.getJSONArray("hsas_calrecord").getJSONObject(0).getIntValue("totalcount"));
        assertEquals(1, written.getJSONArray("hsas_calperson").size());
    }
}
