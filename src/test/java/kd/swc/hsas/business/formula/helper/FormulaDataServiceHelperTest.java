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
        JSONObject result = Jobs.run("/jobs/g/catalogue.json",
                "call:" + FormulaDataServiceHelper.class.getName() + "#getAllItemAndFuncData",
                "/jobs/g/catalogue-args.json").getJSONObject("result");
        assertEquals("[MONTHS, ROUND]", new java.util.TreeSet<>(result.getJSONObject("funcKey").keySet()).toString());
        assertEquals("数学函数", result.getJSONObject("funcKey").getJSONObject("ROUND").getString("functypeName"));
        JSONObject items = result.getJSONObject("salaryitemkey");
        assertEquals(2, items.size());
        assertEquals("扣款项", items.getJSONObject("社保扣款").getString("salaryitemtype_name"));
        assertEquals("AC_YEARINC", result.getJSONObject("ackey").getJSONObject("年度累计收入").getString("uniquecode"));
        assertEquals(1, result.getJSONObject("ackey").size());
    }

    @Test
    void dataGradeGivesOneEntryPerResultSharingItsConditionsAndTheEditorOffersItOnce() throws Exception {
        String helper = "call:" + FormulaDataServiceHelper.class.getName();
        JSONObject grade = Jobs.runWith("/jobs/g/catalogue.json", helper + "#findDataGradeById",
                "[\"G01_416\", \"G01\", {\"formId\": \"hsas_formula\"}]").getJSONObject("result");
        assertEquals("档次", grade.getString("name"));
        assertEquals("BR_416", grade.getString("uniquecode"));
        assertEquals(2, grade.getJSONArray("conditionList").size());
        assertEquals("工龄", grade.getJSONArray("conditionList").getJSONObject(1).getString("conditionName"));
        assertEquals(2, grade.getJSONArray("resultList").size());
        JSONArray itemKey = Jobs.runWith("/jobs/g/catalogue.json", helper + "#getEditorKey",
                "[{\"formId\": \"hsas_formula\"}, {}, null]").getJSONObject("result").getJSONArray("itemKey");
        assertEquals(1, itemKey.stream().filter(k -> String.valueOf(k).startsWith("BR[")).count());
        assertTrue(itemKey.contains("BR[岗位系数]") && itemKey.contains("FC[ROUND]") && itemKey.contains("AC[年度累计收入]"));
    }

    @Test
    void businessItemPropertiesOfTheCatalogueAreKeyedByItemAndReadableByTheParser() throws Exception {
        JSONObject catalogue = Jobs.run("/jobs/g/catalogue.json",
                "call:" + FormulaDataServiceHelper.class.getName() + "#getAllItemAndFuncData",
                "/jobs/g/catalogue-args.json").getJSONObject("result");
        JSONObject prop = catalogue.getJSONObject("bspropitemkey").getJSONObject("职级_@_级别");
        assertEquals("1030", prop.getString("datatype"));
        assertEquals("BS_GRADE", prop.getString("bizItemUiqueCode"));
        JSONArray args = JSONArray.parseArray(Jobs.read("/jobs/g/parse-items-args.json"));
        args.getJSONObject(0).put("originalexp", "IF BS[职级].[级别] = \"L1\" THEN\nRESULT = FC[ROUND](SL[基本工资], 2)\nENDIF");
        args.set(1, catalogue);
        String code = Jobs.runWith("/jobs/g/catalogue.json", "call:" + FormulaParseService.class.getName() + "#parseFormula",
                args.toJSONString()).getJSONObject("result").getString("executeCode");
        assertTrue(code.contains("if(isEqual(getStrValue(\"BS\", \"BSP_LEVEL\"), \"L1\")){"), code);
        assertTrue(code.contains("callFunction(\"FC_1010_S\", getNumValue(\"SL\", \"SI_BASE\"), new BigDecimal(\"2\"))"), code);
    }

    @Test
    void fetchItemGivesOnlyItsFieldEntryOfTheStandardOrCustomConfig() throws Exception {
        JSONArray standard = (JSONArray) fetchEntries("FT_DAYS");
        assertEquals(1, standard.size());
        assertEquals(602L, standard.getJSONObject(0).getLongValue("id"));
        assertEquals("fd_late", standard.getJSONObject(0).getString("field"));
        JSONArray custom = (JSONArray) fetchEntries("FT_HOURS");
        assertEquals(1, custom.size());
        assertEquals("hours", custom.getJSONObject(0).getString("outputparam"));
        assertEquals(null, fetchEntries("FT_OFF"));
    }

    private static Object fetchEntries(String uniqueCode) throws Exception {
        return Jobs.runWith("/jobs/g/fetchconfig.json",
                "call:" + FormulaDataServiceHelper.class.getName() + "#getFetchConfigEntryByUniqueCode",
                "[\"" + uniqueCode + "\"]").get("result");
    }
}
