/*
 * Tests how formula text is split into tokens and layout nodes: comments, brackets, quotes and
 * comparison operators. Most cases go through FormulaParseHelperTest.run and error, so the split
 * shows up in the compiled code or in the thrown message. The layout cases call
 * getOriginalNodesWithComment directly with the itemtree.json fixture and collect each node's
 * nodeText in order.
 */
package kd.swc.hsas.business.formula.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Jobs;

class FormulaSplitHelperTest {

    @Test
    void commentsStayInTheTextButNotInTheCode() throws Exception {
        // Line and block comments, including one spanning a line break, stay in uniqueKeyCode but
        // leave nothing in executeCode.
        JSONObject result = FormulaParseHelperTest.run("// 应发\nRESULT = SL[基本工资] /* 基 */ + 1 /* 跨\n行 */");
        assertEquals("// 应发\nRESULT = SL[SI_BASE] /* 基 */ + 1 /* 跨\n行 */", result.getString("uniqueKeyCode"));
        assertTrue(result.getString("executeCode").contains("SI_GROSS = add(getNumValue(\"SL\", \"SI_BASE\"), new BigDecimal(\"1\"));"));
        // Text made only of comments counts as a formula with no content.
        assertEquals("没有配置有效的公式内容。", FormulaParseHelperTest.error("// 只有注释\n/* 没有公式 */"));
    }

    @Test
    void layoutNodesKeepConditionKeywordsApartAndJoinBlockComments() throws Exception {
        // The \\n in the Java literal is a JSON escape, so the formula itself contains real line
        // breaks.
        JSONArray nodes = Jobs.runWith("/jobs/g/itemtree.json",
                "call:" + FormulaSplitHelper.class.getName() + "#getOriginalNodesWithComment",
                "[\"IF SL[基本工资] > 1 THEN // 高\\n  RESULT = 1 /* 一\\n 二 */\\nENDIF\"]").getJSONArray("result");
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) {
            texts.add(nodes.getJSONObject(i).getString("nodeText"));
        }
        // THEN becomes its own node and so does a trailing line comment; a block comment stays
        // with its statement across its line break, and leading spaces are dropped.
        assertEquals("[IF SL[基本工资] > 1, THEN, // 高, RESULT = 1 /* 一\n 二 */, ENDIF]", texts.toString());
    }

    @Test
    void bracketsAndQuotesMustPairAndHoldANameAndComparisonsAreReadAsOneOperator() throws Exception {
        // Full-width brackets and a lower-case kind prefix are accepted.
        assertTrue(FormulaParseHelperTest.run("RESULT = sl【基本工资】 + 1").getString("executeCode")
                .contains("SI_GROSS = add(getNumValue(\"SL\", \"SI_BASE\"), new BigDecimal(\"1\"));"));
        // != and >= written without spaces are each read as one operator.
        assertTrue(FormulaParseHelperTest.run("IF SL[基本工资]!=1 THEN\nRESULT = 1\nENDIF").getString("executeCode")
                .contains("if(!isEqual(getNumValue(\"SL\", \"SI_BASE\"), new BigDecimal(\"1\"))){"));
        assertTrue(FormulaParseHelperTest.run("IF SL[基本工资]>=1 THEN\nRESULT = 1\nENDIF").getString("executeCode")
                .contains("if((compare(getNumValue(\"SL\", \"SI_BASE\"), new BigDecimal(\"1\")) >= 0)){"));
        // Brackets with no kind prefix form an unknown token at column 10.
        assertEquals("第1行，第10列，存在未定义的关键字“[基本工资]”。", splitError("RESULT = [基本工资]"));
        assertEquals("第1行，第18列，存在多余的右中括号“]”。", splitError("RESULT = SL[基本工资]] + 1"));
        // An unclosed quote is reported at the quote's own column, even when nothing follows it.
        assertEquals("第1行，第10列，存在多余的引号“\"”。", splitError("RESULT = \"abc"));
        assertEquals("第1行，第10列，存在多余的引号“\"”。", splitError("RESULT = \""));
        // An unclosed [ at the end of the text is reported at the bracket, column 12.
        assertEquals("第1行，第12列，存在多余的左中括号\"[\"。", splitError("RESULT = SL["));
        assertEquals("第1行，第15列，中括号内不能出现左中括号\"[\"。", splitError("RESULT = SL[基本[工资]"));
        assertEquals("第1行，第12列，中括号内不能为空。", splitError("RESULT = SL[] + 1"));
        // An unclosed bracket followed by more text is reported one past the end: the line is 20
        // characters long, so the column is 21.
        assertEquals("第1行，第21列，缺少右中括号\"]\"。", splitError("RESULT = SL[基本工资 + 1"));
    }

    @Test
    void layoutKeepsQuotedTextWholeAndJoinsAnOpenBlockCommentToItsLine() throws Exception {
        JSONArray nodes = Jobs.runWith("/jobs/g/itemtree.json",
                "call:" + FormulaSplitHelper.class.getName() + "#getOriginalNodesWithComment",
                "[\"IF (SL[基本工资] > 1)\\n  AND BS[职级] = \\\"a // b\\\" THEN /* 开\\n 续\\n 完 */\\n   RESULT = 1\\nENDIF\"]")
                .getJSONArray("result");
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) {
            texts.add(nodes.getJSONObject(i).getString("nodeText"));
        }
        // // inside quotes is text, not a comment, and a block comment opened after THEN takes in
        // the following lines until it closes.
        assertEquals("[IF (SL[基本工资] > 1), AND BS[职级] = \"a // b\", THEN /* 开\n 续\n 完 */, RESULT = 1, ENDIF]", texts.toString());
    }

    private static String splitError(String formula) {
        // Any exception type is accepted here, and only its message is compared.
        return assertThrows(Exception.class, () -> FormulaParseHelperTest.run(formula)).getMessage();
    }
}
