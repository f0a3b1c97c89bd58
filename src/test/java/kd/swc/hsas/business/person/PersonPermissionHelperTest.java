/*
 * Calls PersonPermissionHelper's person check and posting check with the same fixture and argument
 * file. The first must pass and the second must fail, so the fixture has to grant the permission
 * item on one and not the other.
 */
package kd.swc.hsas.business.person;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Jobs;

class PersonPermissionHelperTest {

    private static final String DATA = "/jobs/i/personperm.json";
    private static final String ENTRY = "call:" + PersonPermissionHelper.class.getName() + "#";

    @Test
    void checksThePermItemSeparatelyOnPersonAndPosting() throws Exception {
        assertTrue(Jobs.run(DATA, ENTRY + "hasPersonPerm", "/jobs/i/personperm-args.json").getBooleanValue("result"));
        assertFalse(Jobs.run(DATA, ENTRY + "hasEmpPosInfoPerm", "/jobs/i/personperm-args.json")
                .getBooleanValue("result"));
    }
}
