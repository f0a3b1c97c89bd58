/*
 * Checks that batchQueryNonBizDataRecordDatas gathers the nonrecurring rows from every page into
 * one list, three rows for the fixture arguments.
 */
package kd.swc.hsas.business.bizdata.transversetable;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import host.Jobs;

class BizDataRecordListHelperTest {

    @Test
    void batchQueryCollectsEveryPageOfTheRecordsData() throws Exception {
        JSONArray rows = Jobs.run("/jobs/b/bizdata.json",
            "call:" + BizDataRecordListHelper.class.getName() + "#batchQueryNonBizDataRecordDatas",
            "/jobs/b/batchquerynonbizdatarecorddatas-args.json").getJSONArray("result");
        assertEquals(3, rows.size());
        // The first row is 501 and the third belongs to record 802.
        assertEquals(501L, rows.getJSONObject(0).getLongValue("id"));
        assertEquals(802L, rows.getJSONObject(2).getLongValue("bizdatarecord"));
    }
}
