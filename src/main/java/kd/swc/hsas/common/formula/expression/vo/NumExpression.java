/*
 * Wraps the node of a number literal and adds nothing to the base Expression.
 */
package kd.swc.hsas.common.formula.expression.vo;

import kd.swc.hsas.common.formula.vo.OriginalNode;

/**
 * A number literal.
 */
public class NumExpression extends Expression {

    public NumExpression(OriginalNode node) {
        super(node);
    }
}
