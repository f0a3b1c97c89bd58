/*
 * Wraps the node of a quoted text literal and adds nothing beyond the base Expression.
 */
package kd.swc.hsas.common.formula.expression.vo;

import kd.swc.hsas.common.formula.vo.OriginalNode;

/**
 * A quoted text literal.
 */
public class StrExpression extends Expression {

    public StrExpression(OriginalNode node) {
        super(node);
    }
}
