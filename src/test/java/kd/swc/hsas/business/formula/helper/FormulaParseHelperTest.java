/*
 * Tests the checks and code generation behind parseFormula through the same entry as
 * FormulaParseServiceTest, but with the parse-items-args.json fixture. That fixture's catalogue
 * holds the functions, data grade, business, support and accumulator items used here. Each case
 * either compiles a formula and looks for fragments of executeCode, or expects a KDBizException
 * whose message gives row and column counted from 1. In this fixture the RESULT target compiles to
 * the variable SI_GROSS. The package-private run and error helpers are also used by
 * FormulaSplitHelperTest.
 */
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
        // uniqueKeyCode spaces out the call's tokens, so the function appears by its unique code
        // and each argument and comma stands apart.
        assertEquals("RESULT = FC[FC_1010_S] ( SL[SI_BASE] * 1.5 , 2 )", result.getString("uniqueKeyCode"));
        assertTrue(result.getString("executeCode").contains("SI_GROSS = ((BigDecimal) callFunction(\"FC_1010_S\", "
                + "multiply(getNumValue(\"SL\", \"SI_BASE\"), new BigDecimal(\"1.5\")), new BigDecimal(\"2\")));"));
        // fcUniqueCodeSet is a JSON array text of the function codes the formula calls.
        assertEquals("[\"FC_1010_S\"]", result.getString("fcUniqueCodeSet"));
        assertEquals("第1行，第10列，函数[ABS]不存在。", error("RESULT = FC[ABS](1)"));
        // ROUND declares two parameters, so one argument fails with the counts 2 and 1.
        assertEquals("第1行，第10列，函数[FC[ROUND]]的参数有2个，维护了1个，不正确。", error("RESULT = FC[ROUND](SL[基本工资])"));
        assertEquals("第1行，第10列，函数[FC[ROUND]]第2个参数的数据类型不正确。", error("RESULT = FC[ROUND](SL[基本工资], \"a\")"));
        // Column 19 is the opening parenthesis: FC starts at 10 and ] closes FC[ROUND] at 18.
        assertEquals("第1行，第19列，缺少与左括号“(”匹配的右括号“)”。", error("RESULT = FC[ROUND](SL[基本工资], 2"));
    }

    @Test
    void dataGradeTakesOneArgumentPerConditionAndNamesItsResultLast() throws Exception {
        JSONObject result = run("RESULT = BR[岗位系数](BS[职级], 系数)");
        // The last argument, 系数, names the wanted result rather than a value: it selects BR_415
        // and is dropped from the generated arguments.
        assertEquals("RESULT = BR[BR_415] ( BS[BS_GRADE] , 系数 )", result.getString("uniqueKeyCode"));
        assertTrue(result.getString("executeCode").contains(
                "SI_GROSS = ((BigDecimal) getDataGradeValue(\"BR_415\", getStrValue(\"BS\", \"BS_GRADE\")));"));
        // dmUniqueCodeSet holds BR_G01, not the BR_415 passed to getDataGradeValue.
        assertEquals("[\"BR_G01\"]", result.getString("dmUniqueCodeSet"));
        // This grade has one condition, so three arguments give two before the result name, one
        // too many.
        assertEquals("第1行，第10列，数据分级[BR[岗位系数]]的参数有1个，维护了2个，不正确。",
                error("RESULT = BR[岗位系数](BS[职级], SL[基本工资], 系数)"));
        // A last argument that names no result of this grade is reported as a missing data grade
        // item.
        assertEquals("第1行，第10列，数据分级项目[岗位系数]不存在。", error("RESULT = BR[岗位系数](BS[职级], 档次)"));
    }

    @Test
    void supportItemIsLoadedBeforeTheLoopAndStoredWhenAssigned() throws Exception {
        JSONObject result = run("SP[补贴基数] = SL[基本工资] * 2\nRESULT = SP[补贴基数] + AC[年度累计收入]");
        String code = result.getString("executeCode");
        // The support item is read once, before the per-row for loop; a null stored value stays
        // null, anything else becomes a BigDecimal.
        assertTrue(code.indexOf("SP_BASE=getSPItemValue(\"SP_BASE\") == null? null:new BigDecimal(getSPItemValue(\"SP_BASE\"));")
                < code.indexOf("for(int index=0;"), code);
        // Assigning to SP[...] writes the new value back with addSPItemValue right after computing
        // it.
        assertTrue(code.contains("SP_BASE = multiply(getNumValue(\"SL\", \"SI_BASE\"), new BigDecimal(\"2\"));\n"
                + "    addSPItemValue(\"SP_BASE\",SP_BASE);"), code);
        assertTrue(code.contains("SI_GROSS = add(SP_BASE, getNumValue(\"AC\", \"AC_YEARINC\"));"), code);
        assertEquals("[\"SP_BASE\"]", result.getString("spUniqueCodeSet"));
    }

    @Test
    void conditionsJoinWithAndOrAndTheirKeywordsMustFollowInOrder() throws Exception {
        String code = run("IF SL[基本工资] > 1 AND BS[职级] = \"P1\" OR SL[岗位工资] <= 0 THEN\nRESULT = 1\nENDIF")
                .getString("executeCode");
        // AND binds tighter than OR: the first two conditions join with && in one group, and that
        // group joins the third with ||.
        assertTrue(code.contains("if((((compare(getNumValue(\"SL\", \"SI_BASE\"), new BigDecimal(\"1\")) > 0) && "
                + "isEqual(getStrValue(\"BS\", \"BS_GRADE\"), \"P1\")) || (compare(getNumValue(\"SL\", \"SI_POST\"), "
                + "new BigDecimal(\"0\")) <= 0))){"), code);
        // A surplus ENDIF is counted and reported without a position.
        assertEquals("该公式的ENDIF关键字多余了1个,请检查。", error("IF SL[基本工资] > 1 THEN\nRESULT = 1\nENDIF\nENDIF"));
        assertEquals("第1行，第1列，判断语句只能以[IF]开始。", error("ELSE\nRESULT = 1\nENDIF"));
        // A missing THEN is only noticed at the next keyword, the ENDIF on row 3.
        assertEquals("第3行，第1列，此处不能是“ENDIF”，“IF”后面的条件关键字必须是“THEN”。",
                error("IF SL[基本工资] > 1\nRESULT = 1\nENDIF"));
        // After ELSE only ENDIF or a nested IF may follow, so the ELSEIF on row 5 is rejected.
        assertEquals("第5行，第1列，此处不能是“ELSEIF”，“ELSE”后面的条件关键字必须是“ENDIF”、“IF”。",
                error("IF SL[基本工资] > 1 THEN\nRESULT = 1\nELSE\nRESULT = 2\nELSEIF SL[基本工资] > 2 THEN\nRESULT = 3\nENDIF"));
    }

    @Test
    void elseIfChainsAndAnIfNestedInElseAndEveryKeywordFollowsOnlyItsAllowedPredecessor() throws Exception {
        String code = run("IF SL[基本工资] > 1 THEN\nRESULT = 1\nELSEIF SL[基本工资] > 0 THEN\nRESULT = 2\nELSE\n"
                + "IF SL[岗位工资] > 0 THEN\nRESULT = 3\nENDIF\nENDIF").getString("executeCode");
        assertTrue(code.contains("}\n    else if((compare(getNumValue(\"SL\", \"SI_BASE\"), new BigDecimal(\"0\")) > 0)){\n"), code);
        // An IF after ELSE nests inside the else block, and its own ENDIF closes it before the
        // outer one.
        assertTrue(code.contains("    else{\n\t \n    if((compare(getNumValue(\"SL\", \"SI_POST\"), new BigDecimal(\"0\")) > 0)){\n"
                + "\t \t SI_GROSS = new BigDecimal(\"3\");\n    }\n\n    }"), code);
        // Column 22 is the second THEN: the first THEN fills columns 17 to 20.
        assertEquals("第1行，第22列，此处不能是“THEN”，“THEN”后面的条件关键字可以是“ELSEIF”、“ELSE”、“ENDIF”、“IF”。",
                error("IF SL[基本工资] > 1 THEN THEN\nRESULT = 1\nENDIF"));
        assertEquals("第5行，第1列，此处不能是“ENDIF”，“ELSEIF”后面的条件关键字必须是“THEN”。",
                error("IF SL[基本工资] > 1 THEN\nRESULT = 1\nELSEIF SL[基本工资] > 0\nRESULT = 2\nENDIF"));
        // The second ELSE, on row 4, has no IF or ELSEIF left to pair with.
        assertEquals("第4行，第1列，“ELSE”缺少与之匹配的IF/ELSEIF。", error("IF SL[基本工资] > 1 THEN\nRESULT = 1\nELSE\nELSE\nRESULT = 2\nENDIF"));
        // Column 7 is the THEN after ENDIF and a space.
        assertEquals("第3行，第7列，不能以“THEN”作为最后一个条件关键字。", error("IF SL[基本工资] > 1 THEN\nRESULT = 1\nENDIF THEN"));
    }

    @Test
    void exitAndNullAreAcceptedOnlyWhereTheRulesAllow() throws Exception {
        String code = run("IF SL[基本工资] = NULL THEN\nRESULT = 0\nELSE\nEXIT\nENDIF").getString("executeCode");
        // = NULL compiles to an == null test on the value instead of isEqual.
        assertTrue(code.contains("if((getNumValue(\"SL\", \"SI_BASE\") == null)){"), code);
        // EXIT stores the current result, then continue skips the rest of the row's loop body.
        assertTrue(code.contains("addResultValue(\"SI_GROSS\",SI_GROSS,sectionKey);\n\t \t continue;"), code);
        assertEquals("第2行，第1列，“EXIT”不可放在条件语句之外。", error("RESULT = 1\nEXIT"));
        assertEquals("第1行，第10列。“NULL”只能用于判断表达式。", error("RESULT = NULL"));
        // Column 15 is the NULL after >, which may only follow = or !=.
        assertEquals("第1行，第15列，NULL只能放在=、!=右侧。", error("IF SL[基本工资] > NULL THEN\nRESULT = 0\nENDIF"));
        assertEquals("第1行，第15列，NULL只能单独参与判断，不可在判断表达式中进行其他计算。",
                error("IF SL[基本工资] = NULL + 1 THEN\nRESULT = 0\nENDIF"));
        // EXIT must end its branch; a statement after it is rejected.
        assertEquals("第2行，第1列，在条件语句的一个输出区段中“EXIT”后不能再接其他内容。",
                error("IF SL[基本工资] = 1 THEN\nEXIT\nRESULT = 0\nENDIF"));
    }

    @Test
    void businessItemPropertyIsReadByItsOwnCodeAndItsTypeId() throws Exception {
        JSONObject result = run("IF BS[职级].[级别] = \"L1\" THEN\nRESULT = 1\nENDIF");
        // Property references become BS[item code].[property code].
        assertEquals("IF BS[BS_GRADE].[BSP_LEVEL] = \"L1\" THEN\nRESULT = 1\nENDIF", result.getString("uniqueKeyCode"));
        assertTrue(result.getString("executeCode").contains("if(isEqual(getStrValue(\"BS\", \"BSP_LEVEL\"), \"L1\")){"));
        assertEquals("[\"BSP_LEVEL\"]", result.getString("bspUniqueCodeSet"));
        assertEquals("第1行，第10列，业务项目[职级]的属性“等级”不存在。", error("RESULT = BS[职级].[等级]"));
    }

    @Test
    void messageFunctionIsAStatementOfItsOwnAndOnlyAfterThenOrElse() throws Exception {
        String code = run("IF SL[基本工资] > 1 THEN\nFC[提示](\"高\")\nRESULT = 1\nENDIF").getString("executeCode");
        // The message function compiles to a bare callFunction statement with no assignment.
        assertTrue(code.contains("\t callFunction(\"FC_4070_S\", \"高\");\n"), code);
        // Column 4 is FC, right after IF and a space.
        assertEquals("第1行，第4列，条件语句中消息函数只能放在条件关键字THEN/ELSE之后。",
                error("IF FC[提示](\"x\") THEN\nRESULT = 1\nENDIF"));
    }

    @Test
    void functionArgumentsNestAndMustBeFilledWithoutTwoOperandsOrOperatorsInARow() throws Exception {
        // Nested calls and a parenthesised sum keep their grouping: (1 + 2) becomes a
        // parenthesised add inside multiply.
        assertTrue(run("RESULT = FC[ROUND](FC[ROUND](SL[基本工资] * (1 + 2), 1), 2)").getString("executeCode").contains(
                "SI_GROSS = ((BigDecimal) callFunction(\"FC_1010_S\", ((BigDecimal) callFunction(\"FC_1010_S\", multiply(getNumValue("
                + "\"SL\", \"SI_BASE\"), (add(new BigDecimal(\"1\"), new BigDecimal(\"2\")))), new BigDecimal(\"1\"))), "
                + "new BigDecimal(\"2\")));"));
        assertEquals("第1行，第10列，函数[FC[ROUND]]的参数填写不正确。", error("RESULT = FC[ROUND](SL[基本工资], )"));
        // Two operands in a row fail, and the message names the second one.
        assertEquals("第1行，第10列，函数[FC[ROUND]]的参数“SL[岗位工资]”维护不正确，项目、函数、字符串、数字等关键字不能连续出现。",
                error("RESULT = FC[ROUND](SL[基本工资] SL[岗位工资], 2)"));
        assertEquals("第1行，第10列，函数[FC[ROUND]]的运算符号“*”维护不正确，运算符号关键字不能连续出现。",
                error("RESULT = FC[ROUND](SL[基本工资] + * 2, 2)"));
        // abc starts at column 20, just after the ( at 19.
        assertEquals("第1行，第20列，存在未定义的关键字“abc”。", error("RESULT = FC[ROUND](abc, 2)"));
    }

    @Test
    void functionArgumentsReadEveryItemKindAndNameTheKindOfAMissingItem() throws Exception {
        // Each reference kind compiles to its own read: BR to getDataGradeValue, AC to getNumValue
        // with "AC", SP to the preloaded SP_BASE and VR to vrItem_0; the additions nest from the
        // left.
        JSONObject result = run("NUM VR[a] = 1\nRESULT = FC[ROUND](BR[岗位系数](BS[职级], 系数) + AC[年度累计收入] + SP[补贴基数] + VR[a], 2)");
        String code = result.getString("executeCode");
        assertTrue(code.contains("SI_GROSS = ((BigDecimal) callFunction(\"FC_1010_S\", add(add(add(((BigDecimal) getDataGradeValue("
                + "\"BR_415\", getStrValue(\"BS\", \"BS_GRADE\"))), getNumValue(\"AC\", \"AC_YEARINC\")), SP_BASE), vrItem_0), "
                + "new BigDecimal(\"2\")));"), code);
        assertTrue(code.contains("SP_BASE=getSPItemValue(\"SP_BASE\") == null? null:new BigDecimal(getSPItemValue(\"SP_BASE\"));"), code);
        assertEquals("[\"BR_G01\"]", result.getString("dmUniqueCodeSet"));
        assertEquals("第1行，第20列，函数[ABS]不存在。", error("RESULT = FC[ROUND](FC[ABS](1), 2)"));
        // Inside an argument, each missing item is named with its kind: the fetch item says
        // undefined, while support items and accumulators say they do not exist.
        assertEquals("第1行，第20列，取数项目[出勤天数]未定义。", error("RESULT = FC[ROUND](FT[出勤天数], 2)"));
        assertEquals("第1行，第20列，支持项目[无]不存在。", error("RESULT = FC[ROUND](SP[无], 2)"));
        assertEquals("第1行，第20列，累加器[无]不存在。", error("RESULT = FC[ROUND](AC[无], 2)"));
    }

    @Test
    void everyStatementMustBeACompleteAssignmentOfTheItemsType() throws Exception {
        // A lone target, or a target with = and nothing after it, is incomplete, and the error
        // points at RESULT.
        assertEquals("第1行，第1列，表达式“RESULT”不完整。", error("RESULT"));
        assertEquals("第1行，第1列，表达式“RESULT =”不完整。", error("RESULT ="));
        // A THEN with no statement before ENDIF is reported at the THEN, column 17.
        assertEquals("第1行，第17列，条件语句“THEN”缺少表达式。", error("IF SL[基本工资] > 1 THEN\nENDIF"));
        // IF needs a comparison, so an arithmetic expression is rejected at the IF.
        assertEquals("第1行，第1列，关键字“IF”后面必须是判断表达式。", error("IF SL[基本工资] + 1 THEN\nRESULT = 1\nENDIF"));
        assertEquals("第1行，第17列，关键字“THEN”后的结果表达语句返回值的数据类型与薪酬项目“应发工资”的数据类型不匹配，"
                + "薪酬项目的数据类型为数值，而结果表达语句返回值的数据类型为文本。", error("IF SL[基本工资] > 1 THEN\nRESULT = \"abc\"\nENDIF"));
        // A bare expression without a target is rejected; the message echoes the tokens with a
        // trailing space.
        assertEquals("第2行，第1列，表达式“SL[基本工资] + 1 ”不正确。请按照以下赋值语句样式进行填写：RESULT/支持项目/临时变量 = A*B-C。",
                error("IF SL[基本工资] > 1 THEN\nSL[基本工资] + 1\nENDIF"));
    }

    @Test
    void tempVariablesAreDefinedOnceOutsideConditionsAndDeclaredByTheirType() throws Exception {
        JSONObject result = run("NUM VR[a]\nDATE VR[d]\nVR[a] = SL[基本工资] * 2\nRESULT = VR[a] + 1");
        String code = result.getString("executeCode");
        // All VR declarations come before the row loop, numbered in declaration order: a is
        // vrItem_0 as BigDecimal and d is vrItem_1 as Date.
        assertTrue(code.indexOf("BigDecimal vrItem_0 = null;\n    Date vrItem_1 = null;") < code.indexOf("for(int index=0;"), code);
        assertTrue(code.contains("vrItem_0 = multiply(getNumValue(\"SL\", \"SI_BASE\"), new BigDecimal(\"2\"));"), code);
        assertTrue(code.contains("SI_GROSS = add(vrItem_0, new BigDecimal(\"1\"));"), code);
        // vrItemMap is keyed by variable name and records the declared type keyword.
        assertEquals("NUM", result.getJSONObject("vrItemMap").getJSONObject("a").getString("datatype"));
        // A declaration with = both declares the variable and assigns it.
        assertTrue(run("NUM VR[a] = 3\nRESULT = VR[a]").getString("executeCode").contains("vrItem_0 = new BigDecimal(\"3\");"));
        assertEquals("第2行，第5列，临时变量[a]重复，同一个公式中定义的变量名称不能相同。", error("NUM VR[a]\nNUM VR[a]\nRESULT = 1"));
        assertEquals("第1行，第10列，临时变量[b]未定义。", error("RESULT = VR[b] + 1"));
        // Assigning to a VR that was never declared fails at column 1.
        assertEquals("第1行，第1列，临时变量[a]未定义。", error("VR[a] = 1\nRESULT = 1"));
        String syntax = "语法错误，变量定义语句必须满足格式：NUM/TEXT/DATE VR[XXX](=表达式）。";
        // The columns differ by case: a missing VR[...] and a trailing operator point at column 5,
        // a stray operand after the variable at column 1.
        assertEquals("第1行，第5列，" + syntax, error("NUM 1\nRESULT = 1"));
        assertEquals("第1行，第1列，" + syntax, error("NUM VR[a] 1\nRESULT = 1"));
        assertEquals("第1行，第5列，" + syntax, error("NUM VR[a] + 1 + 2\nRESULT = 1"));
        // Declarations are only allowed outside conditions.
        assertEquals("第2行，第1列，变量[NUM]不能在条件语句中定义。", error("IF SL[基本工资] > 1 THEN\nNUM VR[a]\nRESULT = 1\nENDIF"));
        // The TEXT variable is caught where it meets the numeric RESULT, on row 3.
        assertEquals("第3行，第10列，结果表达式返回值的数据类型与薪酬项目[应发工资]的数据类型不匹配，薪酬项目的数据类型为数值，"
                + "而结果表达式返回值的数据类型为文本。", error("TEXT VR[t]\nVR[t] = \"x\"\nRESULT = VR[t]"));
    }

    @Test
    void dataGradeValueIsCastByTheResultValueTypeOfTheNamedResult() throws Exception {
        // The named result decides the cast: 等级 gives String, so the comparison uses isEqual; 起始日
        // gives Date, and each result has its own code, BR_416 or BR_417.
        assertTrue(run("IF BR[岗位系数](BS[职级], 等级) = \"A\" THEN\nRESULT = 1\nENDIF").getString("executeCode").contains(
                "if(isEqual(((String) getDataGradeValue(\"BR_416\", getStrValue(\"BS\", \"BS_GRADE\"))), \"A\")){"));
        assertTrue(run("IF BR[岗位系数](BS[职级], 起始日) = NULL THEN\nRESULT = 1\nENDIF").getString("executeCode").contains(
                "if((((Date) getDataGradeValue(\"BR_417\", getStrValue(\"BS\", \"BS_GRADE\"))) == null)){"));
        // A Date grade value against a number is rejected at the > in column 26.
        assertEquals("第1行，第26列，运算符“>”两边表达式返回值的数据类型必须一致。",
                error("IF BR[岗位系数](BS[职级], 起始日) > FC[ROUND](1, 2) THEN\nRESULT = 1\nENDIF"));
        assertEquals("第1行，第10列，结果表达式返回值的数据类型与薪酬项目[应发工资]的数据类型不匹配，薪酬项目的数据类型为数值，"
                + "而结果表达式返回值的数据类型为文本。", error("RESULT = BR[岗位系数](BS[职级], 等级)"));
    }

    @Test
    void callsTakeFullWidthPunctuationButMustOpenWithAParenthesis() throws Exception {
        // Full-width parentheses and commas are accepted the same as ASCII ones.
        assertTrue(run("RESULT = FC[ROUND]（SL[基本工资]，2）").getString("executeCode").contains(
                "SI_GROSS = ((BigDecimal) callFunction(\"FC_1010_S\", getNumValue(\"SL\", \"SI_BASE\"), new BigDecimal(\"2\")));"));
        assertTrue(run("RESULT = BR[岗位系数]（BS[职级]，系数）").getString("executeCode").contains(
                "SI_GROSS = ((BigDecimal) getDataGradeValue(\"BR_415\", getStrValue(\"BS\", \"BS_GRADE\")));"));
        // Without an opening parenthesis the error falls on the next token, the + at column 20.
        assertEquals("第1行，第20列，函数[FC[ROUND]]缺少括号。", error("RESULT = FC[ROUND] + 1"));
    }

    @Test
    void prorateFormulaIsKeyedByItsIdMayReadItsOwnItemAndMustGiveANumber() throws Exception {
        JSONArray args = JSONArray.parseArray(Jobs.read("/jobs/g/parse-items-args.json"));
        // Putting the formula's own target item, SI_GROSS, into the catalogue lets the formula try
        // to read it.
        args.getJSONObject(1).getJSONObject("salaryitemkey").put("应发工资",
                JSONObject.parseObject("{\"name\": \"应发工资\", \"uniquecode\": \"SI_GROSS\", \"datatype\": \"num\"}"));
        args.getJSONObject(0).put("originalexp", "RESULT = SL[应发工资] + 1");
        // A normal formula may not read its own target item.
        assertEquals("第1行，第10列，薪酬项目[应发工资]维护错误，不能使用公式基本信息中的薪酬项目。",
                assertThrows(KDBizException.class, () -> Jobs.runWith("/jobs/g/parse.json", ENTRY, args.toJSONString())).getMessage());
        // usetype "1" marks a prorate formula: reading the own item is allowed, and the result
        // goes to formula_501, stored under "501".
        args.getJSONObject(0).put("usetype", "1");
        String code = Jobs.runWith("/jobs/g/parse.json", ENTRY, args.toJSONString()).getJSONObject("result").getString("executeCode");
        assertTrue(code.contains("BigDecimal formula_501 = null;"), code);
        assertTrue(code.contains("formula_501 = add(getNumValue(\"SL\", \"SI_GROSS\"), new BigDecimal(\"1\"));"), code);
        assertTrue(code.contains("addResultValue(\"501\",formula_501,sectionKey);"), code);
        args.getJSONObject(0).put("originalexp", "IF SL[基本工资] > 1 THEN\nRESULT = \"x\"\nENDIF");
        // In this mode the type message names the formula, 应发工资公式, instead of a salary item.
        assertEquals("第1行，第17列，关键字“THEN”后的结果表达式返回值的数据类型与公式“应发工资公式”的数据类型不匹配，"
                + "公式的数据类型为数值，而结果表达式返回值的数据类型为文本。",
                assertThrows(KDBizException.class, () -> Jobs.runWith("/jobs/g/parse.json", ENTRY, args.toJSONString())).getMessage());
    }

    static JSONObject run(String formula) throws Exception {
        // The fixture is read fresh on each call, so one case's edits never carry into the next.
        JSONArray args = JSONArray.parseArray(Jobs.read("/jobs/g/parse-items-args.json"));
        args.getJSONObject(0).put("originalexp", formula);
        return Jobs.runWith("/jobs/g/parse.json", ENTRY, args.toJSONString()).getJSONObject("result");
    }

    static String error(String formula) {
        // Returns only the message, for exact comparison.
        return assertThrows(KDBizException.class, () -> run(formula)).getMessage();
    }
}
