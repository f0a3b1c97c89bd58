/*
 * Wraps an operator or parenthesis node; getOperation returns the same node as getNode.
 */
package kd.swc.hsas.common.formula.expression.vo;

import kd.swc.hsas.common.formula.vo.OriginalNode;

/**
 * An operator or parenthesis.
 */
public class OperatorExpression extends Expression {

    public OperatorExpression(OriginalNode operation) {
        super(operation);
    }

    public OriginalNode getOperation() {
        return getNode();
    }
}
