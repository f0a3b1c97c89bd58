/*
 * Runs the on-hold bill status task on an example file by calling JobRunner directly and parsing
 * its string output, then checks that exactly one bill is released.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.JobRunner;

class OnHoldBillStatusUpdateTaskTest {

    @Test
    void releasesOnlyOnHoldBillsWhoseReleaseDateHasPassed() throws Exception {
        // The example is read as UTF-8, relative to the working directory.
        String data = new String(Files.readAllBytes(Paths.get("examples/onhold-release.json")), StandardCharsets.UTF_8);
        // JobRunner.run takes the data text rather than a path and returns JSON text.
        JSONObject out = JSON.parseObject(JobRunner.run(data, "task:" + OnHoldBillStatusUpdateTask.class.getName(), null));
        JSONArray written = out.getJSONObject("written").getJSONArray("hsas_onholdbill");
        assertEquals(1, written.size());
        // Only bill 1 is written, with status 4.
        assertEquals(1L, written.getJSONObject(0).getLongValue("id"));
        assertEquals("4", written.getJSONObject(0).getString("status"));
    }
}
