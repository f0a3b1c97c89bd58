/*
 * Tests two payroll group helpers. setFilter sets a country filter on the list the form opens, or
 * cancels the event and shows an error when no HR organisation is chosen.
 * queryAuditPayrollGrpIdList returns only the ids of audited, enabled groups.
 */
package kd.swc.hsas.business.payrollgrp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;
import kd.swc.hsas.business.payrollgrp.helper.PayRollGrpHelper;

class PayrollGrpHelperTest {

    /**
     * PayrollGrpHelper here is the class in this package, not the imported PayRollGrpHelper.
     */
    private static final String ENTRY = "call:" + PayrollGrpHelper.class.getName() + "#setFilter";

    @Test
    void filtersByCountryOrCancelsWithoutHrOrg() throws Exception {
        // setFilter returns nothing, so the event is read back from the harness's arguments after
        // the call.
        JSONObject event = Jobs.run("/jobs/f/empty.json", ENTRY, "/jobs/f/grpfilter-args.json")
            .getJSONArray("arguments").getJSONObject(0);
        JSONObject filter = event.getJSONObject("formShowParameter").getJSONObject("listFilterParameter")
            .getJSONObject("filter");
        assertEquals("country", filter.getString("property"));
        assertEquals(1000001L, filter.getLongValue("value"));

        // The model has a country but no HR organisation, so the event is cancelled and one error
        // notification is recorded.
        JSONObject out = Jobs.runWith("/jobs/f/empty.json", ENTRY,
            "[{}, {\"formId\": \"hsas_payrollgrp\", \"model\": {\"country\": {\"$entity\": \"bd_country\", \"id\": 1}}}]");
        assertTrue(out.getJSONArray("arguments").getJSONObject(0).getBooleanValue("cancel"));
        assertEquals("showErrorNotification: 请先选择人力成本管理组织。", out.getJSONArray("recorded").getString(0));
    }

    @Test
    void auditedEnabledGroupsOnly() throws Exception {
        // Of the groups in the data set, only ids 11 and 14 pass the audited-and-enabled check.
        assertEquals("[11,14]", Jobs.run("/jobs/f/payrollgrp.json", "call:" + PayRollGrpHelper.class.getName()
            + "#queryAuditPayrollGrpIdList", "/jobs/f/payrollgrp-args.json").getString("result"));
    }
}
