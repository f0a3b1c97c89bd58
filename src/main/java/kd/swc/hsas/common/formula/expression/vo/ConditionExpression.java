package kd.swc.hsas.common.formula.expression.vo;

import java.util.ArrayList;
import java.util.List;

import kd.swc.hsas.common.formula.enums.ConditionEnum;
import kd.swc.hsas.common.formula.vo.OriginalNode;

/**
 * A segment of a formula: the condition keyword that opens it (null for a plain segment), the
 * nodes that follow it, and the segments nested in it (an IF inside THEN or ELSE).
 */
public class ConditionExpression extends Expression {

    private ConditionEnum conditionEnum;
    /**
     * Never null, and only appended to, in reading order.
     */
    private final List<OriginalNode> expressions = new ArrayList<>(10);
    /**
     * Null until set, as is the child segment list.
     */
    private List<OriginalNode> expressionNodes;
    /**
     * Boxed, but it starts as FALSE rather than null.
     */
    private Boolean isResult = Boolean.FALSE;
    private List<ConditionExpression> childConditionExpressionList;

    /**
     * The keyword enum is set separately from the node and stays null for a plain segment.
     */
    public ConditionExpression(OriginalNode condition) {
        super(condition);
    }

    public OriginalNode getCondition() {
        return getNode();
    }

    public ConditionEnum getConditionEnum() {
        return conditionEnum;
    }

    public void setConditionEnum(ConditionEnum conditionEnum) {
        this.conditionEnum = conditionEnum;
    }

    /**
     * All nodes of the segment, in order.
     */
    public List<OriginalNode> getExpressions() {
        return expressions;
    }

    public void addExpression(OriginalNode node) {
        expressions.add(node);
    }

    /**
     * The nodes of the statement of this segment being compiled (RESULT = removed).
     */
    public List<OriginalNode> getExpressionNodes() {
        return expressionNodes;
    }

    public void setExpressionNodes(List<OriginalNode> expressionNodes) {
        this.expressionNodes = expressionNodes;
    }

    public Boolean getIsResult() {
        return isResult;
    }

    public void setIsResult(Boolean isResult) {
        this.isResult = isResult;
    }

    public List<ConditionExpression> getChildConditionExpressionList() {
        return childConditionExpressionList;
    }

    public void setChildConditionExpressionList(List<ConditionExpression> childConditionExpressionList) {
        this.childConditionExpressionList = childConditionExpressionList;
    }
}
