/*
 * Checks two default extension hooks and the sync form map. PersonExtService.modifyPersonNumber
 * and SalaryFileMatchExtService.afterMatchSalaryFile must leave their arguments equal to the
 * argument files and save nothing. SyncPersonHelper.getFormIdMap, called with no arguments, must
 * return the expected mapping.
 */
package kd.swc.hsas.business.personhr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;
import kd.swc.hsas.business.dataport.SalaryFileMatchExtService;

class PersonExtServiceTest {

    private static final String DATA = "/jobs/i/ext.json";

    @Test
    void defaultExtensionsLeaveTheirInputAndTheSyncMappingAlone() throws Exception {
        JSONObject number = Jobs.run(DATA, "call:" + PersonExtService.class.getName() + "#modifyPersonNumber",
                "/jobs/i/ext-personnumber-args.json");
        // Comparing the returned arguments with the file's parsed content is how the test shows
        // that the hook did not change them.
        assertEquals(JSONObject.parseArray(Jobs.read("/jobs/i/ext-personnumber-args.json")), number.get("arguments"));
        JSONObject match = Jobs.run(DATA, "call:" + SalaryFileMatchExtService.class.getName() + "#afterMatchSalaryFile",
                "/jobs/i/ext-matchfile-args.json");
        assertEquals(JSONObject.parseArray(Jobs.read("/jobs/i/ext-matchfile-args.json")), match.get("arguments"));
        JSONObject formIds = Jobs.run(DATA, "call:" + SyncPersonHelper.class.getName() + "#getFormIdMap", null)
                .getJSONObject("result");
        // The map must hold exactly 15 entries, with hrpi_empposorgrel mapped to
        // hsas_empposorgrelhr. Adding or removing a mapping breaks this count.
        assertEquals(15, formIds.size());
        assertEquals("hsas_empposorgrelhr", formIds.getString("hrpi_empposorgrel"));
        assertTrue(number.getJSONObject("written").isEmpty() && match.getJSONObject("written").isEmpty());
    }
}
