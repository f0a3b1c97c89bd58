/*
 * Reads the import and export column lists built for the salary file entity from importcols.json.
 * The tests compare the fieldKey arrays of the main entity.
 */
package kd.swc.hsas.business.dataport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Jobs;

class PersonImportHelperTest {

    private static final String DATA = "/jobs/i/importcols.json";
    private static final String ENTRY = "call:" + PersonImportHelper.class.getName() + "#";

    /**
     * The args path is null, so the method runs without arguments.
     */
    private static List<String> columns(String method) throws Exception {
        return Jobs.run(DATA, ENTRY + method, null).getJSONObject("result").getJSONObject("mainEntity")
                .getJSONArray("fieldKey").toJavaList(String.class);
    }

    @Test
    void importColumnsDropDisabledAndIllegalKeysAndAppendConfiguredOnes() throws Exception {
        List<String> columns = columns("getSalaryFileImportEntityRel");
        // Fourteen columns remain after the disabled startpaydate and the key employee.person.name
        // are dropped, and the configured description comes last at index 13.
        assertEquals(14, columns.size());
        assertFalse(columns.contains("startpaydate"));
        assertFalse(columns.contains("employee.person.name"));
        assertEquals("description", columns.get(13));
    }

    @Test
    void exportColumnsKeepTheFixedExportSetWithoutTheDisabledField() throws Exception {
        List<String> columns = columns("getSalaryFileExportEntityRel");
        assertFalse(columns.contains("startpaydate"));
        // Export drops the disabled field too but keeps employee.person.name from its fixed set,
        // with description still last.
        assertTrue(columns.contains("employee.person.name"));
        assertEquals("description", columns.get(columns.size() - 1));
    }
}
