/*
 * Turns a JSON rule-condition document into readable multi-line text. Each condition expression is
 * matched by name to its condition and rendered with its brackets, the bracketed parameter label,
 * the operator's display name and the value. A localized "and"/"or" word and a newline follow each
 * expression. getParamValues drives the loop and delegates each expression to appendConditionHtml;
 * tranNullToEmpty turns null or empty parts into "".
 */
package kd.swc.hsas.business.callistrule;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.common.enums.RuleOperatorEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.ConditionExpressInfo;
import kd.swc.hsbp.common.vo.ConditionInfo;
import kd.swc.hsbp.common.vo.RuleConditionInfo;

public class CalListRuleHelper {

    /**
     * Returns null when the parsed document lacks either list; otherwise the text is built in the
     * order of the expression list, not the condition list.
     */
    public static String getParamValues(String conditions) {
        RuleConditionInfo conditionInfo = JSON.parseObject(conditions, RuleConditionInfo.class);
        List<ConditionInfo> conditionList = conditionInfo.getConditionList();
        List<ConditionExpressInfo> conditionExpressList = conditionInfo.getConditionExpressList();
        if (conditionList == null || conditionExpressList == null) {
            return null;
        }
        Map<String, ConditionInfo> conditionMap = conditionList.stream()
            .collect(Collectors.toMap(ConditionInfo::getName, condition -> condition, (u, v) -> u));
        StringBuilder sb = new StringBuilder();
        for (ConditionExpressInfo conditionExpressInfo : conditionExpressList) {
            // appendConditionHtml already ends its text with a newline, so the logic word lands on
            // its own line, e.g. "(【A】...)\nand-word\n".
            appendConditionHtml(conditionMap, sb, conditionExpressInfo);
            String logic = null;
            if (!SWCStringUtils.isEmpty(conditionExpressInfo.getLogical())) {
                if ("and".equals(conditionExpressInfo.getLogical().trim())) {
                    //并且
                    logic = ResManager.loadKDString("并且", "CalListRuleEdit_22",
                        "swc-hsas-formplugin", new Object[0]);
                } else {
                    //或者
                    logic = ResManager.loadKDString("或者", "CalListRuleEdit_23",
                        "swc-hsas-formplugin", new Object[0]);
                }
            }
            // The last expression usually has no logical value, so only "\n" is appended after it.
            sb.append(tranNullToEmpty(logic));
            sb.append('\n');
        }
        return sb.toString();
    }

    private static void appendConditionHtml(Map<String, ConditionInfo> conditionMap, StringBuilder sb, ConditionExpressInfo conditionExpressInfo) {
        String name = conditionExpressInfo.getName();
        ConditionInfo condition = conditionMap.get(name);
        // Expressions whose name has no condition add nothing here, but the caller still appends
        // their logic word.
        if (condition == null) {
            return;
        }
        sb.append(tranNullToEmpty(conditionExpressInfo.getLeftBracket()));
        sb.append('【').append(tranNullToEmpty(condition.getDisplayParam())).append('】');
        sb.append(tranNullToEmpty(RuleOperatorEnum.getEnum(condition.getOperators()).getName()));
        // valueType "1" wraps the value in 【】 like the parameter; any other type wraps it in
        // quotes padded with spaces, e.g. 【X】<op> "5" .
        if (SWCStringUtils.equals(condition.getValueType(), "1")) {
            sb.append('【');
        } else {
            sb.append(" \"");
        }
        if (SWCStringUtils.isNotEmpty(condition.getDisplayValue())) {
            sb.append(condition.getDisplayValue());
        }
        if (SWCStringUtils.equals(condition.getValueType(), "1")) {
            sb.append('】');
        } else {
            sb.append("\" ");
        }
        sb.append(tranNullToEmpty(conditionExpressInfo.getRightBracket()));
        sb.append('\n');
    }

    private static String tranNullToEmpty(String str) {
        // Both null and "" become "", so callers can append without null checks.
        if (SWCStringUtils.isEmpty(str)) {
            str = "";
        }
        return str;
    }
}
