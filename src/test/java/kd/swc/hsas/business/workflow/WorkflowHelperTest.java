/*
 * Calls getNextAuditors with an arguments file and checks the per-bill text it returns, keyed by
 * bill id.
 */
package kd.swc.hsas.business.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class WorkflowHelperTest {

    @Test
    void nodeAndAuditorsPerBillWithProcess() throws Exception {
        JSONObject result = Jobs.run("/jobs/f/nextauditors.json", "call:" + WorkflowHelper.class.getName()
            + "#getNextAuditors", "/jobs/f/nextauditors-args.json").getJSONObject("result");
        // The expected format is the node name, then a slash and comma-separated auditors when
        // there are any; 1003 maps to empty text, and 9999 has no key at all.
        assertEquals("HR review/Li,Wang", result.getString("1001"));
        assertEquals("Finance", result.getString("1002"));
        assertEquals("", result.getString("1003"));
        assertFalse(result.containsKey("9999"));
    }
}
