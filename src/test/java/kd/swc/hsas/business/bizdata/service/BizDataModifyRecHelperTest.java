/*
 * Saves business data modification log entries through BizDataModifyRecHelper and checks the
 * hsas_bizdatamodifyrecord rows written, one for each entry in the argument file.
 */
package kd.swc.hsas.business.bizdata.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import host.Jobs;

class BizDataModifyRecHelperTest {

    @Test
    void saveWritesOneLogRowPerEntryWithTheCurrentUser() throws Exception {
        JSONArray rows = Jobs.run("/jobs/b/bizdata.json",
            "call:" + BizDataModifyRecHelper.class.getName() + "#saveBizDataModifyRec", "/jobs/b/savebizdatamodifyrec-args.json")
            .getJSONObject("written").getJSONArray("hsas_bizdatamodifyrecord");
        assertEquals(2, rows.size());
        assertEquals("2024-04-30", rows.getJSONObject(0).getString("afterupdate"));
        assertEquals("manual", rows.getJSONObject(1).getString("description"));
        // The second row is expected to carry creator 1 and the description manual, and the first
        // row the after-update value 2024-04-30.
        assertEquals(1L, rows.getJSONObject(1).getLongValue("creator"));
        // The first row's createtime equals the second row's modifytime, so every row of one save
        // shares a single timestamp.
        assertEquals(rows.getJSONObject(0).getString("createtime"), rows.getJSONObject(1).getString("modifytime"));
    }
}
