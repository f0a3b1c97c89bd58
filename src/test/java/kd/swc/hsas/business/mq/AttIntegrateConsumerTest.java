/*
 * Feeds attendance-integration messages to AttIntegrateConsumer through the Jobs harness under the
 * mq: prefix. Each test reads back the summary log, the batch logs, the published messages and the
 * calls recorded on the message acker. A new version with files is split into batches, a version
 * that already has a batch adds no batches, and a zero file count for a new version is denied.
 */
package kd.swc.hsas.business.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class AttIntegrateConsumerTest {

    /**
     * The mq: prefix makes the harness deliver the arguments as a message to the consumer instead
     * of calling a method.
     */
    private static final String CONSUMER = "mq:" + AttIntegrateConsumer.class.getName();

    @Test
    void dispatchSplitsFilesIntoBatchesPublishesThemAndAcks() throws Exception {
        // The summary log stores the file count as the string 2500.
        JSONObject out = Jobs.run("/jobs/c/attdispatch.json", CONSUMER, "/jobs/c/attdispatch-args.json");
        assertEquals("2500", out.getJSONObject("written").getJSONArray("hsas_attintegsumlog").getJSONObject(0)
                .getString("filequantity"));
        JSONArray batches = out.getJSONObject("written").getJSONArray("hsas_attintegbatchlog");
        // Batch ranges are inclusive: the third batch starts at index 2000 and ends at 2499.
        assertEquals(4, batches.size());
        assertEquals(2000, batches.getJSONObject(2).getIntValue("startindex"));
        assertEquals(2499, batches.getJSONObject(2).getIntValue("endindex"));
        // The last batch's msgstate is checked for 1, and one message is published per batch, four
        // in all.
        assertEquals("1", batches.getJSONObject(3).getString("msgstate"));
        assertEquals(4, out.getJSONArray("messages").size());
        // The acker records one ack call, while the zero-count case below records deny instead.
        assertEquals("MessageAcker.ack[null]", out.getJSONArray("recorded").getString(0));
    }

    @Test
    void aRepeatedDispatchOfAnExistingBatchVersionAddsNoBatches() throws Exception {
        // V-OLD already has a batch in the data set, so this request names it with a small file
        // count.
        JSONObject out = Jobs.runWith("/jobs/c/attdispatch.json", CONSUMER,
                "{\"version\": \"V-OLD\", \"fileQuantity\": 50, \"creatorId\": 1500000000002}");
        JSONArray batches = out.getJSONObject("written").getJSONArray("hsas_attintegbatchlog");
        // The only batch row written keeps the existing id 41, so no new batch row is created.
        assertEquals(1, batches.size());
        assertEquals(41L, batches.getJSONObject(0).getLongValue("id"));
    }

    @Test
    void zeroFileCountForANewBatchVersionIsDenied() throws Exception {
        JSONObject out = Jobs.runWith("/jobs/c/attdispatch.json", CONSUMER,
                "{\"version\": \"V-2024-07\", \"fileQuantity\": 0, \"creatorId\": 1500000000002}");
        // A denied request writes no summary log at all.
        assertNull(out.getJSONObject("written").get("hsas_attintegsumlog"));
        assertEquals("MessageAcker.deny[null]", out.getJSONArray("recorded").getString(0));
    }
}
