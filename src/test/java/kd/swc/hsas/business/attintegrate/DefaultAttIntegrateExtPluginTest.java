/*
 * Checks that the default plugin's afterCreateBizData hook, run on the attext fixture, returns
 * nothing and writes no record, so it has no effect beyond logging.
 */
package kd.swc.hsas.business.attintegrate;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class DefaultAttIntegrateExtPluginTest {

    @Test
    void afterCreateBizDataOnlyLogs() throws Exception {
        JSONObject out = Jobs.run("/jobs/c/attext.json",
                "call:" + DefaultAttIntegrateExtPlugin.class.getName() + "#afterCreateBizData", "/jobs/c/attext-args.json");
        assertNull(out.get("result"));
        assertTrue(out.getJSONObject("written").isEmpty());
    }
}
