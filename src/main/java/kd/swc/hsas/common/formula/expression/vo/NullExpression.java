/*
 * Marks the NULL keyword in a parsed statement and carries only its node.
 */
package kd.swc.hsas.common.formula.expression.vo;

import kd.swc.hsas.common.formula.vo.OriginalNode;

/**
 * The NULL keyword.
 */
public class NullExpression extends Expression {

    public NullExpression(OriginalNode node) {
        super(node);
    }
}
