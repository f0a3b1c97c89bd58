/*
 * Drives the public BizDataServiceHelper methods through the Jobs host and checks, for each
 * business data code, the status and error code the call reports, along with the rows it writes to
 * or deletes from each entity. Each test names a job fixture and gives the call arguments either
 * as an argument file or as an inline JSON array. The host returns the call's result together with
 * written and deleted maps keyed by entity name. byCode flattens result rows so that each code is
 * compared as one string.
 */
package kd.swc.hsas.business.bizdata.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class BizDataServiceHelperTest {

    private static final String HELPER = "call:" + BizDataServiceHelper.class.getName() + "#";

    /** Result rows keyed by business data code, as "status/errorcode". */
    private static Map<String, String> byCode(JSONArray rows) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // String concatenation turns an absent errorcode into the text null, which is why
            // success rows compare as 1/null; if a code appears twice, only its last row is kept.
            map.put(row.getString("bizdatacode"), row.getString("status") + "/" + row.getString("errorcode"));
        }
        return map;
    }

    @Test
    void synBizDataBySalaryFileSavesDataAndClosesTheOlderRecurringRecord() throws Exception {
        JSONObject out = Jobs.run("/jobs/b/synbizdata.json", HELPER + "synBizDataBySalaryFile", "/jobs/b/synbizdata-args.json");
        // In one call, BD101 and RD101 are saved while BD102 is refused with 1080.
        Map<String, String> result = byCode(out.getJSONObject("result").getJSONArray("result"));
        assertEquals("1/null", result.get("BD101"));
        assertEquals("1/null", result.get("RD101"));
        assertEquals("0/1080", result.get("BD102"));
        JSONObject written = out.getJSONObject("written");
        assertEquals("500.5", written.getJSONArray("hsas_nonrecurbizdata").getJSONObject(0).getString("datavalue"));
        assertEquals(901L, written.getJSONArray("hsas_bizdatarecord").getJSONObject(0).getLongValue("id"));
        // Index 1 of the written recurring rows is the older RD001, its end moved to 2024-04-30,
        // and RD001 is also the first row written to hpdi_bizdata.
        JSONObject older = written.getJSONArray("hsas_recurbizdata").getJSONObject(1);
        assertEquals("RD001", older.getString("identifynumber"));
        assertEquals("2024-04-30 00:00:00", older.getString("bsled"));
        assertEquals("RD001", written.getJSONArray("hpdi_bizdata").getJSONObject(0).getString("bizdatacode"));
    }

    @Test
    void getBizDatasReturnsTheEmployeesDataInTheRange() throws Exception {
        JSONObject out = Jobs.run("/jobs/b/getbizdatas.json", HELPER + "getBizDatas", "/jobs/b/getbizdatas-args.json");
        JSONArray rows = out.getJSONArray("result");
        // Employee E001 gets two rows in the range: BD001 first, and a second row valued 200.
        assertEquals(2, rows.size());
        assertEquals("BD001", rows.getJSONObject(0).getString("bizdatacode"));
        assertEquals("200", rows.getJSONObject(1).getString("value"));
        // Item 999 makes the first result row carry error 1021 instead of data.
        JSONObject unknown = Jobs.runWith("/jobs/b/getbizdatas.json", HELPER + "getBizDatas",
            "[{\"bizitemid\": 999, \"startdate\": {\"$date\": \"2024-03-01\"}, \"enddate\": {\"$date\": \"2024-04-30\"},"
                + " \"empnumber\": \"E001\"}]");
        assertEquals("1021", unknown.getJSONArray("result").getJSONObject(0).getString("errorcode"));
    }

    @Test
    void updateBlsedChangesOnlyValidRecurringData() throws Exception {
        JSONObject out = Jobs.run("/jobs/b/bizdata.json", HELPER + "updateBlsed", "/jobs/b/updateblsed-args.json");
        // RD001 succeeds, while RD002, RD999 and BD001 are refused with 1060, 1020 and 1099.
        Map<String, String> result = byCode(out.getJSONObject("result").getJSONArray("result"));
        assertEquals("1/null", result.get("RD001"));
        assertEquals("0/1060", result.get("RD002"));
        assertEquals("0/1020", result.get("RD999"));
        assertEquals("0/1099", result.get("BD001"));
        JSONObject written = out.getJSONObject("written");
        // The entity stores the new end as a timestamp, whereas the modification log stores it as
        // date-only text.
        assertEquals("2024-06-30 00:00:00", written.getJSONArray("hsas_recurbizdata").getJSONObject(0).getString("bsled"));
        assertEquals("2024-06-30", written.getJSONArray("hsas_bizdatamodifyrecord").getJSONObject(0).getString("afterupdate"));
    }

    @Test
    void updateBlsedFailsOnlyTheCodeOfAnUnknownItem() throws Exception {
        // RD001 and the item-999 row are sent in one data list; only the item-999 row fails with
        // 1099, and RD001 still succeeds.
        JSONObject out = Jobs.runWith("/jobs/b/bizdata.json", HELPER + "updateBlsed", "[{\"opsystem\": \"hpdi\", \"data\": ["
            + "{\"bizdatacode\": \"RD001\", \"bizitemid\": 202, \"bsled\": {\"$date\": \"2024-06-30\"}},"
            + " {\"bizdatacode\": \"RD998\", \"bizitemid\": 999, \"bsled\": {\"$date\": \"2024-06-30\"}}]}]");
        Map<String, String> result = byCode(out.getJSONObject("result").getJSONArray("result"));
        assertEquals("1/null", result.get("RD001"));
        assertEquals("0/1099", result.get("RD998"));
    }

    @Test
    void delBizDataDeletesUnusedDataAndRefusesUsedData() throws Exception {
        JSONObject out = Jobs.run("/jobs/b/bizdata.json", HELPER + "delBizData", "/jobs/b/delbizdata-args.json");
        Map<String, String> result = byCode(out.getJSONObject("result").getJSONArray("result"));
        assertEquals("1/null", result.get("BD001"));
        assertEquals("0/1050", result.get("BD002"));
        assertEquals("1/null", result.get("RD001"));
        assertEquals("0/1020", result.get("RD999"));
        // deleted maps each entity to the ids removed from it: 501 from nonrecurring data, 801
        // from hsas_bizdatarecord and 601 from recurring data, while BD002 is refused with 1050.
        JSONObject deleted = out.getJSONObject("deleted");
        assertEquals("[501]", deleted.getString("hsas_nonrecurbizdata"));
        assertEquals("[801]", deleted.getString("hsas_bizdatarecord"));
        assertEquals("[601]", deleted.getString("hsas_recurbizdata"));
    }

    @Test
    void queryUsageCountAndPeriod() throws Exception {
        // The same argument file feeds both queries.
        JSONArray counts = Jobs.run("/jobs/b/bizdata.json", HELPER + "queryUsageCount", "/jobs/b/queryusage-args.json")
            .getJSONObject("result").getJSONArray("result");
        assertEquals(2, counts.getJSONObject(1).getIntValue("usagecount"));
        // The fourth entry reports -1 for both its count and its period.
        assertEquals(-1, counts.getJSONObject(3).getIntValue("usagecount"));
        JSONArray periods = Jobs.run("/jobs/b/bizdata.json", HELPER + "queryUsagePeriod", "/jobs/b/queryusage-args.json")
            .getJSONObject("result").getJSONArray("result");
        // The first entry has no usage period at all rather than -1.
        assertNull(periods.getJSONObject(0).get("usageperiod"));
        assertEquals(42L, periods.getJSONObject(1).getLongValue("usageperiod"));
        assertEquals(44L, periods.getJSONObject(2).getLongValue("usageperiod"));
        assertEquals(-1, periods.getJSONObject(3).getIntValue("usageperiod"));
    }

    @Test
    void validateDataValueChecksEachDataType() throws Exception {
        JSONObject out = Jobs.run("/jobs/b/validate.json", HELPER + "validateDataValue", "/jobs/b/validatedatavalue-args.json");
        // Each of V1 to V10 maps to one expected code; only V1 and V6 pass.
        Map<String, String> result = byCode(out.getJSONObject("result").getJSONArray("result"));
        assertEquals("1/null", result.get("V1"));
        assertEquals("0/1092", result.get("V2"));
        assertEquals("0/1096", result.get("V3"));
        assertEquals("0/1090", result.get("V4"));
        assertEquals("0/1093", result.get("V5"));
        assertEquals("1/null", result.get("V6"));
        assertEquals("0/1095", result.get("V7"));
        assertEquals("0/1094", result.get("V8"));
        assertEquals("0/1021", result.get("V9"));
        assertEquals("0/1091", result.get("V10"));
        // The second argument maps property id 301, as a string key, to its hsbs_bizitemprop
        // object; a value of 5 with property value 12 is refused with 1098.
        JSONArray withProps = Jobs.runWith("/jobs/b/validate.json", HELPER + "validateDataValue", "[[{\"bizdatacode\": \"P1\","
            + " \"bizitemid\": 201, \"value\": \"5\", \"propdatalist\": [{\"bizitempropid\": 301, \"propvalue\": \"12\"}]}],"
            + " {\"301\": {\"$entity\": \"hsbs_bizitemprop\", \"id\": 301}}]").getJSONObject("result").getJSONArray("result");
        assertEquals("0/1098", byCode(withProps).get("P1"));
        // getBizItemProp returns an object keyed by property id, here only 301.
        JSONObject props = Jobs.run("/jobs/b/validate.json", HELPER + "getBizItemProp", "/jobs/b/getbizitemprop-args.json")
            .getJSONObject("result");
        assertEquals("[301]", props.keySet().toString());
    }

    @Test
    void validateBizDataNotUseNamesTheUnusedItems() throws Exception {
        JSONObject out = Jobs.run("/jobs/b/bizdata.json", HELPER + "validateBizDataNotUse",
            "/jobs/b/validatebizdatanotuse-args.json").getJSONObject("result");
        // The fixture arguments find unused data named Bonus.
        assertEquals(Boolean.TRUE, out.getBoolean("isHasNotUseBizData"));
        assertEquals("Bonus", out.getString("notUseBizData"));
        // For file 12 ending 2024-01-01, the flag is false.
        JSONObject none = Jobs.runWith("/jobs/b/bizdata.json", HELPER + "validateBizDataNotUse",
            "[{\"fileId\": 12, \"bsled\": {\"$date\": \"2024-01-01\"}}]").getJSONObject("result");
        assertEquals(Boolean.FALSE, none.getBoolean("isHasNotUseBizData"));
    }

    @Test
    void lookupsOfItemsAndPayrollGroups() throws Exception {
        JSONArray items = Jobs.run("/jobs/b/validate.json", HELPER + "getBizItemInfoByNumbers",
            "/jobs/b/getbiziteminfobynumbers-args.json").getJSONArray("result");
        // Two items come back: the first lists property P01 and the second lists currency CNY; two
        // payroll groups are found as well, the first with boid 71.
        assertEquals(2, items.size());
        assertEquals("P01", items.getJSONObject(0).getJSONArray("bizitemproplist").getJSONObject(0).getString("bizitempropnumber"));
        assertEquals("CNY", items.getJSONObject(1).getJSONArray("currencylist").getJSONObject(0).getString("currencynumber"));
        JSONArray groups = Jobs.run("/jobs/b/validate.json", HELPER + "getPayRollGroupsInfo",
            "/jobs/b/getpayrollgroupsinfo-args.json").getJSONArray("result");
        assertEquals(2, groups.size());
        assertEquals(71L, groups.getJSONObject(0).getLongValue("boid"));
        JSONObject files = Jobs.run("/jobs/b/bizdata.json", HELPER + "getSalaryFileIdByPayRollGrpId",
            "/jobs/b/getsalaryfileidbypayrollgrpid-args.json").getJSONObject("result");
        // keySet().toString() is compared literally, so this expectation also depends on the key
        // order of the returned JSONObject.
        assertEquals("[41, 42]", files.getJSONObject("data").keySet().toString());
        assertEquals(12L, files.getJSONObject("data").getJSONObject("42").getLongValue("salaryFileId"));
        // Payroll group 71 on its own gives error 1160 on the whole result rather than on a row.
        JSONObject noPersons = Jobs.runWith("/jobs/b/bizdata.json", HELPER + "getSalaryFileIdByPayRollGrpId",
            "[{\"payRollGroupId\": 71}]").getJSONObject("result");
        assertEquals("1160", noPersons.getString("errorcode"));
    }

    @Test
    void synBizDataMatchesTheSalaryFileOfTheJobRecord() throws Exception {
        JSONObject out = Jobs.run("/jobs/b/synbizdata.json", HELPER + "synBizData", "/jobs/b/synbizdata-depemp-args.json");
        // BD201 succeeds; BD202 and BD203 are refused with 1032 and 1092.
        Map<String, String> result = byCode(out.getJSONObject("result").getJSONArray("result"));
        assertEquals("1/null", result.get("BD201"));
        assertEquals("0/1032", result.get("BD202"));
        assertEquals("0/1092", result.get("BD203"));
        // The saved row carries salary file 11 alongside depemp 3001.
        JSONObject saved = out.getJSONObject("written").getJSONArray("hsas_nonrecurbizdata").getJSONObject(0);
        assertEquals(11L, saved.getLongValue("salaryfile"));
        assertEquals(3001L, saved.getLongValue("depemp"));
    }

    @Test
    void replaceOperationSwapsUnusedNonRecurringDataOnly() throws Exception {
        JSONObject out = Jobs.run("/jobs/b/bizdata.json", HELPER + "synBizDataBySalaryFile", "/jobs/b/synbizdata-replace-args.json");
        // Replacing BD001 deletes stored row 501 and writes a new row valued 150. BD002 gets the
        // same 1050 that delBizData returns, RD001 gets 1005 and the unknown BD555 gets 1020.
        Map<String, String> result = byCode(out.getJSONObject("result").getJSONArray("result"));
        assertEquals("1/null", result.get("BD001"));
        assertEquals("0/1050", result.get("BD002"));
        assertEquals("0/1005", result.get("RD001"));
        assertEquals("0/1020", result.get("BD555"));
        assertEquals("[501]", out.getJSONObject("deleted").getString("hsas_nonrecurbizdata"));
        assertEquals("150", out.getJSONObject("written").getJSONArray("hsas_nonrecurbizdata").getJSONObject(0).getString("datavalue"));
    }

    @Test
    void abandonRecurringDataAbandonsItsPersonChangesFirst() throws Exception {
        JSONObject out = Jobs.run("/jobs/b/bizdata.json", HELPER + "delBizData", "/jobs/b/abandonbizdata-args.json");
        // RD004 and RD001 succeed and RD005 fails with 1101.
        Map<String, String> result = byCode(out.getJSONObject("result").getJSONArray("result"));
        assertEquals("1/null", result.get("RD004"));
        assertEquals("0/1101", result.get("RD005"));
        assertEquals("1/null", result.get("RD001"));
        // One person change row is written with status 0, and two recurring rows are rewritten,
        // the second with auditstatus F.
        JSONObject written = out.getJSONObject("written");
        assertEquals("0", written.getJSONArray("hsas_personchange").getJSONObject(0).getString("status"));
        assertEquals(2, written.getJSONArray("hsas_recurbizdata").size());
        assertEquals("F", written.getJSONArray("hsas_recurbizdata").getJSONObject(1).getString("auditstatus"));
    }

    @Test
    void synRefusesOverlapsInvertedDatesAndDuplicateCodes() throws Exception {
        JSONObject out = Jobs.run("/jobs/b/bizdata.json", HELPER + "synBizDataBySalaryFile", "/jobs/b/synbizdata-refused-args.json");
        // RD201, RD202 and BD003 are refused with 1035, 1060 and 1010.
        Map<String, String> result = byCode(out.getJSONObject("result").getJSONArray("result"));
        assertEquals("0/1035", result.get("RD201"));
        assertEquals("0/1060", result.get("RD202"));
        assertEquals("0/1010", result.get("BD003"));
        // written is empty, so none of the refused rows reach any entity.
        assertEquals(0, out.getJSONObject("written").size());
    }

    @Test
    void abandonOrDeleteAbandonsUsedDataAndDeletesTheRest() throws Exception {
        JSONObject out = Jobs.run("/jobs/b/bizdata.json", HELPER + "delBizData", "/jobs/b/delbizdata-lde-args.json");
        // Rows are read by index, so the order of result rows matters: the unknown code comes
        // first, then BD003 with operate LD, then BD002 with operate E.
        JSONArray rows = out.getJSONObject("result").getJSONArray("result");
        assertEquals("1020", rows.getJSONObject(0).getString("errorcode"));
        assertEquals("BD003/LD", rows.getJSONObject(1).getString("bizdatacode") + "/" + rows.getJSONObject(1).getString("operate"));
        assertEquals("BD002/E", rows.getJSONObject(2).getString("bizdatacode") + "/" + rows.getJSONObject(2).getString("operate"));
        // Row 503 is deleted and one nonrecurring row is rewritten with auditstatus F.
        assertEquals("[503]", out.getJSONObject("deleted").getString("hsas_nonrecurbizdata"));
        assertEquals("F", out.getJSONObject("written").getJSONArray("hsas_nonrecurbizdata").getJSONObject(0).getString("auditstatus"));
    }

    @Test
    void synChecksPropertyValuesAndSavesThemAsEntries() throws Exception {
        JSONObject out = Jobs.run("/jobs/b/synbizdata.json", HELPER + "synBizDataBySalaryFile", "/jobs/b/synbizdata-props-args.json");
        // RD103 succeeds; RD104 and RD105 are refused with 1098 and 1102.
        Map<String, String> result = byCode(out.getJSONObject("result").getJSONArray("result"));
        assertEquals("1/null", result.get("RD103"));
        assertEquals("0/1098", result.get("RD104"));
        assertEquals("0/1102", result.get("RD105"));
        JSONObject saved = out.getJSONObject("written").getJSONArray("hsas_recurbizdata").getJSONObject(0);
        // propval joins the property name and value with a full-width colon, so the expected text
        // must keep that exact character.
        assertEquals("Level：3", saved.getString("propval"));
        assertEquals(301L, saved.getJSONArray("recurbizpropentry").getJSONObject(0).getLongValue("bizitemprop"));
    }

    @Test
    void updateBlsedMarksRollbackUpdatesAndSendsInterfaceUpdatesOnToHpdi() throws Exception {
        // Under rollback-rules.json, RD301 and RD303 are refused with 1075 and 1022.
        JSONObject out = Jobs.run("/jobs/b/rollback-rules.json", HELPER + "updateBlsed", "/jobs/b/updateblsed-rules-args.json");
        Map<String, String> result = byCode(out.getJSONObject("result").getJSONArray("result"));
        assertEquals("1/null", result.get("RD001"));
        assertEquals("0/1075", result.get("RD301"));
        assertEquals("0/1022", result.get("RD303"));
        // operate 1: the new change record is a rollback update, abandoned at once, and the latest plain update is abandoned too
        JSONArray records = out.getJSONObject("written").getJSONArray("hsas_bizdatabsledrecord");
        assertEquals("4/1/2024-04-30 00:00:00", records.getJSONObject(0).getString("optype") + "/"
            + records.getJSONObject(0).getString("isabandon") + "/" + records.getJSONObject(0).getString("beforebsled"));
        assertEquals(655L, records.getJSONObject(1).getLongValue("id"));
        assertEquals("1", records.getJSONObject(1).getString("isabandon"));
        // The first call writes nothing to hpdi_bizdata, whereas the second call, from opsystem
        // hsas, does.
        assertNull(out.getJSONObject("written").get("hpdi_bizdata"));

        // From opsystem hsas the change is logged with type 6 in both record entities and
        // forwarded to hpdi_bizdata with the new end date 2024-04-20.
        JSONObject itf = Jobs.runWith("/jobs/b/rollback-rules.json", HELPER + "updateBlsed",
            "[{\"opsystem\": \"hsas\", \"data\": [{\"bizdatacode\": \"RD302\", \"bizitemid\": 202, \"bsled\": {\"$date\": \"2024-04-20\"}}]}]");
        JSONObject written = itf.getJSONObject("written");
        assertEquals("6", written.getJSONArray("hsas_bizdatabsledrecord").getJSONObject(0).getString("optype"));
        assertEquals("6", written.getJSONArray("hsas_bizdatamodifyrecord").getJSONObject(0).getString("operate"));
        JSONObject hpdi = written.getJSONArray("hpdi_bizdata").getJSONObject(0);
        assertEquals("RD302/2024-04-20 00:00:00", hpdi.getString("bizdatacode") + "/" + hpdi.getString("bsled"));
    }

    @Test
    void abandonOrDeleteRecurringDataSkipsDataWhosePersonChangeCouldNotBeAbandoned() throws Exception {
        JSONObject out = Jobs.runWith("/jobs/b/bizdata.json", HELPER + "delBizData", "[{\"operate\": \"LDE\", \"opsystem\": \"hpdi\","
            + " \"data\": [{\"bizdatacode\": \"RD001\", \"bizitemid\": 202}, {\"bizdatacode\": \"RD002\", \"bizitemid\": 202},"
            + " {\"bizdatacode\": \"RD004\", \"bizitemid\": 202}, {\"bizdatacode\": \"RD005\", \"bizitemid\": 202}]}]");
        JSONArray rows = out.getJSONObject("result").getJSONArray("result");
        // Unlike byCode, operate is kept in the value, because LDE reports it for each row.
        Map<String, String> result = new HashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            result.put(row.getString("bizdatacode"), row.getString("status") + "/" + row.getString("operate") + "/" + row.getString("errorcode"));
        }
        assertEquals("1/LD/null", result.get("RD001"));
        assertEquals("1/E/null", result.get("RD002"));
        assertEquals("1/LD/null", result.get("RD004"));
        assertEquals("0/null/1101", result.get("RD005"));
        // The two LD rows line up with the two deleted ids, and the one E row, RD002, with the
        // single row rewritten as F. The ids are compared as JSON text, so their order matters
        // too.
        assertEquals("[601,605]", out.getJSONObject("deleted").getJSONArray("hsas_recurbizdata").toJSONString());
        JSONArray abandoned = out.getJSONObject("written").getJSONArray("hsas_recurbizdata");
        assertEquals(1, abandoned.size());
        assertEquals("RD002/F", abandoned.getJSONObject(0).getString("identifynumber") + "/" + abandoned.getJSONObject(0).getString("auditstatus"));
    }

    @Test
    void propertyValuesAreCheckedByTheirOwnTypeAndEveryBadValueIsNamed() throws Exception {
        JSONObject out = Jobs.run("/jobs/b/synbizdata.json", HELPER + "synBizDataBySalaryFile", "/jobs/b/synbizdata-propvalues-args.json");
        JSONArray rows = out.getJSONObject("result").getJSONArray("result");
        Map<String, String> props = new HashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            StringBuilder codes = new StringBuilder(row.getString("status") + "/" + row.getString("errorcode"));
            JSONArray info = row.getJSONArray("properrorinfo");
            // info is null on rows without property errors, so the guard checks it before calling
            // size; success rows stay as plain 1/null.
            for (int j = 0; info != null && j < info.size(); j++) {
                codes.append(' ').append(info.getJSONObject(j).getString("bizitempropnumber")).append('=')
                    .append(info.getJSONObject(j).getString("errorcode"));
            }
            props.put(row.getString("bizdatacode"), codes.toString());
        }
        assertEquals("1/null", props.get("RD106"));
        // text longer than its length, date before the earliest date, number with too many decimals
        assertEquals("0/1098 P02=1090 P03=1093 P01=1096", props.get("RD107"));
        // RD108 names a single bad property with 1085, and RD109 names two properties, both with
        // 1091.
        assertEquals("0/1098 P02=1085", props.get("RD108"));
        assertEquals("0/1098 P01=1091 P03=1091", props.get("RD109"));
        // The single saved row carries two property entries.
        JSONArray saved = out.getJSONObject("written").getJSONArray("hsas_recurbizdata");
        assertEquals(1, saved.size());
        assertEquals(2, saved.getJSONObject(0).getJSONArray("recurbizpropentry").size());
    }

    private static JSONArray getBizDatas(String item, String start, String end, String person) throws Exception {
        // startdate is left out entirely when start is null, and person is appended as given, so
        // it must either be empty or begin with a comma.
        return Jobs.runWith("/jobs/b/getbizdatas.json", HELPER + "getBizDatas", "[{\"bizitemid\": " + item
            + (start == null ? "" : ", \"startdate\": {\"$date\": \"" + start + "\"}")
            + ", \"enddate\": {\"$date\": \"" + end + "\"}" + person + "}]").getJSONArray("result");
    }

    @Test
    void getBizDatasChecksItsRangeAndMatchesRecurringDataByOverlap() throws Exception {
        String e001 = ", \"empnumber\": \"E001\"";
        JSONArray recurring = getBizDatas("202", "2024-03-01", "2024-04-30", e001);
        // Recurring data for item 202 is matched by overlap with the range, and only RD001 comes
        // back.
        assertEquals(1, recurring.size());
        assertEquals("RD001", recurring.getJSONObject(0).getString("bizdatacode"));
        // Missing start, missing person and start after end give 1080, 1081 and 1082.
        assertEquals("1080", getBizDatas("201", null, "2024-04-30", e001).getJSONObject(0).getString("errorcode"));
        assertEquals("1081", getBizDatas("201", "2024-03-01", "2024-04-30", "").getJSONObject(0).getString("errorcode"));
        assertEquals("1082", getBizDatas("201", "2024-05-01", "2024-04-30", e001).getJSONObject(0).getString("errorcode"));
        // 2024-01-01 to 2025-01-01 fails with 1083, while ending a day earlier on 2024-12-31
        // returns three rows.
        assertEquals("1083", getBizDatas("201", "2024-01-01", "2025-01-01", e001).getJSONObject(0).getString("errorcode"));
        assertEquals(3, getBizDatas("201", "2024-01-01", "2024-12-31", e001).size());
    }

    @Test
    void requiredFieldsDependOnHowThePersonIsNamed() throws Exception {
        // BD301 names the person by job record only, BD302 lacks its front-end system, RD303 a property value
        JSONObject byFile = Jobs.run("/jobs/b/synbizdata.json", HELPER + "synBizDataBySalaryFile", "/jobs/b/synbizdata-mustinput-args.json");
        Map<String, String> result = byCode(byFile.getJSONObject("result").getJSONArray("result"));
        assertEquals("0/1080", result.get("BD301"));
        assertEquals("0/1080", result.get("BD302"));
        assertEquals("0/1080", result.get("RD303"));
        // Nothing is written when all three rows fail.
        assertEquals(0, byFile.getJSONObject("written").size());
        // With the same argument file, synBizData lets BD301 succeed while the other two fail just
        // as before.
        JSONObject byJob = Jobs.run("/jobs/b/synbizdata.json", HELPER + "synBizData", "/jobs/b/synbizdata-mustinput-args.json");
        result = byCode(byJob.getJSONObject("result").getJSONArray("result"));
        assertEquals("1/null", result.get("BD301"));
        assertEquals("0/1080", result.get("BD302"));
        assertEquals("0/1080", result.get("RD303"));
    }

    @Test
    void anItemControlledByOneOrgIsRefusedForSalaryFilesOfAnotherOrg() throws Exception {
        JSONObject out = Jobs.run("/jobs/b/synbizdata.json", HELPER + "synBizData", "/jobs/b/synbizdata-match-args.json");
        Map<String, String> result = byCode(out.getJSONObject("result").getJSONArray("result"));
        // Only BD401 is saved, on salary file 13 with org 2; BD402 is refused with 1034.
        assertEquals("1/null", result.get("BD401"));
        assertEquals("0/1034", result.get("BD402"));
        JSONArray saved = out.getJSONObject("written").getJSONArray("hsas_nonrecurbizdata");
        assertEquals(1, saved.size());
        assertEquals("13/2", saved.getJSONObject(0).getString("salaryfile") + "/" + saved.getJSONObject(0).getString("org"));
    }
}
