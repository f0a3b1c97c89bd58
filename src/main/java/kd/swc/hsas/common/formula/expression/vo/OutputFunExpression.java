package kd.swc.hsas.common.formula.expression.vo;

import kd.swc.hsas.common.formula.vo.OriginalNode;

/**
 * A call of a function that outputs a message instead of giving a value.
 */
public class OutputFunExpression extends FunExpression {

    /**
     * Keeps the catalogue entry and the argument list inherited from FunExpression.
     */
    public OutputFunExpression(OriginalNode function) {
        super(function);
    }
}
