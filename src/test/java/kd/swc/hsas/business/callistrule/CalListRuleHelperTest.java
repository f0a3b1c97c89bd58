/*
 * Checks the text built from a list rule's conditions.
 */
package kd.swc.hsas.business.callistrule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import host.Jobs;

class CalListRuleHelperTest {

    @Test
    void writesEachConditionWithItsJoiningWordAndSkipsUnknownNames() throws Exception {
        String text = Jobs.run("/jobs/f/empty.json", "call:" + CalListRuleHelper.class.getName() + "#getParamValues",
            "/jobs/f/listrule-args.json").getString("result");
        // Conditions are joined by 并且 or 或者 on their own lines. A condition whose field name is
        // unknown leaves only blank lines.
        assertEquals("(【Payroll group】包含于【Monthly】\n并且\n【Employee no.】等于 \"E001\" )\n或者\n\n", text);
    }
}
