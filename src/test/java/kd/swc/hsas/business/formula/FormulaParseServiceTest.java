/*
 * Tests FormulaParseService.parseFormula end to end through host Jobs. Each case runs the method
 * named by ENTRY against a job fixture and its arguments, then reads the return value from the
 * "result" key. It checks uniqueKeyCode (the formula text with item names replaced by unique
 * codes), executeCode (generated Java source) and the collected code sets or counts. Rejected
 * formulas throw KDBizException, whose message carries a row and column counted from 1. The run
 * helper swaps only the formula text into the shared argument fixture.
 */
package kd.swc.hsas.business.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;
import kd.bos.exception.KDBizException;

class FormulaParseServiceTest {

    /**
     * Entry string of the form call:<class>#<method>, built from the class literal so it follows a
     * rename of the class.
     */
    private static final String ENTRY = "call:" + FormulaParseService.class.getName() + "#parseFormula";

    @Test
    void compilesAnAssignmentWithOperatorPrecedence() throws Exception {
        JSONObject result = Jobs.run("/jobs/g/parse.json", ENTRY, "/jobs/g/parse-args.json").getJSONObject("result");
        // Precedence shows in the nesting: SI_POST * 2 becomes the inner multiply, its sum with
        // SI_BASE the add, and 100 is subtracted last.
        assertEquals("RESULT = SL[SI_BASE] + SL[SI_POST] * 2 - 100", result.getString("uniqueKeyCode"));
        assertTrue(result.getString("executeCode").contains("SI_GROSS = subtract(add(getNumValue(\"SL\", \"SI_BASE\"), "
                + "multiply(getNumValue(\"SL\", \"SI_POST\"), new BigDecimal(\"2\"))), new BigDecimal(\"100\"));"));
        assertEquals("[\"SI_BASE\",\"SI_POST\"]", result.getString("slUniqueCodeSet"));
    }

    @Test
    void compilesIfElseifElseIntoBranches() throws Exception {
        JSONObject result = Jobs.run("/jobs/g/parse-if.json", ENTRY, "/jobs/g/parse-if-args.json").getJSONObject("result");
        String code = result.getString("executeCode");
        assertTrue(code.contains("if((compare(getNumValue(\"SL\", \"SI_BASE\"), new BigDecimal(\"5000\")) > 0)){"));
        assertTrue(code.contains("else if((compare(getNumValue(\"SL\", \"SI_BASE\"), new BigDecimal(\"3000\")) > 0)){"));
        assertTrue(code.contains("else{"));
        // getIntValue gives 0 when the key is absent, so a missing resultCount fails this
        // assertion rather than throwing.
        assertEquals(3, result.getIntValue("resultCount"));
    }

    @Test
    void rejectsIfWithoutEndif() {
        KDBizException e = assertThrows(KDBizException.class,
                () -> Jobs.run("/jobs/g/parse-noendif.json", ENTRY, "/jobs/g/parse-noendif-args.json"));
        // IF opens the formula, so the error points at row 1, column 1.
        assertEquals("第1行，第1列，“IF”缺少与之匹配的“ENDIF”。", e.getMessage());
    }

    @Test
    void reportsUnknownItemsTypeMismatchAndIncompleteExpressionsWithTheirPosition() throws Exception {
        // Column 10 is the first character after the 9-character prefix "RESULT = ", where the
        // item reference starts.
        assertEquals("第1行，第10列，薪酬项目[奖金]不存在。", error("RESULT = SL[奖金] + 1"));
        assertEquals("第1行，第10列，结果表达式返回值的数据类型与薪酬项目[应发工资]的数据类型不匹配，薪酬项目的数据类型为数值，"
                + "而结果表达式返回值的数据类型为文本。", error("RESULT = \"abc\""));
        // The dangling + is at column 19: SL starts at 10, [ is at 12, the four-character name
        // fills 13 to 16, ] is at 17 and a space is at 18.
        assertEquals("第1行，第19列，表达式“+”不完整。", error("RESULT = SL[基本工资] +"));
    }

    @Test
    void declaresATemporaryVariableWithItsType() throws Exception {
        String code = run("NUM VR[x] = SL[基本工资] * 2\nRESULT = VR[x] + 1").getString("executeCode");
        // Temporary variables become vrItem_ plus their declaration order from 0; NUM declares
        // them as BigDecimal.
        assertTrue(code.contains("BigDecimal vrItem_0 = null;"), code);
        assertTrue(code.contains("SI_GROSS = add(vrItem_0, new BigDecimal(\"1\"));"), code);
    }

    private static JSONObject run(String formula) throws Exception {
        JSONArray args = JSONArray.parseArray(Jobs.read("/jobs/g/parse-args.json"));
        // Only originalexp of the first argument is replaced, and the rest of the fixture is
        // reused unchanged.
        args.getJSONObject(0).put("originalexp", formula);
        return Jobs.runWith("/jobs/g/parse.json", ENTRY, args.toJSONString()).getJSONObject("result");
    }

    private static String error(String formula) {
        // Returns only the message so that callers can compare the exact text.
        return assertThrows(KDBizException.class, () -> run(formula)).getMessage();
    }
}
