/*
 * Builds dynamic entry controls and their properties through six helper methods in one call, with
 * arguments taken from dynamicentry-args.json. The checks confirm the entry key, the end-date
 * field of the date range, the lock string, the text field key, and that the combo property is not
 * stored.
 */
package kd.swc.hsas.business.cal.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class CreateDynamicEntryHelperTest {

    @Test
    void buildsLockedColumnsAndTheirUnstoredProperties() throws Exception {
        JSONObject result = Jobs.run("/jobs/e/calpersonlist.json", "call:" + CreateDynamicEntryHelper.class.getName()
            + "#createEntryAp+createEntryFieldGroupAp+createDateRangeField+createTextFieldAp+createComboProp+createTextProp",
            "/jobs/e/dynamicentry-args.json").getJSONObject("result");
        assertEquals("calentry", result.getJSONObject("createEntryAp").getString("key"));
        JSONObject range = result.getJSONObject("createDateRangeField");
        assertEquals("calperiodenddate", range.getJSONObject("field").getString("endDateFieldKey"));
        // The date range field is locked with the helper's own LOCK_STRING constant.
        assertEquals(CreateDynamicEntryHelper.LOCK_STRING, range.getString("lock"));
        assertEquals("name", result.getJSONObject("createTextFieldAp").getJSONObject("field").getString("key"));
        // dbIgnore true means the combo property is not stored in the database.
        assertEquals(true, result.getJSONObject("createComboProp").getBoolean("dbIgnore"));
        assertEquals("name", result.getJSONObject("createTextProp").getString("name"));
    }
}
