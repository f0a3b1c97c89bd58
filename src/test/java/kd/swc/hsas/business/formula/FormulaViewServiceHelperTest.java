/*
 * Tests FormulaViewServiceHelper.isViewStatus, which decides from a data model object and a form
 * view object whether the formula page is read-only. One case uses the fixture arguments. The
 * other passes small inline pairs that vary the data status, the form status and the fromPage
 * custom parameter.
 */
package kd.swc.hsas.business.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import host.Jobs;

class FormulaViewServiceHelperTest {

    private static final String ENTRY = "call:" + FormulaViewServiceHelper.class.getName() + "#isViewStatus";

    @Test
    void auditedFormulaOnTheCurrentPageIsReadOnly() throws Exception {
        // For the fixture's audited formula, the current page is expected to be read-only.
        assertEquals(true, Jobs.run("/jobs/g/viewstatus.json", ENTRY, "/jobs/g/viewstatus-args.json").getBoolean("result"));
    }

    @Test
    void pageKindDecidesWhichStateCounts() throws Exception {
        // saved current data, edit form: editable; history row not "-3": read-only; revise page: form status only
        assertEquals(false, run("{\"status\": \"A\"}", "{\"status\": \"EDIT\", \"customParams\": {}}"));
        assertEquals(true, run("{\"datastatus\": \"1\"}", "{\"status\": \"EDIT\", \"customParams\": {\"fromPage\": \"his\"}}"));
        assertEquals(false, run("{\"datastatus\": \"-3\"}", "{\"status\": \"EDIT\", \"customParams\": {\"fromPage\": \"his\"}}"));
        assertEquals(false, run("{\"status\": \"C\"}", "{\"status\": \"EDIT\", \"customParams\": {\"fromPage\": \"revise\"}}"));
        assertEquals(true, run("{\"status\": \"A\"}", "{\"status\": \"VIEW\", \"customParams\": {\"fromPage\": \"revise\"}}"));
    }

    private static boolean run(String model, String view) throws Exception {
        // Builds the argument array by string concatenation, so both parts must be valid JSON
        // objects; getBooleanValue reads a missing result as false.
        return Jobs.runWith("/jobs/g/viewstatus.json", ENTRY, "[" + model + ", " + view + "]").getBooleanValue("result");
    }
}
