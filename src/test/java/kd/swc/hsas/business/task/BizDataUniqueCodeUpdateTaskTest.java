/*
 * Runs the unique code update task twice. The first run uses a mixed fixture and checks suffixed
 * codes in both biz data tables and the two new unique indexes; the second uses a fixture where
 * one identify number fills a whole page and runs under a 60 second limit.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class BizDataUniqueCodeUpdateTaskTest {

    @Test
    void numbersDuplicateCodesNewestFirstAndIndexesThem() throws Exception {
        JSONObject out = Jobs.run("/jobs/m/bizuniquecode.json", "task:" + BizDataUniqueCodeUpdateTask.class.getName(), null);
        // Duplicate codes get _2 and _1 suffixes by position, while the third A001 row and B002a
        // stay unsuffixed.
        assertEquals(Arrays.asList("A001ff_2", "A00110_1", "A0011", "B002a"), TaskTables.column(out,
                "SELECT fid, fbizuniquecode FROM t_hsas_nonrecurbizdata ORDER BY fid", "FBIZUNIQUECODE"));
        assertEquals(Arrays.asList("R0011f", "R0021f"), TaskTables.column(out,
                "SELECT fid, fbizuniquecode FROM t_hsas_recurbizdata ORDER BY fid", "FBIZUNIQUECODE"));
        // Index names come from ksql_indexes, filtered by prefix and suffix and sorted by name.
        assertEquals(Arrays.asList("IDX_HSAS_NONRECURBIZDATA_UNC", "IDX_HSAS_RECURBIZDATA_UNC"), TaskTables.column(out,
                "SELECT ksql_indname FROM ksql_indexes WHERE ksql_indname LIKE 'IDX_HSAS_%UNC' ORDER BY 1", "KSQL_INDNAME"));
        assertTrue(TaskTables.disabled(out));
    }

    @Test
    void finishesWhenOneIdentifyNumberFillsAWholePage() throws Exception {
        // assertTimeoutPreemptively aborts the run once it passes 60 seconds, so a page that never
        // advances fails instead of hanging.
        JSONObject out = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> Jobs.run("/jobs/m/bizuniquecode-group.json",
                "task:" + BizDataUniqueCodeUpdateTask.class.getName(), null));
        // Only fids 1, 1000 and 1001 are sampled: the first gets suffix _999, the next keeps the
        // plain code, and B002a is untouched.
        assertEquals(Arrays.asList("A0011_999", "A0011", "B002a"), TaskTables.column(out,
                "SELECT fid, fbizuniquecode FROM t_hsas_nonrecurbizdata WHERE fid IN (1, 1000, 1001) ORDER BY fid", "FBIZUNIQUECODE"));
    }
}
