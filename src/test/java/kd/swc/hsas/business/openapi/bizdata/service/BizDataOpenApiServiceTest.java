/*
 * Exercises the business-data open API through the Jobs harness: syncing by salary file and by
 * employee, querying data and codes, updating end dates, deleting, listing payroll groups and
 * reading item infos. Most calls answer with a per-row data array carrying bizdatacode, status and
 * errorcode. A refusal of the whole request comes back as errorCode on the result itself.
 * Assertions read both the answer and the written entity rows, so each error code is tied to
 * whether anything was stored.
 */
package kd.swc.hsas.business.openapi.bizdata.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class BizDataOpenApiServiceTest {

    /**
     * API ends in '#', so each test appends the method name it calls.
     */
    private static final String API = "call:" + BizDataOpenApiService.class.getName() + "#";

    @Test
    void synBySalaryFileResolvesNumbersAndSaves() throws Exception {
        // Rows are answered in request order: the first two carry error codes and the last two
        // have status 1.
        JSONObject out = Jobs.run("/jobs/b/bizdata.json", API + "synBizDataBySalaryFile",
            "/jobs/b/openapi-synbizdatabysalaryfile-args.json");
        JSONArray data = out.getJSONObject("result").getJSONArray("data");
        assertEquals("OA003/1032", data.getJSONObject(0).getString("bizdatacode") + "/" + data.getJSONObject(0).getString("errorcode"));
        assertEquals("OA004/1042", data.getJSONObject(1).getString("bizdatacode") + "/" + data.getJSONObject(1).getString("errorcode"));
        assertEquals("1", data.getJSONObject(2).getString("status"));
        assertEquals("1", data.getJSONObject(3).getString("status"));
        JSONObject written = out.getJSONObject("written");
        // The saved rows are split between hsas_nonrecurbizdata and hsas_recurbizdata. Numbers
        // given in the request are stored as ids, such as frequency 21 and action 51.
        assertEquals(1, written.getJSONArray("hsas_nonrecurbizdata").size());
        JSONObject saved = written.getJSONArray("hsas_nonrecurbizdata").getJSONObject(0);
        assertEquals("OA001", saved.getString("identifynumber"));
        assertEquals(21L, saved.getLongValue("frequency"));
        assertEquals(51L, written.getJSONArray("hsas_recurbizdata").getJSONObject(0).getLongValue("action"));
    }

    @Test
    void getBizDatasBySalaryFileNumber() throws Exception {
        // The query returns two rows, each carrying the salary file's name and its value as a
        // string.
        JSONArray data = Jobs.run("/jobs/b/bizdata.json", API + "getBizDatas", "/jobs/b/openapi-getbizdatas-args.json")
            .getJSONObject("result").getJSONArray("data");
        assertEquals(2, data.size());
        assertEquals("Zhang San", data.getJSONObject(0).getString("salaryfilename"));
        assertEquals("200", data.getJSONObject(1).getString("value"));
    }

    @Test
    void updateBsledAndDelBizDataThroughTheApi() throws Exception {
        // updateBsled answers each row on its own: the first row fails with 1021 and the second
        // succeeds.
        JSONObject updated = Jobs.run("/jobs/b/bizdata.json", API + "updateBsled", "/jobs/b/openapi-updatebsled-args.json");
        JSONArray data = updated.getJSONObject("result").getJSONArray("data");
        assertEquals("1021", data.getJSONObject(0).getString("errorcode"));
        assertEquals("1", data.getJSONObject(1).getString("status"));
        // The stored bsled is a date-time string with a zero time.
        assertEquals("2024-08-31 00:00:00",
            updated.getJSONObject("written").getJSONArray("hsas_recurbizdata").getJSONObject(0).getString("bsled"));
        JSONObject deleted = Jobs.run("/jobs/b/bizdata.json", API + "delBizData", "/jobs/b/openapi-delbizdata-args.json");
        data = deleted.getJSONObject("result").getJSONArray("data");
        assertEquals("1041", data.getJSONObject(0).getString("errorcode"));
        assertEquals("1", data.getJSONObject(1).getString("status"));
        // The delete writes the record back with auditstatus F and opreason 'wrong amount'.
        JSONObject abandoned = deleted.getJSONObject("written").getJSONArray("hsas_nonrecurbizdata").getJSONObject(0);
        assertEquals("F", abandoned.getString("auditstatus"));
        assertEquals("wrong amount", abandoned.getString("opreason"));
    }

    @Test
    void codesAndPayrollGroups() throws Exception {
        // The second argument sets how many codes to return: 3 yields three codes, while 10001 is
        // refused for the whole request with 1023 rather than per row.
        JSONObject codes = Jobs.runWith("/jobs/b/bizdata.json", API + "getBizDataCodes", "[\"BD\", 3]").getJSONObject("result");
        assertEquals(3, codes.getJSONArray("data").size());
        JSONObject tooMany = Jobs.runWith("/jobs/b/bizdata.json", API + "getBizDataCodes", "[\"BD\", 10001]").getJSONObject("result");
        assertEquals("1023", tooMany.getString("errorCode"));
        // Payroll groups are read from the validate data set, and each row carries its org name.
        JSONArray groups = Jobs.run("/jobs/b/validate.json", API + "getPayRollGroups", "/jobs/b/openapi-getpayrollgroups-args.json")
            .getJSONObject("result").getJSONArray("data");
        assertEquals(2, groups.size());
        assertEquals("Head office", groups.getJSONObject(0).getString("orgname"));
        // An unknown org number ORG9 yields a data row with 1086 instead of an empty list.
        JSONArray unknown = Jobs.runWith("/jobs/b/validate.json", API + "getPayRollGroups", "[\"ORG9\", null]")
            .getJSONObject("result").getJSONArray("data");
        assertEquals("1086", unknown.getJSONObject(0).getString("errorcode"));
    }

    @Test
    void delBizDataOfAnItemOutsideTheBusinessDataClassesAnswers1022() throws Exception {
        // Item BI007 is not in a business-data class, so the single row is answered with 1022.
        JSONArray data = Jobs.runWith("/jobs/b/bizdata.json", API + "delBizData",
            "[{\"opsystem\": \"hpdi\", \"operate\": \"LD\", \"data\": [{\"bizdatacode\": \"GD001\", \"bizitemnumber\": \"BI007\"}]}]")
            .getJSONObject("result").getJSONArray("data");
        assertEquals(1, data.size());
        assertEquals("1022", data.getJSONObject(0).getString("errorcode"));
    }

    @Test
    void delBizDataAnswersARowOfAnUnknownItemWithItsCodeAndAFailedStatus() throws Exception {
        // An unknown item number NOPE gives a row that echoes its bizdatacode with status 0 and
        // code 1021.
        JSONObject row = Jobs.runWith("/jobs/b/bizdata.json", API + "delBizData",
            "[{\"opsystem\": \"hpdi\", \"operate\": \"E\", \"data\": [{\"bizdatacode\": \"BD001\", \"bizitemnumber\": \"NOPE\"}]}]")
            .getJSONObject("result").getJSONArray("data").getJSONObject(0);
        assertEquals("BD001/0/1021", row.getString("bizdatacode") + "/" + row.getString("status") + "/" + row.getString("errorcode"));
    }

    @Test
    void synByDepempFindsTheEmployeeAndTheSalaryFile() throws Exception {
        // Syncing by employee fails the first row with 1021 and resolves salary file 11 for the
        // second. The saved row stores employee 31 and datasources 2.
        JSONObject out = Jobs.run("/jobs/b/synbizdata.json", API + "synBizDataByDepemp", "/jobs/b/openapi-synbizdatabydepemp-args.json");
        JSONArray data = out.getJSONObject("result").getJSONArray("data");
        assertEquals("OD002/1021", data.getJSONObject(0).getString("bizdatacode") + "/" + data.getJSONObject(0).getString("errorcode"));
        assertEquals(11L, data.getJSONObject(1).getLongValue("salaryfileid"));
        JSONObject saved = out.getJSONObject("written").getJSONArray("hsas_nonrecurbizdata").getJSONObject(0);
        assertEquals(31L, saved.getLongValue("employee"));
        assertEquals("2", saved.getString("datasources"));
    }

    @Test
    void itemInfosAndPropertyDataThroughTheApi() throws Exception {
        // Item infos list each item's properties and currencies; the first item's first property
        // number and the second item's first currency are checked.
        JSONArray items = Jobs.run("/jobs/b/validate.json", API + "batchGetBizInfos", "/jobs/b/getbiziteminfobynumbers-args.json")
            .getJSONObject("result").getJSONArray("data");
        assertEquals(2, items.size());
        assertEquals("P01", items.getJSONObject(0).getJSONArray("bizitemproplist").getJSONObject(0).getString("bizitempropnumber"));
        assertEquals("CNY", items.getJSONObject(1).getJSONArray("currencylist").getJSONObject(0).getString("currencynumber"));
        // In the property sync, one row is refused outright and one carries a property-level error
        // in properrorinfo. The third is saved, and its property entry points at bizitemprop 301.
        JSONObject out = Jobs.run("/jobs/b/synbizdata.json", API + "synBizDataBySalaryFile", "/jobs/b/openapi-synbizdata-props-args.json");
        JSONArray data = out.getJSONObject("result").getJSONArray("data");
        assertEquals("OP003/1025", data.getJSONObject(0).getString("bizdatacode") + "/" + data.getJSONObject(0).getString("errorcode"));
        assertEquals("1092", data.getJSONObject(1).getJSONArray("properrorinfo").getJSONObject(0).getString("errorcode"));
        assertEquals("1", data.getJSONObject(2).getString("status"));
        assertEquals(301L, out.getJSONObject("written").getJSONArray("hsas_recurbizdata").getJSONObject(0)
            .getJSONArray("recurbizpropentry").getJSONObject(0).getLongValue("bizitemprop"));
    }

    @Test
    void synByDepempRefusesUnknownFrequencyCurrencyPropertyAndActionAndSavesTheRest() throws Exception {
        // Five rows come back in order. Four fail with a different code each, and only OE005,
        // which has no code, is saved with frequency 21.
        JSONObject out = Jobs.run("/jobs/b/synbizdata.json", API + "synBizDataByDepemp", "/jobs/b/openapi-synbizdatabydepemp-checks-args.json");
        StringBuilder codes = new StringBuilder();
        for (Object row : out.getJSONObject("result").getJSONArray("data")) {
            codes.append(((JSONObject) row).getString("bizdatacode")).append(':').append(((JSONObject) row).getString("errorcode")).append(' ');
        }
        assertEquals("OE001:1042 OE002:1089 OE003:1025 OE004:1026 OE005:null ", codes.toString());
        JSONArray saved = out.getJSONObject("written").getJSONArray("hsas_nonrecurbizdata");
        assertEquals(1, saved.size());
        assertEquals(21L, saved.getJSONObject(0).getLongValue("frequency"));
        // A single salary-file row with currency USD is refused with 1089, the same code OE002
        // gets above.
        JSONArray refused = Jobs.runWith("/jobs/b/synbizdata.json", API + "synBizDataBySalaryFile", "[{\"opsystem\": \"hsas\", \"data\": ["
            + "{\"salaryfilenumber\": \"SF001\", \"bizdatacode\": \"OS001\", \"bizitemnumber\": \"BI001\", \"currencynumber\": \"USD\","
            + " \"value\": \"7\", \"bsed\": \"2024-07-01\"}]}]").getJSONObject("result").getJSONArray("data");
        assertEquals(1, refused.size());
        assertEquals("1089", refused.getJSONObject(0).getString("errorcode"));
    }

    @Test
    void requestsWithAnUnknownItemFileOrCountryOrWithoutFilterOrWithABadOperateAreAnswered() throws Exception {
        // getBizDatas takes six positional arguments, here only a salary file number and an item
        // number. Unknown item BI404 answers 1021 and unknown file SF404 answers 1032.
        assertEquals("1021", Jobs.runWith("/jobs/b/bizdata.json", API + "getBizDatas", "[null, \"SF001\", null, \"BI404\", null, null]")
            .getJSONObject("result").getJSONArray("data").getJSONObject(0).getString("errorcode"));
        assertEquals("1032", Jobs.runWith("/jobs/b/bizdata.json", API + "getBizDatas", "[null, \"SF404\", null, \"BI001\", null, null]")
            .getJSONObject("result").getJSONArray("data").getJSONObject(0).getString("errorcode"));
        // Without both org and country the whole request is refused with 1084 and status false,
        // while unknown country ZZ gives a row with 1087.
        JSONObject none = Jobs.runWith("/jobs/b/validate.json", API + "getPayRollGroups", "[null, null]").getJSONObject("result");
        assertEquals("1084", none.getString("errorCode"));
        assertEquals(false, none.getBooleanValue("status"));
        assertEquals("1087", Jobs.runWith("/jobs/b/validate.json", API + "getPayRollGroups", "[\"ORG1\", \"ZZ\"]")
            .getJSONObject("result").getJSONArray("data").getJSONObject(0).getString("errorcode"));
        // An unknown operate X refuses the whole request with 1051, and the written map stays
        // empty.
        JSONObject badOperate = Jobs.runWith("/jobs/b/bizdata.json", API + "delBizData",
            "[{\"opsystem\": \"hpdi\", \"operate\": \"X\", \"data\": [{\"bizdatacode\": \"BD001\", \"bizitemnumber\": \"BI001\"}]}]");
        assertEquals("1051", badOperate.getJSONObject("result").getString("errorCode"));
        assertEquals(0, badOperate.getJSONObject("written").size());
    }
}
