package kd.swc.hsas.common.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.formula.enums.ConditionEnum;
import kd.swc.hsas.common.formula.enums.FormulaKeyEnum;
import kd.swc.hsas.common.formula.enums.OperatorEnum;
import kd.swc.hsas.common.formula.expression.vo.Expression;
import kd.swc.hsas.common.formula.vo.FormulaInfo;
import kd.swc.hsas.common.formula.vo.OriginalNode;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Tests on formula node texts and small helpers of the formula parser. Node texts are as typed:
 * prefixes may be lower case and brackets full width (sl【a】). Every test accepts null.
 */
public class FormulaUtils {

    /** Function codes whose call outputs a message instead of giving a value. */
    private static final String[] OUTPUT_MESSAGE_FUNCTIONS = {"FC_4070_S", "FC_4050_S"};

    /**
     * Digits with an optional fraction. There is no sign and no exponent, and neither ".5" nor
     * "5." matches.
     */
    private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?");

    /**
     * Matched against the upper-cased node text, so an entry holding a lower-case letter can never
     * match.
     */
    private static final String[] OPERATIONS = {
        OperatorEnum.PLUS.getAlias(), OperatorEnum.SUBTRACT.getAlias(), OperatorEnum.MULTIPLY.getAlias(),
        OperatorEnum.DIVIDE.getAlias(), OperatorEnum.EQUAL.getAlias(), OperatorEnum.GT.getAlias(),
        OperatorEnum.LT.getAlias(), OperatorEnum.GTOREQUAL.getAlias(), OperatorEnum.LTOREQUAL.getAlias(),
        OperatorEnum.UNEQUAL.getAlias(), OperatorEnum.LPARENTHESES.getAlias(), OperatorEnum.RPARENTHESES.getAlias(),
        OperatorEnum.LPARENTHESES_CN.getAlias(), OperatorEnum.RPARENTHESES_CN.getAlias(), "!",
        FormulaKeyEnum.AND.getCode(), FormulaKeyEnum.OR.getCode(), FormulaKeyEnum.LIKE.getCode()
    };

    private FormulaUtils() {
    }

    /**
     * The condition keywords keyed by their upper-case text.
     */
    public static Map<String, ConditionEnum> getConditionMap() {
        // A new map is built on each call, so callers may change it. If two constants share a
        // name, the later one wins.
        Map<String, ConditionEnum> map = new HashMap<>(8);
        for (ConditionEnum conditionEnum : ConditionEnum.values()) {
            map.put(conditionEnum.getName(), conditionEnum);
        }
        return map;
    }

    /**
     * The text inside the first brackets of an item or function node: "SL[abc]" gives "abc",
     * "BS[abc].[p]" gives "abc". A text without brackets is returned as it is.
     */
    public static String subStringNodetext(String nodeText) {
        if (nodeText == null) {
            return null;
        }
        int start = indexOfAny(nodeText, '[', '【', 0);
        // The close is searched from the open onwards, so any close before the open is skipped and
        // mixed kinds pair up: "SL[a】" gives "a".
        int end = start < 0 ? -1 : indexOfAny(nodeText, ']', '】', start);
        // With no open, or no close after it ("SL[abc"), the whole text is returned. Empty
        // brackets "SL[]" give "".
        if (start < 0 || end <= start) {
            return nodeText;
        }
        return nodeText.substring(start + 1, end);
    }

    public static boolean isFunction(String nodeText) {
        return isPrefixed(nodeText, "FC");
    }

    public static boolean isDataGrade(String nodeText) {
        return isPrefixed(nodeText, "BR");
    }

    public static boolean isSalaryItem(String nodeText) {
        return isPrefixed(nodeText, "SL");
    }

    public static boolean isFTItem(String nodeText) {
        return isPrefixed(nodeText, "FT");
    }

    /**
     * A business item BS[x], or a property of one, BS[x].[y].
     */
    public static boolean isBSItem(String nodeText) {
        return isPrefixed(nodeText, "BS");
    }

    public static boolean isSPItem(String nodeText) {
        return isPrefixed(nodeText, "SP");
    }

    public static boolean isAcc(String nodeText) {
        return isPrefixed(nodeText, "AC");
    }

    public static boolean isVRItem(String nodeText) {
        return isPrefixed(nodeText, "VR");
    }

    /**
     * A quoted text, with ASCII or full-width quotes.
     */
    public static boolean isString(String nodeText) {
        if (nodeText == null || nodeText.length() < 2) {
            return false;
        }
        char first = nodeText.charAt(0);
        char last = nodeText.charAt(nodeText.length() - 1);
        // A text that opens with an ASCII quote and closes with ” still counts. Full-width quotes
        // must be “ at the start and ” at the end.
        return (first == '"' || first == '“') && (last == '"' || last == '”');
    }

    /**
     * An unsigned decimal number such as 12 or 0.5; a minus sign is an operator of its own.
     */
    public static boolean isNumber(String nodeText) {
        return nodeText != null && NUMBER.matcher(nodeText).matches();
    }

    /**
     * An arithmetic or comparison operator, a parenthesis (ASCII or full width), "!" or one of
     * the logical keywords AND, OR, LIKE.
     */
    public static boolean isOperation(String nodeText) {
        if (nodeText == null) {
            return false;
        }
        // Locale.ROOT keeps upper-casing independent of the default locale; under a Turkish locale
        // "like" would not become "LIKE".
        String upper = nodeText.toUpperCase(Locale.ROOT);
        for (String operation : OPERATIONS) {
            if (operation.equals(upper)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNullKey(String nodeText) {
        // equalsIgnoreCase gives false for null, so these keyword tests need no null check.
        return FormulaKeyEnum.NULL.getCode().equalsIgnoreCase(nodeText);
    }

    public static boolean isExitKey(String nodeText) {
        return FormulaKeyEnum.EXIT.getCode().equalsIgnoreCase(nodeText);
    }

    public static boolean isResultKey(String nodeText) {
        return FormulaKeyEnum.RESULT.getCode().equalsIgnoreCase(nodeText);
    }

    /**
     * One of the type keywords that define a temporary variable: NUM, TEXT, DATE.
     */
    public static boolean isTempVariableDataType(String nodeText) {
        return FormulaKeyEnum.NUM.getCode().equalsIgnoreCase(nodeText)
                || FormulaKeyEnum.TEXT.getCode().equalsIgnoreCase(nodeText)
                || FormulaKeyEnum.DATE.getCode().equalsIgnoreCase(nodeText);
    }

    /**
     * Whether a segment gives output (assignments and RESULT): a plain segment or one after THEN
     * or ELSE, but not the test of IF or ELSEIF.
     */
    public static boolean isOutputCondition(ConditionEnum conditionEnum) {
        // Null stands for a segment with no condition keyword.
        return conditionEnum == null || conditionEnum == ConditionEnum.THEN || conditionEnum == ConditionEnum.ELSE;
    }

    /**
     * A support item followed by "=": the start of an assignment to it.
     */
    public static boolean isSPAssignmentKey(String nodeText, String nextNodeText) {
        // A null next node, where the item ends the formula, gives false.
        return isSPItem(nodeText) && OperatorEnum.EQUAL.getAlias().equals(nextNodeText);
    }

    /**
     * A temporary variable followed by "=" that is not just being defined (NUM VR[x] = ... is a
     * definition with a start value, handled with its type keyword).
     */
    public static boolean isVRAssignmentKey(String nodeText, String nextNodeText, String preNodeText) {
        // A null preNodeText, where the variable opens the formula, is not a type keyword, so
        // VR[x] = ... there is an assignment.
        return isVRItem(nodeText) && OperatorEnum.EQUAL.getAlias().equals(nextNodeText)
                && !isTempVariableDataType(preNodeText);
    }

    /**
     * Whether the node calls one of the functions that output a message.
     */
    public static boolean isOutPutMessageFunction(String nodeText, FormulaInfo formulaInfo) {
        if (!isFunction(nodeText) || formulaInfo == null || formulaInfo.getFcMap() == null) {
            return false;
        }
        // Functions are looked up by the code inside the brackets, so FC[x] and fc【x】 find the
        // same entry.
        Map<String, Object> funcInfo = formulaInfo.getFcMap().get(subStringNodetext(nodeText));
        if (funcInfo == null) {
            return false;
        }
        // Compared with String.equals, so a uniquecode held as anything other than a String never
        // matches.
        Object uniqueCode = funcInfo.get("uniquecode");
        for (String code : OUTPUT_MESSAGE_FUNCTIONS) {
            if (code.equals(uniqueCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The node an expression starts with, to report its position; null for none.
     */
    public static OriginalNode getExpressionNode(Expression expression) {
        return expression == null ? null : expression.getNode();
    }

    /**
     * The show type (for example "num") of a data type (hsbs_datatype), or null when it is not
     * found.
     */
    public static String getShowTypeById(long dataTypeId) {
        // Runs one query per call, and nothing is cached.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_datatype");
        DynamicObject dataType = helper.queryOne("id,showtype", new QFilter[]{new QFilter("id", "=", dataTypeId)});
        return dataType == null ? null : dataType.getString("showtype");
    }

    /**
     * A two-letter prefix (any case) followed by a bracketed part, e.g. SL[x] or sl【x】.
     */
    private static boolean isPrefixed(String nodeText, String prefix) {
        // Four characters is the shortest match: the prefix, an open and a close, as in "SL[]".
        if (nodeText == null || nodeText.length() < 4) {
            return false;
        }
        // Only the third and last characters are checked, which is why BS[x].[y] counts as a BS
        // item.
        char open = nodeText.charAt(2);
        char close = nodeText.charAt(nodeText.length() - 1);
        return prefix.equalsIgnoreCase(nodeText.substring(0, 2))
                && (open == '[' || open == '【') && (close == ']' || close == '】');
    }

    private static int indexOfAny(String text, char first, char second, int from) {
        // Returns the earlier of the two positions, or -1 when neither occurs. For "a】b]" the
        // full-width close at 1 wins.
        int a = text.indexOf(first, from);
        int b = text.indexOf(second, from);
        if (a < 0) {
            return b;
        }
        return b < 0 ? a : Math.min(a, b);
    }
}
