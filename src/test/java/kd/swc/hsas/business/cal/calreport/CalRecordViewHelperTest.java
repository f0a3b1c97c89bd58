/*
 * Checks how the calculation-record view groups a record's failures and calculation messages, and
 * how the report date utility spells out an elapsed time. Results are read from the "result" key
 * of the JSON object that Jobs returns.
 */
package kd.swc.hsas.business.cal.calreport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;
import kd.swc.hsas.business.cal.calreport.utils.CalReportDateUtil;

class CalRecordViewHelperTest {

    private static final String HELPER = "call:" + CalRecordViewHelper.class.getName();

    @Test
    void groupsTheRecordsFailuresAndMessages() throws Exception {
        JSONArray fails = Jobs.run("/jobs/d/calreport.json", HELPER + "#getCalFailGroupInfo",
            "/jobs/d/calreport-args.json").getJSONArray("result");
        assertEquals(2, fails.size());
        assertEquals("data", fails.getJSONObject(0).getString("failType"));
        assertEquals(2, fails.getJSONObject(1).getIntValue("count"));
        JSONArray messages = Jobs.runWith("/jobs/d/calreport.json", HELPER + "#getCalMessageGroupData", "[301]")
            .getJSONArray("result");
        assertEquals(2, messages.size());
        for (int i = 0; i < messages.size(); i++) {
            JSONObject message = messages.getJSONObject(i);
            // Messages are grouped by formula: formula 1001 occurs twice in record 301, and every
            // other formula occurs once.
            assertEquals(message.getLongValue("fformulaid") == 1001L ? 2 : 1, message.getIntValue("count"));
        }
    }

    @Test
    void spellsOutTheCalculationTime() throws Exception {
        String entry = "call:" + CalReportDateUtil.class.getName() + "#getTimeStr";
        // The interval runs from 08:00:00 on one day to 09:01:01 on the next, which is 25h 1m 1s.
        // It is split into days, hours, minutes and seconds, each followed by its Chinese unit.
        assertEquals("1天1小时1分钟1秒", Jobs.runWith("/jobs/d/calreport.json", entry,
            "[\"2024-01-01 08:00:00\", \"2024-01-02 09:01:01\"]").getString("result"));
        // When the end time comes before the start time, no duration text is produced, only the
        // empty string.
        assertEquals("", Jobs.runWith("/jobs/d/calreport.json", entry,
            "[\"2024-01-02 08:00:00\", \"2024-01-01 08:00:00\"]").getString("result"));
    }
}
