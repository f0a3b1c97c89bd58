/*
 * Turns a tokenized salary-item formula into Java-like script text and stores it on the
 * FormulaInfo through setExecuteCode. parse drops comment nodes and groups the rest into
 * IF/THEN/ELSEIF/ELSE/ENDIF segments, where each nested block becomes a placeholder node that
 * points at child segments. It then checks the keyword order and walks each segment: transferExp
 * splits it into statements, getExpression maps nodes to expression objects, and getResultJavaCode
 * compiles each one through ExpressionParseHelper. Node keys, FormulaInfo code sets and the result
 * count are changed along the way. The field spAndVrItemInfoMap, filled while parsing, supplies
 * the types for the variable declarations emitted last, and nothing clears it between parse calls.
 */
package kd.swc.hsas.business.formula.helper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.formula.utils.FormulaParseUtils;
import kd.swc.hsas.common.formula.enums.ConditionEnum;
import kd.swc.hsas.common.formula.enums.ExpressionNodeTypeEnum;
import kd.swc.hsas.common.formula.enums.FormulaKeyEnum;
import kd.swc.hsas.common.formula.enums.OperatorEnum;
import kd.swc.hsas.common.formula.expression.vo.AssExpression;
import kd.swc.hsas.common.formula.expression.vo.CalExpression;
import kd.swc.hsas.common.formula.expression.vo.ConditionExpression;
import kd.swc.hsas.common.formula.expression.vo.DataGradeExpression;
import kd.swc.hsas.common.formula.expression.vo.DateExpression;
import kd.swc.hsas.common.formula.expression.vo.ExitExpression;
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
import kd.swc.hsas.common.formula.vo.SalaryItem;
import kd.swc.hsas.common.utils.FormulaUtils;
import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 薪酬项目公式解析辅助类
 */
public class FormulaParseHelper {
    /**
     * Line separator appended after most generated statements; the per-section body also writes
     * literal \n and \t inside its format strings.
     */
    private static final char NEWLINE = '\n';
    /**
     * Key in the two-entry map returned by getParamExp. It holds the index of the last node of the
     * parsed parameter, so callers resume at that index plus one, which is the ',' or ')' that
     * ended it.
     */
    private static final String ENDINDEX = "endIndex";
    /**
     * Key in that same map holding the parameter's Expression: the single expression itself when
     * the parameter has one element, otherwise a CalExpression wrapping all of them.
     */
    private static final String EXPRESSIONFLAG = "expression";
    // 判断节点中是否占位符，如果包含复杂表达式。
    private static final String CONDITION_EXP_PLACEHOLDER = "CONDITION_EXP_PLACEHOLDER_";
    // 临时变量唯一编码前缀
    private static final String VRITEM_NAME = "vrItem_";
    /**
     * Resource project name passed to every ResManager.loadKDString call, so each localized error
     * text is looked up under this project together with its FormulaParseHelper_n key.
     */
    private static final String SYSTEMTYPE = "swc-hsas-business";
    // 拆分算法公式前缀
    public static final String PRE_VAR_NAME = "formula_";
    // 变量唯一编号与变量类型的映射
    private Map<String, String> spAndVrItemInfoMap = new HashMap<>(16);

    /**
     * 解析公式
     *
     * @param formula 公式数据
     * @throws KDBizException 异常信息
     */
    public FormulaInfo parse(FormulaInfo formula) throws KDBizException {
        // 过滤注释段落
        List<OriginalNode> nodeList = filterCommentNode(formula.getOriginalNodes());
        // 获取全部的条件语句段落
        List<ConditionExpression> conditionExpList = getConditionExpressionList(nodeList, true);
        // 检查表达式
        checkCondition(conditionExpList, formula);
        // 解析表达式并生成运行脚本代码
        parseAndBuildExecuteExp(formula, conditionExpList);
        // The same FormulaInfo instance is returned. By now it carries the generated script, the
        // collected unique-code sets and the result count, and its nodes carry the unique keys and
        // key types set during parsing.
        return formula;
    }

    /**
     * 过滤掉公式中的注释文本，避免解析过程中的干扰
     *
     * @param nodeList
     * @return
     */
    private List<OriginalNode> filterCommentNode(List<OriginalNode> nodeList) {

        // Sized to the input because every non-comment node is kept in its original order; the
        // input list itself is not changed, only the unique keys of the comment nodes.
        List<OriginalNode> list = new ArrayList<>(nodeList.size());
        // 是否都是注释节点
        boolean isAllCommentNode = true;

        for (OriginalNode node : nodeList) {
            // 是注释节点
            if (node.isCommontNode()) {
                // 解析公式时，根据这个key来替换注释文本
                node.setUniqueKey(node.getNodeText());
                // Comment nodes never reach the segment builder, so no keyword, item or operator
                // check can fire on text inside a comment; their unique key is simply their own
                // text.
                continue;
            }
            list.add(node);
            isAllCommentNode = false;
        }

        // 公式中不能都是注释内容
        if (isAllCommentNode) {
            // An empty node list also leaves the flag true, so a formula with no nodes at all
            // fails here with the same message as one made only of comments.
            throw new KDBizException(ResManager.loadKDString("没有配置有效的公式内容。", "FormulaParseHelper_16", SYSTEMTYPE));
        }

        return list;
    }

    /**
     * 获取全部的子条件段落，子条件段落与条件段落嵌套
     *
     * @param nodeList         公式段落
     * @param isOutermost      是否是最外层
     * @throws KDBizException 异常信息
     * @return 条件段落集合
     */
    private List<ConditionExpression> getConditionExpressionList(List<OriginalNode> nodeList,
                                                                 boolean isOutermost) {
        // 嵌套if 结果表达式，检查
        int complex = 0;
        // 最内层if表达式
        List<ConditionExpression> expressionList = new ArrayList<>(10);
        // 条件表达式
        Map<String, ConditionEnum> conditionKeyMap = FormulaUtils.getConditionMap();

        // The working segment. A condition-less ConditionExpression gathers plain nodes until a
        // keyword arrives; after a keyword it is replaced by a segment headed by that keyword,
        // which then gathers the nodes that follow it.
        ConditionExpression conditionExpression = new ConditionExpression(null);
        // Remembers the most recent IF at this level only so that the unmatched-IF error below can
        // point at its line and column.
        OriginalNode ifConditionNode = null;
        int index = 0;
        while (index < nodeList.size()) {

            OriginalNode node = nodeList.get(index);
            // Keywords are matched without regard to case. Locale.ROOT keeps the upper-casing
            // independent of the server locale, so 'if' and 'If' both find ConditionEnum.IF. Any
            // node not found in the map is an ordinary expression node.
            ConditionEnum conditionEnum = conditionKeyMap.get(node.getNodeText().toUpperCase(Locale.ROOT));
            if (null != conditionEnum) {
                // 如果是ENDIF，处理父级条件语句
                if (ConditionEnum.ENDIF == conditionEnum) {
                    // 有表达式吗把 ENDIF 之前的一段表达式， 添加到 柱条件语句中。
                    // 这种处理会造成 THEN 或者 ELSE 后面没有 表达式
                    if (!CollectionUtils.isEmpty(conditionExpression.getExpressions())
                            && Objects.isNull(conditionExpression.getCondition())) {
                        // A keyword-less segment is kept only when it gathered nodes and has no
                        // condition. Segments headed by a keyword were added when they were
                        // created, so they must not be added a second time.
                        expressionList.add(conditionExpression);
                    }

                    // 非最外层且没有嵌套时结束递归
                    if (complex == 0 && !isOutermost) {
                        // In a nested call, an ENDIF seen with no IF opened inside that call
                        // belongs to the caller. The scan stops before it, and the caller's skip
                        // arithmetic lands on it so that the caller closes its own block.
                        break;
                    }

                    // 处理完一个主条件语句（IF）后创建一个新的主条件语句节点;
                    conditionExpression = new ConditionExpression(node);
                    conditionExpression.setConditionEnum(conditionEnum);

                    // At the outermost level an ENDIF becomes a segment of its own with no nodes.
                    // getResultExpression emits nothing for it, because the THEN and ELSE bodies
                    // already close their braces.
                    expressionList.add(conditionExpression);
                    conditionExpression = new ConditionExpression(null);

                    // complex counts the IFs opened but not yet closed in this call. When it is
                    // back to 0 inside a nested call, the next THEN, ELSE, ELSEIF or ENDIF ends
                    // that call.
                    complex--;
                    // 处理ENDIF后移
                    index++;
                    continue;
                }

                // THEN 或者 ELSE 获取子条件语句
                if (ConditionEnum.THEN == conditionEnum || ConditionEnum.ELSE == conditionEnum) {

                    // 有表达式吗把 THEN 或者 ELSE 之前的一段表达式， 添加到 柱条件语句中。
                    // 这种处理会造成 THEN 或者 ELSE 后面没有 表达式
                    if (!CollectionUtils.isEmpty(conditionExpression.getExpressions())
                            && Objects.isNull(conditionExpression.getCondition())) {
                        expressionList.add(conditionExpression);
                    }

                    // 非最外层且没有嵌套时结束递归
                    if (complex == 0 && !isOutermost) {
                        // Inside a nested call, a THEN or ELSE at depth 0 belongs to the enclosing
                        // IF/ELSEIF chain. For example, the ELSE in 'THEN RESULT = 1 ELSE ...'
                        // ends the THEN body that the caller is collecting.
                        break;
                    }

                    // The body after THEN or ELSE is parsed by a recursive call on a copy of the
                    // remaining nodes. That call stops at the first keyword that ends the body.
                    List<OriginalNode> childNodes =
                            nodeList.stream().skip(index + 1).collect(Collectors.toList());

                    // The keyword segment is created before the recursion so that
                    // getActualChildAndSetExpressions can fill it with the child body's plain
                    // nodes and with placeholder nodes for nested keyword segments.
                    conditionExpression = new ConditionExpression(node);
                    conditionExpression.setConditionEnum(conditionEnum);
                    // 最外层为false ，调递归执行
                    List<ConditionExpression> childConditions =
                            getConditionExpressionList(childNodes, false);
                    // 跳过子公式的位置 注意ENDIF 已经被处理，不需要再增执行。
                    index = index + getExpressionNodesCount(childConditions)
                            + getCurrentConditionExpressionNodesCount(childConditions) + 1;
                    // 获取到子公式，并将子公式中的原始值赋予条件语句对象
                    conditionExpression.setChildConditionExpressionList(
                            getActualChildAndSetExpressions(conditionExpression, childConditions));
                    // Trace for 'IF a > 1 THEN RESULT = 2 ENDIF' at indices 0 to 8: THEN sits at 4
                    // and the child returns one keyword-less segment of 3 nodes, so the skip is 4
                    // + 3 + 0 + 1 = 8, the ENDIF. Those 3 nodes were moved into this THEN segment,
                    // which gives the top-level segments IF(a > 1), THEN(RESULT = 2) and ENDIF.
                    expressionList.add(conditionExpression);
                    continue;
                }

                // 如果 条件语句有表达式并且结果表达式， 重置
                if (!CollectionUtils.isEmpty(conditionExpression.getExpressions())
                        && Objects.isNull(conditionExpression.getCondition())) {
                    // At the top level this flushes statements written before a keyword, for
                    // example a variable definition ahead of the first IF, as their own
                    // keyword-less segment.
                    expressionList.add(conditionExpression);

                }
                if (ConditionEnum.IF == conditionEnum) {
                    // Only IF raises the depth. ELSEIF, THEN and ELSE continue the current chain,
                    // and ENDIF lowers the depth in the branch above.
                    ifConditionNode = node;
                    complex++;
                }
                // 非递归调不处理 ELSEIF
                if (ConditionEnum.ELSEIF == conditionEnum && !isOutermost && complex == 0) {
                    // In a nested call, an ELSEIF at depth 0 ends the THEN body being collected
                    // and is left for the caller, just as THEN, ELSE and ENDIF are.
                    break;
                }
                conditionExpression = new ConditionExpression(node);
                conditionExpression.setConditionEnum(conditionEnum);
                // Keyword segments go into the result list at once, in source order; the nodes
                // after the keyword are added to this same object on later iterations.
                expressionList.add(conditionExpression);
            } else {
                // Non-keyword nodes are appended to whichever segment is current, so an IF segment
                // collects its condition and a keyword-less segment collects plain statements.
                conditionExpression.addExpression(node);
            }

            // 如果表达式，标记为结果表达式
            if (FormulaUtils.isResultKey(node.getNodeText())) {
                // Marks the segment that is current after this node was handled as one containing
                // a RESULT statement.
                conditionExpression.setIsResult(Boolean.TRUE);
            }
            index++;
        }


        // Raised only when this call ended with IFs still open. The reported position is the last
        // IF seen at this level, as in 'IF a THEN RESULT = 1' with no ENDIF.
        if (complex > 0 && ifConditionNode != null) {
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，“IF”缺少与之匹配的“ENDIF”。",
                    "FormulaParseHelper_49", SYSTEMTYPE);
            throw new KDBizException(
                    MessageFormat.format(errorMsg, ifConditionNode.getLineIndex() + 1,
                            ifConditionNode.getStartColumnIndex() + 1));
        }

        // 将最后一段结果表达式条件语句中。
        // 如果是递归一定在遇到关键字时终止循环。除非整个公式没有关键字，或者缺元素
        // 当到达外层后，将会到循环终止点。 如果只有一个结果表达是就会缺少识别的条件语句表达式
        if (isOutermost && !CollectionUtils.isEmpty(conditionExpression.getExpressions())) {
            // Only the outermost call keeps trailing plain nodes here. A nested call flushes its
            // body when the closing keyword stops the scan, and a whole formula with no keywords
            // becomes this single segment.
            expressionList.add(conditionExpression);
        }
        return expressionList;

    }

    /***
     * 获取相关未处理的条件语句的表达式数量
     * @param conditionExpressionList 未处理的条件语句列表
     * @return 表达式数量
     */
    private int getExpressionNodesCount(List<ConditionExpression> conditionExpressionList) {
        // Counts the non-keyword nodes that the child call consumed: each segment's own nodes
        // plus, recursively, the nodes of its nested children. An empty list counts 0.
        if (CollectionUtils.isEmpty(conditionExpressionList)) {
            return 0;
        }
        int count = conditionExpressionList.stream()
                .filter(exp -> !CollectionUtils.isEmpty(exp.getChildConditionExpressionList()))
                .mapToInt(exp -> getExpressionNodesCount(exp.getChildConditionExpressionList())).sum();

        return count + conditionExpressionList.stream()
                .mapToInt(exp -> exp.getExpressions().size()).sum();
    }

    /***
     * 当前条件语句元素的个数 IF THEN ELSEIF ELSE ENDIF 因为ENDIF被之前处理所以跳过数量为6，2，或者2，3，3，2,
     * 6，5，4，3，2,其中start 为当前语句
     * @param conditionExpressionList 条件语句
     * @return 包含条件关键的个数
     */
    private int getCurrentConditionExpressionNodesCount(
            List<ConditionExpression> conditionExpressionList) {
        // Each keyword segment stands for exactly one consumed keyword node. This count, plus the
        // node count, plus one for the THEN or ELSE itself, gives the distance the caller must
        // skip.
        if (CollectionUtils.isEmpty(conditionExpressionList)) {
            return 0;
        }
        return (int) conditionExpressionList.stream().filter(exp -> Objects.nonNull(exp.getCondition()))
                .count();
    }

    /**
     * 减本条件语句之下的子条件语句的条件节点属性及表达式位置得到实际的子条件段落
     *
     *
     * @param parentConditionExp       父条件语作为父节点的条件语句
     * @param childConditionExpressions 子条件段落列表
     */
    private List<ConditionExpression> getActualChildAndSetExpressions(
            ConditionExpression parentConditionExp,
            List<ConditionExpression> childConditionExpressions) {
        // When nothing was parsed after the keyword, the parent segment stays empty, and
        // transferExp later reports a keyword that lacks an expression.
        if (CollectionUtils.isEmpty(childConditionExpressions)) {
            return childConditionExpressions;
        }
        int index = 0;
        for (ConditionExpression childExp : childConditionExpressions) {
            // Plain child segments are merged into the parent's node list in order, so a THEN body
            // with no nested IF ends up as ordinary nodes of the THEN segment.
            if (Objects.isNull(childExp.getCondition())) {
                childExp.getExpressions().forEach(parentConditionExp::addExpression);
            } else {
                OriginalNode node = new OriginalNode();
                // Each nested keyword segment is replaced in the parent by a placeholder numbered
                // by its position among the keyword children only. For example, the ENDIF of a
                // nested IF/THEN/ENDIF gets suffix 2; getExpression reads the number back to fetch
                // that child.
                node.setNodeText(CONDITION_EXP_PLACEHOLDER + index);
                parentConditionExp.addExpression(node);
                index++;
            }
        }
        // The returned list holds the keyword children in the same order as the numbering above,
        // so placeholder n always refers to element n.
        return childConditionExpressions.stream()
                .filter(childExp -> Objects.nonNull(childExp.getCondition())).collect(Collectors.toList());
    }

    /**
     * 解析条件表达式
     *
     * @param conditionExpression
     *            当前条件语句对象
     * @param formula
     *            公式数据
     * @return 解析后表达式
     */
    private List<Expression> getExpression(ConditionExpression conditionExpression,
                                           List<OriginalNode> nodeList, FormulaInfo formula)
            throws KDBizException {
        // The method's result, with one Expression per finished run.
        List<Expression> expList = new ArrayList<>(10);
        // Finished runs of expressions. A new run starts at an assignment target or a variable
        // definition, and each nested condition forms its own one-element run, so each run becomes
        // one statement or operand group.
        List<List<Expression>> expressionLists = new ArrayList<>(10);
        // The run being built. It is copied into expressionLists whenever a run boundary is met,
        // and it is added as-is after the last node.
        List<Expression> expressionList = new ArrayList<>(10);

        // 条件类型
        ConditionEnum conditionEnum = conditionExpression.getConditionEnum();
        int index = 0;
        Expression expression;
        // 表达式节点长度
        int length = nodeList.size();
        // Holds the category of the last token (otherType, assType or operatorType) for
        // checkIsSameExpressType, which rejects two adjacent non-operator tokens of the same
        // category.
        String previousType = null;
        String errorMsg = null;
        // 临时结果Map
        Map<String, Object> tempResultMap = null;
        // 定义变量时的数据类型
        OriginalNode tempDataTypeNode = null;
        // Once a data-type keyword sets tempDataTypeNode, it stays set for the rest of this call,
        // and it decides below whether a variable node is being defined or read.
        while (index < length) {
            OriginalNode node = nodeList.get(index);

            String nextNodeText = null;
            String preNodeText = null;
            // The neighbour texts are needed because whether an SP or VR node is an assignment
            // target depends on the next node, and for VR on the previous node too; both stay null
            // at the ends of the list.
            if (index + 1 < length) {
                nextNodeText = nodeList.get(index + 1).getNodeText();
            }
            if (index > 0) {
                preNodeText = nodeList.get(index - 1).getNodeText();
            }

            // Function call. The bracketed name is looked up in the formula's function map, the
            // whole call with its parentheses and arguments becomes one FunExpression, and the
            // loop resumes after the closing parenthesis.
            if (FormulaUtils.isFunction(node.getNodeText())) {
                // 获取函数信息
                tempResultMap = formula.getFcMap()
                        .get(FormulaUtils.subStringNodetext(node.getNodeText()));
                // 函数存在时
                if (null == tempResultMap) {
                    errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]不存在。",
                            "FormulaParseHelper_31", SYSTEMTYPE);
                    throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
                            node.getStartColumnIndex() + 1,
                            FormulaUtils.subStringNodetext(node.getNodeText())));
                }
                // The category check uses the function node itself, so two calls written with
                // nothing between them fail at the second function name.
                previousType = checkIsSameExpressType(previousType, "otherType", node);
                // 将函数的唯一编号放入到公式的函数集合中
                String uniqueCode = (String) tempResultMap.get("uniquecode");
                // Every function used is recorded on the formula, and the node's unique key
                // becomes 'FC[' + code + ']'.
                formula.addFcUniqueCode(uniqueCode);
                // 将函数安唯一编号，格式化指定格式
                node.setUniqueKey("FC[" + uniqueCode + "]");
                FunExpression expression2 = null;
                // These two function codes get an OutputFunExpression and every other function a
                // plain FunExpression; both carry the function's info map for the later compile
                // step.
                if ("FC_4070_S".equals(uniqueCode) || "FC_4050_S".equals(uniqueCode)) {
                    expression2 = new OutputFunExpression(node);
                } else {
                    expression2 = new FunExpression(node);
                }
                expression2.setFuncInfoMap(tempResultMap);
                // 获取函数表达式
                int tmpEndIndex = getFunctionExpression(expression2, nodeList, index, formula);
                expressionList.add(expression2);
                index = tmpEndIndex + 1;
            }
            // 判断是否离开段落
            else if (FormulaUtils.isExitKey(node.getNodeText())) {
                ExitExpression expression1 = new ExitExpression(node);
                expressionList.add(expression1);
                node.setUniqueKey(FormulaKeyEnum.EXIT.getCode());
                index++;
            }

            // 判断数据分级
            else if (FormulaUtils.isDataGrade(node.getNodeText())) {
                String gradeName = FormulaUtils.subStringNodetext(node.getNodeText());
                tempResultMap = getDataGradeMap(index, nodeList, formula.getDmMap(), gradeName);
                if (null == tempResultMap) {
                    errorMsg = ResManager.loadKDString("第{0}行，第{1}列，数据分级项目[{2}]不存在。",
                            "FormulaParseHelper_41", SYSTEMTYPE);
                    throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
                            node.getStartColumnIndex() + 1,
                            FormulaUtils.subStringNodetext(node.getNodeText())));
                }
                previousType = checkIsSameExpressType(previousType, "otherType", node);

                // 记录数据分级的唯一编码
                formula.addDmUniqueCode("BR_" + tempResultMap.get("gradeNumber"));
                // 获取数据分级表达式
                DataGradeExpression expression1 = new DataGradeExpression(node);
                expression1.setDMInfoMap(tempResultMap);
                // 将函数安唯一编号，格式化指定格式
                node.setUniqueKey("BR[" + tempResultMap.get("uniquecode") + "]");
                // Like a function, the whole grade call is consumed, and the loop resumes after
                // its closing parenthesis.
                int tmpEndIndex =
                        getDataGradeExpression(expression1, nodeList, index, formula, gradeName);
                expressionList.add(expression1);
                index = tmpEndIndex + 1;

            }
            // 薪酬项目
            else if (FormulaUtils.isSalaryItem(node.getNodeText())) {
                checkItemAndAddItemExpression(node, "SL", formula, expressionList);
                previousType = checkIsSameExpressType(previousType, "otherType", node);
                index++;
            }
            // 取数项目
            else if (FormulaUtils.isFTItem(node.getNodeText())) {
                checkItemAndAddItemExpression(node, "FT", formula, expressionList);
                previousType = checkIsSameExpressType(previousType, "otherType", node);
                index++;
            }
            // 业务项目
            else if (FormulaUtils.isBSItem(node.getNodeText())) {
                checkItemAndAddItemExpression(node, "BS", formula, expressionList);
                previousType = checkIsSameExpressType(previousType, "otherType", node);
                index++;
            }
            // 结果表达式中支持项目赋值 ( 商保不计税项目 = 薪资项目 * 2 ) 获取表达式，并赋值到对应结果中
            else if (FormulaUtils.isOutputCondition(conditionEnum)
                    && FormulaUtils.isSPAssignmentKey(node.getNodeText(), nextNodeText)) {
                if (expressionList.size() > 0) {
                    List<Expression> tempExpList = new ArrayList<>(expressionList);
                    expressionLists.add(tempExpList);
                    expressionList.clear();
                }
                // false turns the node into an AssExpression, the left side of an assignment; its
                // code goes into the formula's SP set through addUniqueCodeByItemType.
                checkAssItemAndAddAssExpression(node, formula, expressionList, false);

                previousType = checkIsSameExpressType(previousType, "assType", node);

                // Stores the SP item's data type under its unique code so that
                // addSPItemOrVRItemCode can emit a typed declaration for it at the top of the
                // script.
                addSpItemInfoToMap(node, formula);

                index++;
            }

            // 获取支持项目表达式
            else if (FormulaUtils.isSPItem(node.getNodeText())) {
                checkAssItemAndAddAssExpression(node, formula, expressionList, true);
                previousType = checkIsSameExpressType(previousType, "assType", node);

                addSpItemInfoToMap(node, formula);

                index++;
            }
            // 获取累加器表达式
            else if (FormulaUtils.isAcc(node.getNodeText())) {
                checkItemAndAddItemExpression(node, "AC", formula, expressionList);
                previousType = checkIsSameExpressType(previousType, "otherType", node);
                index++;
            }

            // 字符串
            else if (FormulaUtils.isString(node.getNodeText())) {
                // Strings, operators, numbers and NULL become leaf expressions. Their unique key
                // is the formatted text when there is one, else the raw text; numbers always use
                // the raw text, and NULL uses the NULL code.
                previousType = checkIsSameExpressType(previousType, "otherType", node);
                expressionList.add(new StrExpression(node));
                node.setUniqueKey(
                        node.getFormatNodeText() == null ? node.getNodeText() : node.getFormatNodeText());
                index++;
            }
            // 操作符
            else if (FormulaUtils.isOperation(node.getNodeText())) {
                // Operators are the only category allowed to repeat, so '1 * - 2' passes here,
                // although the same tokens are rejected inside a function argument.
                previousType = checkIsSameExpressType(previousType, "operatorType", node);
                expressionList.add(new OperatorExpression(node));
                node.setUniqueKey(
                        node.getFormatNodeText() == null ? node.getNodeText() : node.getFormatNodeText());
                index++;
            }
            // 数值
            else if (FormulaUtils.isNumber(node.getNodeText())) {
                previousType = checkIsSameExpressType(previousType, "otherType", node);
                expressionList.add(new NumExpression(node));
                node.setUniqueKey(node.getNodeText());
                index++;
            }
            // NULL
            else if (FormulaUtils.isNullKey(node.getNodeText())) {
                previousType = checkIsSameExpressType(previousType, "otherType", node);
                expressionList.add(new NullExpression(node));
                node.setUniqueKey(FormulaKeyEnum.NULL.getCode());
                index++;
            }
            // 存在复杂表达式节点
            else if (isChildConditionKey(node.getNodeText())) {
                // Placeholder for a nested IF block. The number after the prefix picks the child
                // segment, so suffix 1 selects the second keyword child; it is added as a
                // one-element run, and getResultExpression later recurses into it.
                List<ConditionExpression> childConditionExpressionList =
                        conditionExpression.getChildConditionExpressionList();
                int tempIndex =
                        Integer.parseInt(node.getNodeText().replace(CONDITION_EXP_PLACEHOLDER, ""));
                // A placeholder number at or beyond the count of keyword children stops parsing
                // with a generic error.
                if (childConditionExpressionList.size() <= tempIndex) {
                    // 条件语句表达式错误，查看逻辑是否有问题
                    errorMsg = ResManager.loadKDString("复杂条件表达式解析失败。", "FormulaParseHelper_29",
                            SYSTEMTYPE);
                    throw new KDBizException(errorMsg);
                }

                List<Expression> childConditionKeyList = new ArrayList<>(1);
                childConditionKeyList.add(childConditionExpressionList.get(tempIndex));
                expressionLists.add(childConditionKeyList);

                index++;
            }
            // 定义临时变量
            else if (FormulaUtils.isTempVariableDataType(node.getNodeText())) {
                // A data-type keyword, which declares a temporary variable, is allowed only in
                // keyword-less segments; checkTempVariable throws otherwise. The current run is
                // closed so that the declaration starts its own.
                checkTempVariable(node, conditionExpression.getConditionEnum());
                if (expressionList.size() > 0) {
                    List<Expression> tempVariableExpList = new ArrayList<>();
                    tempVariableExpList.addAll(expressionList);
                    expressionLists.add(tempVariableExpList);
                    expressionList.clear();
                }
                // 拿其他节点时直接用NodeText
                node.setUniqueKey(
                        node.getFormatNodeText() == null ? node.getNodeText() : node.getFormatNodeText());
                // Kept so that the variable name which follows is registered with this data type
                // by checkVrItemAndAddItemData.
                tempDataTypeNode = node;
                index++;
            }
            // 赋值临时变量，
            else if (FormulaUtils.isOutputCondition(conditionEnum)
                    && FormulaUtils.isVRAssignmentKey(node.getNodeText(), nextNodeText, preNodeText)) {
                // A VR node followed by an assignment in an output segment is an assignment
                // target. Like SP targets, it closes the current run first and becomes an
                // AssExpression.
                if (expressionList.size() > 0) {
                    List<Expression> tempVariableExpList = new ArrayList<>();
                    tempVariableExpList.addAll(expressionList);
                    expressionLists.add(tempVariableExpList);
                    expressionList.clear();
                }

                // 检查临时变量，并加入表达式中
                checkVrItemAndAddExpression(node, formula, expressionList, false);
                previousType = checkIsSameExpressType(previousType, "assType", node);
                // 将函数安唯一编号，格式化指定格式
                node.setUniqueKey(
                        node.getFormatNodeText() == null ? node.getNodeText() : node.getFormatNodeText());
                index++;
            }

            // 临时变量
            else if (FormulaUtils.isVRItem(node.getNodeText())) {
                // Registers the variable only when a data-type keyword has been seen and the
                // previous node is empty or a data-type keyword. So 'NUM VR[x]' defines x, while a
                // later reference to VR[x] does not.
                checkVrItemAndAddItemData(tempDataTypeNode, node, formula, preNodeText);
                // The variable becomes a plain read only if no data-type keyword has appeared in
                // this node list. After one has, it is built as an AssExpression, matching a
                // definition such as 'NUM VR[x] = 1'.
                checkVrItemAndAddExpression(node, formula, expressionList, tempDataTypeNode == null);
                previousType = checkIsSameExpressType(previousType, "assType", node);
                // 将函数安唯一编号，格式化指定格式
                node.setUniqueKey(
                        node.getFormatNodeText() == null ? node.getNodeText() : node.getFormatNodeText());
                index++;
            } else if (!FormulaUtils.isOutputCondition(conditionEnum)
                    && FormulaUtils.isResultKey(node.getNodeText())) {
                // RESULT inside an IF or ELSEIF condition is rejected with its position. In output
                // segments, transferExp always starts a statement at RESULT and strips 'RESULT ='
                // before parsing.
                errorMsg = ResManager.loadKDString(
                        "第{0}行，第{1}列，关键字“{2}”位置不对，条件关键字后面不能是结果表达式。",
                        "FormulaParseHelper_4", SYSTEMTYPE);
                throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
                        node.getStartColumnIndex() + 1, node.getNodeText()));
            }
            else {
                // 判断节点是否是在使用未定义的临时变量
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，存在未定义的关键字“{2}”。",
                        "FormulaParseHelper_0", SYSTEMTYPE);
                // Anything not recognized, such as a variable that was never defined, stops
                // parsing and reports its text and position.
                throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
                        node.getStartColumnIndex() + 1, node.getNodeText()));
            }

            // The open run is closed once the last node is consumed. An empty run is dropped, as
            // when the list ends with a nested-condition placeholder.
            if (index == length && expressionList.size() > 0) {
                expressionLists.add(expressionList);
            }
        }

        expression = null;
        // Each run becomes one Expression: a single element is used directly and several are
        // wrapped in a CalExpression. For example, the run [item, +, 1] becomes one CalExpression
        // with three parameters.
        for (List<Expression> tempExpressionList : expressionLists) {
            // 将计算表达式加入表达式列表中
            if (tempExpressionList.size() == 1) {
                expression = tempExpressionList.get(0);
            } else {
                CalExpression calExp = new CalExpression();
                calExp.setParameter(tempExpressionList);
                expression = calExp;
            }
            expList.add(expression);
        }
        return expList;
    }

    /**
     * 定义变量的语句中不允许出现在IF / ELSEIF等判断语句中
     * 
     * @param node 定义变量数据类型所在的节点
     * @param conditionEnum 当前语句所在条件语句
     */
    private void checkTempVariable(OriginalNode node, ConditionEnum conditionEnum) {
        // A null enum means a keyword-less top-level segment, the only place where definitions may
        // appear; any keyword, THEN and ELSE included, leads to the error below.
        if (conditionEnum == null) {
            return;
        }
        String errorMsg =
            ResManager.loadKDString("第{0}行，第{1}列，定义变量数据类型[{2}]位置不对。定义变量语句只能放在公式开头，不能在条件语句中定义变量。",
                "FormulaParseHelper_50", SYSTEMTYPE);
        throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
            node.getStartColumnIndex() + 1, node.getNodeText()));
    }

    /**
     * 将临时变量保存到公式信息中。
     *
     * @param tempDataTypeNode 临时存放数据类型的节点，如果不为空才执行保存
     * @param node 临时变量名称所在的节点
     * @param formula 公式数据
     * @param preNodeText 前一个节点的值，为空或是临时变量数据类型关键字时才执行保存
     */
    private void checkVrItemAndAddItemData(OriginalNode tempDataTypeNode, OriginalNode node,
        FormulaInfo formula, String preNodeText) {
        // Nothing is registered when no data-type keyword has been seen, so the VR node is then
        // only a reference that must already exist in the variable map.
        if (tempDataTypeNode == null) {
            return;
        }
        // 如果上一个节点不是临时变量数据类型关键字就直接返回
        if (SWCStringUtils.isNotEmpty(preNodeText) && !FormulaUtils.isTempVariableDataType(preNodeText)) {
            // Only the node right after the data-type keyword is a definition; other VR nodes in
            // the same statement, such as those on the right of '=', are references.
            return;
        }
        String nodeText = FormulaUtils.subStringNodetext(node.getNodeText());
        // A name may be defined only once per formula; a second definition of the same name fails
        // here.
        if (formula.getVrItemMap().containsKey(nodeText)) {
            String errorMsg = ResManager.loadKDString(
                "第{0}行，第{1}列，临时变量[{2}]重复，同一个公式中定义的变量名称不能相同。", "FormulaParseHelper_43",
                SYSTEMTYPE);
            throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
                node.getStartColumnIndex() + 1, nodeText));
        }
        Map<String, Object> vrDataMap = new HashMap<>(3);
        // Codes are numbered by how many variables were registered before, so the first defined
        // variable gets vrItem_0, the second vrItem_1, and so on.
        String uniqueCode = VRITEM_NAME + formula.getVrUniqueCodeSet().size();
        vrDataMap.put("uniquecode", uniqueCode);
        vrDataMap.put("name", nodeText);
        vrDataMap.put("datatype", tempDataTypeNode.getNodeText());
        // 将变量保存在集合中
        formula.addVrUniqueCode(uniqueCode);
        formula.addVRItemDataToMap(nodeText, vrDataMap);
        // Keeps the declared data-type text for this code, so that the declaration emitted at the
        // top of the script uses the matching Java type.
        spAndVrItemInfoMap.put(uniqueCode, tempDataTypeNode.getNodeText());
    }

    /**
     * 临时变量节点进行校验并形成表达式
     *
     * @param node 临时变量节点
     * @param formula 公式数据
     * @param expressionList 当前表达式链表
     * @param isResult 是否返回表达式
     */
    private void checkVrItemAndAddExpression(OriginalNode node, FormulaInfo formula,
                                                List<Expression> expressionList, boolean isResult) {
        // 获取变量名称
        String nodeText = FormulaUtils.subStringNodetext(node.getNodeText());

        // 获取临时变量信息
        Map<String, Object> tempResultMap = getResultMapByItemType("VR", formula, nodeText);
        // 临时变量是否存在
        if (null == tempResultMap) {
            // The lookup is by name in the formula's variable map, so a variable used before its
            // definition statement is reported as undefined.
            throw new KDBizException(MessageFormat.format(getItemIsNotExistMsg("VR"),
                    node.getLineIndex() + 1, node.getStartColumnIndex() + 1, nodeText));
        }

        // Reads become ItemExpressions, and the assignment target becomes an AssExpression built
        // with the ASS node type.
        if (isResult) {
            ItemExpression vrExpression = new ItemExpression(node);
            vrExpression.setItemType("VR");
            vrExpression.setItemInfoMap(tempResultMap);
            expressionList.add(vrExpression);
        } else { // 走else代表赋值左边的临时变量，这里把它当作赋值表达式
            AssExpression assExpression = new AssExpression(ExpressionNodeTypeEnum.ASS, node);
            assExpression.setItemInfoMap(tempResultMap);
            assExpression.setItemType("VR");
            expressionList.add(assExpression);
        }
    }

    /**
     * Looks up the SP item by its bracketed name and records its data type under its unique code.
     * Callers run this only after the item was found, so the info map exists.
     */
    private void addSpItemInfoToMap(OriginalNode node, FormulaInfo formula) {
        // 获取项目名称
        String nodeText = FormulaUtils.subStringNodetext(node.getNodeText());
        // 获取支持项目信息
        Map<String, Object> itemInfoMap = formula.getSpItemMap().get(nodeText);
        // 获取支持项目的唯一编码
        String uniqueCode = MapUtils.getString(itemInfoMap, "uniquecode");
        // 获取支持项目的数据类型
        String dataTypeStr = MapUtils.getString(itemInfoMap, "datatype");
        spAndVrItemInfoMap.put(uniqueCode, dataTypeStr);
    }

    /**
     * 支持项目节点进行校验并形成表达式
     *
     * @param node 支持项目节点
     * @param formula 公式数据
     * @param expressionList 当前表达式链表
     * @param isResult 是否返回表达式
     * @throws KDBizException 异常信息
     */
    private void checkAssItemAndAddAssExpression(OriginalNode node, FormulaInfo formula,
                                                 List<Expression> expressionList, boolean isResult)
            throws KDBizException {
        // 获取项目名称
        String nodeText = FormulaUtils.subStringNodetext(node.getNodeText());

        // 获取支持项目信息
        Map<String, Object> tempResultMap = getResultMapByItemType("SP", formula, nodeText);

        // 支持项目是否存在
        if (null == tempResultMap) {
            throw new KDBizException(MessageFormat.format(getItemIsNotExistMsg("SP"),
                    node.getLineIndex() + 1, node.getStartColumnIndex() + 1, nodeText));
        }
        // 将函数安唯一编号，格式化指定格式
        node.setUniqueKey("SP[" + tempResultMap.get("uniquecode") + "]");
        // Both reads and assignments key the node as 'SP[' + code + ']', and both record the code
        // in the formula's SP set, either directly here or through addUniqueCodeByItemType.
        if (isResult) {
            ItemExpression salaryItemExpression = new ItemExpression(node);
            salaryItemExpression.setItemInfoMap(tempResultMap);
            salaryItemExpression.setItemType("SP");
            expressionList.add(salaryItemExpression);
            formula.addSpUniqueCode((String) tempResultMap.get("uniquecode"));
        } else {
            AssExpression assExpression = new AssExpression(node);
            assExpression.setItemInfoMap(tempResultMap);
            assExpression.setItemType("SP");
            expressionList.add(assExpression);
            // 记录支持项目编码，生成代码时据此添加支持项目的定义
            addUniqueCodeByItemType(tempResultMap, "SP", formula);
        }

    }

    /**
     * 薪酬项目节点进行校验并形成表达式
     * 
     * @param node 薪酬项目节点
     * @param formula 公式数据
     * @param itemType 公式的类型，例如薪酬项目、业务项目等
     * @param expressionList 公式节点表达式集合
     * @throws KDBizException 异常信息
     */
    private void checkItemAndAddItemExpression(OriginalNode node, String itemType,
        FormulaInfo formula, List<Expression> expressionList) throws KDBizException {
        // 获取项目名称
        String bsPropItemName = null;
        String bsPropName = null;
        // 获取项目名称
        String nodeText;
        // A business-object property node is split at '.'. The first part names the business item,
        // and the second has its first and last character dropped to give the property name; the
        // two joined by '_@_' form the key in the property map.
        if (node.isBsPropItemNode()) {
            String[] itemArr = node.getNodeText().split("\\.");
            nodeText = FormulaUtils.subStringNodetext(itemArr[0]);
            bsPropName = itemArr[1].substring(1, itemArr[1].length() - 1);
            // 业务对象属性mapKey（“bs_XXXX_”+“@”+属性标识）
            bsPropItemName = nodeText + "_@_" + bsPropName;
        } else {
            nodeText = FormulaUtils.subStringNodetext(node.getNodeText());
        }

        // 获取薪酬项目信息
        Map<String, Object> tempResultMap = getResultMapByItemType(itemType, formula, nodeText);
        // 薪酬项目是否存在
        if (null == tempResultMap) {
            throw new KDBizException(MessageFormat.format(getItemIsNotExistMsg(itemType),
                node.getLineIndex() + 1, node.getStartColumnIndex() + 1, nodeText));
        }
        // The business item itself must exist first, and only then is its info replaced by the
        // property's info, so an unknown item and an unknown property give different errors.
        if (node.isBsPropItemNode()) {
            tempResultMap = getResultMapByItemType("bspropitemkey", formula, bsPropItemName);
            if (null == tempResultMap) {
                throw new KDBizException(
                    MessageFormat.format(
                        ResManager.loadKDString("第{0}行，第{1}列，业务项目[{2}]的属性“{3}”不存在。",
                            "FormulaParseHelper_66", SYSTEMTYPE),
                        node.getLineIndex() + 1, node.getStartColumnIndex() + 1, nodeText, bsPropName));
            }
        }

        // 非分摊项目公式，不能使用当前薪酬项目
        if (!formula.isProrateItemFormula() && "SL".equals(itemType)
            && SWCStringUtils.equals(nodeText, formula.getSalaryItem().getName())) {
            // A normal formula may not read its own salary item, compared by name; prorate-item
            // formulas skip this check.
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，薪酬项目[{2}]维护错误，不能使用公式基本信息中的薪酬项目。",
                "FormulaParseHelper_27", SYSTEMTYPE);
            throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
                node.getStartColumnIndex() + 1, nodeText));
        }

        // 将函数安唯一编号，格式化指定格式
        if ("VR".equalsIgnoreCase(itemType)) {
            // VR nodes, which reach here from function arguments, keep their text as key. Property
            // nodes get itemType + '[item code]' + the FULLSTOP alias + '[property code]', and
            // every other item gets itemType + '[code]'.
            node.setUniqueKey(
                node.getFormatNodeText() == null ? node.getNodeText() : node.getFormatNodeText());
        } else if (node.isBsPropItemNode()) {
            node.setUniqueKey(itemType + "[" + tempResultMap.get("bizItemUiqueCode") + "]"
                + OperatorEnum.FULLSTOP.getAlias() + "[" + tempResultMap.get("uniquecode") + "]");
        } else {
            node.setUniqueKey(itemType + "[" + tempResultMap.get("uniquecode") + "]");
        }

        ItemExpression itemExpression = new ItemExpression(node);
        itemExpression.setItemInfoMap(tempResultMap);
        itemExpression.setItemType(itemType);
        expressionList.add(itemExpression);
        // Property nodes record both the owning business item code and the property code; other
        // nodes record their code in the set for their type, and VR adds nothing there.
        if (node.isBsPropItemNode()) {
            addUniqueCodeByItemType(tempResultMap, "bspropitemkey", formula);
        } else {
            addUniqueCodeByItemType(tempResultMap, itemType, formula);
        }
    }

    /**
     * Maps an item type to its localized not-found message, whose placeholders are row, column and
     * name; a type outside the six cases yields null.
     */
    private String getItemIsNotExistMsg(String itemType) {
        String errorMsg = null;
        switch (itemType) {
            case "SL":
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，薪酬项目[{2}]不存在。",
                    "FormulaParseHelper_32", SYSTEMTYPE);
                break;
            case "BS":
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，业务项目[{2}]不存在。",
                    "FormulaParseHelper_34", SYSTEMTYPE);
                break;
            case "SP":
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，支持项目[{2}]不存在。",
                    "FormulaParseHelper_36", SYSTEMTYPE);
                break;
            case "AC":
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，累加器[{2}]不存在。",
                    "FormulaParseHelper_54", SYSTEMTYPE);
                break;
            case "VR":
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，临时变量[{2}]未定义。",
                    "FormulaParseHelper_40", SYSTEMTYPE);
                break;
            case "FT":
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，取数项目[{2}]未定义。",
                    "FormulaParseHelper_47", SYSTEMTYPE);
                break;
            default:
                break;
        }
        return errorMsg;
    }

    /**
     * 将当前节点的唯一编码加入到公式信息对象集合中
     *
     * @param resultMap 项目信息
     * @param itemType 项目类型
     * @param formula 公式数据
     */
    private void addUniqueCodeByItemType(Map<String, Object> resultMap, String itemType,
        FormulaInfo formula) {
        // Routes the item's unique code into the FormulaInfo set for its type. VR and unknown
        // types fall through to default and add nothing; variable codes are added when variables
        // are defined.
        switch (itemType) {
            case "BS":
                formula.addBsUniqueCode((String) resultMap.get("uniquecode"));
                break;
            case "SL":
                formula.addSlUniqueCode((String) resultMap.get("uniquecode"));
                break;
            case "SP":
                formula.addSpUniqueCode((String) resultMap.get("uniquecode"));
                break;
            case "AC":
                formula.addAcUniqueCode((String) resultMap.get("uniquecode"));
                break;
            case "FT":
                formula.addFtUniqueCode((String) resultMap.get("uniquecode"));
                break;
            case "bspropitemkey":
                // 业务对象属性反写至当前薪酬项目所依靠业务对象项目中
                formula.addBsUniqueCode((String) resultMap.get("bizItemUiqueCode"));
                formula.addBspUniqueCode((String) resultMap.get("uniquecode"));
                break;
            default:
                break;
        }
    }

    /**
     * 获取项目的信息
     * 
     * @param itemType 项目类型
     * @param formula 公式数据
     * @param nodeText 项目名称
     * @return 当前节点项目的信息
     */
    private Map<String, Object> getResultMapByItemType(String itemType, FormulaInfo formula,
        String nodeText) {
        // Returns the info map for a name from the FormulaInfo map that matches the type, or null
        // when the name or the type is unknown; callers turn null into a not-found error with a
        // position.
        Map<String, Object> resultMap = null;
        switch (itemType) {
            case "SL":
                resultMap = formula.getSlItemMap().get(nodeText);
                break;
            case "BS":
                resultMap = formula.getBsItemMap().get(nodeText);
                break;
            case "SP":
                resultMap = formula.getSpItemMap().get(nodeText);
                break;
            case "AC":
                resultMap = formula.getAcMap().get(nodeText);
                break;
            case "VR":
                resultMap = formula.getVrItemMap().get(nodeText);
                break;
            case "FT":
                resultMap = formula.getFtMap().get(nodeText);
                break;
            case "bspropitemkey":
                resultMap = formula.getBsPropItemMap().get(nodeText);
                break;
            default:
                break;
        }
        return resultMap;
    }

    /**
     * 检查相邻表达式是否是同类型的表达式
     * 
     * @param previousType 相邻表达式类型
     * @param currentType 当前表达式类型
     * @param node 当前节点信息
     * @return 当前节点类型
     * @throws KDBizException 类型不同时不做返回
     */
    private String checkIsSameExpressType(String previousType, String currentType, OriginalNode node)
        throws KDBizException {
        String errorMsg;
        // The first token of a list has nothing before it to compare with, so it is always
        // accepted.
        if (previousType == null) {
            return currentType;
        }
        // 项目、函数、字符串、数字等关键字不能连续出现，中间必须有其他类型。
        // 例外：运算符号允许连续多个出现，例如：*-+
        if (SWCStringUtils.equals(previousType, currentType)
            && !SWCStringUtils.equals("operatorType", previousType)) {
            // Neighbours of the same category fail unless both are operators. An item directly
            // followed by a number fails because otherType appears twice, while 'item + 2'
            // alternates categories; otherType next to assType is not caught here.
            errorMsg = ResManager.loadKDString(
                "第{0}行，第{1}列，关键字“{2}”维护不正确，项目、函数、字符串、数字、NULL等关键字不能连续出现，中间必须有运算符号、条件关键字。",
                "FormulaParseHelper_14", SYSTEMTYPE);
            throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
                node.getStartColumnIndex() + 1, node.getNodeText()));
        }
        return currentType;
    }

    /**
     * 获取数据分级对象
     * 
     * @param index nodes对应的index 从函数关键字开始
     * @param nodes 节点列表
     * @param dmMap 所有的数据分级对象
     * @return 指定的数据分级对象
     */
    private Map<String, Object> getDataGradeMap(int index, List<OriginalNode> nodes,
        Map<String, Map<String, Object>> dmMap, String gradeName) {
        // With no grade entries at all there is nothing to match, and the caller reports the grade
        // as missing.
        if (CollectionUtils.isEmpty(dmMap)) {
            return null;
        }
        int size = nodes.size();
        OriginalNode resultNode = null;
        int leftParentCount = 0;
        // Skips the grade name node, so the scan starts at its opening parenthesis.
        index++;
        while (index < size) {
            OriginalNode currentNode = nodes.get(index);
            // Counts depth, so that commas and parentheses inside nested calls among the arguments
            // are ignored.
            if (OperatorEnum.LPARENTHESES.getAlias().equals(currentNode.getNodeText())
                || OperatorEnum.LPARENTHESES_CN.getAlias().equals(currentNode.getNodeText())) {
                leftParentCount++;
                index++;
                continue;
            } else if (OperatorEnum.RPARENTHESES.getAlias().equals(currentNode.getNodeText())
                || OperatorEnum.RPARENTHESES_CN.getAlias().equals(currentNode.getNodeText())) {
                // 当处于最外层括号内，并且前两个节点是,符号时，说明当前取到正确的节点
                if (index >= 2 && leftParentCount == 1) {
                    // At depth 1, a ')' two nodes after a comma marks the last argument as a
                    // single node, which selects the grade level. For nodes 'G ( x , L )' at 0 to
                    // 5, ')' is at 5 and the comma at 3, so the result node is L at 4.
                    OriginalNode beforeNode = nodes.get(index - 2);
                    if (OperatorEnum.COMMA.getAlias().equals(beforeNode.getNodeText())
                        || OperatorEnum.COMMA_CN.getAlias().equals(beforeNode.getNodeText())) {
                        resultNode = nodes.get(index - 1);
                        break;
                    }
                }
                // A ')' that does not qualify just closes one level, and the scan goes on.
                leftParentCount--;
            }
            index++;
        }
        if (resultNode == null) {
            return null;
        }
        // Entries are keyed by grade name, '_' and the level text, so name G and level L give
        // 'G_L'. The result is null when no level node was found or the map has no such key.
        return dmMap.get(gradeName + "_" + resultNode.getNodeText());
    }

    /**
     * 获取函数表达式信息
     * 
     * @param expression 函数表达式
     * @param nodes 节点列表
     * @param index 从函数关键字开始，函数名所在的索引
     * @param formula 函数信息对象
     * @return 函数结束位置
     * @throws KDBizException 函数不存在时抛出异常
     */
    private int getFunctionExpression(FunExpression expression, List<OriginalNode> nodes, int index,
        FormulaInfo formula) throws KDBizException {
        OriginalNode function = nodes.get(index);
        index = index + 1;
        int endIndex = 0;

        String errorMsg = null;
        // 缺少左侧括号
        OriginalNode firstNode = index < nodes.size() ? nodes.get(index) : function;

        // 临时结果
        Map<String, Object> temResultMap = null;

        // Accepts the ASCII parenthesis alias or the full-width '（'. When the function name is the
        // last node, firstNode is the name itself, so the missing-parenthesis error points at it.
        if (!OperatorEnum.LPARENTHESES.getAlias().equals(firstNode.getNodeText())
            && !"（".equals(firstNode.getNodeText())) {
            errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]缺少括号。",
                "FormulaParseHelper_3", SYSTEMTYPE);
            throw new KDBizException(MessageFormat.format(errorMsg, firstNode.getLineIndex() + 1,
                firstNode.getStartColumnIndex() + 1, function.getNodeText()));
        }
        // 将左侧括号赋值到函数表达式中
        firstNode.setUniqueKey(OperatorEnum.LPARENTHESES.getAlias());
        // num starts at the first node after '('. After each parameter it lands on a delimiter or
        // past the end, because getParamExp returns the index just before the ',' or ')' where it
        // stopped.
        int num = index + 1;
        int len = nodes.size();
        OriginalNode node;
        while (num < len) {
            node = nodes.get(num);
            // ')' ends the argument list. '( )' with no arguments leaves the parameter list empty,
            // which checkFuncParams then compares with the declared count.
            if (OperatorEnum.RPARENTHESES.getAlias().equals(node.getNodeText())
                || "）".equals(node.getNodeText())) {
                // 函数结束时，并将右侧括号关键字放入
                node.setUniqueKey(OperatorEnum.RPARENTHESES.getAlias());
                break;
            }
            // Each ',' starts the next argument right after it, and the comma's key is normalized
            // to the ASCII alias.
            if (OperatorEnum.COMMA.getAlias().equals(node.getNodeText())
                || "，".equals(node.getNodeText())) {
                node.setUniqueKey(OperatorEnum.COMMA.getAlias());
                // 参数开始，并将逗号关键字放入
                temResultMap = getParamExp(nodes, num + 1, formula, function);
                expression.addParameter((Expression) temResultMap.get(EXPRESSIONFLAG));
                endIndex = (int) temResultMap.get(ENDINDEX);
                num = endIndex + 1;
            } else if (num == index + 1) {
                // 参数开始
                temResultMap = getParamExp(nodes, num, formula, function);
                expression.addParameter((Expression) temResultMap.get(EXPRESSIONFLAG));
                endIndex = (int) temResultMap.get(ENDINDEX);
                num = endIndex + 1;
            } else {
                errorMsg =
                    ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]存在错误的参数[{3}]。",
                        "FormulaParseHelper_1", SYSTEMTYPE);
                throw new KDBizException(MessageFormat.format(errorMsg, function.getLineIndex() + 1,
                    function.getStartColumnIndex() + 1, function.getNodeText(), node.getNodeText()));
            }
        }
        // The loop stops early only on ')', so num < len means a closing parenthesis was found;
        // otherwise the nodes ran out, which is reported below as a missing right parenthesis.
        if (num < len) {
            node = nodes.get(num);
            // 右侧括号必须存在
            if (!OperatorEnum.RPARENTHESES.getAlias().equals(node.getNodeText())
                && !"）".equals(node.getNodeText())) {
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]缺失右括号。",
                    "FormulaParseHelper_2", SYSTEMTYPE);
                throw new KDBizException(MessageFormat.format(errorMsg, function.getLineIndex() + 1,
                    function.getStartColumnIndex() + 1, function.getNodeText()));
            }
            // For 'f ( 1 , 2 )' starting at 0: '(' is at 1, argument 1 ends at 2, ',' is at 3,
            // argument 2 ends at 4, and ')' at 5 is returned.
            endIndex = num;
            checkFuncParams(expression, formula);
        } else {
            errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]缺失右括号。",
                "FormulaParseHelper_2", SYSTEMTYPE);
            throw new KDBizException(MessageFormat.format(errorMsg, function.getLineIndex() + 1,
                function.getStartColumnIndex() + 1, function.getNodeText()));
        }

        return endIndex;
    }

    /**
     * 获取数据分级表达式信息
     * 
     * @param expression 数据分级表达式
     * @param nodes 节点列表
     * @param index 从数据分级关键字开始，分级项目所在的索引
     * @param formula 数据分级信息对象
     * @return 数据分级结束位置
     * @throws KDBizException 数据分级不存在时抛出异常
     */
    private int getDataGradeExpression(DataGradeExpression expression, List<OriginalNode> nodes,
        int index, FormulaInfo formula, String gradeName) throws KDBizException {
        OriginalNode datagrade = nodes.get(index);
        index = index + 1;
        int endIndex = 0;

        String errorMsg = null;
        // 缺少左侧括号
        OriginalNode firstNode = nodes.get(index);

        // 临时结果
        Map<String, Object> temResultMap = null;

        if (!OperatorEnum.LPARENTHESES.getAlias().equals(firstNode.getNodeText())
            && !"（".equals(firstNode.getNodeText())) {
            errorMsg = ResManager.loadKDString("第{0}行，第{1}列，数据分级[{2}]缺少括号。",
                "FormulaParseHelper_42", SYSTEMTYPE);
            throw new KDBizException(MessageFormat.format(errorMsg, firstNode.getLineIndex() + 1,
                firstNode.getStartColumnIndex() + 1, datagrade.getNodeText()));
        }
        // 将左侧括号赋值到函数表达式中
        firstNode.setUniqueKey(OperatorEnum.LPARENTHESES.getAlias());
        int num = index + 1;
        int len = nodes.size();
        OriginalNode node;
        while (num < len) {
            node = nodes.get(num);
            if (node.getNodeText().equals(OperatorEnum.RPARENTHESES.getAlias())
                || "）".equals(node.getNodeText())) {
                // 函数结束时，并将右侧括号关键字放入
                node.setUniqueKey(OperatorEnum.RPARENTHESES.getAlias());
                break;
            }
            if (node.getNodeText().equals(OperatorEnum.COMMA.getAlias())
                || "，".equals(node.getNodeText())) {
                node.setUniqueKey(OperatorEnum.COMMA.getAlias());

                // After a comma, the next node may be the level selector rather than an argument.
                // It is the selector when gradeName + '_' + its text is a key in the grade map and
                // the node after it is ')'.
                OriginalNode nextNode = nodes.get(num + 1);
                // 因为会存在“，”符号类型为中文的情况，运唯一标记更正
                String nextNodeText = nextNode.getNodeText();
                // 判断后一个逗号后是否是“）”，类型是否中文都判断。
                OriginalNode rightLessNode = null;
                if (num + 2 < nodes.size()) {
                    rightLessNode = nodes.get(num + 2);
                }
                // 判断分级项目节点后是否是右括号
                Map<String, Map<String, Object>> allDmInfoMap = formula.getDmMap();
                Map<String, Object> resultMap = allDmInfoMap.get(gradeName + "_" + nextNodeText);

                if (resultMap != null && resultMap.size() > 0 && rightLessNode != null && (rightLessNode.getNodeText()
                    .equals(OperatorEnum.RPARENTHESES.getAlias()) || "）".equals(rightLessNode.getNodeText()))) {
                    nextNode.setUniqueKey(nextNode.getNodeText());
                    rightLessNode.setUniqueKey(OperatorEnum.RPARENTHESES.getAlias());
                    // The selector becomes the grade's result expression, typed by the level's
                    // result value type: text gives a StrExpression, amount and decimal a
                    // NumExpression, and date a DateExpression. Any other type sets no result.
                    String resultValType = (String) resultMap.get("resultValType");
                    // 根据分级项目的结果值类型判断返回值的表达式
                    if (SWCStringUtils.equals(DataGradeValueTypeEnum.TEXT.getCode(), resultValType)) {
                        StrExpression strExpression = new StrExpression(nextNode);
                        expression.setResult(strExpression);

                    } else if (SWCStringUtils.equals(DataGradeValueTypeEnum.AMOUNT.getCode(), resultValType)) {
                        NumExpression numExpression = new NumExpression(nextNode);
                        expression.setResult(numExpression);
                    } else if (SWCStringUtils.equals(DataGradeValueTypeEnum.DECIMAL.getCode(), resultValType)) {
                        NumExpression numExpression = new NumExpression(nextNode);
                        expression.setResult(numExpression);
                    } else if (SWCStringUtils.equals(DataGradeValueTypeEnum.DATE.getCode(), resultValType)) {
                        DateExpression dateExpression = new DateExpression(nextNode);
                        expression.setResult(dateExpression);
                    }
                    // Skips the selector so that num lands on ')', which ends the loop, and the
                    // selector is therefore never counted as a parameter. For example, 'G ( a , L
                    // )' has one parameter and the result L.
                    num = num + 2;

                } else {
                    // 参数开始，并将逗号关键字放入
                    temResultMap = getParamExp(nodes, num + 1, formula, datagrade);
                    expression.addParameter((Expression) temResultMap.get(EXPRESSIONFLAG));
                    endIndex = (int) temResultMap.get(ENDINDEX);
                    num = endIndex + 1;
                }
            } else if (num == index + 1) {
                // 参数开始
                temResultMap = getParamExp(nodes, num, formula, datagrade);
                expression.addParameter((Expression) temResultMap.get(EXPRESSIONFLAG));
                endIndex = (int) temResultMap.get(ENDINDEX);
                num = endIndex + 1;
            } else {
                errorMsg =
                    ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]存在错误的参数[{3}]。",
                        "FormulaParseHelper_1", SYSTEMTYPE);
                throw new KDBizException(MessageFormat.format(errorMsg, datagrade.getLineIndex() + 1,
                    datagrade.getStartColumnIndex() + 1, datagrade.getNodeText(), node.getNodeText()));
            }
        }
        if (num < len) {
            node = nodes.get(num);
            // 右侧括号必须存在
            if (!node.getNodeText().equals(OperatorEnum.RPARENTHESES.getAlias())
                && !OperatorEnum.RPARENTHESES_CN.getAlias().equals(node.getNodeText())) {
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]缺失右括号。",
                    "FormulaParseHelper_2", SYSTEMTYPE);
                throw new KDBizException(MessageFormat.format(errorMsg, datagrade.getLineIndex() + 1,
                    datagrade.getStartColumnIndex() + 1, datagrade.getNodeText()));
            }
            endIndex = num;
            // Compares the argument count, selector excluded, with the number of conditions
            // configured for the grade.
            checkDataGradeParams(expression, formula);
        } else {
            errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]缺失右括号。",
                "FormulaParseHelper_2", SYSTEMTYPE);
            throw new KDBizException(MessageFormat.format(errorMsg, datagrade.getLineIndex() + 1,
                datagrade.getStartColumnIndex() + 1, datagrade.getNodeText()));
        }

        return endIndex;
    }

    /**
     * 判断函数中的参数数量是否正确
     *
     * @param expression 函数表达式
     * @param formula 公式数据
     * @throws KDBizException 函数参数数量不正确时抛出异常
     */
    private void checkFuncParams(FunExpression expression, FormulaInfo formula)
            throws KDBizException {
        // 获取函数
        OriginalNode funcNode = expression.getFunction();
        // 获取参数
        List<Expression> parameters = expression.getParameter();
        Map<String, Map<String, Object>> fcMap = formula.getFcMap();
        // 获取当前函数信息
        Map<String, Object> funcMap =
                fcMap.get(FormulaUtils.subStringNodetext(funcNode.getNodeText()));
        // 获取当前函数所有的参数
        List<Map<String, Object>> paramMap = (List<Map<String, Object>>) funcMap.get("entryentity");
        // 参数是否相等
        String errorMsg;
        // The function's info map lists its declared parameters under 'entryentity', and the count
        // must match exactly; two declared and three written gives a message citing 2 and 3.
        if (parameters.size() != paramMap.size()) {
            errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]的参数有{3}个，维护了{4}个，不正确。",
                    "FormulaParseHelper_17", SYSTEMTYPE);
            throw new KDBizException(MessageFormat.format(errorMsg, funcNode.getLineIndex() + 1,
                    funcNode.getStartColumnIndex() + 1, funcNode.getNodeText(), paramMap.size(),
                    parameters.size()));
        }

    }

    /**
     * 判断数据分级中的参数数量是否正确
     *
     * @param expression 数据分级表达式
     * @param formula 数据分级数据
     * @throws KDBizException 数据分级函数参数数量不正确时抛出异常
     */
    private void checkDataGradeParams(DataGradeExpression expression, FormulaInfo formula)
            throws KDBizException {
        // 获取数据分级
        OriginalNode datagradeNode = expression.getDataGrade();
        // 获取参数
        List<Expression> parameters = expression.getParameter();
        Map<String, Map<String, Object>> dmMap = formula.getDmMap();
        // 参数是否相等
        String errorMsg;
        // 获取当前数据分级条件数量
        int conditionCount =
                getDataGradeConditionCount(dmMap, FormulaUtils.subStringNodetext(datagradeNode.getNodeText()));
        // The expected count comes from getDataGradeConditionCount; the message shows the
        // configured count first and then the written one.
        if (parameters.size() != conditionCount) {
            errorMsg = ResManager.loadKDString("第{0}行，第{1}列，数据分级[{2}]的参数有{3}个，维护了{4}个，不正确。",
                    "FormulaParseHelper_46", SYSTEMTYPE);
            throw new KDBizException(
                    MessageFormat.format(errorMsg, datagradeNode.getLineIndex() + 1,
                            datagradeNode.getStartColumnIndex() + 1, datagradeNode.getNodeText(), conditionCount,
                            parameters.size()));
        }
    }

    /**
     * 在数据分级对象集合中，获取指定的数据分级的条数
     * 
     * @param dmMap 数据分级对象集合
     * @param nodeName 数据分级项目名称
     * @return 当前数据分级对象的条数
     */
    @SuppressWarnings("unchecked")
    private int getDataGradeConditionCount(Map<String, Map<String, Object>> dmMap, String nodeName) {
        // Scans all grade entries for one whose gradeName equals the node's name, and the first
        // with a non-empty conditionList decides. When none has conditions, 0 is returned, so a
        // grade call with any argument then fails the count check.
        for (Map.Entry<String, Map<String, Object>> entry : dmMap.entrySet()) {
            Map<String, Object> resultMap = entry.getValue();
            String gradeName = (String) resultMap.get("gradeName");
            if (SWCStringUtils.equals(nodeName, gradeName)) {
                List<Map<String, Object>> conditionList =
                    (List<Map<String, Object>>) resultMap.get("conditionList");
                if (conditionList != null && conditionList.size() > 0) {
                    return conditionList.size();
                }
            }
        }
        return 0;
    }

    /**
     * 获取函数中的参数表达式
     * 
     * @param nodes 节点列表
     * @param index 从参数第一个节点开始，参数第一个节点所在索引
     * @param formula 公式数据
     * @param function 函数表达式
     * @return 参数表达式及参数结束位置
     * @throws KDBizException 参数不存在时抛出异常
     */
    private Map<String, Object> getParamExp(List<OriginalNode> nodes, int index,
        FormulaInfo formula, OriginalNode function) throws KDBizException {
        // 返回结果
        List<Expression> subExpList = new ArrayList<>(nodes.size());

        int endIndex = 0;
        // 左括号数量
        int lpress = 0;
        // 右括号数量
        int rpress = 0;

        int num = index;

        // 左括号集合
        List<OriginalNode> lParenyhesesList = new ArrayList<>(10);
        Map<String, Object> resultMap;
        String errorMsg = null;
        Map<String, Object> tempResultMap = null;
        int len = nodes.size();
        OriginalNode node;

        String previousType = null;
        while (num < len) {
            node = nodes.get(num);
            // At balanced depth, a ',' or ')' belongs to the enclosing call, so it ends this
            // parameter and is left for the caller. Parentheses inside the parameter are kept as
            // operator expressions.
            if (lpress == rpress
                && (OperatorEnum.RPARENTHESES.getAlias().equals(node.getNodeText())
                    || OperatorEnum.COMMA.getAlias().equals(node.getNodeText())
                    || "）".equals(node.getNodeText()) || "，".equals(node.getNodeText()))) {
                node.setUniqueKey(
                    node.getFormatNodeText() == null ? node.getNodeText() : node.getFormatNodeText());
                break;
            }
            // Opening parentheses are remembered so that an unbalanced one can be reported at its
            // own position.
            if (OperatorEnum.LPARENTHESES.getAlias().equals(node.getNodeText())
                || "（".equals(node.getNodeText())) {
                // 左括号，将其放入左括号集合中
                node.setUniqueKey(OperatorEnum.LPARENTHESES.getAlias());
                lParenyhesesList.add(node);
                subExpList.add(new OperatorExpression(node));
                lpress++;
                num++;
            } else if (OperatorEnum.RPARENTHESES.getAlias().equals(node.getNodeText())
                || "）".equals(node.getNodeText())) {
                node.setUniqueKey(OperatorEnum.RPARENTHESES.getAlias());
                subExpList.add(new OperatorExpression(node));
                // 右括号，增加右括号数量
                rpress++;
                num++;
            } else if (FormulaUtils.isFunction(node.getNodeText())) {
                // A nested function call recurses through getFunctionExpression, which consumes
                // the whole inner call. In 'a ( b ( 1 ) )', b's call becomes the single argument
                // of a.
                tempResultMap =
                    formula.getFcMap().get(FormulaUtils.subStringNodetext(node.getNodeText()));
                // 函数是否存在
                if (null == tempResultMap) {
                    errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]不存在。",
                        "FormulaParseHelper_31", SYSTEMTYPE);
                    throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
                        node.getStartColumnIndex() + 1,
                        FormulaUtils.subStringNodetext(node.getNodeText())));
                }
                // 检查相邻参数的类型
                previousType = checkParamsExpressionType(previousType, "otherType", node, function);

                FunExpression expression = new FunExpression(node);
                expression.setFuncInfoMap(tempResultMap);
                // 获取函数表达式
                int tmpEndIndex = getFunctionExpression(expression, nodes, num, formula);
                subExpList.add(expression);
                // 将函数的唯一编号放入到公式的函数集合中
                formula.addFcUniqueCode((String) tempResultMap.get("uniquecode"));

                // 将函数安唯一编号，格式化指定格式
                node.setUniqueKey("FC[" + tempResultMap.get("uniquecode") + "]");
                num = tmpEndIndex + 1;

            } else if (FormulaUtils.isDataGrade(node.getNodeText())) {
                String gradeName = FormulaUtils.subStringNodetext(node.getNodeText());
                tempResultMap = getDataGradeMap(num, nodes, formula.getDmMap(), gradeName);
                if (null == tempResultMap) {
                    errorMsg = ResManager.loadKDString("第{0}行，第{1}列，数据分级项目[{2}]不存在。",
                        "FormulaParseHelper_41", SYSTEMTYPE);
                    throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
                        node.getStartColumnIndex() + 1,
                        FormulaUtils.subStringNodetext(node.getNodeText())));
                }
                previousType = checkIsSameExpressType(previousType, "otherType", node);

                // 记录数据分级的唯一编码
                formula.addDmUniqueCode("BR_" + tempResultMap.get("gradeNumber"));
                // 将函数安唯一编号，格式化指定格式
                node.setUniqueKey("BR[" + tempResultMap.get("uniquecode") + "]");

                DataGradeExpression expression = new DataGradeExpression(node);
                expression.setDMInfoMap(tempResultMap);
                // 获取函数表达式
                int tmpEndIndex = getDataGradeExpression(expression, nodes, num, formula, gradeName);
                subExpList.add(expression);
                num = tmpEndIndex + 1;
            }
            // 薪酬项目
            else if (FormulaUtils.isSalaryItem(node.getNodeText())) {
                checkItemAndAddItemExpression(node, "SL", formula, subExpList);
                // 检查相邻参数的类型
                previousType = checkParamsExpressionType(previousType, "otherType", node, function);

                num++;
            }
            // 取数项目
            else if (FormulaUtils.isFTItem(node.getNodeText())) {
                checkItemAndAddItemExpression(node, "FT", formula, subExpList);
                // 检查相邻参数的类型
                previousType = checkParamsExpressionType(previousType, "otherType", node, function);

                num++;
            }
            // 业务项目
            else if (FormulaUtils.isBSItem(node.getNodeText())) {
                checkItemAndAddItemExpression(node, "BS", formula, subExpList);
                // 检查相邻参数的类型
                previousType = checkParamsExpressionType(previousType, "otherType", node, function);
                num++;
            }
            // 获取累加器表达式
            else if (FormulaUtils.isAcc(node.getNodeText())) {
                checkItemAndAddItemExpression(node, "AC", formula, subExpList);
                // 检查相邻参数的类型
                previousType = checkParamsExpressionType(previousType, "otherType", node, function);
                num++;
            }
            // 获取支持项目表达式
            else if (FormulaUtils.isSPItem(node.getNodeText())) {
                // SP items inside arguments are always reads. They are looked up through
                // checkItemAndAddItemExpression with type SP, which records the code, and their
                // data type is stored for the declaration at the top of the script.
                checkItemAndAddItemExpression(node, "SP", formula, subExpList);
                previousType = checkIsSameExpressType(previousType, "otherType", node);

                addSpItemInfoToMap(node, formula);

                num++;
            } else if (FormulaUtils.isVRItem(node.getNodeText())) {
                // Variables inside arguments are plain reads looked up in the variable map; their
                // unique key stays the node text, and no code set is updated.
                checkItemAndAddItemExpression(node, "VR", formula, subExpList);
                previousType = checkIsSameExpressType(previousType, "otherType", node);
                num++;
            }
            // 字符串
            else if (FormulaUtils.isString(node.getNodeText())) {
                previousType = checkParamsExpressionType(previousType, "otherType", node, function);
                node.setUniqueKey(
                    node.getFormatNodeText() == null ? node.getNodeText() : node.getFormatNodeText());
                subExpList.add(new StrExpression(node));
                num++;
            }
            // 操作符
            else if (FormulaUtils.isOperation(node.getNodeText())) {
                previousType =
                    checkParamsExpressionType(previousType, "operatorType", node, function);
                subExpList.add(new OperatorExpression(node));
                node.setUniqueKey(
                    node.getFormatNodeText() == null ? node.getNodeText() : node.getFormatNodeText());
                num++;
            }
            // 数值
            else if (FormulaUtils.isNumber(node.getNodeText())) {
                previousType = checkParamsExpressionType(previousType, "otherType", node, function);
                subExpList.add(new NumExpression(node));
                node.setUniqueKey(node.getNodeText());
                num++;
            } else {
                // 判断节点是否是在使用未定义的临时变量
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，存在未定义的关键字“{2}”。",
                    "FormulaParseHelper_0", SYSTEMTYPE);
                throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
                    node.getStartColumnIndex() + 1, node.getNodeText()));
            }
        }
        // More '(' than ')' when the parameter ended; the error is reported at the first opening
        // parenthesis of this parameter.
        if (lpress > rpress) {
            node = lParenyhesesList.get(0);
            // 左括号不匹配
            errorMsg = ResManager.loadKDString("第{0}行，第{1}列存在不匹配的符号“{2}”。",
                "FormulaParseHelper_30", SYSTEMTYPE);
            throw new KDBizException(
                MessageFormat.format(errorMsg, node.getLineIndex() + 1, node.getStartColumnIndex() + 1,
                    node.getNodeText()));
        }
        if (lpress < rpress) {
            // 右括号不匹配
            node = lParenyhesesList.get(lParenyhesesList.size() - 1);
            errorMsg = ResManager.loadKDString("第{0}行，第{1}列存在不匹配的符号“{2}”。",
                "FormulaParseHelper_30", SYSTEMTYPE);
            throw new KDBizException(
                MessageFormat.format(errorMsg, node.getLineIndex() + 1, node.getStartColumnIndex() + 1,
                    node.getNodeText()));
        }
        // The last node of this parameter. The caller's num = endIndex + 1 lands on the ',' or ')'
        // that stopped the loop, or past the end when the nodes ran out.
        endIndex = num - 1;

        resultMap = new HashMap<>(2);
        // An empty parameter, as in 'f ( 1 , )' where ')' follows the comma at once, is reported
        // as a grade error or a function error, depending on which kind of call
        // getErrorConditionExpressionType finds by walking backwards.
        if (subExpList.size() == 0) {
            String expressionType = getErrorConditionExpressionType(nodes, num);
            if (SWCStringUtils.equals(expressionType, "BR")) {
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，数据分级[{2}]的参数填写不正确。",
                    "FormulaParseHelper_53", SYSTEMTYPE);
            } else {
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]的参数填写不正确。",
                    "FormulaParseHelper_11", SYSTEMTYPE);
            }
            throw new KDBizException(MessageFormat.format(errorMsg, function.getLineIndex() + 1,
                function.getStartColumnIndex() + 1, function.getNodeText()));
        }

        if (subExpList.size() == 1) {
            resultMap.put(EXPRESSIONFLAG, subExpList.get(0));
        } else {
            CalExpression calExp = new CalExpression();
            calExp.setParameter(subExpList);
            resultMap.put(EXPRESSIONFLAG, calExp);
        }
        resultMap.put(ENDINDEX, endIndex);
        return resultMap;

    }

    /**
     * 空函数表达式，根据nodes和当前所在的位置，向前找到所属表达式的类型。
     *
     * @param nodes 当前节点列表
     * @param index 函数开始的位置
     * @return "BR"的开头的都是数据分级，"FC"的开头的都是函数这两种表达式，如果都没找到就默认是"FC"表达
     */
    private String getErrorConditionExpressionType(List<OriginalNode> nodes, int index) {
        // Walks backwards from the given position to the nearest node whose text starts with 'BR'
        // or 'FC'; if neither is found, the call is treated as a function.
        for (; index >= 0; index--) {
            OriginalNode node = nodes.get(index);
            if (node.getNodeText().startsWith("BR")) {
                return "BR";
            } else if (node.getNodeText().startsWith("FC")) {
                return "FC";
            }

        }
        return "FC";
    }

    /**
     * 检查两个连续的参数
     * 
     * @param previousType 之前参数类型
     * @param currentType 当前参数类型
     * @param node 当前表达式节点
     * @param funcNode 当前函数表达式节点
     * @return 当前参数类型
     * @throws KDBizException 两个连续的参数不能填写函数、分级、项目、字符串、数字等
     */
    private String checkParamsExpressionType(String previousType, String currentType,
        OriginalNode node, OriginalNode funcNode) throws KDBizException {
        String errorMsg;
        // The first token of an argument is always accepted.
        if (SWCStringUtils.isEmpty(previousType)) {
            return currentType;
        }
        // 如果相同，
        if (SWCStringUtils.equals(previousType, currentType)) {
            // Inside arguments both categories are strict, so two value tokens in a row and two
            // operators in a row both fail, each with its own message; the function node locates
            // the error.
            if (SWCStringUtils.equals(currentType, "otherType")) {
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]的参数“{3}”维护不正确，项目、函数、字符串、数字等关键字不能连续出现。",
                    "FormulaParseHelper_23", SYSTEMTYPE);
            } else {
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]的运算符号“{3}”维护不正确，运算符号关键字不能连续出现。",
                    "FormulaParseHelper_24", SYSTEMTYPE);
            }
            throw new KDBizException(MessageFormat.format(errorMsg, funcNode.getLineIndex() + 1,
                funcNode.getStartColumnIndex() + 1, funcNode.getNodeText(), node.getNodeText()));
        }
        return currentType;
    }

    /**
     * 解析条件语句与表达式语句，最终生成对应表达式对象集合
     *
     * @param formula 公式数据
     * @param conditionExpList 条件语句集合
     * @throws KDBizException 异常信息
     */
    private void parseAndBuildExecuteExp(FormulaInfo formula,
                                         List<ConditionExpression> conditionExpList) throws KDBizException {
        // 薪酬项目
        SalaryItem item = formula.getSalaryItem();

        // 生成的运行脚本代码（表达式的值生成运行代码时放入到该变量中）
        StringBuilder resultCode = new StringBuilder();
        // 返回值代码
        StringBuilder returnCode = new StringBuilder();
        // 薪酬项目对应的数据类型
        DataTypeEnum type = item.getType();
        // 获取当前薪酬项目数据类型的java变量定义类型
        String typeStr = getDefineType(type);
        // 当前公式的唯一编码
        String itemUniqueCode;
        // 公式的结果项目
        String resultItemName;
        // Prorate-item formulas are identified by the formula id and store into a variable named
        // 'formula_' + id. Other formulas use the salary item's unique code with '.' and '-'
        // turned into '_', so 'a.b-c' becomes 'a_b_c'.
        if (formula.isProrateItemFormula()) {
            itemUniqueCode = formula.getId();
            resultItemName = PRE_VAR_NAME + formula.getId();
        } else {
            itemUniqueCode = item.getUniquecode();
            resultItemName = itemUniqueCode.replace('.', '_').replace('-', '_');
        }

        // Start of the script: return early when isNotNeedHandled reports this code, declare the
        // result variable with the item's Java type, then register the code with
        // setSalaryItemUniqueCode.
        returnCode.append("    ").append(String.format(Locale.ROOT, "if(isNotNeedHandled(\"%s\")) {", itemUniqueCode))
                .append(NEWLINE);
        returnCode.append("    ").append("    ").append("return;").append(NEWLINE);
        returnCode.append("    ").append('}').append(NEWLINE);
        returnCode.append("    ").append(String.format(Locale.ROOT, typeStr, resultItemName))
                .append(NEWLINE);
        returnCode.append("    ").append(
                String.format(Locale.ROOT, "setSalaryItemUniqueCode(\"%s\");", itemUniqueCode))
                .append(NEWLINE);
        // 获取区间列表
        resultCode.append("    ")
                .append(String.format(Locale.ROOT,
                        "List itemSectionList =  getItemSectionList(\"%s\");", itemUniqueCode))
                .append(NEWLINE);
        // The body loops over the section keys from getItemSectionList, and every statement
        // generated below runs once per section, with sectionKey set as the current section.
        resultCode.append("    ").append("String sectionKey = null;").append(NEWLINE);

        // 结果表值表达式
        resultCode.append("    ").append("for(int index=0;index<itemSectionList.size();index++) {")
                .append(NEWLINE);
        resultCode.append("    ").append("    ")
                .append("sectionKey = (String)itemSectionList.get(index);").append(NEWLINE);
        resultCode.append("    ").append("    ").append("setCurrentSectionKey(sectionKey);")
                .append(NEWLINE);
        // The result variable is reset for each section, so a section whose conditions assign
        // nothing stores null rather than the previous section's value.
        resultCode.append("    ").append("    ").append(resultItemName).append(" = null;")
                .append(NEWLINE);

        // Top-level segments are emitted in order, and the text for consecutive IF, THEN, ELSEIF
        // and ELSE segments joins into one if / else if / else chain.
        ConditionEnum preConditionEnum = null;
        // 循环一级所有的表达式段落
        for (ConditionExpression conditionExpression : conditionExpList) {
            // 生成执行代码
            getResultExpression(formula, resultCode, itemUniqueCode, resultItemName,
                    conditionExpression, preConditionEnum);
            preConditionEnum = conditionExpression.getConditionEnum();
        }
        // Checked only after all segments are processed, because transferExp raises the result
        // count as it splits out each RESULT statement; a formula with no RESULT statement
        // anywhere fails here.
        validatorResultExp(formula.getResultCount());
        // After the segments, each section's value is stored with addResultValue; the loop then
        // closes and sumItemResultValue is called once. An EXIT stores its value itself and
        // continues to the next section, skipping this store.
        resultCode.append(NEWLINE);
        resultCode.append("    ").append("    ").append(String.format(
                "addResultValue(\"%s\",%s,sectionKey);\n", itemUniqueCode, resultItemName));

        resultCode.append("    ").append("}\n");
        resultCode.append("    ")
                .append(String.format(Locale.ROOT, "sumItemResultValue(\"%s\");", itemUniqueCode));
        // 获取支持项目和临时变量
        addSPItemOrVRItemCode(formula.getSpUniqueCodeSet(), returnCode, "SP");
        // Declarations are built last because the SP and VR code sets and spAndVrItemInfoMap are
        // filled only while segments are parsed, yet they are placed before the body so the
        // variables exist before the section loop.
        addSPItemOrVRItemCode(formula.getVrUniqueCodeSet(), returnCode, "VR");
        returnCode.append(resultCode);
        formula.setExecuteCode(returnCode.toString());
    }

    /**
     * 获取支持项目和临时变量
     * 
     * @param uniqueCodeSet 要放置的编码
     * @param returnCode 放置编码的返回值
     * @param itemType 唯一编码类型
     */
    private void addSPItemOrVRItemCode(Set<String> uniqueCodeSet, StringBuilder returnCode,
        String itemType) {
        if (uniqueCodeSet == null || uniqueCodeSet.size() == 0) {
            return;
        }
        for (String uniqueCode : uniqueCodeSet) {
            // Codes without a recorded data type are skipped, so no declaration is emitted for
            // them.
            String dataTypeStr = spAndVrItemInfoMap.get(uniqueCode);
            if (dataTypeStr == null) {
                continue;
            }
            // 赋值默认值，当该项目值没有被赋值时
            DataTypeEnum dataType = DataTypeEnum.getDataType(dataTypeStr);
            // Declares a variable named by the unique code, with the Java type of its data type,
            // set to null.
            returnCode.append("    ")
                    .append(String.format(Locale.ROOT, getDefineType(dataType), uniqueCode))
                    .append(NEWLINE);
            // 支持项目要添加赋值代码
            if (SWCStringUtils.equals(itemType, "SP")) {
                // 同时添加支持项目的定义和赋值
                String expCode = String.format(getSPItemDefineCode(dataType), uniqueCode, uniqueCode,
                    uniqueCode);
                // SP variables are also loaded from getSPItemValue and converted by data type,
                // while VR variables start as null.
                returnCode.append(expCode).append(NEWLINE);
            }
        }
    }

    /**
     * 验证结果是否为空
     * 
     * @param resultCount 条件数量
     */
    private void validatorResultExp(int resultCount) {
        String errorMsg;
        // The count is raised in transferExp each time a RESULT statement is accepted, at any
        // nesting depth.
        if (resultCount < 1) {
            errorMsg = ResManager.loadKDString("公式至少需要一个“RESULT”语句。", "FormulaParseHelper_38", SYSTEMTYPE);
            throw new KDBizException(errorMsg);
        }
    }

    /**
     * 获取支持项目Map
     * 
     * @param resultExp 支持项目表达式集合
     */
    private void getAssItemMap(ResultExpression resultExp) {
        String uniqueCode;
        AssExpression exp = (AssExpression) resultExp.getOriginalExp();
        // Every assignment ends with ';' and a newline. Only SP targets then pass the new value on
        // with addSPItemValue(code, variable); the variable has the code as its name, so both
        // slots get the same text. VR assignments stay within the script.
        resultExp.setCode(resultExp.getCode() + ";\n");
        if (!"SP".equals(exp.getItemType())) {
            return;
        }
        Map<String, Object> iteminfoMap = exp.getItemInfoMap();
        uniqueCode = MapUtils.getString(iteminfoMap, "uniquecode");

        String format = "    addSPItemValue(\"%s\",%s);\n";
        resultExp.setCode(resultExp.getCode() + String.format(format, uniqueCode, uniqueCode));
    }

    /**
     * 获取支持项目赋值的表达式
     * 
     * @param type 支持项目的数据类型
     * @return 支持项目赋值的表达式
     */
    private String getSPItemDefineCode(DataTypeEnum type) {
        String typeStr = null;

        // A format string with three slots, all filled with the same unique code: the target
        // variable and the two lookups. Numeric values go through new BigDecimal, dates through
        // parseDate, and anything else is assigned as returned; a null lookup leaves null.
        if (type == DataTypeEnum.NUMBERIC) {
            typeStr =
                "    %s=getSPItemValue(\"%s\") == null? null:new BigDecimal(getSPItemValue(\"%s\"));";
        } else if (type == DataTypeEnum.DATE) {
            typeStr =
                "    %s=getSPItemValue(\"%s\") == null? null: parseDate(getSPItemValue(\"%s\"));";
        } else {
            typeStr = "    %s=getSPItemValue(\"%s\")"
                + "== null? null:getSPItemValue(\"%s\");";
        }
        return typeStr;
    }

    private String getDefineType(DataTypeEnum type) {

        String typeStr;
        // Java declaration format for a data type: numeric maps to BigDecimal, date to Date, and
        // every other type, BOOLEAN included, to String.
        if (type == DataTypeEnum.NUMBERIC) {
            typeStr = "BigDecimal %s = null;";
        } else if (type == DataTypeEnum.DATE) {
            typeStr = "Date %s = null;";
        } else {
            typeStr = "String %s = null;";
        }
        return typeStr;
    }

    /**
     * 条件语句节点检测 第一个语句要是IF 最后一个语句要是ENDIF
     * 
     * @param conditionExpList 检测公式语句
     * @param formula 检测的公式
     * @throws KDBizException if检验不全通过抛出异常
     */
    private void checkCondition(List<ConditionExpression> conditionExpList, FormulaInfo formula) throws KDBizException {

        // 嵌套if 结果表达式，检查
        int complex = 0;
        // 上一个条件节点
        OriginalNode previousNode = null;
        // 第一个IF语句节点
        OriginalNode firstConditionNode = null;

        for (int index = 0; index < conditionExpList.size(); index++) {
            // 获取条件语句段
            ConditionExpression conditionExp = conditionExpList.get(index);
            // 获取条件节点
            OriginalNode condition = conditionExp.getCondition();
            // 获取子条件语句中的节点
            List<OriginalNode> expressionList = conditionExp.getExpressions();
            // 条件节点为空，说明这是一个结果表达式
            if (condition == null) {
                // A keyword-less segment always has at least one node here, since such segments
                // are kept only when non-empty.
                OriginalNode firstNode = expressionList.get(0);
                // 如果没有条件关键字且只有一段返回值表达式时
                if (conditionExpList.size() == 1 && index == 0 && expressionList.size() < 3) {
                    // A formula made of one short keyword-less segment passes only if it starts
                    // with RESULT, and transferExp then reports what is missing; otherwise the
                    // message points at row 1, column 1.
                    if (FormulaUtils.isResultKey(firstNode.getNodeText())) {
                        // 是结果关键字，直接通过
                        return;
                    }
                    // 表达式不完整，需要完整的结果语句
                    String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，表达式不完整，需要完整的结果语句。",
                            "FormulaParseHelper_15", SYSTEMTYPE);
                    throw new KDBizException(MessageFormat.format(errorMsg, 1, 1));

                } else {
                    // 如果首个元素是 NULL
                    if (FormulaUtils.isNullKey(firstNode.getNodeText())) {
                        // NULL 只能用于判断表达式
                        String errorMsg = ResManager.loadKDString("第{0}行，第{1}列。“NULL”只能用于判断表达式。",
                                "FormulaParseHelper_60", SYSTEMTYPE);
                        throw new KDBizException(MessageFormat.format(errorMsg, firstNode.getLineIndex() + 1,
                                firstNode.getStartColumnIndex() + 1));

                    }

                    // 条件语句之外的段落中不能出现EXIT或NULL关键字
                    for (OriginalNode originalNode : expressionList) {
                        // In plain statements, EXIT and NULL are rejected at any position, because
                        // both belong only inside conditional blocks.
                        if (FormulaUtils.isExitKey(originalNode.getNodeText())) {
                            // EXIT 不可在条件语句之外
                            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，“EXIT”不可放在条件语句之外。",
                                    "FormulaParseHelper_57", SYSTEMTYPE);
                            throw new KDBizException(MessageFormat.format(errorMsg, originalNode.getLineIndex() + 1,
                                    originalNode.getStartColumnIndex() + 1));
                        }
                        // NULL 只能用于判断表达式
                        if (FormulaUtils.isNullKey(originalNode.getNodeText())) {
                            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列。“NULL”只能用于判断表达式。",
                                    "FormulaParseHelper_60", SYSTEMTYPE);
                            throw new KDBizException(MessageFormat.format(errorMsg, originalNode.getLineIndex() + 1,
                                    originalNode.getStartColumnIndex() + 1));

                        }

                    }


                }

            } else {

                // 获取第一个条件语句
                if (firstConditionNode == null) {
                    // The first keyword at this level must be IF, which is checked after the loop.
                    firstConditionNode = condition;
                }
                String conditionNodeText = condition.getNodeText();

                // 如果是最后一个子条件语句段，且这个条件不是ENDIF 则报错。
                if (index == conditionExpList.size() - 1 && !FormulaKeyEnum.ENDIF.getCode().equalsIgnoreCase(conditionNodeText)) {
                    // The last segment at each level must be ENDIF, so 'IF a THEN RESULT = 1' ends
                    // on THEN and fails here; nested child lists also end with their own ENDIF.
                    String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，不能以“{2}”作为最后一个条件关键字。", "FormulaParseHelper_19", SYSTEMTYPE);
                    throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1,
                            condition.getStartColumnIndex() + 1, condition.getNodeText()));

                }
                // 检测条件语句的顺序和格式是否正确
                previousNode = checkConditionIsMatch(previousNode, condition);

                // 子条件语句检测
                if (!CollectionUtils.isEmpty(conditionExp.getChildConditionExpressionList())) {
                    // Nested blocks are checked recursively, with their own depth, first-IF and
                    // last-ENDIF rules.
                    checkCondition(conditionExp.getChildConditionExpressionList(), formula);
                }

                // complex counts IF minus ENDIF at this level, and it must be 0 after the loop.
                if (FormulaKeyEnum.IF.getCode().equalsIgnoreCase(conditionNodeText)) {
                    complex = complex + 1;
                }
                if (FormulaKeyEnum.ENDIF.getCode().equalsIgnoreCase(conditionNodeText)) {
                    complex = complex - 1;
                }
                OriginalNode lastExpressionNode = null;
                // 原始表达式检测
                for (int expressionIndex = 0; expressionIndex < expressionList.size(); expressionIndex++) {
                    OriginalNode nextNode = expressionList.get(expressionIndex);
                    String nodeText = nextNode.getNodeText();
                    // EXIT is allowed only in THEN or ELSE bodies and must be their last node, so
                    // 'THEN EXIT RESULT = 1' fails.
                    if (FormulaUtils.isExitKey(nodeText)) {

                        if (FormulaKeyEnum.IF.getCode().equalsIgnoreCase(conditionNodeText)
                                || FormulaKeyEnum.ELSEIF.getCode().equalsIgnoreCase(conditionNodeText)
                                || FormulaKeyEnum.ENDIF.getCode().equalsIgnoreCase(conditionNodeText)) {
                            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，条件语句中“EXIT”只能放在条件关键字“THEN”/“ELSE”之后。",
                                    "FormulaParseHelper_58", SYSTEMTYPE);
                            throw new KDBizException(MessageFormat.format(errorMsg, nextNode.getLineIndex() + 1,
                                    nextNode.getStartColumnIndex() + 1));

                        }
                        if (expressionIndex + 1 < expressionList.size()) {
                            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，在条件语句的一个输出区段中“EXIT”后不能再接其他内容。",
                                    "FormulaParseHelper_59", SYSTEMTYPE);
                            throw new KDBizException(MessageFormat.format(errorMsg, nextNode.getLineIndex() + 1,
                                    nextNode.getStartColumnIndex() + 1));

                        }
                    } else if (FormulaUtils.isNullKey(nodeText)) {
                        // NULL 只能用于判断表达式
                        if (FormulaKeyEnum.ELSE.getCode().equalsIgnoreCase(conditionNodeText)
                                || FormulaKeyEnum.ENDIF.getCode().equalsIgnoreCase(conditionNodeText)
                                || FormulaKeyEnum.THEN.getCode().equalsIgnoreCase(conditionNodeText)) {
                            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列。“NULL”只能用于判断表达式。",
                                    "FormulaParseHelper_60", SYSTEMTYPE);
                            throw new KDBizException(MessageFormat.format(errorMsg, nextNode.getLineIndex() + 1,
                                    nextNode.getStartColumnIndex() + 1));

                        }
                        // NULL is allowed only in IF or ELSEIF conditions, right after '=' or
                        // '!='. The next node other than parentheses must be AND, OR or nothing,
                        // so 'a = NULL AND b > 1' passes and 'a = NULL + 1' fails.
                        String lastNodeText = lastExpressionNode == null ? null : lastExpressionNode.getNodeText();
                        if (SWCStringUtils.isEmpty(lastNodeText)
                                || !(OperatorEnum.EQUAL.getAlias().equals(lastNodeText)
                                        || OperatorEnum.UNEQUAL.getAlias().equals(lastNodeText))) {
                            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，NULL只能放在=、!=右侧。",
                                    "FormulaParseHelper_61", SYSTEMTYPE);
                            throw new KDBizException(MessageFormat.format(errorMsg, nextNode.getLineIndex() + 1,
                                    nextNode.getStartColumnIndex() + 1));


                        }
                        if (expressionIndex + 1 < expressionList.size()) {
                            // 后面除了左右括号外，只能有与或关键字
                            OriginalNode nextExpressionNode = null;
                            for (int tempIndex = expressionIndex + 1; tempIndex < expressionList.size(); tempIndex++) {
                                OriginalNode tempNode = expressionList.get(tempIndex);
                                if (!SWCStringUtils.equals("(", tempNode.getNodeText()) && !"（".equals(tempNode.getNodeText())
                                        && !SWCStringUtils.equals(")", tempNode.getNodeText())
                                        && !"）".equals(tempNode.getNodeText())) {
                                    nextExpressionNode = tempNode;
                                    break;
                                }
                            }
                            if (null != nextExpressionNode
                                    && !FormulaKeyEnum.AND.getCode().equalsIgnoreCase(nextExpressionNode.getNodeText())
                                    && !FormulaKeyEnum.OR.getCode().equalsIgnoreCase(nextExpressionNode.getNodeText())) {
                                String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，NULL只能单独参与判断，不可在判断表达式中进行其他计算。",
                                        "FormulaParseHelper_62", SYSTEMTYPE);
                                throw new KDBizException(MessageFormat.format(errorMsg, nextNode.getLineIndex() + 1,
                                        nextNode.getStartColumnIndex() + 1));

                            }

                        }
                    } else if (FormulaUtils.isOutPutMessageFunction(nodeText, formula)
                            && (FormulaKeyEnum.IF.getCode().equalsIgnoreCase(conditionNodeText)
                                    || FormulaKeyEnum.ELSEIF.getCode().equalsIgnoreCase(conditionNodeText))) {

                        // Output message functions may not appear in IF or ELSEIF conditions.
                        String msg = ResManager.loadKDString("第{0}行，第{1}列，条件语句中消息函数只能放在条件关键字THEN/ELSE之后。",
                                "FormulaParseHelper_69", SYSTEMTYPE,
                                nextNode.getLineIndex() + 1, nextNode.getStartColumnIndex() + 1);

                        throw new KDBizException(msg);
                    }
                    // Parentheses count as previous nodes too, so '= ( NULL' fails the rule that
                    // NULL must directly follow '=' or '!='.
                    lastExpressionNode = nextNode;
                }
            }

        }
        // 第一个语句要是IF 不能省略
        if (firstConditionNode != null && !FormulaKeyEnum.IF.getCode().equalsIgnoreCase(firstConditionNode.getNodeText())) {
            // firstConditionNode is null for a level without keywords, and then this rule does not
            // apply.
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，判断语句只能以[IF]开始。",
                    "FormulaParseHelper_9", SYSTEMTYPE);
            throw new KDBizException(MessageFormat.format(errorMsg, firstConditionNode.getLineIndex() + 1,
                    firstConditionNode.getStartColumnIndex() + 1));

        }

        // 最后一个条件语句之前一定是通过ENDIF 闭合
        if (complex != 0) {
            // A positive count means missing ENDIFs and a negative one extra ENDIFs; the absolute
            // value is shown, so two IFs and one ENDIF report 1 missing.
            String errorMsg;
            if (complex > 0) {
                errorMsg = ResManager.loadKDString("该公式的ENDIF关键字缺少了{0}个,请检查。",
                        "FormulaParseHelper_7", SYSTEMTYPE);

            } else {
                errorMsg = ResManager.loadKDString("该公式的ENDIF关键字多余了{0}个,请检查。",
                        "FormulaParseHelper_8", SYSTEMTYPE);

            }
            throw new KDBizException(MessageFormat.format(errorMsg, Math.abs(complex)));
        }

    }

    /**
     * Enforces the order of consecutive keywords at one level: IF and ELSEIF must be followed by
     * THEN, THEN cannot follow THEN, ELSE cannot follow ELSE and must be followed by ENDIF or IF,
     * and ENDIF cannot be followed by THEN. Nested blocks live in child lists, so they never sit
     * between siblings here.
     */
    private OriginalNode checkConditionIsMatch(OriginalNode previousNode, OriginalNode condition) throws KDBizException {
        if (previousNode == null) {
            return condition;
        }
        String errorMsg = null;
        if (FormulaKeyEnum.IF.getCode().equalsIgnoreCase(previousNode.getNodeText())
                && !FormulaKeyEnum.THEN.getCode().equalsIgnoreCase(condition.getNodeText())) {
            errorMsg = ResManager.loadKDString("第{0}行，第{1}列，此处不能是“{2}”，“{3}”后面的条件关键字必须是“{4}”。",
                    "FormulaParseHelper_22", SYSTEMTYPE);

            throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1,
                    condition.getStartColumnIndex() + 1, condition.getNodeText(), FormulaKeyEnum.IF.getCode(),
                    FormulaKeyEnum.THEN.getCode()));
        }

        if (FormulaKeyEnum.THEN.getCode().equalsIgnoreCase(previousNode.getNodeText())
                && FormulaKeyEnum.THEN.getCode().equalsIgnoreCase(condition.getNodeText())) {
            errorMsg = ResManager.loadKDString("第{0}行，第{1}列，此处不能是“{2}”，“{3}”后面的条件关键字可以是“{4}”、“{5}”、“{6}”、“{7}”。",
                    "FormulaParseHelper_25", SYSTEMTYPE);

            throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1,
                    condition.getStartColumnIndex() + 1, condition.getNodeText(), FormulaKeyEnum.THEN.getCode(),
                    FormulaKeyEnum.ELSEIF.getCode(), FormulaKeyEnum.ELSE.getCode(), FormulaKeyEnum.ENDIF.getCode(),
                    FormulaKeyEnum.IF.getCode()));

        }

        if (FormulaKeyEnum.ELSEIF.getCode().equalsIgnoreCase(previousNode.getNodeText())
                && !FormulaKeyEnum.THEN.getCode().equalsIgnoreCase(condition.getNodeText())) {
            errorMsg = ResManager.loadKDString("第{0}行，第{1}列，此处不能是“{2}”，“{3}”后面的条件关键字必须是“{4}”。",
                    "FormulaParseHelper_26", SYSTEMTYPE);

            throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1,
                    condition.getStartColumnIndex() + 1, condition.getNodeText(), FormulaKeyEnum.ELSEIF.getCode(),
                    FormulaKeyEnum.THEN.getCode()));

        }

        if (FormulaKeyEnum.ELSE.getCode().equalsIgnoreCase(previousNode.getNodeText())
                && FormulaKeyEnum.ELSE.getCode().equalsIgnoreCase(condition.getNodeText())) {
            errorMsg = ResManager.loadKDString("第{0}行，第{1}列，“{2}”缺少与之匹配的IF/ELSEIF。",
                    "FormulaParseHelper_51", SYSTEMTYPE);

            throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1,
                    condition.getStartColumnIndex() + 1, condition.getNodeText()));

        }

        if (FormulaKeyEnum.ELSE.getCode().equalsIgnoreCase(previousNode.getNodeText()) && !FormulaKeyEnum.ENDIF.getCode().equalsIgnoreCase(condition.getNodeText())
                && !FormulaKeyEnum.IF.getCode().equalsIgnoreCase(condition.getNodeText())) {
            errorMsg = ResManager.loadKDString("第{0}行，第{1}列，此处不能是“{2}”，“{3}”后面的条件关键字必须是“{4}”、“{5}”。",
                    "FormulaParseHelper_18", SYSTEMTYPE);

            throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1,
                    condition.getStartColumnIndex() + 1, condition.getNodeText(), FormulaKeyEnum.ELSE.getCode(),
                    FormulaKeyEnum.ENDIF.getCode(), FormulaKeyEnum.IF.getCode()));

        }

        if (FormulaKeyEnum.ENDIF.getCode().equalsIgnoreCase(previousNode.getNodeText()) && condition != null && FormulaKeyEnum.THEN.getCode().equalsIgnoreCase(condition.getNodeText())) {
            errorMsg = ResManager.loadKDString("第{0}行，第{1}列，此处不能是“{2}”，“{3}”后面的条件关键字必须是“{4}”、“{5}”、“{6}”、“{7}”或者为空。",
                    "FormulaParseHelper_28", SYSTEMTYPE);

            throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1,
                    condition.getStartColumnIndex() + 1, condition.getNodeText(), FormulaKeyEnum.ENDIF.getCode(),
                    FormulaKeyEnum.IF.getCode(), FormulaKeyEnum.ELSEIF.getCode(), FormulaKeyEnum.ELSE.getCode(),
                    FormulaKeyEnum.ENDIF.getCode()));

        }
        return condition;

    }

    /**
     * 转化原始表达式里的工资项，函数，运算符等 为相对应的表达式实体
     *
     * @param conditionExpression 以分解的条件语句
     * @param formula 当前解析公式
     * @throws KDBizException 异常信息
     * @return 完整的表达式
     */
    private List<Expression> transferExp(ConditionExpression conditionExpression,
                                            FormulaInfo formula) throws KDBizException {

        OriginalNode conditionNode = conditionExpression.getCondition();
        ConditionEnum conditionEnum = conditionExpression.getConditionEnum();
        List<OriginalNode> expressionList = conditionExpression.getExpressions();

        // 当前表达式是条件语句并且节点集列表为空时抛出异常
        if (conditionEnum != null && expressionList.size() == 0) {
            // A keyword segment with no nodes, such as 'IF THEN', is rejected before the last node
            // is read below; keyword-less segments always arrive non-empty.
            String msg = ResManager.loadKDString("第{0}行，第{1}列，条件语句“{2}”缺少表达式。",
                    "FormulaParseHelper_21", SYSTEMTYPE);
            throw new KDBizException(MessageFormat.format(msg, conditionNode.getLineIndex() + 1,
                    conditionNode.getStartColumnIndex() + 1, conditionNode.getNodeText()));
        }

        // 语句过少抛出异常
        int expressionSize = expressionList.size();

        // 最后一个字符是不是离开段落关键字
        boolean hasExit = FormulaUtils.isExitKey(expressionList.get(expressionSize - 1).getNodeText());

        // 只有一个元素，又没有离开关键字
        if (expressionSize == 1 && !hasExit) {
            // A single node is complete only if it is EXIT, as in a THEN body holding just EXIT.
            OriginalNode node = expressionList.get(0);
            String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式“{2}”不完整。",
                    "FormulaParseHelper_13", SYSTEMTYPE);
            throw new KDBizException(MessageFormat.format(msg, (node.getLineIndex() + 1), node.getStartColumnIndex() + 1,
                    node.getNodeText()));
        }

        // 如果第一个表达式不是定义变量，则提示
        if (expressionSize == 2 && !FormulaUtils.isTempVariableDataType(expressionList.get(0).getNodeText())) {
            // Two nodes are incomplete unless they form a declaration, a data type followed by a
            // variable. A pair ending in EXIT reports its first node, and any other pair reports
            // both.
            OriginalNode node = expressionList.get(0);
            OriginalNode node2 = expressionList.get(1);

            if (hasExit) {
                String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式“{2}”不完整。",
                        "FormulaParseHelper_13", SYSTEMTYPE);
                throw new KDBizException(MessageFormat.format(msg, (node.getLineIndex() + 1),
                        node.getStartColumnIndex() + 1, node.getNodeText()));
            } else {
                String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式“{2} {3}”不完整。",
                        "FormulaParseHelper_12", SYSTEMTYPE);
                throw new KDBizException(MessageFormat.format(msg, (node.getLineIndex() + 1),
                        node.getStartColumnIndex() + 1, node.getNodeText(), node2.getNodeText()));
            }
        }

        // IF/ELSEIF 的判断表达式直接解析
        if (conditionEnum != null && conditionEnum != ConditionEnum.ELSE && conditionEnum != ConditionEnum.THEN) {
            // IF and ELSEIF conditions are parsed whole, without being split into statements, so
            // the '=' rule below does not apply to their comparisons.
            return getExpression(conditionExpression, expressionList, formula);
        }

        // 最后一个字符是EXIT关键字，且前面只有两个节点时表达式不完整
        if (hasExit && expressionList.size() == 3 && !FormulaUtils.isTempVariableDataType(expressionList.get(0).getNodeText())) {
            // Three nodes ending in EXIT leave two for a statement, too few for 'target = value',
            // unless they form a declaration.
            OriginalNode node = expressionList.get(0);
            OriginalNode node2 = expressionList.get(1);
            String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式“{2} {3}”不完整。",
                    "FormulaParseHelper_12", SYSTEMTYPE);
            throw new KDBizException(MessageFormat.format(msg, (node.getLineIndex() + 1), node.getStartColumnIndex() + 1,
                    node.getNodeText(), node2.getNodeText()));
        }
        List<List<OriginalNode>> originalNodeList = new ArrayList<>(10);
        List<OriginalNode> newOriginalNodes = new ArrayList<>(16);
        int len = expressionList.size();
        // 按节点本身的情况拆分语句
        for (int index = 0; index < len; index++) {
            // Splits the body into statements. A new one starts at RESULT, a placeholder, a
            // data-type keyword, an SP or VR assignment target, an SP item not preceded by an
            // operator, EXIT, or an output message function; 'RESULT = 1 EXIT' gives [RESULT = 1]
            // and [EXIT].
            OriginalNode node = expressionList.get(index);
            String nextNodeText = null;
            String preNodeText = null;
            if (index + 1 < len) {
                nextNodeText = expressionList.get(index + 1).getNodeText();
            }
            if (index > 0) {
                preNodeText = expressionList.get(index - 1).getNodeText();
            }
            String nodeText = node.getNodeText();
            // 如果是结果表达式，或者临时变量，或者是给支持项目的 赋值，满足以上条件都单独拆分转为一个表达式
            if (FormulaUtils.isResultKey(nodeText) || isChildConditionKey(nodeText)
                    || FormulaUtils.isTempVariableDataType(nodeText) || FormulaUtils.isSPAssignmentKey(nodeText, nextNodeText)
                    || FormulaUtils.isVRAssignmentKey(nodeText, nextNodeText, preNodeText)
                    || isSPAssignment(nodeText, preNodeText) || FormulaUtils.isExitKey(nodeText) || FormulaUtils.isOutPutMessageFunction(nodeText, formula)) {
                if (newOriginalNodes.size() > 0) {
                    originalNodeList.add(newOriginalNodes);
                }
                newOriginalNodes = new ArrayList<>(10);
            }
            // "=" 的左边必须是RESULT、支持项目或临时变量
            if (SWCStringUtils.equals(node.getNodeText(), OperatorEnum.EQUAL.getAlias()) && !FormulaUtils.isResultKey(preNodeText)
                    && !FormulaUtils.isSPItem(preNodeText) && !FormulaUtils.isVRItem(preNodeText)) {

                // In bodies, every '=' must directly follow RESULT, an SP item or a variable,
                // because here '=' only means assignment.
                String msg = ResManager.loadKDString("第{0}行，第{1}列，结果或赋值表达式不正确，“=”前必须是RESULT、支持项目或变量。",
                        "FormulaParseHelper_45", SYSTEMTYPE);
                throw new KDBizException(MessageFormat.format(msg, node.getLineIndex() + 1,
                        node.getStartColumnIndex() + 1));
            }
            newOriginalNodes.add(node);
        }
        if (newOriginalNodes.size() > 0) {
            originalNodeList.add(newOriginalNodes);
        }

        List<Expression> expList = new ArrayList<>(10);
        // 将原始节点链表，拆分得到的子节点集合，再次拆分为表达式节点
        for (List<OriginalNode> nodeList : originalNodeList) {
            OriginalNode node1 = nodeList.get(0);
            OriginalNode node2 = null;
            String nodeText2 = null;
            if (nodeList.size() >= 2) {
                node2 = nodeList.get(1);
                nodeText2 = node2.getNodeText();
            }

            // A RESULT statement needs 'RESULT = value'. The first two nodes are dropped so that
            // only the value is parsed, and the formula's result count goes up by one.
            if (FormulaUtils.isResultKey(node1.getNodeText())) {
                if (nodeList.size() < 3) {
                    String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式“{2}”不完整。",
                            "FormulaParseHelper_13", SYSTEMTYPE);
                    throw new KDBizException(MessageFormat.format(msg, (node1.getLineIndex() + 1),
                            node1.getStartColumnIndex() + 1, node1.getNodeText()));
                }
                if (node2 != null && !OperatorEnum.EQUAL.getAlias().equals(nodeText2)) {
                    String msg = ResManager.loadKDString("第{0}行，第{1}列，结果表达语句“{2} {3}”不正确，请修改为“{4} =”。",
                            "FormulaParseHelper_20", SYSTEMTYPE);
                    throw new KDBizException(MessageFormat.format(msg, node2.getLineIndex() + 1,
                            node2.getStartColumnIndex() + 1, node1.getNodeText(), node2.getNodeText(),
                            FormulaKeyEnum.RESULT.getCode()));

                }

                // 把原表达式中的“RESULT =”去除
                nodeList = getNewExpressionList(nodeList);
                conditionExpression.setExpressionNodes(nodeList);
                conditionExpression.setIsResult(Boolean.TRUE);
                node1.setKeyType(ExpressionNodeTypeEnum.RESULT);
                node1.setUniqueKey(FormulaKeyEnum.RESULT.getCode());
                if (node2 != null) {
                    node2.setUniqueKey(node2.getNodeText());
                }
                formula.addResultCount();
            } else if (FormulaUtils.isSPAssignmentKey(node1.getNodeText(), nodeText2)) {

                // An SP assignment needs at least three nodes; the whole statement, target
                // included, goes to getExpression, which builds the target as an AssExpression.
                if (nodeList.size() < 3) {
                    String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式“{2}”不完整。",
                            "FormulaParseHelper_13", SYSTEMTYPE);
                    throw new KDBizException(MessageFormat.format(msg, (node1.getLineIndex() + 1),
                            node1.getStartColumnIndex() + 1, node1.getNodeText()));

                }

                conditionExpression.setExpressionNodes(nodeList);
                conditionExpression.setIsResult(Boolean.FALSE);
                node1.setKeyType(ExpressionNodeTypeEnum.ASS);
                node1.setUniqueKey(node1.getNodeText());
            } else if (FormulaUtils.isTempVariableDataType(node1.getNodeText())) {
                // 定义变量的语句中不允许出现在IF / ELSEIF等判断语句中
                if (conditionEnum != null) {
                    String msg = ResManager.loadKDString("第{0}行，第{1}列，变量[{2}]不能在条件语句中定义。",
                        "FormulaParseHelper_44", SYSTEMTYPE);
                    throw new KDBizException(MessageFormat.format(msg, (node1.getLineIndex() + 1),
                        node1.getStartColumnIndex() + 1, node1.getNodeText()));
                }
                // Valid definitions are exactly 'TYPE VR' with two nodes or 'TYPE VR = value' with
                // four or more; three nodes, as in 'NUM VR[x] =', fail.
                if (nodeList.size() < 2 || node2 == null || nodeList.size() == 3) {
                    String msg =
                        ResManager.loadKDString("第{0}行，第{1}列，语法错误，变量定义语句必须满足格式：NUM/TEXT/DATE VR[XXX](=表达式）。",
                            "FormulaParseHelper_37", SYSTEMTYPE);
                    throw new KDBizException(MessageFormat.format(msg, (node1.getLineIndex() + 1),
                        node1.getStartColumnIndex() + 1, node1.getNodeText()));
                } else {
                    if (!FormulaUtils.isVRItem(nodeText2) || nodeList.size() >= 3 && !SWCStringUtils.equals(
                        OperatorEnum.EQUAL.getAlias(), nodeList.get(2).getNodeText())) {
                        String msg =
                            ResManager.loadKDString("第{0}行，第{1}列，语法错误，变量定义语句必须满足格式：NUM/TEXT/DATE VR[XXX](=表达式）。",
                                "FormulaParseHelper_37", SYSTEMTYPE);
                        throw new KDBizException(MessageFormat.format(msg, (node2.getLineIndex() + 1),
                            node2.getStartColumnIndex() + 1, node2.getNodeText()));
                    }
                }

                conditionExpression.setExpressionNodes(nodeList);
                conditionExpression.setIsResult(Boolean.FALSE);
                // The variable node is marked DEFINE for a bare declaration and ASS when a value
                // follows; getResultJavaCode emits no statement for DEFINE.
                if (node2 != null) {
                    if (nodeList.size() == 2) {
                        node2.setKeyType(ExpressionNodeTypeEnum.DEFINE);
                    } else {
                        node2.setKeyType(ExpressionNodeTypeEnum.ASS);
                    }
                    node2.setUniqueKey(node2.getNodeText());

                }
            } else if (FormulaUtils.isVRAssignmentKey(node1.getNodeText(), nodeText2, null)) {
                // A VR assignment passes null as the previous text, so only the target and the
                // next node decide; at least three nodes are required.
                if (nodeList.size() < 3) {
                    String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式“{2}”不完整。",
                            "FormulaParseHelper_13", SYSTEMTYPE);
                    throw new KDBizException(MessageFormat.format(msg, (node1.getLineIndex() + 1),
                            node1.getStartColumnIndex() + 1, node1.getNodeText()));
                }

                conditionExpression.setExpressionNodes(nodeList);
                conditionExpression.setIsResult(Boolean.FALSE);
                node1.setKeyType(ExpressionNodeTypeEnum.ASS);
                node1.setUniqueKey(node1.getNodeText());

            } else if (FormulaUtils.isExitKey(node1.getNodeText())) {
                // EXIT 离开段落
                conditionExpression.setExpressionNodes(nodeList);
                conditionExpression.setIsResult(Boolean.FALSE);
                node1.setKeyType(ExpressionNodeTypeEnum.EXIT);
                node1.setUniqueKey(OperatorEnum.EXIT.getName());
            } else if (FormulaUtils.isOutPutMessageFunction(node1.getNodeText(), formula)) {
                // 输出消息函数
                conditionExpression.setExpressionNodes(nodeList);
                conditionExpression.setIsResult(Boolean.FALSE);
                node1.setKeyType(ExpressionNodeTypeEnum.OUTPUT);
                node1.setUniqueKey(node1.getNodeText());
            }
            // 如果表达式条件判断，表达式尚且可以使用条件关键字
            else if (!isChildConditionKey(node1.getNodeText())) {
                // Anything else, apart from a placeholder for a nested block, is not a valid
                // statement; the message repeats the statement's node texts joined by spaces.
                String msg = ResManager.loadKDString(
                        "第{0}行，第{1}列，表达式“{2}”不正确。请按照以下赋值语句样式进行填写：RESULT/支持项目/临时变"
                                + "量 = A*B-C。",
                        "FormulaParseHelper_5", SYSTEMTYPE);
                throw new KDBizException(MessageFormat.format(msg, node1.getLineIndex() + 1,
                        node1.getStartColumnIndex() + 1, buildErrorMsg(nodeList)));
            }
            // Each statement's expressions are appended in order, and a placeholder statement
            // yields the nested ConditionExpression itself.
            expList.addAll(getExpression(conditionExpression, nodeList, formula));
        }
        return expList;
    }

    /**
     * Joins the node texts with a space after each, the last one included, so [a, +, b] gives 'a +
     * b '.
     */
    private String buildErrorMsg(List<OriginalNode> nodeList) {
        StringBuilder msg = new StringBuilder();
        for (OriginalNode node : nodeList) {
            msg.append(node.getNodeText()).append(' ');
        }
        return msg.toString();
    }

    /**
     * 判断当前节点是否在给支持项目赋值
     * 
     * @param nodeText 节点名称
     * @param preNodeText 上一个节点名称
     * @return true 当前是在给支持项目赋值
     */
    private boolean isSPAssignment(String nodeText, String preNodeText) {
        // An SP item starts a new statement unless it follows an operator: after '+' it is a read
        // inside the current expression, while at the start or after a value it begins an
        // assignment.
        if ((SWCStringUtils.isEmpty(preNodeText) || !FormulaUtils.isOperation(preNodeText))
                && FormulaUtils.isSPItem(nodeText)) {
            return true;
        }
        return false;
    }

    /**
     * 获取新的表达式集合（删除了RESULT=）
     *
     * @param expressionList 原生表达式集合
     * @return 新的表达式集合
     */
    private List<OriginalNode> getNewExpressionList(List<OriginalNode> expressionList) {
        // Drops the first two nodes, 'RESULT' and '=', and keeps the rest in order, so [RESULT, =,
        // a, +, 1] becomes [a, +, 1]; a list of two or fewer nodes becomes empty.
        List<OriginalNode> newExpressionList = new ArrayList<>(expressionList.size());
        int index = 0;
        for (OriginalNode node : expressionList) {
            if (index != 0 && index != 1) {
                newExpressionList.add(node);
            } else {
                index++;
            }
        }
        return newExpressionList;
    }

    /**
     * 检查表达式的括号是否匹配。
     *
     * @param conditionExpression 当前表达式语句
     * @throws KDBizException 存在多余的右括号或者缺少右括号
     */
    private void checkParentheses(ConditionExpression conditionExpression) {
        List<OriginalNode> expressionList = conditionExpression.getExpressions();
        if (SWCListUtils.isEmpty(expressionList)) {
            return;
        }
        // Matching uses a stack over the segment's own nodes. ASCII and full-width parentheses are
        // interchangeable, so '(' may be closed by '）'. Placeholders carry no parentheses, so each
        // nested block is checked when its own segment is emitted.
        Stack<OriginalNode> leftParenthesesStack = new Stack<>();
        for (OriginalNode node : expressionList) {
            if (OperatorEnum.LPARENTHESES.getAlias().equals(node.getNodeText()) || "（".equals(node.getNodeText())) {
                leftParenthesesStack.push(node);
            }
            if (OperatorEnum.RPARENTHESES.getAlias().equals(node.getNodeText()) || "）".equals(node.getNodeText())) {
                // A ')' with nothing open is reported at once, at its own position.
                if (leftParenthesesStack.isEmpty()) {
                    String errorMsg = ResManager.loadKDString(
                            "第{0}行，第{1}列，存在多余的右括号“{2}”。",
                            "ExpressionParseHelper_2", SYSTEMTYPE);

                    throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
                            node.getStartColumnIndex() + 1, node.getNodeText()));
                }
                leftParenthesesStack.pop();
            }
        }

        // Leftover '(' are reported at the most recently opened one still unclosed, so '( ( a )'
        // points at the first '(' because the second was closed.
        if (!leftParenthesesStack.isEmpty()) {
            OriginalNode tempNode = leftParenthesesStack.pop();
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，缺少与左括号“(”匹配的右括号“)”。",
                    "FormulaParseHelper_52", SYSTEMTYPE);
            throw new KDBizException(MessageFormat.format(errorMsg, tempNode.getLineIndex() + 1,
                    tempNode.getStartColumnIndex() + 1));
        }
    }

    /**
     * 获取表达式的执行逻辑
     * 
     * @param formula 公式数据
     * @param resultCode 生成的运行脚本代码
     * @param itemUniqueCode 公式的唯一标识
     * @param resultItemName 公式执行的结果变量名称
     * @param conditionExpression 当前条件语句节点
     * @param preConditionEnum 上一个条件语句的类型
     */
    private void getResultExpression(FormulaInfo formula, StringBuilder resultCode,
                                        String itemUniqueCode, String resultItemName, ConditionExpression conditionExpression,
                                        ConditionEnum preConditionEnum) {

        // 条件关键字所在节点
        OriginalNode conditionNode = conditionExpression.getCondition();
        // 条件关键字类型
        ConditionEnum conditionEnum = conditionExpression.getConditionEnum();

        // ENDIF segments only get their key type and key, and no code is emitted because the THEN
        // and ELSE bodies already close their braces.
        if (conditionNode != null) {
            conditionNode.setKeyType(ExpressionNodeTypeEnum.CONDITION);
            // 终止条件语句
            if (conditionEnum == ConditionEnum.ENDIF) {
                conditionNode.setUniqueKey(ConditionEnum.ENDIF.getName());
                return;
            }
        }
        // 检查表达式的括号是否匹配
        checkParentheses(conditionExpression);
        // Parentheses are checked before transferExp builds the expressions for the segment.
        List<Expression> expressions = transferExp(conditionExpression, formula);
        // 条件执行表达式
        StringBuilder codeStr = new StringBuilder();
        // 处理计算表达体
        ConditionEnum preChildConditionEnum = preConditionEnum;
        // Nested blocks recurse into codeStr rather than resultCode, so their if/else text ends up
        // inside the braces of the enclosing THEN or ELSE.
        for (Expression expression : expressions) {
            if (expression instanceof ConditionExpression) {
                getResultExpression(formula, codeStr, itemUniqueCode, resultItemName,
                        (ConditionExpression) expression, preChildConditionEnum);
                preChildConditionEnum = ((ConditionExpression) expression).getConditionEnum();
            } else if (expression instanceof ExitExpression) {
                // EXIT stores the current section's value and continues with the next section of
                // the generated loop, skipping the rest of that section's statements and the usual
                // store at its end.
                if (codeStr.length() == 0) {
                    codeStr.append(NEWLINE);
                }
                codeStr.append(String.format(Locale.ROOT,
                        "\t \t addResultValue(\"%s\",%s,sectionKey);\n", itemUniqueCode, resultItemName));
                codeStr.append("\t \t continue;");
            } else {
                getResultJavaCode(formula, resultItemName, conditionNode, conditionEnum,
                        codeStr, expression);
            }

        }
        // 没有条件且有代码时，直接插入运行逻辑
        if (null == conditionEnum && codeStr.length() > 0) {
            // Keyword-less segments are emitted directly as one tab-indented block.
            resultCode.append(String.format(Locale.ROOT, "\t%s \n", codeStr));
            return;
        }

        // Reached by keyword-less segments that produced no code, and nothing is emitted for them.
        if (null == conditionNode) {
            return;
        }
        // 'IF a > 1 THEN RESULT = 2 ENDIF' emits 'if(<condition>)' for IF, then '{ <result
        // variable> = <value>; }' for THEN, and nothing for ENDIF. ELSEIF and ELSE attach 'else
        // if(...)' and 'else{...}' to the same chain.
        if (conditionEnum == ConditionEnum.IF) {
            // 当存在条件关键时，则按照条件关键字的类型添加【if,else if,else 】逻辑
            resultCode.append(String.format(Locale.ROOT, "\n    if(%s)", codeStr));
            conditionNode.setUniqueKey(ConditionEnum.IF.getName());

        } else if (conditionEnum == ConditionEnum.ELSEIF) {
            resultCode.append(String.format(Locale.ROOT, "    else if(%s)", codeStr));
            conditionNode.setUniqueKey(ConditionEnum.ELSEIF.getName());

        } else if (conditionEnum == ConditionEnum.ELSE) {
            resultCode.append(String.format(Locale.ROOT, "    else{\n\t %s\n    }",
                    codeStr)).append(NEWLINE);
            conditionNode.setUniqueKey(ConditionEnum.ELSE.getName());

        } else if (conditionEnum == ConditionEnum.THEN) {
            resultCode
                    .append(String.format(Locale.ROOT, "{\n\t %s\n    }", codeStr))
                    .append(NEWLINE);
            conditionNode.setUniqueKey(ConditionEnum.THEN.getName());
        }
    }

    /**
     * 将表达式转为Java执行逻辑
     * 
     * @param formula 公式数据
     * @param resultItemName 公式执行的结果变量名称
     * @param conditionNode 条件语句节点
     * @param conditionEnum 条件语句节点类型
     * @param codeStr 代码主体
     * @param expression 当前表达式节点内容
     */
    private void getResultJavaCode(FormulaInfo formula, String resultItemName,
        OriginalNode conditionNode, ConditionEnum conditionEnum, StringBuilder codeStr,
        Expression expression) {
        // ExpressionParseHelper compiles one expression into code, data type and node type; the
        // temporary-variable lines it collects are emitted ahead of the statement further down.
        ExpressionParseHelper calExpHelper = new ExpressionParseHelper(formula, expression,
            conditionNode, conditionEnum);
        // 解析单个表达式
        ResultExpression resultExp = calExpHelper.compile();
        // 获取当前公式的薪酬项
        SalaryItem item = formula.getSalaryItem();
        String errorMsg;
        // 判断结果语句的数据类型是否一致
        if (conditionEnum == null || conditionEnum == ConditionEnum.ELSE
            || conditionEnum == ConditionEnum.THEN) {
            // 代表此句不是“IF”/“ELSEIF”判断语句
            if (resultExp == null) {
                // A null compile result in an output segment is reported as an operator directly
                // after 'RESULT ='; the expression is cast to OperatorExpression for its position.
                OperatorExpression opExp = (OperatorExpression) expression;
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，结果表达语句中“{2} = {3}”"
                    + "维护不正确,“{4} =”后面不能是运算符。", "FormulaParseHelper_68", SYSTEMTYPE);
                throw new KDBizException(MessageFormat.format(errorMsg,
                    opExp.getOperation().getLineIndex() + 1,
                    opExp.getOperation().getStartColumnIndex() + 1, FormulaKeyEnum.RESULT.getCode(),
                    opExp.getOperation().getNodeText(), FormulaKeyEnum.RESULT.getCode()));
            }
            // Assignments and output messages skip the type check, so only result values must
            // match the formula's type.
            if (resultExp.getType() != ExpressionNodeTypeEnum.ASS
                && resultExp.getType() != ExpressionNodeTypeEnum.OUTPUT) {
                // 薪酬项目为分摊项目类型时，当前公式只要返回值为数值类型即可
                if (formula.isProrateItemFormula()) {
                    // Prorate-item formulas only need a numeric result. The error names the
                    // preceding keyword when there is one, otherwise a node taken from the
                    // expression.
                    if (resultExp.getDataType() != DataTypeEnum.NUMBERIC) {
                        if (conditionNode != null) {
                            errorMsg = ResManager.loadKDString("第{0}行，第{1}列，关键字“{2}”后的结果表达式"
                                    + "返回值的数据类型与公式“{3}”的数据类型不匹配，公式的数据类型为数值，而结果表达式返回值的数据类型为{4}。",
                                "FormulaParseHelper_64", SYSTEMTYPE);
                            throw new KDBizException(MessageFormat.format(errorMsg,
                                conditionNode.getLineIndex() + 1,
                                conditionNode.getStartColumnIndex() + 1, conditionNode.getNodeText(),
                                formula.getName(),
                                FormulaParseUtils.getDataTypeDesc(resultExp.getDataType())));
                        }
                        OriginalNode tempNode = FormulaUtils.getExpressionNode(expression);
                        errorMsg = ResManager.loadKDString("第{0}行，第{1}列，结果表达式返回"
                            + "值的数据类型与公式[{2}]的数据类型不匹配，公式的数据类型为数值，而结果表达式返回值的数据类型为{3}。",
                            "FormulaParseHelper_65", SYSTEMTYPE);
                        throw new KDBizException(MessageFormat.format(errorMsg,
                            tempNode.getLineIndex() + 1, tempNode.getStartColumnIndex() + 1,
                            formula.getName(),
                            FormulaParseUtils.getDataTypeDesc(resultExp.getDataType())));
                    }
                }
                // 薪酬项目为其他类型数据则要保证结果表达式必须与薪酬项目的数据类型一致
                else {
                    // Other formulas need the result type to equal the salary item's data type, so
                    // a date value for a numeric item fails.
                    if (item.getType() != resultExp.getDataType()) {
                        // 哪个节点返回值的数据类型不同
                        if (conditionNode != null) {
                            errorMsg =
                                ResManager.loadKDString("第{0}行，第{1}列，关键字“{2}”后的结果表达语句"
                                    + "返回值的数据类型与薪酬项目“{3}”的数据类型不匹配，薪酬项目的数据类型为{4}，而结果表达语句返回值的数据类型为{5}。",
                                    "FormulaParseHelper_55", SYSTEMTYPE);
                            throw new KDBizException(MessageFormat.format(errorMsg,
                                conditionNode.getLineIndex() + 1,
                                conditionNode.getStartColumnIndex() + 1, conditionNode.getNodeText(),
                                item.getName(), FormulaParseUtils.getDataTypeDesc(item.getType()),
                                FormulaParseUtils.getDataTypeDesc(resultExp.getDataType())));

                        } else {
                            OriginalNode tempNode = FormulaUtils.getExpressionNode(expression);
                            errorMsg = ResManager.loadKDString("第{0}行，第{1}列，结果表达式返"
                                + "回值的数据类型与薪酬项目[{2}]的数据类型不匹配，薪酬项目的数据类型为{3}，而结果表达式返回值的数据类型为{4}。",
                                "FormulaParseHelper_56", SYSTEMTYPE);
                            throw new KDBizException(MessageFormat.format(errorMsg,
                                tempNode.getLineIndex() + 1, tempNode.getStartColumnIndex() + 1,
                                item.getName(), FormulaParseUtils.getDataTypeDesc(item.getType()),
                                FormulaParseUtils.getDataTypeDesc(resultExp.getDataType())));
                        }
                    }
                }
            }
        } else {
            // IF and ELSEIF conditions must compile to BOOLEAN.
            if (resultExp.getDataType() != DataTypeEnum.BOOLEAN) {
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，关键字“{2}”后面必须是判断表达式。",
                        "FormulaParseHelper_63", SYSTEMTYPE);
                throw new KDBizException(
                        MessageFormat.format(errorMsg, conditionNode.getLineIndex() + 1,
                                conditionNode.getStartColumnIndex() + 1, conditionNode.getNodeText()));
            }
            // 判断运算符“=”两边表达式返回值的数据类型是否一致
            if (resultExp.getType() == ExpressionNodeTypeEnum.ASS
                && item.getType() != resultExp.getDataType()) {
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，运算符“=”两边表达式返回值的数"
                    + "据类型必须一致。", "FormulaParseHelper_67", SYSTEMTYPE);
                throw new KDBizException(MessageFormat.format(errorMsg,
                    conditionNode.getLineIndex() + 1, conditionNode.getStartColumnIndex() + 1));
            }
        }
        // The lines collected by the compiler are appended first, each on its own line, ahead of
        // the statement itself.
        List<String> tempVarExpressionList = calExpHelper.getTempVarExpressionList();
        for (String expressionCode : tempVarExpressionList) {
            codeStr.append(expressionCode).append(NEWLINE);
        }
        // 进行支持项目的map赋值
        AssExpression exp = (AssExpression) resultExp.getOriginalExp();

        // 只有在定义变量时，不进行表达式的生成
        if (resultExp.getType() == ExpressionNodeTypeEnum.ASS && exp != null
            && exp.getItem().getKeyType() == ExpressionNodeTypeEnum.DEFINE) {
            // A bare declaration of the form 'TYPE VR' produces no statement, since the variable
            // already has a null declaration at the top of the script.
            return;
        }

        // Assignments get their ';' and, for SP targets, the addSPItemValue call added by
        // getAssItemMap.
        if (resultExp.getType() == ExpressionNodeTypeEnum.ASS) {
            // 获取支持项目赋值表达式
            getAssItemMap(resultExp);
        }
        // 输出消息表达式，直接将输出表达式字符串加入即可
        if (resultExp.getType() == ExpressionNodeTypeEnum.OUTPUT) {
            // Output messages become a standalone statement ending in ';'.
            codeStr.append(resultExp.getCode()).append(';').append(NEWLINE);
            return;
        }
        // 结果表达式且条件关键字不是【if,else if】时，赋值给结果变量
        if (resultExp.getType() == ExpressionNodeTypeEnum.RESULT && conditionEnum != ConditionEnum.IF
                && conditionEnum != ConditionEnum.ELSEIF) {
            // In output segments a RESULT value is assigned to the result variable. In IF and
            // ELSEIF the raw code is appended instead, so that getResultExpression can wrap it in
            // if(...).
            codeStr.append(String.format("\t %s = %s;", resultItemName, resultExp.getCode()));
        } else {
            // 不是结果表达式或者是IF/ELSEIF判断时执行
            codeStr.append(resultExp.getCode());
        }


    }

    /**
     * 判断当前节点是否是子条件语句的引用
     * @param nodeText 节点名称
     * @return true 当前节点是子条件语句的引用
     */
    private boolean isChildConditionKey(String nodeText) {
        // Matches any text that contains the prefix, not only texts that start with it; empty text
        // never matches.
        return SWCStringUtils.isNotEmpty(nodeText) && nodeText.contains(CONDITION_EXP_PLACEHOLDER);
    }



}
