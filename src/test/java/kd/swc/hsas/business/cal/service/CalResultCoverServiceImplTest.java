package kd.swc.hsas.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class CalResultCoverServiceImplTest {

    private static final String SERVICE = "call:" + CalResultCoverServiceImpl.class.getName();

    @Test
    void importSavesValidCoverValuesAndReportsBadRows() throws Exception {
        JSONObject out = Jobs.run("/jobs/e/resultcover.json", SERVICE + "#doSaveImportResultCoverData",
            "/jobs/e/resultcover-args.json");
        JSONArray covers = out.getJSONObject("written").getJSONArray("hsas_calresultcoverdata");
        assertEquals(3, covers.size());
        assertEquals("5200.00", covers.getJSONObject(0).getString("itemvalue"));
        assertEquals(3, out.getJSONObject("written").getJSONArray("hsas_resultcoveroplog").size());
        JSONArray args = out.getJSONArray("arguments");
        assertEquals("[201,202]", args.getJSONArray(1).toJSONString());
        JSONArray errors = args.getJSONArray(8);
        assertEquals(3, errors.size());
        assertTrue(errors.getJSONObject(0).getString("errMsg").contains("abc"));
        assertEquals("SF-999", errors.getJSONObject(2).getString("fileNumber"));
        assertEquals("[201,202]", args.getJSONObject(10).getJSONArray("1").toJSONString());
    }

    @Test
    void saveAndRecalculateHandsTheCoveredPersonsToTheEngine() throws Exception {
        JSONObject written = Jobs.run("/jobs/e/resultcover-recal.json", SERVICE + "#doSaveAndReCal",
            "/jobs/e/resultcover-recal-args.json").getJSONObject("written");
        assertEquals("V1", written.getJSONArray("hsas_calrecord").getJSONObject(0).getString("calversionno"));
        assertEquals(2, written.getJSONArray("hsas_calrecord").getJSONObject(0).getIntValue("totalcount"));
        assertEquals("[101,100001,\"preTaxCal\",true]".replace("100001",
            written.getJSONArray("hsas_calrecord").getJSONObject(0).getString("id")),
            written.getJSONArray("standin_remotecall").getJSONObject(0).getString("args"));
    }

    @Test
    void removedFilesLeaveTheRecalculationListAndOperationLogsAreSaved() throws Exception {
        Jobs.runWith("/jobs/e/resultcover-recal.json", SERVICE + "#removeCacheDataByIdList",
            "[\"V1\", 101, \"2\", [\"SF-001\"]]");
        assertEquals("[202]", new CalResultCoverServiceImpl().getNeedRecalPersonIdList(101L, "2").toString());
        JSONArray logs = Jobs.runWith("/jobs/e/resultcover-recal.json", SERVICE + "#saveOpLogData",
            "[[\"Base pay of SF-001 covered\", \"Bonus of SF-002 covered\"], 101, \"2\"]")
            .getJSONObject("written").getJSONArray("hsas_calitemoperatelog");
        assertEquals(2, logs.size());
        assertEquals("Bonus of SF-002 covered", logs.getJSONObject(1).getString("opcontent"));
    }
}
