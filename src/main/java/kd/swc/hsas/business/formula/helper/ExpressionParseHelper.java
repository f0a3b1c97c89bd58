/*
 * Type-checks one formula expression and turns it into engine code text by recursive descent over
 * its token list. compile picks the case: a lone operator gives null, an output function is
 * compiled on its own, and a leading assignment goes to compileAssign. Anything else is parsed
 * from parseOr down to parsePrimary, where each level returns a Typed pair of data type and code
 * after checking operand types. tokens and pos form the shared cursor; parameters parsed in place
 * save and restore it, while nested groups get a fresh helper. Type errors throw KDBizException
 * carrying a 1-based line and column.
 */
package kd.swc.hsas.business.formula.helper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.swc.hsas.common.formula.enums.ConditionEnum;
import kd.swc.hsas.common.formula.enums.ExpressionNodeTypeEnum;
import kd.swc.hsas.common.formula.expression.vo.AssExpression;
import kd.swc.hsas.common.formula.expression.vo.CalExpression;
import kd.swc.hsas.common.formula.expression.vo.ConditionExpression;
import kd.swc.hsas.common.formula.expression.vo.DataGradeExpression;
import kd.swc.hsas.common.formula.expression.vo.DateExpression;
import kd.swc.hsas.common.formula.expression.vo.Expression;
import kd.swc.hsas.common.formula.expression.vo.FunExpression;
import kd.swc.hsas.common.formula.expression.vo.ItemExpression;
import kd.swc.hsas.common.formula.expression.vo.NullExpression;
import kd.swc.hsas.common.formula.expression.vo.NumExpression;
import kd.swc.hsas.common.formula.expression.vo.OperatorExpression;
import kd.swc.hsas.common.formula.expression.vo.OutputFunExpression;
import kd.swc.hsas.common.formula.expression.vo.ResultExpression;
import kd.swc.hsas.common.formula.expression.vo.StrExpression;
import kd.swc.hsas.common.formula.vo.FormulaInfo;
import kd.swc.hsas.common.formula.vo.OriginalNode;
import kd.swc.hsbp.common.enums.DataTypeEnum;

import org.apache.commons.collections.MapUtils;

/**
 * 单条公式表达式的类型检查与代码生成。
 * 表达式按运算优先级解析：OR < AND < 比较（= != > < >= <= LIKE）< 加减 < 乘除 < 负号 < 操作数/括号。
 * 生成的代码调用计算引擎脚本上下文的方法：项目取值 getNumValue/getDateValue/getStrValue(类型, 唯一编码)，
 * 函数 callFunction(唯一编码, 参数...)，数据分级 getDataGradeValue(唯一编码, 参数...)，
 * 数值运算 add/subtract/multiply/divide/negate/compare，文本 concat/like，比较 isEqual。
 * 支持项目与临时变量直接使用其唯一编码作变量名。
 */
public class ExpressionParseHelper {

    private static final String SYSTEMTYPE = "swc-hsas-business";

    private final FormulaInfo formula;

    private final Expression expression;

    /**
     * Used as the error location when a token has no node of its own.
     */
    private final OriginalNode conditionNode;

    private final ConditionEnum conditionEnum;

    /**
     * 主语句之前需要执行的辅助语句
     */
    private final List<String> tempVarExpressionList = new ArrayList<>(2);

    /**
     * tokens is the list being parsed and pos the index of the next unread token; parse methods
     * advance pos as they consume.
     */
    private List<Expression> tokens;

    private int pos;

    public ExpressionParseHelper(FormulaInfo formula, Expression expression, OriginalNode conditionNode,
            ConditionEnum conditionEnum) {
        this.formula = formula;
        this.expression = expression;
        this.conditionNode = conditionNode;
        this.conditionEnum = conditionEnum;
    }

    public List<String> getTempVarExpressionList() {
        return tempVarExpressionList;
    }

    /**
     * 编译表达式；表达式只有一个运算符时返回 null
     */
    public ResultExpression compile() {
        if (expression == null || expression instanceof OperatorExpression) {
            return null;
        }
        if (expression instanceof OutputFunExpression) {
            // 消息函数单独成句，不能带类型转换
            Typed output = compileFunction((FunExpression) expression, false);
            return new ResultExpression(ExpressionNodeTypeEnum.OUTPUT, output.type, output.code, null);
        }
        // A CalExpression's parameters are its token list; any other expression is parsed as a
        // one-token list.
        tokens = expression instanceof CalExpression ? ((CalExpression) expression).getParameter()
                : Collections.singletonList(expression);
        if (tokens.get(0) instanceof AssExpression) {
            return compileAssign((AssExpression) tokens.get(0));
        }
        pos = 0;
        Typed result = parseOr();
        checkNoExtraContent();
        // IF and ELSEIF results are marked CONDITION; the result type is not checked as boolean
        // here.
        boolean isJudge = conditionEnum == ConditionEnum.IF || conditionEnum == ConditionEnum.ELSEIF;
        return new ResultExpression(isJudge ? ExpressionNodeTypeEnum.CONDITION : ExpressionNodeTypeEnum.RESULT, result.type,
                result.code, null);
    }

    /**
     * 给支持项目或临时变量赋值；只定义变量时没有代码
     */
    private ResultExpression compileAssign(AssExpression assExp) {
        DataTypeEnum targetType = getItemDataType(assExp.getItemInfoMap(), assExp.getItemType());
        String target = MapUtils.getString(assExp.getItemInfoMap(), "uniquecode");
        // A definition with nothing after the target, for example "x", yields ASS with empty code.
        if (tokens.size() == 1) {
            return new ResultExpression(ExpressionNodeTypeEnum.ASS, targetType, "", assExp);
        }
        if (!(tokens.get(1) instanceof OperatorExpression) || !"=".equals(textOf(tokens.get(1)))) {
            throw error("第{0}行，第{1}列，赋值语句“{2}”后面必须是“=”。", "ExpressionParseHelper_1", assExp.getItem(),
                    assExp.getItem().getNodeText());
        }
        // Parsing starts after the target and "=" tokens.
        pos = 2;
        Typed value = parseOr();
        checkNoExtraContent();
        // A null literal (null type) may be assigned to any target. For example, a NUM target
        // assigned a text value fails here.
        if (value.type != null && value.type != targetType) {
            throw error("第{0}行，第{1}列，运算符“=”两边表达式返回值的数据类型必须一致。", "ExpressionParseHelper_2",
                    assExp.getItem());
        }
        return new ResultExpression(ExpressionNodeTypeEnum.ASS, targetType, target + " = " + value.code, assExp);
    }

    private Typed parseOr() {
        Typed left = parseAnd();
        while (isOperator("OR")) {
            OriginalNode op = nextNode();
            Typed right = parseAnd();
            checkBoolean(op, left, right);
            // Chains build left-associatively: "a OR b OR c" becomes "((a || b) || c)".
            left = new Typed(DataTypeEnum.BOOLEAN, "(" + left.code + " || " + right.code + ")");
        }
        return left;
    }

    private Typed parseAnd() {
        Typed left = parseCompare();
        while (isOperator("AND")) {
            OriginalNode op = nextNode();
            Typed right = parseCompare();
            checkBoolean(op, left, right);
            left = new Typed(DataTypeEnum.BOOLEAN, "(" + left.code + " && " + right.code + ")");
        }
        return left;
    }

    private Typed parseCompare() {
        Typed left = parseAdditive();
        while (isOperator("=") || isOperator("!=") || isOperator(">") || isOperator("<") || isOperator(">=")
                || isOperator("<=") || isOperator("LIKE")) {
            OriginalNode op = nextNode();
            // Upper-casing lets "like" in any case match the "LIKE" branch in compare.
            String operator = op.getNodeText().toUpperCase(Locale.ROOT);
            Typed right = parseAdditive();
            // Chained comparisons fold left. In "a < b < c", the left side becomes BOOLEAN, so
            // comparing it with a number fails the type checks.
            left = compare(op, operator, left, right);
        }
        return left;
    }

    private Typed compare(OriginalNode op, String operator, Typed left, Typed right) {
        if ("=".equals(operator) || "!=".equals(operator)) {
            String not = "=".equals(operator) ? "" : "!";
            // A null literal on either side turns into a plain null test: "x = NULL" gives "(x ==
            // null)", and "!=" gives "(x != null)".
            if (left.type == null || right.type == null) {
                String operand = left.type == null ? right.code : left.code;
                return new Typed(DataTypeEnum.BOOLEAN, "(" + operand + ("=".equals(operator) ? " == null)" : " != null)"));
            }
            checkSameType(op, left, right);
            return new Typed(DataTypeEnum.BOOLEAN, not + "isEqual(" + left.code + ", " + right.code + ")");
        }
        if ("LIKE".equals(operator)) {
            if (left.type != DataTypeEnum.STRING || right.type != DataTypeEnum.STRING) {
                throw error("第{0}行，第{1}列，运算符“{2}”两边必须是文本。", "ExpressionParseHelper_3", op, op.getNodeText());
            }
            return new Typed(DataTypeEnum.BOOLEAN, "like(" + left.code + ", " + right.code + ")");
        }
        checkSameType(op, left, right);
        if (left.type != DataTypeEnum.NUMBERIC && left.type != DataTypeEnum.DATE) {
            throw error("第{0}行，第{1}列，运算符“{2}”只能比较数值或日期。", "ExpressionParseHelper_4", op, op.getNodeText());
        }
        // The operator text is spliced after the compare result, so ">=" gives "(compare(a, b) >=
        // 0)"; "=" and "!=" never reach here.
        return new Typed(DataTypeEnum.BOOLEAN, "(compare(" + left.code + ", " + right.code + ") " + operator + " 0)");
    }

    private Typed parseAdditive() {
        Typed left = parseMultiplicative();
        while (isOperator("+") || isOperator("-")) {
            OriginalNode op = nextNode();
            Typed right = parseMultiplicative();
            // The type check runs first, so text + number fails even though "+" would concatenate
            // text.
            checkSameType(op, left, right);
            // "+" on two texts concatenates; "-" on texts falls through to checkNumber and fails.
            if ("+".equals(op.getNodeText()) && left.type == DataTypeEnum.STRING) {
                left = new Typed(DataTypeEnum.STRING, "concat(" + left.code + ", " + right.code + ")");
            } else {
                checkNumber(op, left);
                left = new Typed(DataTypeEnum.NUMBERIC,
                        ("+".equals(op.getNodeText()) ? "add(" : "subtract(") + left.code + ", " + right.code + ")");
            }
        }
        return left;
    }

    private Typed parseMultiplicative() {
        Typed left = parseUnary();
        while (isOperator("*") || isOperator("/")) {
            OriginalNode op = nextNode();
            Typed right = parseUnary();
            checkNumber(op, left);
            checkNumber(op, right);
            left = new Typed(DataTypeEnum.NUMBERIC,
                    ("*".equals(op.getNodeText()) ? "multiply(" : "divide(") + left.code + ", " + right.code + ")");
        }
        return left;
    }

    private Typed parseUnary() {
        // The recursion allows stacked signs, so "--x" gives "negate(negate(x))".
        if (isOperator("-")) {
            OriginalNode op = nextNode();
            Typed operand = parseUnary();
            checkNumber(op, operand);
            return new Typed(DataTypeEnum.NUMBERIC, "negate(" + operand.code + ")");
        }
        if (isOperator("!")) {
            OriginalNode op = nextNode();
            Typed operand = parseUnary();
            // The operand is passed twice to reuse the two-sided boolean check.
            checkBoolean(op, operand, operand);
            return new Typed(DataTypeEnum.BOOLEAN, "!" + operand.code);
        }
        return parsePrimary();
    }

    private Typed parsePrimary() {
        // Running out of tokens, for example after a trailing "+", reports the last token's
        // position.
        if (pos >= tokens.size()) {
            OriginalNode last = nodeOf(tokens.get(tokens.size() - 1));
            throw error("第{0}行，第{1}列，表达式“{2}”不完整。", "ExpressionParseHelper_5", last, last.getNodeText());
        }
        Expression token = tokens.get(pos);
        // Full-width brackets are accepted as well as ASCII ones, and either kind may close
        // either.
        if (isOperator("(") || isOperator("（")) {
            OriginalNode open = nextNode();
            Typed inner = parseOr();
            if (!isOperator(")") && !isOperator("）")) {
                throw error("第{0}行，第{1}列，括号“{2}”没有匹配的右括号。", "ExpressionParseHelper_6", open, open.getNodeText());
            }
            // Consumes the closing bracket that was just checked.
            pos++;
            return new Typed(inner.type, "(" + inner.code + ")");
        }
        // An operator where an operand is expected, for example a leading "*", is rejected.
        if (token instanceof OperatorExpression) {
            throw error("第{0}行，第{1}列，运算符“{2}”的位置不正确。", "ExpressionParseHelper_7", nodeOf(token), textOf(token));
        }
        pos++;
        return compileOperand(token);
    }

    private Typed compileOperand(Expression token) {
        if (token instanceof NumExpression) {
            // The literal text goes into the BigDecimal string constructor: 1.5 becomes new
            // BigDecimal("1.5").
            return new Typed(DataTypeEnum.NUMBERIC, "new BigDecimal(\"" + textOf(token) + "\")");
        }
        if (token instanceof StrExpression) {
            return new Typed(DataTypeEnum.STRING, toJavaString(textOf(token)));
        }
        if (token instanceof DateExpression) {
            return new Typed(DataTypeEnum.DATE, "parseDate(" + toJavaString(textOf(token)) + ")");
        }
        if (token instanceof NullExpression) {
            // A null type marks the null literal. "=" and "!=" turn it into a null test, and
            // assignment and parameter checks let it pass, while checkSameType rejects it against
            // any typed side.
            return new Typed(null, "null");
        }
        if (token instanceof FunExpression) {
            return compileFunction((FunExpression) token, true);
        }
        if (token instanceof DataGradeExpression) {
            return compileDataGrade((DataGradeExpression) token);
        }
        if (token instanceof AssExpression) {
            AssExpression assExp = (AssExpression) token;
            // A temp variable reference compiles to its unique code used directly as a variable
            // name.
            return new Typed(getItemDataType(assExp.getItemInfoMap(), assExp.getItemType()),
                    MapUtils.getString(assExp.getItemInfoMap(), "uniquecode"));
        }
        if (token instanceof ItemExpression) {
            return compileItem((ItemExpression) token);
        }
        if (token instanceof CalExpression) {
            // A fresh helper parses the nested group, so this helper's cursor is untouched.
            return new ExpressionParseHelper(formula, token, conditionNode, conditionEnum).compileNested();
        }
        if (token instanceof ConditionExpression) {
            throw error("第{0}行，第{1}列，条件语句不能作为表达式的一部分。", "ExpressionParseHelper_8", nodeOf(token));
        }
        throw error("第{0}行，第{1}列，无法识别的表达式“{2}”。", "ExpressionParseHelper_9", nodeOf(token), textOf(token));
    }

    private Typed compileNested() {
        // Works only on a helper built around a CalExpression, resetting the cursor to that
        // expression's own tokens.
        tokens = ((CalExpression) expression).getParameter();
        pos = 0;
        Typed result = parseOr();
        checkNoExtraContent();
        return result;
    }

    private Typed compileItem(ItemExpression item) {
        String itemType = item.getItemType();
        String uniqueCode = MapUtils.getString(item.getItemInfoMap(), "uniquecode");
        DataTypeEnum type = getItemDataType(item.getItemInfoMap(), itemType);
        // SP and VR items are referenced by their unique code as variable names; other items go
        // through the typed getter, for example getNumValue("<type>", "<code>").
        if ("SP".equals(itemType) || "VR".equals(itemType)) {
            return new Typed(type, uniqueCode);
        }
        return new Typed(type, getterOf(type) + "(\"" + itemType + "\", \"" + uniqueCode + "\")");
    }

    private Typed compileFunction(FunExpression fun, boolean castResult) {
        Map<String, Object> funcInfo = fun.getFuncInfoMap();
        String uniqueCode = MapUtils.getString(funcInfo, "uniquecode");
        List<Expression> params = fun.getParameter();
        // The "entryentity" list holds the parameter definitions; entry i describes argument i.
        Object paramDefines = funcInfo == null ? null : funcInfo.get("entryentity");
        StringBuilder code = new StringBuilder("callFunction(\"").append(uniqueCode).append('"');
        for (int i = 0; i < params.size(); i++) {
            Typed param = compileParam(params.get(i));
            DataTypeEnum expected = getParamType(paramDefines, i);
            // An unknown expected type or a null argument skips the check; the message numbers
            // parameters from 1.
            if (expected != null && param.type != null && expected != param.type) {
                throw error("第{0}行，第{1}列，函数[{2}]第{3}个参数的数据类型不正确。", "ExpressionParseHelper_10", fun.getFunction(),
                        fun.getFunction().getNodeText(), i + 1);
            }
            code.append(", ").append(param.code);
        }
        code.append(')');
        DataTypeEnum returnType = toDataType(MapUtils.getString(funcInfo, "funcdatatype"));
        // The return type comes from "funcdatatype"; an unrecognised value leaves the type null,
        // and cast then leaves the code as it is.
        return new Typed(returnType, castResult ? cast(returnType, code.toString()) : code.toString());
    }

    private Typed compileDataGrade(DataGradeExpression grade) {
        String uniqueCode = MapUtils.getString(grade.getDMInfoMap(), "uniquecode");
        StringBuilder code = new StringBuilder("getDataGradeValue(\"").append(uniqueCode).append('"');
        for (Expression param : grade.getParameter()) {
            code.append(", ").append(compileParam(param).code);
        }
        code.append(')');
        // The type defaults to numeric and switches to text or date only when the grade's result
        // expression is that kind.
        DataTypeEnum type = DataTypeEnum.NUMBERIC;
        if (grade.getResult() instanceof StrExpression) {
            type = DataTypeEnum.STRING;
        } else if (grade.getResult() instanceof DateExpression) {
            type = DataTypeEnum.DATE;
        }
        return new Typed(type, cast(type, code.toString()));
    }

    private Typed compileParam(Expression param) {
        if (param instanceof CalExpression) {
            return new ExpressionParseHelper(formula, param, conditionNode, conditionEnum).compileNested();
        }
        // Parses one parameter in place by swapping in a one-token list, then restores the outer
        // cursor so parsing resumes where it stopped.
        List<Expression> saved = tokens;
        int savedPos = pos;
        tokens = Collections.singletonList(param);
        pos = 0;
        Typed typed = parseOr();
        tokens = saved;
        pos = savedPos;
        return typed;
    }

    @SuppressWarnings("unchecked")
    private DataTypeEnum getParamType(Object paramDefines, int index) {
        // A missing or too-short definition list yields null, which turns off the type check for
        // that argument.
        if (!(paramDefines instanceof List) || ((List<Object>) paramDefines).size() <= index) {
            return null;
        }
        Object define = ((List<Object>) paramDefines).get(index);
        return define instanceof Map ? toDataType(MapUtils.getString((Map<String, Object>) define, "paramdatatype")) : null;
    }

    /**
     * 项目的数据类型：datatype（薪酬项目为 showtype），临时变量为定义时的 NUM/TEXT/DATE
     */
    private DataTypeEnum getItemDataType(Map<String, Object> itemInfo, String itemType) {
        String dataType = MapUtils.getString(itemInfo, "datatype");
        if (dataType == null) {
            // Falls back to showtype when datatype is absent.
            dataType = MapUtils.getString(itemInfo, "showtype");
        }
        DataTypeEnum type = toDataType(dataType);
        if (type == null) {
            // The error points at the whole expression's node, not the item's own.
            throw error("第{0}行，第{1}列，项目[{2}]的数据类型无法识别。", "ExpressionParseHelper_11", nodeOf(expression),
                    MapUtils.getString(itemInfo, "name", itemType));
        }
        return type;
    }

    private static DataTypeEnum toDataType(String dataType) {
        if (dataType == null) {
            return null;
        }
        String code = dataType.toLowerCase(Locale.ROOT);
        // Both "num" and "amount" count as numeric.
        if ("num".equals(code) || "amount".equals(code)) {
            return DataTypeEnum.NUMBERIC;
        }
        if ("text".equals(code)) {
            return DataTypeEnum.STRING;
        }
        // 业务项目属性的数据类型为数据类型的 id
        if (!code.isEmpty() && code.chars().allMatch(Character::isDigit)) {
            // All-digit codes are type ids, with AMOUNT folded into numeric; digit strings too
            // long for a long make parseLong throw NumberFormatException.
            DataTypeEnum type = DataTypeEnum.getDataTypeById(Long.parseLong(code));
            return type == DataTypeEnum.AMOUNT ? DataTypeEnum.NUMBERIC : type;
        }
        return DataTypeEnum.getDataType(code);
    }

    private static String getterOf(DataTypeEnum type) {
        if (type == DataTypeEnum.DATE) {
            return "getDateValue";
        }
        // Every type other than date and text, boolean included, uses getNumValue.
        return type == DataTypeEnum.STRING ? "getStrValue" : "getNumValue";
    }

    private static String cast(DataTypeEnum type, String code) {
        if (type == DataTypeEnum.DATE) {
            return "((Date) " + code + ")";
        }
        if (type == DataTypeEnum.STRING) {
            return "((String) " + code + ")";
        }
        if (type == DataTypeEnum.BOOLEAN) {
            return "((Boolean) " + code + ")";
        }
        // A null type leaves the code uncast.
        return type == null ? code : "((BigDecimal) " + code + ")";
    }

    private static String toJavaString(String quoted) {
        String text = quoted;
        if (text.length() >= 2) {
            // Strips the first and last characters as quotes; a text shorter than 2 characters is
            // kept whole.
            text = text.substring(1, text.length() - 1);
        }
        // Backslashes are escaped before quotes so the backslashes added for quotes are not
        // doubled. For example, a"b becomes "a\"b".
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private void checkNoExtraContent() {
        // Leftover tokens, as in "1 2", are reported at the first unread one.
        if (pos < tokens.size()) {
            throw error("第{0}行，第{1}列，表达式中存在多余的内容“{2}”。", "ExpressionParseHelper_0", nodeOf(tokens.get(pos)),
                    textOf(tokens.get(pos)));
        }
    }

    private void checkSameType(OriginalNode op, Typed left, Typed right) {
        // Types must match exactly, so a null literal against a typed side fails here.
        if (left.type != right.type) {
            throw error("第{0}行，第{1}列，运算符“{2}”两边表达式返回值的数据类型必须一致。", "ExpressionParseHelper_12", op,
                    op.getNodeText());
        }
    }

    private void checkNumber(OriginalNode op, Typed operand) {
        if (operand.type != DataTypeEnum.NUMBERIC) {
            throw error("第{0}行，第{1}列，运算符“{2}”只能用于数值。", "ExpressionParseHelper_13", op, op.getNodeText());
        }
    }

    private void checkBoolean(OriginalNode op, Typed left, Typed right) {
        if (left.type != DataTypeEnum.BOOLEAN || right.type != DataTypeEnum.BOOLEAN) {
            throw error("第{0}行，第{1}列，运算符“{2}”两边必须是判断表达式。", "ExpressionParseHelper_14", op, op.getNodeText());
        }
    }

    private boolean isOperator(String operator) {
        // Past the end, or at a non-operator token, no operator text matches.
        if (pos >= tokens.size() || !(tokens.get(pos) instanceof OperatorExpression)) {
            return false;
        }
        return operator.equalsIgnoreCase(textOf(tokens.get(pos)));
    }

    private OriginalNode nextNode() {
        // Returns the current token's node and moves past it.
        return nodeOf(tokens.get(pos++));
    }

    private static OriginalNode nodeOf(Expression exp) {
        return exp == null ? null : exp.getNode();
    }

    private static String textOf(Expression exp) {
        OriginalNode node = nodeOf(exp);
        return node == null ? "" : node.getNodeText();
    }

    /**
     * 错误信息的前两个参数为行号、列号（从 1 开始），其后为 args
     */
    private KDBizException error(String pattern, String resKey, OriginalNode node, Object... args) {
        String msg = ResManager.loadKDString(pattern, resKey, SYSTEMTYPE);
        OriginalNode at = node != null ? node : conditionNode;
        Object[] params = new Object[args.length + 2];
        // Node indexes are 0-based, so 1 is added for the message.
        params[0] = at == null ? 1 : at.getLineIndex() + 1;
        params[1] = at == null ? 1 : at.getStartColumnIndex() + 1;
        // The caller's args fill placeholders from {2} onward.
        System.arraycopy(args, 0, params, 2, args.length);
        return new KDBizException(MessageFormat.format(msg, params));
    }

    /**
     * 编译结果：数据类型（NULL 为空）与代码
     */
    private static final class Typed {

        /**
         * type is null for the null literal; code is the generated text.
         */
        private final DataTypeEnum type;

        private final String code;

        private Typed(DataTypeEnum type, String code) {
            this.type = type;
            this.code = code;
        }
    }
}
