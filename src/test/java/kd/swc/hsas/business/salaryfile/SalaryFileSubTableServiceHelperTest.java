/*
 * Checks two lock-related calls of SalaryFileSubTableServiceHelper against one lock data set. One
 * call reports which user holds the modify lock on a record, and the other builds the show
 * parameter whose status depends on that lock.
 */
package kd.swc.hsas.business.salaryfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import host.Jobs;

class SalaryFileSubTableServiceHelperTest {

    private static final String CLASS = "call:" + SalaryFileSubTableServiceHelper.class.getName();

    @Test
    void answersTheUserHoldingTheModifyLock() throws Exception {
        // The user id of the lock holder comes back as the string "9".
        assertEquals("9", Jobs.run("/jobs/h/subtable-lock.json", CLASS + "#getDataMutexLockUserId",
                "/jobs/h/subtable-lock-args.json").getString("result"));
        // Record 1002 in hsas_itemgrpcfg holds no lock, so the result is null.
        assertNull(Jobs.runWith("/jobs/h/subtable-lock.json", CLASS + "#getDataMutexLockUserId",
                "[\"1002\", \"hsas_itemgrpcfg\"]").get("result"));
    }

    @Test
    void opensLockedRecordForViewOnly() throws Exception {
        assertEquals("VIEW", Jobs.run("/jobs/h/subtable-lock.json", CLASS + "#getBaseShowParameter",
                "/jobs/h/subtable-showparam-args.json").getJSONObject("result").getString("status"));
        // Changing the record id from 1001 to 1002 in the argument text points at an unlocked
        // record, which opens in EDIT status.
        String unlocked = Jobs.read("/jobs/h/subtable-showparam-args.json").replace("1001", "1002");
        assertEquals("EDIT", Jobs.runWith("/jobs/h/subtable-lock.json", CLASS + "#getBaseShowParameter", unlocked)
                .getJSONObject("result").getString("status"));
    }
}
