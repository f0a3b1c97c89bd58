/*
 * Wraps the node of a date value and adds nothing to the base Expression.
 */
package kd.swc.hsas.common.formula.expression.vo;

import kd.swc.hsas.common.formula.vo.OriginalNode;

/**
 * A date value.
 */
public class DateExpression extends Expression {

    public DateExpression(OriginalNode node) {
        super(node);
    }
}
