/*
 * Splits formula source text into OriginalNode tokens, one pass per line. getOriginalNodes
 * tokenizes for evaluation: getOriginalNodeByLine scans characters and cuts text at blanks,
 * operators, parentheses and commas. It keeps quoted literals, prefixed bracket references and
 * comments whole, records zero-based line and column positions, and fills a normalized format
 * text. It throws an Exception with a localized 1-based line/column message on stray quotes or
 * brackets, or on a bracket with no prefix. getOriginalNodesWithComment instead groups each line
 * into statement-sized nodes with comments merged in and IF/ELSEIF/THEN/ELSE/ENDIF/EXIT split out,
 * leaving positions at zero. Both paths share the isBlockAnnotation flag and its start position on
 * the instance, which carry an open block comment from line to line, and nothing clears that flag
 * when a new text starts.
 */
package kd.swc.hsas.business.formula.helper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsas.common.formula.enums.FormulaKeyEnum;
import kd.swc.hsas.common.formula.enums.OperatorEnum;
import kd.swc.hsas.common.formula.vo.OriginalNode;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 公式拆分帮助类，根据文本获取拆分节点
 */
public class FormulaSplitHelper {
    // 是否为块注释
    private boolean isBlockAnnotation = false;
    //块注解开始行
    private int annotationStartLineIndex = 0;
    //块注解开始列行
    private int annotationStartColumnIndex = 0;
    //判断特殊空字符
    private static final String SPECIAL_EMPTY = "\u00A0";

    // 取反 ！
    private static final String NOT = "!";

    // 关键字集合
    private final static Set<String> KEYWORDSET = new HashSet<String>();
    static {
        // Keyword codes that addOriginalNode looks up after uppercasing the node text, so only
        // entries spelled in uppercase can ever match.
        KEYWORDSET.add(FormulaKeyEnum.IF.getCode());
        KEYWORDSET.add(FormulaKeyEnum.ELSEIF.getCode());
        KEYWORDSET.add(FormulaKeyEnum.ELSE.getCode());
        KEYWORDSET.add(FormulaKeyEnum.THEN.getCode());
        KEYWORDSET.add(FormulaKeyEnum.AND.getCode());
        KEYWORDSET.add(FormulaKeyEnum.OR.getCode());
        KEYWORDSET.add(FormulaKeyEnum.LIKE.getCode());
        KEYWORDSET.add(FormulaKeyEnum.RESULT.getCode());
        KEYWORDSET.add(FormulaKeyEnum.ENDIF.getCode());
        KEYWORDSET.add(FormulaKeyEnum.DATE.getCode());
        KEYWORDSET.add(FormulaKeyEnum.TEXT.getCode());
        KEYWORDSET.add(FormulaKeyEnum.NUM.getCode());
        KEYWORDSET.add(FormulaKeyEnum.EXIT.getCode());
        KEYWORDSET.add(FormulaKeyEnum.NULL.getCode());
    }

    /**
     * 根据公式文本，获取公式拆分的节点列表，拆分原则为拆分成最小的运算单元
     * @param formulaText
     * @return
     * @throws Exception
     */
    public List<OriginalNode> getOriginalNodes(String formulaText) throws Exception {
        // 先替换掉多缩进的制表符
        formulaText = formulaText.replace("\t", "    ");
        // Columns in nodes and error messages are counted after the tab expansion above, so a tab
        // counts as four columns; the pattern accepts both CRLF and LF endings, and String.split
        // drops trailing empty lines.
        String[] lines = formulaText.split("\r?\n");
        List<OriginalNode> nodes = new ArrayList<>(10);

        int len = lines.length;
        String lineText = "";
        List<OriginalNode> lineNodes = null;
        for (int i = 0; i < len; i++) {
            lineText = lines[i];
            // 按行拆分
            lineNodes = getOriginalNodeByLine(lineText, i);
            nodes.addAll(lineNodes);
        }
        return nodes;
    }

    /**
     * Tokenizes one line: index is the cursor and fromIndex marks the start of pending ordinary
     * text, which each delimiter branch first flushes as its own node before emitting the
     * delimiter. Other characters only advance index. Example: "a+b1" yields "a", "+" and then
     * "b1", the last one from the flush after the loop. lineIndex is stored on every node and
     * shown 1-based in error messages.
     */
    public List<OriginalNode> getOriginalNodeByLine(String formulaText, int lineIndex)
            throws Exception {
        // 存放所有的拆分节点，供返回的结果集合
        List<OriginalNode> nodes = new ArrayList<OriginalNode>();

        // 当前文本长度
        int len = formulaText.length();
        // 匹配起始位置
        int fromIndex = 0;
        // 匹配最后位置
        int toIndex = 0;
        // 当前起始位置
        int currFromIndex = 0;
        // 当前最后位置
        int currToIndex = 0;
        // 存放节点文本
        String nodeText = "";
        // 临时处理判断文本
        String tmp = "";
        // index may jump by several characters at once (quotes, brackets, comments, two-character
        // operators) while fromIndex trails behind it.
        int index = 0;
        int reducelen = len - 1;

        // 循环加载拆分的节点
        while (index < len) {
            if (isBlockAnnotation) {
                // 块注释
                OriginalNode blockAnnotationNode = getBlockAnnotation(index, formulaText, lineIndex);
                nodeText = blockAnnotationNode.getNodeText();
                currFromIndex = blockAnnotationNode.getStartColumnIndex();
                currToIndex = blockAnnotationNode.getEndColumnIndex();
                OriginalNode tempNode = addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                if (tempNode != null) {
                    tempNode.setCommontNode(true);
                }
                // Resume right after the closing slash; when the comment ran to line end this
                // equals len, the loop ends and the flag stays set.
                index = blockAnnotationNode.getEndColumnIndex() + 1;
                fromIndex = index;
                toIndex = index;
                continue;
            }
            // 该行文本分割为若干个操作符节点
            String ch = String.valueOf(formulaText.charAt(index));
            // Either the QUOT alias or a left curly quote opens a literal; getQuotNode accepts
            // either the QUOT alias or a right curly quote as its end.
            if (ch.equals(OperatorEnum.QUOT.getAlias()) || ch.equals("“")) {
                // “
                if (fromIndex < index) {
                    // 不是刚好"xxx“的情况
                    toIndex = index;
                    // Text glued to the quote, as in abc"x", is emitted first; its end column is
                    // stored as the quote's index.
                    nodeText = formulaText.substring(fromIndex, toIndex);
                    currFromIndex = fromIndex;
                    currToIndex = toIndex;
                    fromIndex = toIndex;
                    // 添加引号前的节点
                    addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                }
                // 检查引号是否成对儿出现，取出引号内的文本
                OriginalNode node = getQuotNode(index, formulaText, lineIndex);
                // getQuotNode throws if no closing mark follows on this line, so a literal never
                // spans lines; the node text keeps both marks as typed.
                nodeText = node.getNodeText();
                currFromIndex = node.getStartColumnIndex();
                currToIndex = node.getEndColumnIndex();
                index = node.getEndColumnIndex() + 1;
                // 改成全部英文格式符号
                node = addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                // Curly quotes are normalized only in the format text: “abc” formats as the QUOT
                // alias, abc, the QUOT alias, while the node text stays “abc”.
                if (node != null) {
                    node.setFormatNodeText(OperatorEnum.QUOT.getAlias()
                            + nodeText.substring(1, nodeText.length() - 1)
                            + OperatorEnum.QUOT.getAlias());
                }
                fromIndex = index;
                toIndex = index;
            } else if (ch.equals(OperatorEnum.LBRACKET.getAlias()) || ch.equals("【")) {
                // 【
                boolean isBsProp = false;
                boolean isItem = false;
                // Only text glued directly to the bracket counts as a prefix: after a blank
                // fromIndex equals index, so "SL [x]" falls through to the undefined-keyword
                // error.
                if (fromIndex < index) {
                    // 出现“【”，前面出现字符，则需要判断【前面的字符是否为Item属性或BS属性
                    // 如：SL【xxx】，BS【xxx】则作为整体拆分
                    toIndex = index;
                    nodeText = formulaText.substring(fromIndex, toIndex);
                    // isBsPropItem inspects the last emitted node, so it must be computed before
                    // an ordinary prefix is added as a node.
                    isItem = isItemPrefix(nodeText);
                    isBsProp = isBsPropItem(nodeText, nodes);
                    // An ordinary prefix such as abc in abc[x] becomes its own node, and fromIndex
                    // moves to the bracket, so the bracket node below is just [x] and no error is
                    // raised.
                    if (!isItem && !isBsProp) {
                        currFromIndex = fromIndex;
                        currToIndex = toIndex;
                        fromIndex = toIndex;
                        addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                    }
                    // (【的位置，文本，行，是否检验括弧节点不能为空)
                    OriginalNode node = getBracketNode(index, formulaText, lineIndex, true);
                    // For an item or BS-property prefix fromIndex was not moved, so the node spans
                    // prefix and brackets: for sl【pay】 at column 0 the range is 0 to 6 and the
                    // text is sl【pay】.
                    currFromIndex = fromIndex;
                    currToIndex = node.getEndColumnIndex();
                    index = node.getEndColumnIndex() + 1;
                    nodeText = formulaText.substring(fromIndex, node.getEndColumnIndex() + 1);
                    // 如果是BS属性的Item字段，或自定义插件的公式调用

                    if (isBsProp) {
                        // 表明是BS属性
                        OriginalNode preNode = nodes.get(nodes.size() - 1);
                        // A full stop right after a node whose format text starts with BS[ is
                        // folded into that node instead of forming a new one: its text gains .[b],
                        // its end column moves to the closing bracket, and it is marked as a BS
                        // property item.
                        preNode.setNodeText(preNode.getNodeText() + nodeText);
                        preNode.setEndColumnIndex(currToIndex);
                        preNode.setEndLineIndex(lineIndex);
                        // 展示格式，加上前面的点符号
                        nodeText = OperatorEnum.FULLSTOP.getAlias() + OperatorEnum.LBRACKET.getAlias()
                                + nodeText.substring(2, nodeText.length() - 1)
                                + OperatorEnum.RBRACKET.getAlias();
                        // The format suffix keeps only what lies between the brackets (b for .【b】,
                        // since the first two characters and the last are cut) and rebuilds the
                        // full stop and both brackets from the aliases.
                        preNode.setFormatNodeText(preNode.getFormatNodeText() + nodeText);
                        preNode.setBsPropItemNode(true);
                    } else {
                        node = addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                        // Item prefixes are all two letters, so the format text uppercases
                        // characters 0 and 1 and takes the inside from index 3: sl【pay】 formats as
                        // SL, the left-bracket alias, pay, the right-bracket alias.
                        if (node != null && isItem) {
                            node.setFormatNodeText(nodeText.substring(0, 2).toUpperCase(Locale.ROOT)
                                    + OperatorEnum.LBRACKET.getAlias()
                                    + nodeText.substring(3, nodeText.length() - 1)
                                    + OperatorEnum.RBRACKET.getAlias());
                        }
                    }
                    fromIndex = index;
                    toIndex = index;
                } else {
                    // 【前面没有前缀，作为未定义的关键字报错
                    OriginalNode node = getBracketNode(index, formulaText, lineIndex, false);
                    // A bracket with nothing glued before it is reported as an undefined keyword.
                    // getBracketNode is called without the empty check only to fetch the bracketed
                    // text for the message, and may itself throw first for a nested or missing
                    // bracket.
                    throw new Exception(MessageFormat.format(
                            ResManager.loadKDString("第{0}行，第{1}列，存在未定义的关键字“{2}”。",
                                    "FormulaSplitHelper_5", "swc-hsas-business", new Object[0]),
                            lineIndex + 1, index + 1, node.getNodeText()));
                }
            } else if (ch.equals(OperatorEnum.RBRACKET.getAlias()) || ch.equals("】")) {
                // 】
                throw new Exception(MessageFormat.format(
                        ResManager.loadKDString("第{0}行，第{1}列，存在多余的右中括号“{2}”。",
                                "FormulaSplitHelper_4", "swc-hsas-business", new Object[0]),
                        lineIndex + 1, index + 1, ch));
            } else if (ch.equals(OperatorEnum.LPARENTHESES.getAlias()) || ch.equals("（")
                    || ch.equals(OperatorEnum.RPARENTHESES.getAlias()) || ch.equals("）")
                    || ch.equals(OperatorEnum.COMMA.getAlias()) || ch.equals("，")) {
                // , ( )
                if (fromIndex < index) {
                    // Flushes text glued to the punctuation; here the end column is the index of
                    // that text's last character.
                    toIndex = index;
                    nodeText = formulaText.substring(fromIndex, toIndex);
                    currFromIndex = fromIndex;
                    currToIndex = toIndex - 1;
                    addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                }

                fromIndex = index;
                // The punctuation itself becomes a one-character node whose stored end column is
                // its index plus one.
                toIndex = index + 1;
                nodeText = formulaText.substring(fromIndex, toIndex);
                currFromIndex = fromIndex;
                currToIndex = toIndex;
                fromIndex = toIndex;
                OriginalNode tempNode = addOriginalNode(nodes, nodeText, currFromIndex, currToIndex,
                        lineIndex);
                if (tempNode != null) {
                    // Fullwidth comma and parentheses get the COMMA, LPARENTHESES and RPARENTHESES
                    // aliases in their format text; any other character keeps its own text.
                    tempNode.setFormatNodeText(replaceEnglishText(tempNode.getNodeText()));
                }
                index++;
            } else if (ch.equals(OperatorEnum.PLUS.getAlias())
                    || ch.equals(OperatorEnum.SUBTRACT.getAlias())
                    || ch.equals(OperatorEnum.MULTIPLY.getAlias())
                    || ch.equals(OperatorEnum.DIVIDE.getAlias())
                    || ch.equals(OperatorEnum.EQUAL.getAlias())) {
                // + - * / =
                if (fromIndex < index) {
                    toIndex = index;
                    nodeText = formulaText.substring(fromIndex, toIndex);
                    currFromIndex = fromIndex;
                    currToIndex = toIndex - 1;
                    addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                }
                // A '/' is checked for a comment start only when a next character exists; a '/' at
                // line end is emitted as a plain operator node.
                boolean isRowAnnotation = false;
                if (index < reducelen && ch.equals(OperatorEnum.DIVIDE.getAlias())) {
                    String nextCh = String.valueOf(formulaText.charAt(index + 1));
                    if (nextCh.equals(OperatorEnum.DIVIDE.getAlias())) {
                        // 行注释
                        isRowAnnotation = true;
                    } else if (nextCh.equals(OperatorEnum.MULTIPLY.getAlias())) {
                        // 块注释
                        annotationStartLineIndex = lineIndex;
                        annotationStartColumnIndex = index + 1;
                        isBlockAnnotation = true;
                    }
                }
                // A // comment takes everything from the first slash to line end as one comment
                // node; index jumps to len so nothing after it is tokenized.
                if (isRowAnnotation) {
                    fromIndex = index;
                    toIndex = len;
                    index = len;
                    nodeText = formulaText.substring(fromIndex, toIndex);
                    currFromIndex = fromIndex;
                    currToIndex = toIndex - 1;
                    OriginalNode tempNode = addOriginalNode(nodes, nodeText, currFromIndex,
                            currToIndex, lineIndex);
                    if (tempNode != null) {
                        tempNode.setCommontNode(true);
                    }
                    fromIndex = index;
                    toIndex = index;
                } else if (isBlockAnnotation) {
                    OriginalNode blockAnnotationNode = getBlockAnnotation(index, formulaText,
                            lineIndex);
                    nodeText = blockAnnotationNode.getNodeText();
                    currFromIndex = blockAnnotationNode.getStartColumnIndex();
                    currToIndex = blockAnnotationNode.getEndColumnIndex();
                    OriginalNode tempNode = addOriginalNode(nodes, nodeText, currFromIndex,
                            currToIndex, lineIndex);
                    if (tempNode != null) {
                        tempNode.setCommontNode(true);
                    }
                    index = blockAnnotationNode.getEndColumnIndex() + 1;
                    fromIndex = index;
                    toIndex = index;
                } else {
                    // Any other operator of this group becomes a one-character node with end
                    // column index + 1.
                    fromIndex = index;
                    toIndex = index + 1;
                    nodeText = formulaText.substring(fromIndex, toIndex);
                    currFromIndex = fromIndex;
                    currToIndex = toIndex;
                    fromIndex = toIndex;
                    addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                    index++;
                }
            } else if (ch.equals(OperatorEnum.GT.getAlias())
                    || ch.equals(OperatorEnum.LT.getAlias())) {
                // > <
                if (fromIndex < index) {
                    toIndex = index;
                    nodeText = formulaText.substring(fromIndex, toIndex);
                    currFromIndex = fromIndex;
                    currToIndex = toIndex;
                    fromIndex = toIndex;
                    addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                }
                // Takes the operator plus at most one following character; after any flush
                // fromIndex equals index, so for "a>=b" tmp is ">=" and for a '<' at line end it
                // is just "<".
                if (len >= index + 2) {
                    tmp = formulaText.substring(fromIndex, index + 2);
                } else {
                    tmp = formulaText.substring(fromIndex, len);
                }
                // Two-character comparisons win over the single ones; which pairs count is decided
                // by the GTOREQUAL, LTOREQUAL and UNEQUAL aliases.
                if (tmp.equals(OperatorEnum.GTOREQUAL.getAlias())
                        || tmp.equals(OperatorEnum.LTOREQUAL.getAlias())
                        || tmp.equals(OperatorEnum.UNEQUAL.getAlias())) {
                    toIndex = index + 2;
                    nodeText = tmp;
                    currFromIndex = fromIndex;
                    currToIndex = toIndex;
                    fromIndex = toIndex;
                    addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                    index += 2;
                } else {
                    toIndex = index + 1;
                    nodeText = formulaText.substring(fromIndex, toIndex);
                    currFromIndex = fromIndex;
                    currToIndex = toIndex;
                    fromIndex = toIndex;
                    addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                    index++;
                }
            } else if (ch.equals(NOT)) {
                // !
                if (fromIndex < index) {
                    toIndex = index;
                    nodeText = formulaText.substring(fromIndex, toIndex);
                    currFromIndex = fromIndex;
                    currToIndex = toIndex;
                    fromIndex = toIndex;
                    addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                }
                // Same lookahead as for > and <: a pair equal to the UNEQUAL alias becomes one
                // node, otherwise "!" stands alone.
                if (len >= index + 2) {
                    tmp = formulaText.substring(fromIndex, index + 2);
                } else {
                    tmp = formulaText.substring(fromIndex, len);
                }
                if (tmp.equals(OperatorEnum.UNEQUAL.getAlias())) {
                    // !=
                    toIndex = index + 2;
                    nodeText = tmp;
                    currFromIndex = fromIndex;
                    currToIndex = toIndex;
                    fromIndex = toIndex;
                    addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                    index += 2;
                } else {
                    toIndex = index + 1;
                    nodeText = formulaText.substring(fromIndex, toIndex);
                    currFromIndex = fromIndex;
                    currToIndex = toIndex;
                    fromIndex = toIndex;
                    addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                    index++;
                }
            } else if (ch.equals(OperatorEnum.EMPTY.getAlias())
                    || SPECIAL_EMPTY.equals(ch)) {
                // 空格
                if (fromIndex < index) {
                    // Blanks (space or NBSP) end pending text and are never emitted; fromIndex
                    // skips the blank itself, so runs of blanks produce no empty nodes.
                    toIndex = index;
                    nodeText = formulaText.substring(fromIndex, toIndex);
                    currFromIndex = fromIndex;
                    currToIndex = toIndex - 1;
                    fromIndex = toIndex + 1;
                    addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
                } else {
                    fromIndex = index + 1;
                }
                index++;
            } else {
                // 普通字符
                index++;
            }
        }
        // 补充最后不是特殊符号的节点，例如末尾是数值和文本的节点
        if (fromIndex < len + 1) {
            // fromIndex is at most len here, so substring stays in range; trailing text such as b1
            // in a+b1 is added, while an empty tail after a final delimiter is skipped.
            toIndex = len;
            nodeText = formulaText.substring(fromIndex, toIndex);
            currFromIndex = fromIndex;
            currToIndex = toIndex;
            if (SWCStringUtils.isNotEmpty(nodeText)) {
                addOriginalNode(nodes, nodeText, currFromIndex, currToIndex, lineIndex);
            }
        }
        return nodes;
    }

    /**
     * 是否是存在bs属性xx和【】中间的点操作符
     * @param nodeText
     * @param nodeList
     * @return
     */
    private boolean isBsPropItem(String nodeText, List<OriginalNode> nodeList) {
        // True only when the pending text is exactly the full-stop alias and the last node's
        // format text starts with BS[; an empty list or any other prefix gives false.
        if (nodeList.size() >= 1 && OperatorEnum.FULLSTOP.getAlias().equals(nodeText)) {
            OriginalNode node = nodeList.get(nodeList.size() - 1);
            if (node.getFormatNodeText().startsWith("BS[")) {
                return true;
            } else {
                return false;
            }

        }
        return false;
    }

    /**
     * 换成英文模式下的特殊字符
     * @param nodeText
     * @return
     */
    private String replaceEnglishText(String nodeText) {
        String result = null;
        // Maps the three fullwidth marks to their aliases and returns any other text unchanged.
        switch (nodeText) {
            case "，":
                result = OperatorEnum.COMMA.getAlias();
                break;
            case "（":
                result = OperatorEnum.LPARENTHESES.getAlias();
                break;
            case "）":
                result = OperatorEnum.RPARENTHESES.getAlias();
                break;
            default:
                result = nodeText;
                break;
        }
        return result;
    }

    /**
     * 按运算单元拆分时，处理包含注释的节点
     * @param formulaText
     * @return
     */
    public List<OriginalNode> getOriginalNodesWithComment(String formulaText) throws Exception {
        // 先替换掉多空格的制表符
        formulaText = formulaText.replace("\t", "    ");
        // Same tab expansion and line split as getOriginalNodes, but every line appends into one
        // shared list because a line may extend the last node produced by an earlier line.
        String[] lines = formulaText.split("\r?\n");
        List<OriginalNode> nodes = new ArrayList<>(10);

        int len = lines.length;
        String lineText = "";
        // Lines must run in order: the per-line method reads and edits the last node of the list
        // and relies on the shared isBlockAnnotation flag.
        for (int i = 0; i < len; i++) {
            lineText = lines[i];
            // 按行拆分
            addOriginalNodeByLineWithComment(lineText, nodes);
        }
        return nodes;
    }

    /**
     * 添加原始拆分节点，附带包含注释内容
     * @param formulaText
     * @param nodes
     */
    private void addOriginalNodeByLineWithComment(String formulaText, List<OriginalNode> nodes) {
        // 当前文本长度
        int len = formulaText.length();
        // 当前循环索引
        int index = 0;
        // 用于存储已遍历到的位置
        int useIndex = 0;
        // 当前nodes的数量
        int count = nodes.size();
        // 存储空格前缀节点
        StringBuilder blankPrixBuilder = new StringBuilder();
        // 该行当前遍历到的内容
        StringBuilder currentTextBuilder = new StringBuilder();
        // 该行上一次遍历内容+空格前缀
        StringBuilder previousTextBuilder = new StringBuilder();
        // If,elseIf,exit,else,THEN这些关键字独立成行，不和其它行合并
        Set<String> conditionKeySet = new HashSet<String>(5) {
            // HashSet is Serializable, so the anonymous subclass declares its own
            // serialVersionUID.
            private static final long serialVersionUID = -1919574621903371469L;

            {
                // These words become standalone nodes; lookup is exact, so a lowercase if stays
                // inside the surrounding text.
                add("IF");
                add("ELSEIF");
                add("THEN");
                add("ELSE");
                add("ENDIF");
                add("EXIT");
            }
        };
        // Per-word state: currentTextBuilder holds the word being read, blankPrixBuilder the
        // blanks before it, previousTextBuilder this line's words not yet emitted; count, taken
        // before the loop, tells whether this line has added a node yet.
        String currentText = null;
        // Scratch builders reused to assemble a new node's text; setLength(0) clears them before
        // each use.
        StringBuilder tempBuilder = new StringBuilder();
        StringBuilder tempBuilder2 = new StringBuilder();
        while (index < len) {
            if (isBlockAnnotation) {
                // 块注释
                int endBlockIndex = formulaText.indexOf("*/", index);
                OriginalNode lastNode = nodes.get(nodes.size() - 1);
                if (endBlockIndex == -1) {
                    // 表明没有结束块*/，继续拼接到当前上一个节点的nodeText
                    lastNode.setNodeText(lastNode.getNodeText() + '\n' + formulaText);
                    index = len;
                    useIndex = index;
                    continue;
                }
                String subString = formulaText.substring(index, endBlockIndex + 2);
                lastNode.setNodeText(lastNode.getNodeText() + '\n' + subString);
                index = endBlockIndex + 2;
                useIndex = index;
                isBlockAnnotation = false;
                continue;
            }
            // 该行文本分割为若干个操作符节点
            String ch = String.valueOf(formulaText.charAt(index));

            OriginalNode lastNode = null;
            String lastNodeText = null;
            // The last node may come from an earlier line; together with count it decides whether
            // text joins that node or starts a new one.
            if (nodes.size() > 0) {
                lastNode = nodes.get(nodes.size() - 1);
                lastNodeText = lastNode.getNodeText();
            }
            // Word boundaries are a blank, NBSP, '(' or ')', and a '/' whose word already ends in
            // '/'. In that last case the first slash is flushed and the rest of the line from the
            // second slash becomes the current word, so a trailing // comment stays with the code
            // before it.
            if (ch.equals(OperatorEnum.EMPTY.getAlias()) || SPECIAL_EMPTY.equals(ch)
                    || (OperatorEnum.DIVIDE.getAlias().equals(ch))
                            && (currentTextBuilder.toString().endsWith("/"))
                    || ch.equals("(") || ch.equals(")")) {

                if (currentTextBuilder.length() > 0) {
                    currentText = currentTextBuilder.toString();
                    // A keyword closes the pending text: if this line already added an IF or
                    // ELSEIF node the text is appended to it, otherwise it becomes its own node
                    // (none when empty). The keyword is then added alone and all builders restart.
                    if (conditionKeySet.contains(currentText)) {
                        // if elseif exit else ENDIF THEN需要独立成行
                        if ((count != nodes.size()) && (lastNodeText != null) && (lastNodeText.startsWith("IF")
                                || lastNodeText.startsWith("ELSEIF"))) {
                            nodes.get(nodes.size() - 1).setNodeText(lastNodeText + previousTextBuilder);
                        } else {
                            addOriginalNode(nodes, previousTextBuilder.toString(), 0, 0, 0);
                        }
                        addOriginalNode(nodes, currentText, 0, 0, 0);
                        blankPrixBuilder = new StringBuilder();
                        currentTextBuilder = new StringBuilder();
                        previousTextBuilder = new StringBuilder();
                    } else {
                        // For the first word of pending text, its leading blanks are kept only
                        // when it continues a node this line already added and that node is not
                        // THEN or plain ELSE; otherwise the indentation is dropped.
                        if (previousTextBuilder.length() == 0) {
                            // 当前行判断第一个字符是空字符的情况，需要处理空行的情况，不需要获取上一个行最后符号加空字符
                            if ((count == nodes.size())
                                    || ((lastNodeText != null)) && (lastNodeText.startsWith("THEN")
                                            || lastNodeText.startsWith("ELSE")
                                                    && !lastNodeText.startsWith("ELSEIF"))) {
                                blankPrixBuilder = new StringBuilder();
                            } else {
                                previousTextBuilder.append(blankPrixBuilder);
                                blankPrixBuilder = new StringBuilder();
                            }
                        } else {
                            // 上一次遍历内容+空格前缀
                            previousTextBuilder.append(blankPrixBuilder);
                            blankPrixBuilder = new StringBuilder();
                        }
                        previousTextBuilder.append(currentText);
                        currentTextBuilder = new StringBuilder();
                    }
                    // useIndex trails the cursor; the tail step after the loop runs only while it
                    // is below len.
                    useIndex = index - 1;
                }
                // '(' starts the next word, while ')' closes the pending text together with its
                // blanks; IF(a) on one line ends as the single node IF(a), since (a) is appended
                // to the IF node by the tail step.
                if (ch.equals("(")) {
                    currentTextBuilder.append(ch);
                } else if (ch.equals(")")) {
                    previousTextBuilder.append(blankPrixBuilder);
                    blankPrixBuilder = new StringBuilder();
                    previousTextBuilder.append(ch);
                } else if (!OperatorEnum.DIVIDE.getAlias().equals(ch)) {
                    // Blanks are collected rather than emitted, so they can be dropped or
                    // re-attached in front of the next word.
                    blankPrixBuilder.append(ch);
                } else {
                    // 剩余内容全部归入当前文本
                    currentTextBuilder.append(formulaText.substring(index));
                    // The rest of the line from the second slash, comment included, is now the
                    // current word; the tail step below places it.
                    index = len;
                    continue;
                }
                index++;
                continue;
            }

            currentTextBuilder.append(ch);
            currentText = currentTextBuilder.toString();
            if (SWCStringUtils.equals(ch, OperatorEnum.QUOT.getAlias())) {
                // Copies the quoted literal whole, so blanks and comment marks inside quotes do
                // not split it. Without a closing quote on the same line, the rest of the line is taken.
                int nextQuoteIndex = formulaText.indexOf(ch, index + 1);
                if (nextQuoteIndex == -1) {
                    nextQuoteIndex = len - 1;
                }
                currentTextBuilder.append(formulaText.substring(index + 1, nextQuoteIndex + 1));
                index = nextQuoteIndex + 1;
                // 上一次遍历内容+空格前缀
                previousTextBuilder.append(blankPrixBuilder);
                blankPrixBuilder = new StringBuilder();
                // The quoted word goes straight into the pending text together with the blanks
                // before it.
                previousTextBuilder.append(currentTextBuilder);
                currentTextBuilder = new StringBuilder();
                continue;
            }
            // /*块级别注释
            if (SWCStringUtils.equals("/*", currentText)) {
                if (previousTextBuilder.length() > 0) {
                    // if(aaaa){ if后接上节点的情况（由于if条件内容太多，需要连接上一次的遍历行）
                    if ((count != nodes.size()) && (lastNodeText != null) && (lastNodeText.startsWith("IF")
                            || lastNodeText.startsWith("ELSEIF"))) {
                        if (lastNode != null) {
                            lastNode.setNodeText(lastNodeText + previousTextBuilder);
                        }
                        previousTextBuilder = new StringBuilder();
                    } else {
                        // 添加当前遍历到的内容
                        OriginalNode previousNode = addOriginalNode(nodes, previousTextBuilder.toString(),
                                0, 0, 0);
                        if (previousNode != null) {
                            previousTextBuilder = new StringBuilder();
                        }
                    }
                }
                String subString = null;
                int endBlockIndex = formulaText.indexOf("*/", index + 1);
                if (endBlockIndex == -1) {
                    // 表明没有结束快注释*/，把注释剩下的内容合并到当前节点
                    subString = formulaText.substring(index - 1);
                    // Unclosed: the rest of the line from the '/' is taken, and the flag makes
                    // following lines append to this node.
                    isBlockAnnotation = true;
                    index = len;
                } else {
                    subString = formulaText.substring(index - 1, endBlockIndex + 2);
                    index = endBlockIndex + 2;
                }
                // If this line already produced a node, possibly the code just emitted above, the
                // comment joins it so code and comment share one node; otherwise a new node
                // holding only blanks and the comment is flagged as a comment node.
                if (count != nodes.size()) {
                    // 把注释的内容合并到当前节点
                    lastNode = nodes.get(nodes.size() - 1);
                    lastNode.setNodeText(
                            lastNode.getNodeText() + previousTextBuilder + blankPrixBuilder + subString);
                } else {
                    // 创建新注释行
                    tempBuilder.setLength(0);
                    tempBuilder.append(previousTextBuilder);
                    tempBuilder.append(blankPrixBuilder);
                    tempBuilder.append(subString);
                    OriginalNode newNode = addOriginalNode(nodes, tempBuilder.toString(), 0, 0, 0);
                    if (newNode != null) {
                        newNode.setCommontNode(true);
                    }
                }
                // All builders restart after the comment so the text that follows it starts a
                // fresh word.
                useIndex = index - 1;
                previousTextBuilder = new StringBuilder();
                blankPrixBuilder = new StringBuilder();
                currentTextBuilder = new StringBuilder();
                continue;
            }

            // "//"行注释
            if (SWCStringUtils.equals("//", currentText)) {
                // if(aaaa){ if后接上节点的情况（由于if条件内容太多，需要连接上一次的遍历行）
                if ((count != nodes.size()) && (lastNodeText != null) && (lastNodeText.startsWith("IF")
                        || lastNodeText.startsWith("ELSEIF"))) {
                    if (lastNode != null) {
                        lastNode.setNodeText(lastNodeText + previousTextBuilder);
                    }
                    previousTextBuilder = new StringBuilder();
                } else {
                    // 添加当前遍历到的内容
                    OriginalNode previousNode = addOriginalNode(nodes, previousTextBuilder.toString(),
                            0, 0, 0);
                    if (previousNode != null) {
                        previousTextBuilder = new StringBuilder();
                    }
                }
                String subString = formulaText.substring(index - 1);
                if (count != nodes.size()) {
                    // 把注释的内容合并到当前节点
                    lastNode = nodes.get(nodes.size() - 1);
                    lastNode.setNodeText(
                            lastNode.getNodeText() + previousTextBuilder + blankPrixBuilder + subString);
                } else {
                    // 初始化新注释行
                    tempBuilder.setLength(0);
                    tempBuilder.append(previousTextBuilder);
                    tempBuilder.append(blankPrixBuilder);
                    tempBuilder.append(subString);
                    OriginalNode newNode = addOriginalNode(nodes, tempBuilder.toString(), 0, 0, 0);
                    if (newNode != null) {
                        newNode.setCommontNode(true);
                    }
                }
                index = len;
                useIndex = index;
                continue;
            }

            // A closing ']' ends the word, so SL[a]SL[b] splits into two words; its leading blanks
            // follow the same first-word rule as above.
            if (SWCStringUtils.equals("]", ch)) {
                if (previousTextBuilder.length() == 0) {
                    // 当前行获取"]"前缀的内容，需要注意空行时候的情况 、if（aaaa）{ Then 的情况，if后接上一次的内容，而Then则释放到下一次遍历
                    if ((count == nodes.size()) || (lastNodeText != null)
                            && (lastNodeText.startsWith("THEN") || lastNodeText.startsWith("ELSE")
                                    && !lastNodeText.startsWith("ELSEIF"))) {
                        blankPrixBuilder = new StringBuilder();
                    } else {
                        previousTextBuilder.append(blankPrixBuilder);
                        blankPrixBuilder = new StringBuilder();
                    }
                } else {
                    previousTextBuilder.append(blankPrixBuilder);
                    blankPrixBuilder = new StringBuilder();
                }
                previousTextBuilder.append(currentText);
                currentTextBuilder = new StringBuilder();
                index++;
                continue;
            }
            index++;
        }
        // Places whatever is still pending after the last boundary, unless a block comment carried
        // over from an earlier line took the whole line and set useIndex to len.
        if (useIndex <= len - 1) {
            // 最后一段没有空格或特殊字符的独立字符串(只有字符串的情况下，需要处理Then，elseIf，ENDIF等情况)
            // 存放临时元素<上一个独立的nodes元素>
            OriginalNode lastNode = null;
            // 存放上一个nodes元素的nodeText属性
            String lastNodeText = null;
            currentText = currentTextBuilder.toString();
            // A trailing keyword is held back so that it is added alone after the pending text has
            // been placed.
            if (conditionKeySet.contains(currentText)) {
                currentTextBuilder = new StringBuilder();
            }
            if (nodes.size() > 0) {
                lastNode = nodes.get(nodes.size() - 1);
                lastNodeText = lastNode.getNodeText();
            }
            if ((count == nodes.size()) || (lastNodeText != null)
                    && (lastNodeText.startsWith("THEN") || lastNodeText.startsWith("ELSE")
                            && !lastNodeText.startsWith("ELSEIF"))) {
                if (previousTextBuilder.length() > 0) {
                    // 添加空格前缀
                    previousTextBuilder.append(blankPrixBuilder);
                }
                tempBuilder2.setLength(0);
                tempBuilder2.append(previousTextBuilder);
                tempBuilder2.append(currentTextBuilder);
                OriginalNode newNode = addOriginalNode(nodes, tempBuilder2.toString(), 0, 0, 0);
                if ((newNode != null) && (currentText.startsWith("//") || currentText.startsWith("/*"))) {
                    newNode.setCommontNode(true);
                }
            } else {
                if (lastNode != null) {
                    lastNode.setNodeText(
                            lastNodeText + previousTextBuilder + blankPrixBuilder + currentTextBuilder);
                }
            }
            // The held-back keyword goes last: "x THEN" yields the node "x " (with its trailing
            // blank) and then THEN.
            if (conditionKeySet.contains(currentText)) {
                addOriginalNode(nodes, currentText, 0, 0, 0);
            }
        }
    }

    /**
     * 取出多行注释节点内容
     * @param index 当前索引
     * @param formulaText 该索引当前行的文本内容
     * @param lineIndex 当前行
     * @return
     */
    private OriginalNode getBlockAnnotation(int index, String formulaText, int lineIndex) {
        // 匹配块注释开始位置
        int fromIndex = index;
        // 当前文本长度
        int len = formulaText.length();
        // 存放文本
        String nodeText = "";
        String ch = null;
        for (; index < len; index++) {
            ch = String.valueOf(formulaText.charAt(index));
            if ((index >= 1) && ch.equals(OperatorEnum.DIVIDE.getAlias())
                    && String.valueOf(formulaText.charAt(index - 1))
                            .equals(OperatorEnum.MULTIPLY.getAlias())) {
                if (!((lineIndex == annotationStartLineIndex)
                        && (annotationStartColumnIndex == index - 1))) {
                    // Closing found: the flag is cleared and index steps past the '/', so the node
                    // ends at the slash.
                    isBlockAnnotation = false;
                    index++;
                    break;
                }
            }
        }
        nodeText = formulaText.substring(fromIndex, index);
        OriginalNode node = new OriginalNode();
        node.setNodeText(nodeText);
        node.setStartColumnIndex(fromIndex);
        node.setEndColumnIndex(index - 1);
        return node;
    }

    /**
     * 取出“”内的文字
     * @param fromIndex 起始位置
     * @param formulaText 文本
     * @param lineIndex 行
     * @return
     * @throws Exception
     */
    private OriginalNode getQuotNode(int fromIndex, String formulaText, int lineIndex)
            throws Exception {
        // 匹配起始位置
        int index = fromIndex + 1;
        // 当前文本长度
        int len = formulaText.length();
        // 存放文本
        String nodeText = "";
        String ch = null;
        // 检查引号
        if ((fromIndex + 1) == len) {
            // A quote as the last character cannot be closed and is reported as a stray quote.
            throw new Exception(MessageFormat.format(
                    ResManager.loadKDString("第{0}行，第{1}列，存在多余的引号“{2}”。", "FormulaSplitHelper_3",
                            "swc-hsas-business", new Object[0]),
                    lineIndex + 1, fromIndex + 1, OperatorEnum.QUOT.getAlias()));
        }
        // The first closing mark wins, so a literal cannot contain a quote character; either
        // closing mark ends either opening mark.
        for (; index < len; index++) {
            ch = String.valueOf(formulaText.charAt(index));
            if (ch.equals(OperatorEnum.QUOT.getAlias()) || ch.equals("”")) {
                nodeText = formulaText.substring(fromIndex, index + 1);
                break;
            }
        }
        // No closing mark leaves nodeText empty, reported as a stray quote; an empty literal ""
        // still yields two characters and passes.
        if (nodeText.equals("")) {
            // 引号没有成对儿出现
            throw new Exception(MessageFormat.format(
                    ResManager.loadKDString("第{0}行，第{1}列，存在多余的引号“{2}”。", "FormulaSplitHelper_3",
                            "swc-hsas-business", new Object[0]),
                    lineIndex + 1, fromIndex + 1, OperatorEnum.QUOT.getAlias()));
        }
        OriginalNode node = new OriginalNode();
        node.setNodeText(nodeText);
        node.setStartColumnIndex(fromIndex);
        // End column is the closing mark's index; the caller resumes one past it.
        node.setEndColumnIndex(index);
        return node;
    }

    /**
     * 取出【】内的文字
     * @param fromIndex 起始位置
     * @param formulaText 文本
     * @param lineIndex 行
     * @param isCheckNull 是否检查括弧节点不能为空
     * @return
     * @throws Exception
     */
    private OriginalNode getBracketNode(int fromIndex, String formulaText, int lineIndex,
            boolean isCheckNull) throws Exception {
        // 匹配起始位置
        int index = fromIndex + 1;
        // 当前文本长度
        int len = formulaText.length();
        // 存放文本
        String nodeText = "";
        String ch = null;
        // 检查中括号是否成对儿出现
        if ((fromIndex + 1) == len) {
            // An opening bracket as the last character is reported as a stray left bracket.
            throw new Exception(MessageFormat.format(
                    ResManager.loadKDString("第{0}行，第{1}列，存在多余的左中括号\"{2}\"。",
                            "FormulaSplitHelper_0", "swc-hsas-business", new Object[0]),
                    lineIndex + 1, fromIndex + 1, OperatorEnum.LBRACKET.getAlias()));
        }
        boolean isMatchBracket = false;
        while (index < len) {
            ch = String.valueOf(formulaText.charAt(index));
            // Nested brackets are rejected at the inner bracket's column.
            if (ch.equals(OperatorEnum.LBRACKET.getAlias()) || ch.equals("【")) {
                // 中括号内直接又出现左中括号
                throw new Exception(MessageFormat.format(ResManager
                        .loadKDString("第{0}行，第{1}列，中括号内不能出现左中括号\"{2}\"。", "FormulaSplitHelper_1", "swc-hsas-business",
                                new Object[0]),
                        lineIndex + 1, index + 1, ch));
            }
            if (ch.equals(OperatorEnum.RBRACKET.getAlias()) || ch.equals("】")) {
                nodeText = formulaText.substring(fromIndex + 1, index);
                // Empty brackets fail only when isCheckNull is set; the undefined-keyword path
                // passes false so it can still report the empty bracket text.
                if (isCheckNull && nodeText.equals("")) {
                    // 中括号内不能为空
                    throw new Exception(MessageFormat.format(ResManager
                            .loadKDString("第{0}行，第{1}列，中括号内不能为空。", "FormulaSplitHelper_2", "swc-hsas-business",
                                    new Object[0]),
                            lineIndex + 1, fromIndex + 1));
                }
                isMatchBracket = true;
                break;
            }
            index++;
        }
        // Reaching line end without a closing bracket reports a missing ] at column len + 1, just
        // past the line.
        if (!isMatchBracket) {
            throw new Exception(MessageFormat
                    .format(ResManager.loadKDString("第{0}行，第{1}列，缺少右中括号\"]\"。",
                            "FormulaSplitHelper_6", "swc-hsas-business", new Object[0]), lineIndex + 1, len + 1));
        }
        // index此时为】位置
        nodeText = formulaText.substring(fromIndex, index + 1);
        if (nodeText.equals("")) {
            // 中括号没有成对儿出现
            throw new Exception(MessageFormat.format(
                    ResManager.loadKDString("第{0}行，第{1}列，存在多余的左中括号\"{2}\"。",
                            "FormulaSplitHelper_0", "swc-hsas-business", new Object[0]),
                    lineIndex + 1, fromIndex + 1, OperatorEnum.LBRACKET.getAlias()));
        }
        OriginalNode node = new OriginalNode();
        node.setNodeText(nodeText);
        node.setStartColumnIndex(fromIndex);
        // Node text includes both brackets and the end column is the closing bracket's index; for
        // "SL[ab]" called at index 2 that is "[ab]" ending at 5.
        node.setEndColumnIndex(index);
        return node;
    }

    /**
     * 添加节点
     * @param nodes 存放所有拆分的子节点
     * @param nodeText 当前节点文本
     * @param fromIndex 行内起始索引
     * @param toIndex 行内结束索引
     * @param lineIndex 行索引
     */
    private OriginalNode addOriginalNode(List<OriginalNode> nodes, String nodeText, int fromIndex,
            int toIndex, int lineIndex) {
        // Empty text yields no node and a null return, which is why callers null-check before
        // setting flags or format text.
        if (SWCStringUtils.isEmpty(nodeText)) {
            return null;
        }
        OriginalNode node = new OriginalNode();
        node.setNodeText(nodeText);
        // Each node starts and ends on one line here; only the BS-property merge and the comment
        // paths later change its end or text.
        node.setLineIndex(lineIndex);
        node.setEndLineIndex(lineIndex);
        node.setStartColumnIndex(fromIndex);
        node.setEndColumnIndex(toIndex);
        // 查看关键字
        if (KEYWORDSET.contains(nodeText.toUpperCase())) {
            // Keyword matches are case-insensitive and get the uppercase spelling as format text,
            // so if formats as IF.
            node.setFormatNodeText(nodeText.toUpperCase());
        }
        nodes.add(node);
        return node;
    }

    /**
     * 判断是否是"SL","BS","FC"等BS前缀的bs取值或项目配置的自定义插件配置，解决类似
     * SL[xxx]SL[xxx]之前没有做符号连接
     * @param nodeText
     */
    private boolean isItemPrefix(String nodeText) {
        boolean flag = false;
        // Matches the whole pending text, case-insensitively, against eight two-letter prefixes;
        // longer text such as SLX gives false.
        switch (nodeText.toUpperCase()) {
            case "SL":
                return true;
            case "BS":
                return true;
            case "FC":
                return true;
            case "BR":
                return true;
            case "SP":
                return true;
            case "AC":
                return true;
            case "VR":
                return true;
            case "FT":
                return true;
            default:
                flag = false;
        }
        return flag;
    }
}
