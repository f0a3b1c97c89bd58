/*
 * Covers two PersonServiceHelper operations, each with a success case from fixture files and a
 * failure case with inline arguments. modifyPersonNumber rewrites employee numbers in payroll data
 * and reports counts in dealInfo. syncEmployeeExtField adds fields to a field map's detail rows.
 */
package kd.swc.hsas.business.personhr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class PersonServiceHelperTest {

    private static final String ENTRY = "call:" + PersonServiceHelper.class.getName() + "#";

    @Test
    void renumbersCalPersonsAndTemporaryDataAndResyncsThePersons() throws Exception {
        JSONObject out = Jobs.run("/jobs/i/modifynumber.json", ENTRY + "modifyPersonNumber",
                "/jobs/i/modifynumber-args.json");
        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        JSONObject dealInfo = out.getJSONObject("result").getJSONObject("data").getJSONObject("dealInfo");
        // dealInfo keys have the form entity#field. Here 2 calperson employee numbers and 2 sitbs
        // person values were changed.
        assertEquals(2, dealInfo.getIntValue("hsas_calperson#empnumber"));
        assertEquals(2, dealInfo.getIntValue("sitbs#person"));
        JSONArray calPersons = out.getJSONObject("written").getJSONArray("hsas_calperson");
        // After the run, the first calperson has empnumber E001N and the second employee has
        // E002N.
        assertEquals("E001N", calPersons.getJSONObject(0).getString("empnumber"));
        assertEquals("E002N", out.getJSONObject("written").getJSONArray("hsas_employee").getJSONObject(1)
                .getString("empnumber"));
    }

    @Test
    void logsAFailureWhenNoNumbersAreGiven() throws Exception {
        // Only a batch number is passed, with no numbers to change. The call returns success false
        // with the message "data is null", saves one hsas_dataupdatelog row with updatestatus F,
        // and saves no calperson.
        JSONObject out = Jobs.runWith("/jobs/i/modifynumber.json", ENTRY + "modifyPersonNumber", "[{\"batchnum\": \"B2\"}]");
        assertFalse(out.getJSONObject("result").getBooleanValue("success"));
        assertEquals("data is null", out.getJSONObject("result").getString("message"));
        JSONObject log = out.getJSONObject("written").getJSONArray("hsas_dataupdatelog").getJSONObject(0);
        assertEquals("F", log.getString("updatestatus"));
        assertFalse(out.getJSONObject("written").containsKey("hsas_calperson"));
    }

    @Test
    void addsSharedFieldsToTheFieldMapAndDropsDeletedOnes() throws Exception {
        JSONObject out = Jobs.run("/jobs/i/syncextfield.json", ENTRY + "syncEmployeeExtField",
                "/jobs/i/syncextfield-args.json");
        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        JSONArray details = out.getJSONObject("written").getJSONArray("hsbs_fieldmap").getJSONObject(0)
                .getJSONArray("entryentity").getJSONObject(0).getJSONArray("fieldmapdetail");
        // The field map's first entry ends with three detail rows. Index 1 targets extgrade, and
        // index 2 uses extcode_id as its subscribed API field.
        assertEquals(3, details.size());
        assertEquals("extgrade", details.getJSONObject(1).getString("targetobjectfield"));
        assertEquals("extcode_id", details.getJSONObject(2).getString("subscibeapifield"));
    }

    @Test
    void failsAFieldWithoutItsDeleteFlag() throws Exception {
        // A field with a number and a type but no delete flag makes the whole call fail, and
        // nothing is saved.
        JSONObject out = Jobs.runWith("/jobs/i/syncextfield.json", ENTRY + "syncEmployeeExtField",
                "[{\"bizEntityNumber\": \"hsas_employee\", \"data\": [{\"number\": \"extgrade\", \"type\": \"TextField\"}]}]");
        assertFalse(out.getJSONObject("result").getBooleanValue("success"));
        assertTrue(out.getJSONObject("written").isEmpty());
    }
}
