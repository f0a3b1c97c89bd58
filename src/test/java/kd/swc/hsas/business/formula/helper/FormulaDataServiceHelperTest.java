/*
 * Tests FormulaDataServiceHelper, which assembles the catalogue that a formula editor and the
 * parser draw on. The catalogue holds functions under funcKey, salary items under salaryitemkey
 * and accumulators under ackey. It also holds business, property, fetch, attendance and support
 * items, each keyed by display name. Cases call the helper's methods through Jobs against the
 * catalogue.json or fetchconfig.json fixtures, with arguments from files or inline JSON arrays.
 * One case feeds a built catalogue straight into parseFormula, so the catalogue shape and the
 * parser are checked together.
 */
package kd.swc.hsas.business.formula.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;
import kd.swc.hsas.business.formula.FormulaParseService;

class FormulaDataServiceHelperTest {

    @Test
    void catalogueHoldsAuditedEnabledItemsOfTheCountryAndFunctions() throws Exception {
        // The returned catalogue maps each kind key to an object of entries keyed by display name.
        JSONObject result = Jobs.run("/jobs/g/catalogue.json",
                "call:" + FormulaDataServiceHelper.class.getName() + "#getAllItemAndFuncData",
                "/jobs/g/catalogue-args.json").getJSONObject("result");
        // JSON key order is not relied on, so a TreeSet sorts the function names before comparing.
        assertEquals("[MONTHS, ROUND]", new java.util.TreeSet<>(result.getJSONObject("funcKey").keySet()).toString());
        assertEquals("数学函数", result.getJSONObject("funcKey").getJSONObject("ROUND").getString("functypeName"));
        JSONObject items = result.getJSONObject("salaryitemkey");
        // Of the fixture's salary items, only two reach the catalogue; each entry carries its item
        // type name.
        assertEquals(2, items.size());
        assertEquals("扣款项", items.getJSONObject("社保扣款").getString("salaryitemtype_name"));
        assertEquals("AC_YEARINC", result.getJSONObject("ackey").getJSONObject("年度累计收入").getString("uniquecode"));
        // ackey holds exactly one accumulator, keyed by its name and carrying uniquecode
        // AC_YEARINC.
        assertEquals(1, result.getJSONObject("ackey").size());
    }

    @Test
    void dataGradeGivesOneEntryPerResultSharingItsConditionsAndTheEditorOffersItOnce() throws Exception {
        String helper = "call:" + FormulaDataServiceHelper.class.getName();
        JSONObject grade = Jobs.runWith("/jobs/g/catalogue.json", helper + "#findDataGradeById",
                "[\"G01_416\", \"G01\", {\"formId\": \"hsas_formula\"}]").getJSONObject("result");
        // Looking up G01_416 returns the grade under uniquecode BR_416, with the grade's
        // conditions and results attached.
        assertEquals("档次", grade.getString("name"));
        assertEquals("BR_416", grade.getString("uniquecode"));
        // Two conditions, the second named 工龄, and two results are expected.
        assertEquals(2, grade.getJSONArray("conditionList").size());
        assertEquals("工龄", grade.getJSONArray("conditionList").getJSONObject(1).getString("conditionName"));
        assertEquals(2, grade.getJSONArray("resultList").size());
        // getEditorKey returns itemKey, the list of reference texts the editor can insert, such as
        // BR[...], FC[...] and AC[...].
        JSONArray itemKey = Jobs.runWith("/jobs/g/catalogue.json", helper + "#getEditorKey",
                "[{\"formId\": \"hsas_formula\"}, {}, null]").getJSONObject("result").getJSONArray("itemKey");
        // The grade has two results, yet itemKey lists only one BR[ entry.
        assertEquals(1, itemKey.stream().filter(k -> String.valueOf(k).startsWith("BR[")).count());
        assertTrue(itemKey.contains("BR[岗位系数]") && itemKey.contains("FC[ROUND]") && itemKey.contains("AC[年度累计收入]"));
    }

    @Test
    void businessItemPropertiesOfTheCatalogueAreKeyedByItemAndReadableByTheParser() throws Exception {
        JSONObject catalogue = Jobs.run("/jobs/g/catalogue.json",
                "call:" + FormulaDataServiceHelper.class.getName() + "#getAllItemAndFuncData",
                "/jobs/g/catalogue-args.json").getJSONObject("result");
        // Business item properties are keyed by item name, then _@_, then property name.
        JSONObject prop = catalogue.getJSONObject("bspropitemkey").getJSONObject("职级_@_级别");
        assertEquals("1030", prop.getString("datatype"));
        // bizItemUiqueCode (spelled as in the data) links the property to its business item
        // BS_GRADE.
        assertEquals("BS_GRADE", prop.getString("bizItemUiqueCode"));
        JSONArray args = JSONArray.parseArray(Jobs.read("/jobs/g/parse-items-args.json"));
        args.getJSONObject(0).put("originalexp", "IF BS[职级].[级别] = \"L1\" THEN\nRESULT = FC[ROUND](SL[基本工资], 2)\nENDIF");
        // The built catalogue replaces the second parseFormula argument, so parsing uses exactly
        // what the helper produced.
        args.set(1, catalogue);
        String code = Jobs.runWith("/jobs/g/catalogue.json", "call:" + FormulaParseService.class.getName() + "#parseFormula",
                args.toJSONString()).getJSONObject("result").getString("executeCode");
        // The property compiles to getStrValue on its own code BSP_LEVEL, and ROUND compiles to a
        // call to its code FC_1010_S.
        assertTrue(code.contains("if(isEqual(getStrValue(\"BS\", \"BSP_LEVEL\"), \"L1\")){"), code);
        assertTrue(code.contains("callFunction(\"FC_1010_S\", getNumValue(\"SL\", \"SI_BASE\"), new BigDecimal(\"2\"))"), code);
    }

    @Test
    void fetchItemGivesOnlyItsFieldEntryOfTheStandardOrCustomConfig() throws Exception {
        // FT_DAYS has a standard config: one entry, id 602, with field fd_late.
        JSONArray standard = (JSONArray) fetchEntries("FT_DAYS");
        assertEquals(1, standard.size());
        assertEquals(602L, standard.getJSONObject(0).getLongValue("id"));
        assertEquals("fd_late", standard.getJSONObject(0).getString("field"));
        // FT_HOURS has a custom config, and its single entry carries outputparam instead.
        JSONArray custom = (JSONArray) fetchEntries("FT_HOURS");
        assertEquals(1, custom.size());
        assertEquals("hours", custom.getJSONObject(0).getString("outputparam"));
        // FT_OFF gives null rather than an empty array; reading get("result") keeps that
        // difference visible.
        assertEquals(null, fetchEntries("FT_OFF"));
    }

    @Test
    void fetchAttendanceAndSupportItemsJoinTheCatalogueButAProrationFormulaGetsNoSalarySupportOrAccumulator() throws Exception {
        JSONObject all = Jobs.run("/jobs/g/catalogue.json",
                "call:" + FormulaDataServiceHelper.class.getName() + "#getAllItemAndFuncData",
                "/jobs/g/catalogue-args.json").getJSONObject("result");
        // Fetch, attendance and support items each land under their own key, with a group or
        // business type name attached.
        assertEquals("[出勤天数]", all.getJSONObject("ftitemkey").keySet().toString());
        assertEquals("考勤取数", all.getJSONObject("ftitemkey").getJSONObject("出勤天数").getString("ftItemGroupName"));
        assertEquals("[加班时长]", all.getJSONObject("bsattitemkey").keySet().toString());
        assertEquals("加班", all.getJSONObject("bsattitemkey").getJSONObject("加班时长").getString("bizTypeName"));
        assertEquals("[补贴基数]", all.getJSONObject("spitemkey").keySet().toString());
        JSONArray args = JSONArray.parseArray(Jobs.read("/jobs/g/catalogue-args.json"));
        // Setting usetype to "1" on the formula data asks for the prorate catalogue.
        args.getJSONObject(1).put("usetype", "1");
        JSONObject proration = Jobs.runWith("/jobs/g/catalogue.json",
                "call:" + FormulaDataServiceHelper.class.getName() + "#getAllItemDataForSubmit",
                new JSONArray(java.util.Arrays.asList(args.get(1), "hsas", "formula5-proration")).toJSONString())
                .getJSONObject("result");
        // The prorate catalogue adds the function 折算 to MONTHS and ROUND.
        assertEquals("[MONTHS, ROUND, 折算]", new java.util.TreeSet<>(proration.getJSONObject("funcKey").keySet()).toString());
        // Summing the three sizes checks in one assertion that salary, support and accumulator
        // entries are all empty.
        assertEquals(0, proration.getJSONObject("salaryitemkey").size() + proration.getJSONObject("spitemkey").size()
                + proration.getJSONObject("ackey").size());
        // Fetch items stay available to a prorate formula.
        assertEquals("[出勤天数]", proration.getJSONObject("ftitemkey").keySet().toString());
    }

    @Test
    void ownerOrganisationLimitsItemsToItsOwnOrSharedOnesAndCalculationBlockZeroToItsBlock() throws Exception {
        String entry = "call:" + FormulaDataServiceHelper.class.getName() + "#getAllItemAndFuncData";
        JSONObject open = Jobs.run("/jobs/g/catalogue.json", entry, "/jobs/g/catalogue-args.json").getJSONObject("result");
        assertEquals("[职级, 分部属性]", open.getJSONObject("bsitemkey").keySet().toString());
        JSONArray args = JSONArray.parseArray(Jobs.read("/jobs/g/catalogue-args.json"));
        // Organisation id 100 as owner and calblock "0" on the salary item narrow the business
        // items to 职级 and the salary items to 基本工资.
        args.getJSONObject(1).put("createorg", JSONObject.parseObject("{\"$entity\": \"bos_org\", \"id\": 100}"));
        args.getJSONObject(1).getJSONObject("salaryitem").put("calblock", "0");
        JSONObject owned = Jobs.runWith("/jobs/g/catalogue.json", entry, args.toJSONString()).getJSONObject("result");
        assertEquals("[职级]", owned.getJSONObject("bsitemkey").keySet().toString());
        assertEquals("[基本工资]", owned.getJSONObject("salaryitemkey").keySet().toString());
    }

    @Test
    void editorFindsFunctionsByUniqueCodeAndItemsByPartOfTheirName() throws Exception {
        String helper = "call:" + FormulaDataServiceHelper.class.getName();
        JSONObject func = Jobs.runWith("/jobs/g/catalogue.json", helper + "#findFuncById",
                "[\"FC_2010_S\", {\"formId\": \"hsas_formula\"}]").getJSONObject("result");
        assertEquals("MONTHS", func.getString("name"));
        // An unknown code gives a null result, not an error.
        assertEquals(null, Jobs.runWith("/jobs/g/catalogue.json", helper + "#findFuncById",
                "[\"FC_6010_S\", {\"formId\": \"hsas_formula\"}]").get("result"));
        // findItemByName matches part of each key under the named kind: 工资 occurs in 基本工资 and 岗位工资
        // but not in 社保扣款.
        JSONArray items = Jobs.runWith("/jobs/g/catalogue.json", helper + "#findItemByName",
                "[\"工资\", \"salaryitemkey\", {\"salaryitemkey\": {\"基本工资\": {\"uniquecode\": \"SI_BASE\"}, "
                + "\"社保扣款\": {\"uniquecode\": \"SI_SOC\"}, \"岗位工资\": {\"uniquecode\": \"SI_POST\"}}}]").getJSONArray("result");
        assertEquals("[{\"uniquecode\":\"SI_BASE\"},{\"uniquecode\":\"SI_POST\"}]", items.toJSONString());
    }

    private static Object fetchEntries(String uniqueCode) throws Exception {
        // Returns the raw result, which may be null or a JSONArray, hence the Object type.
        return Jobs.runWith("/jobs/g/fetchconfig.json",
                "call:" + FormulaDataServiceHelper.class.getName() + "#getFetchConfigEntryByUniqueCode",
                "[\"" + uniqueCode + "\"]").get("result");
    }
}
