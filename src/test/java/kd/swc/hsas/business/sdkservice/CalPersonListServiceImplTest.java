/*
 * Calls getUpdateInfoByTaskId of CalPersonListServiceImpl with a task id. For an open task it
 * answers through a remote call, which is logged as a standin_remotecall row. Approved or unknown
 * tasks raise KDBizException.
 */
package kd.swc.hsas.business.sdkservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;
import kd.bos.exception.KDBizException;

class CalPersonListServiceImplTest {

    private static final String ENTRY = "call:" + CalPersonListServiceImpl.class.getName() + "#getUpdateInfoByTaskId";

    @Test
    void refreshOfOpenTaskAnswersTheEngineResult() throws Exception {
        JSONObject out = Jobs.run("/jobs/e/refreshstate.json", ENTRY, "/jobs/e/refreshstate-args.json");
        JSONObject result = out.getJSONObject("result");
        // The reply has exactly three keys, and addFileHisIds is empty.
        assertEquals(3, result.size());
        assertTrue(result.getJSONArray("addFileHisIds").isEmpty());
        assertEquals("getCalRefreshList",
            out.getJSONObject("written").getJSONArray("standin_remotecall").getJSONObject(0).getString("method"));
    }

    @Test
    void approvedOrUnknownTaskIsRejected() {
        // Task 102 is already approved, and task 999 does not exist. Each is told apart by a fixed
        // phrase in the exception message.
        KDBizException approved = assertThrows(KDBizException.class,
            () -> Jobs.runWith("/jobs/e/refreshstate.json", ENTRY, "[102]"));
        assertTrue(approved.getMessage().contains("审批通过"));
        KDBizException unknown = assertThrows(KDBizException.class,
            () -> Jobs.runWith("/jobs/e/refreshstate.json", ENTRY, "[999]"));
        assertTrue(unknown.getMessage().contains("不存在"));
    }
}
