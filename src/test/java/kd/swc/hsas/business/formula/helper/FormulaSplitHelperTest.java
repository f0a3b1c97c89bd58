package kd.swc.hsas.business.formula.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
        JSONObject result = FormulaParseHelperTest.run("// 应发\nRESULT = SL[基本工资] /* 基 */ + 1 /* 跨\n行 */");
        assertEquals("// 应发\nRESULT = SL[SI_BASE] /* 基 */ + 1 /* 跨\n行 */", result.getString("uniqueKeyCode"));
        assertTrue(result.getString("executeCode").contains("SI_GROSS = add(getNumValue(\"SL\", \"SI_BASE\"), new BigDecimal(\"1\"));"));
        assertEquals("没有配置有效的公式内容。", FormulaParseHelperTest.error("// 只有注释\n/* 没有公式 */"));
    }

    @Test
    void layoutNodesKeepConditionKeywordsApartAndJoinBlockComments() throws Exception {
        JSONArray nodes = Jobs.runWith("/jobs/g/itemtree.json",
                "call:" + FormulaSplitHelper.class.getName() + "#getOriginalNodesWithComment",
                "[\"IF SL[基本工资] > 1 THEN // 高\\n  RESULT = 1 /* 一\\n 二 */\\nENDIF\"]").getJSONArray("result");
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) {
            texts.add(nodes.getJSONObject(i).getString("nodeText"));
        }
        assertEquals("[IF SL[基本工资] > 1, THEN, // 高, RESULT = 1 /* 一\n 二 */, ENDIF]", texts.toString());
    }
}
