package kd.swc.hsas.common.formula.expression.vo;

import kd.swc.hsas.common.formula.vo.OriginalNode;

/**
 * The EXIT keyword: leave the current section.
 */
public class ExitExpression extends Expression {

    /**
     * Carries only its node, since the keyword alone has meaning.
     */
    public ExitExpression(OriginalNode node) {
        super(node);
    }
}
