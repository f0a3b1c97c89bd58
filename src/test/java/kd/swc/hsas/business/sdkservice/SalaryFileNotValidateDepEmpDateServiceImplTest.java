/*
 * Checks that isValidate sets the validate flag of its first argument to false, reading the flag
 * from "arguments" after the call.
 */
package kd.swc.hsas.business.sdkservice;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import host.Jobs;

class SalaryFileNotValidateDepEmpDateServiceImplTest {

    @Test
    void turnsTheDateCheckOff() throws Exception {
        assertFalse(Jobs.run("/jobs/e/dateswitch.json",
            "call:" + SalaryFileNotValidateDepEmpDateServiceImpl.class.getName() + "#isValidate",
            "/jobs/e/dateswitch-args.json").getJSONArray("arguments").getJSONObject(0).getBooleanValue("validate"));
    }
}
