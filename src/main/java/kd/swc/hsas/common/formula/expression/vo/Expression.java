package kd.swc.hsas.common.formula.expression.vo;

import kd.swc.hsas.common.formula.vo.OriginalNode;

/**
 * A parsed part of a formula statement, built on the node it starts with.
 */
public abstract class Expression {

    /**
     * May be null: CalExpression passes null and takes its node from its first part.
     */
    private final OriginalNode node;

    protected Expression(OriginalNode node) {
        this.node = node;
    }

    /**
     * The node this expression stands for, used to report its position.
     */
    public OriginalNode getNode() {
        return node;
    }
}
