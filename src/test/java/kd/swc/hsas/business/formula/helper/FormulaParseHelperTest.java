package kd.swc.hsas.business.formula.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;
import kd.bos.exception.KDBizException;
import kd.swc.hsas.business.formula.FormulaParseService;

class FormulaParseHelperTest {

    private static final String ENTRY = "call:" + FormulaParseService.class.getName() + "#parseFormula";

    @Test
    void functionsAreLookedUpCountedAndTypeChecked() throws Exception {
        JSONObject result = Jobs.run("/jobs/g/parse.json", ENTRY, "/jobs/g/parse-items-args.json").getJSONObject("result");
        assertEquals("RESULT = FC[FC_1010_S] ( SL[SI_BASE] * 1.5 , 2 )", result.getString("uniqueKeyCode"));
        assertTrue(result.getString("executeCode").contains("SI_GROSS = ((BigDecimal) callFunction(\"FC_1010_S\", "
                + "multiply(getNumValue(\"SL\", \"SI_BASE\"), new BigDecimal(\"1.5\")), new BigDecimal(\"2\")));"));
        assertEquals("[\"FC_1010_S\"]", result.getString("fcUniqueCodeSet"));
        assertEquals("第1行，第10列，函数[ABS]不存在。", error("RESULT = FC[ABS](1)"));
        assertEquals("第1行，第10列，函数[FC[ROUND]]的参数有2个，维护了1个，不正确。", error("RESULT = FC[ROUND](SL[基本工资])"));
        assertEquals("第1行，第10列，函数[FC[ROUND]]第2个参数的数据类型不正确。", error("RESULT = FC[ROUND](SL[基本工资], \"a\")"));
        assertEquals("第1行，第19列，缺少与左括号“(”匹配的右括号“)”。", error("RESULT = FC[ROUND](SL[基本工资], 2"));
    }

    @Test
    void dataGradeTakesOneArgumentPerConditionAndNamesItsResultLast() throws Exception {
        JSONObject result = run("RESULT = BR[岗位系数](BS[职级], 系数)");
        assertEquals("RESULT = BR[BR_415] ( BS[BS_GRADE] , 系数 )", result.getString("uniqueKeyCode"));
        assertTrue(result.getString("executeCode").contains(
                "SI_GROSS = ((BigDecimal) getDataGradeValue(\"BR_415\", getStrValue(\"BS\", \"BS_GRADE\")));"));
        assertEquals("[\"BR_G01\"]", result.getString("dmUniqueCodeSet"));
        assertEquals("第1行，第10列，数据分级[BR[岗位系数]]的参数有1个，维护了2个，不正确。",
                error("RESULT = BR[岗位系数](BS[职级], SL[基本工资], 系数)"));
        assertEquals("第1行，第10列，数据分级项目[岗位系数]不存在。", error("RESULT = BR[岗位系数](BS[职级], 档次)"));
    }

    @Test
    void supportItemIsLoadedBeforeTheLoopAndStoredWhenAssigned() throws Exception {
        JSONObject result = run("SP[补贴基数] = SL[基本工资] * 2\nRESULT = SP[补贴基数] + AC[年度累计收入]");
        String code = result.getString("executeCode");
        assertTrue(code.indexOf("SP_BASE=getSPItemValue(\"SP_BASE\") == null? null:new BigDecimal(getSPItemValue(\"SP_BASE\"));")
                < code.indexOf("for(int index=0;"), code);
        assertTrue(code.contains("SP_BASE = multiply(getNumValue(\"SL\", \"SI_BASE\"), new BigDecimal(\"2\"));\n"
                + "    addSPItemValue(\"SP_BASE\",SP_BASE);"), code);
        assertTrue(code.contains("SI_GROSS = add(SP_BASE, getNumValue(\"AC\", \"AC_YEARINC\"));"), code);
        assertEquals("[\"SP_BASE\"]", result.getString("spUniqueCodeSet"));
    }

    @Test
    void conditionsJoinWithAndOrAndTheirKeywordsMustFollowInOrder() throws Exception {
        String code = run("IF SL[基本工资] > 1 AND BS[职级] = \"P1\" OR SL[岗位工资] <= 0 THEN\nRESULT = 1\nENDIF")
                .getString("executeCode");
        assertTrue(code.contains("if((((compare(getNumValue(\"SL\", \"SI_BASE\"), new BigDecimal(\"1\")) > 0) && "
                + "isEqual(getStrValue(\"BS\", \"BS_GRADE\"), \"P1\")) || (compare(getNumValue(\"SL\", \"SI_POST\"), "
                + "new BigDecimal(\"0\")) <= 0))){"), code);
        assertEquals("该公式的ENDIF关键字多余了1个,请检查。", error("IF SL[基本工资] > 1 THEN\nRESULT = 1\nENDIF\nENDIF"));
        assertEquals("第1行，第1列，判断语句只能以[IF]开始。", error("ELSE\nRESULT = 1\nENDIF"));
        assertEquals("第3行，第1列，此处不能是“ENDIF”，“IF”后面的条件关键字必须是“THEN”。",
                error("IF SL[基本工资] > 1\nRESULT = 1\nENDIF"));
        assertEquals("第5行，第1列，此处不能是“ELSEIF”，“ELSE”后面的条件关键字必须是“ENDIF”、“IF”。",
                error("IF SL[基本工资] > 1 THEN\nRESULT = 1\nELSE\nRESULT = 2\nELSEIF SL[基本工资] > 2 THEN\nRESULT = 3\nENDIF"));
    }

    @Test
    void exitAndNullAreAcceptedOnlyWhereTheRulesAllow() throws Exception {
        String code = run("IF SL[基本工资] = NULL THEN\nRESULT = 0\nELSE\nEXIT\nENDIF").getString("executeCode");
        assertTrue(code.contains("if((getNumValue(\"SL\", \"SI_BASE\") == null)){"), code);
        assertTrue(code.contains("addResultValue(\"SI_GROSS\",SI_GROSS,sectionKey);\n\t \t continue;"), code);
        assertEquals("第2行，第1列，“EXIT”不可放在条件语句之外。", error("RESULT = 1\nEXIT"));
        assertEquals("第1行，第10列。“NULL”只能用于判断表达式。", error("RESULT = NULL"));
        assertEquals("第1行，第15列，NULL只能放在=、!=右侧。", error("IF SL[基本工资] > NULL THEN\nRESULT = 0\nENDIF"));
        assertEquals("第1行，第15列，NULL只能单独参与判断，不可在判断表达式中进行其他计算。",
                error("IF SL[基本工资] = NULL + 1 THEN\nRESULT = 0\nENDIF"));
        assertEquals("第2行，第1列，在条件语句的一个输出区段中“EXIT”后不能再接其他内容。",
                error("IF SL[基本工资] = 1 THEN\nEXIT\nRESULT = 0\nENDIF"));
    }

    @Test
    void businessItemPropertyIsReadByItsOwnCodeAndItsTypeId() throws Exception {
        JSONObject result = run("IF BS[职级].[级别] = \"L1\" THEN\nRESULT = 1\nENDIF");
        assertEquals("IF BS[BS_GRADE].[BSP_LEVEL] = \"L1\" THEN\nRESULT = 1\nENDIF", result.getString("uniqueKeyCode"));
        assertTrue(result.getString("executeCode").contains("if(isEqual(getStrValue(\"BS\", \"BSP_LEVEL\"), \"L1\")){"));
        assertEquals("[\"BSP_LEVEL\"]", result.getString("bspUniqueCodeSet"));
        assertEquals("第1行，第10列，业务项目[职级]的属性“等级”不存在。", error("RESULT = BS[职级].[等级]"));
    }

    @Test
    void messageFunctionIsAStatementOfItsOwnAndOnlyAfterThenOrElse() throws Exception {
        String code = run("IF SL[基本工资] > 1 THEN\nFC[提示](\"高\")\nRESULT = 1\nENDIF").getString("executeCode");
        assertTrue(code.contains("\t callFunction(\"FC_4070_S\", \"高\");\n"), code);
        assertEquals("第1行，第4列，条件语句中消息函数只能放在条件关键字THEN/ELSE之后。",
                error("IF FC[提示](\"x\") THEN\nRESULT = 1\nENDIF"));
    }

    @Test
    void functionArgumentsNestAndMustBeFilledWithoutTwoOperandsOrOperatorsInARow() throws Exception {
        assertTrue(run("RESULT = FC[ROUND](FC[ROUND](SL[基本工资] * (1 + 2), 1), 2)").getString("executeCode").contains(
                "SI_GROSS = ((BigDecimal) callFunction(\"FC_1010_S\", ((BigDecimal) callFunction(\"FC_1010_S\", multiply(getNumValue("
                + "\"SL\", \"SI_BASE\"), (add(new BigDecimal(\"1\"), new BigDecimal(\"2\")))), new BigDecimal(\"1\"))), "
                + "new BigDecimal(\"2\")));"));
        assertEquals("第1行，第10列，函数[FC[ROUND]]的参数填写不正确。", error("RESULT = FC[ROUND](SL[基本工资], )"));
        assertEquals("第1行，第10列，函数[FC[ROUND]]的参数“SL[岗位工资]”维护不正确，项目、函数、字符串、数字等关键字不能连续出现。",
                error("RESULT = FC[ROUND](SL[基本工资] SL[岗位工资], 2)"));
        assertEquals("第1行，第10列，函数[FC[ROUND]]的运算符号“*”维护不正确，运算符号关键字不能连续出现。",
                error("RESULT = FC[ROUND](SL[基本工资] + * 2, 2)"));
        assertEquals("第1行，第20列，存在未定义的关键字“abc”。", error("RESULT = FC[ROUND](abc, 2)"));
    }

    @Test
    void everyStatementMustBeACompleteAssignmentOfTheItemsType() throws Exception {
        assertEquals("第1行，第1列，表达式“RESULT”不完整。", error("RESULT"));
        assertEquals("第1行，第1列，表达式“RESULT =”不完整。", error("RESULT ="));
        assertEquals("第1行，第17列，条件语句“THEN”缺少表达式。", error("IF SL[基本工资] > 1 THEN\nENDIF"));
        assertEquals("第1行，第17列，关键字“THEN”后的结果表达语句返回值的数据类型与薪酬项目“应发工资”的数据类型不匹配，"
                + "薪酬项目的数据类型为数值，而结果表达语句返回值的数据类型为文本。", error("IF SL[基本工资] > 1 THEN\nRESULT = \"abc\"\nENDIF"));
        assertEquals("第2行，第1列，表达式“SL[基本工资] + 1 ”不正确。请按照以下赋值语句样式进行填写：RESULT/支持项目/临时变量 = A*B-C。",
                error("IF SL[基本工资] > 1 THEN\nSL[基本工资] + 1\nENDIF"));
    }

    static JSONObject run(String formula) throws Exception {
        JSONArray args = JSONArray.parseArray(Jobs.read("/jobs/g/parse-items-args.json"));
        args.getJSONObject(0).put("originalexp", formula);
        return Jobs.runWith("/jobs/g/parse.json", ENTRY, args.toJSONString()).getJSONObject("result");
    }

    static String error(String formula) {
        return assertThrows(KDBizException.class, () -> run(formula)).getMessage();
    }
}
