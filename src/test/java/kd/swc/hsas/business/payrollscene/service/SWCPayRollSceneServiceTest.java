package kd.swc.hsas.business.payrollscene.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class SWCPayRollSceneServiceTest {

    private static final String SERVICE = "call:" + SWCPayRollSceneService.class.getName();

    @Test
    void schemeAfterCalOfTheSceneOrNullWithoutOne() throws Exception {
        JSONObject scheme = Jobs.run("/jobs/f/scenescheme.json", SERVICE + "#getSceneSchemeAfterCalObj",
            "/jobs/f/scenescheme-args.json").getJSONObject("result");
        assertEquals("S002", scheme.getString("number"));
        assertEquals(true, scheme.getBoolean("costallot"));
        assertNull(Jobs.runWith("/jobs/f/scenescheme.json", SERVICE + "#getSceneSchemeAfterCalObj", "[902]")
            .get("result"));
    }

    @Test
    void borderRowsReportMissingBizDataAndDisabledOrUnauditedRecords() throws Exception {
        JSONObject errors = Jobs.run("/jobs/f/sceneborder.json", SERVICE + "#getErrMarkAndInfoMap",
            "/jobs/f/sceneborder-args.json").getJSONObject("result");
        assertEquals(3, errors.size());
        assertEquals("2", errors.getString("calbordermulbd"));
        assertEquals("Old style", errors.getString("salarycalcstyle.id"));
        assertEquals("Draft deduction", errors.getString("errMulBd"));
    }
}
