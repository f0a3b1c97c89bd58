package kd.swc.hsas.common.formula.expression.vo;

import java.util.ArrayList;
import java.util.List;

import kd.swc.hsas.common.formula.vo.OriginalNode;

/**
 * A sequence of expressions and operators evaluated together, e.g. SL[a] * 2 + SL[b].
 */
public class CalExpression extends Expression {

    /**
     * Never null, because the setter turns null into a new empty list. Otherwise the setter keeps
     * the given list itself.
     */
    private List<Expression> parameter = new ArrayList<>(10);

    public CalExpression() {
        super(null);
    }

    public List<Expression> getParameter() {
        return parameter;
    }

    public void setParameter(List<Expression> parameter) {
        this.parameter = parameter == null ? new ArrayList<>(10) : parameter;
    }

    /**
     * The node of its first part.
     */
    @Override
    public OriginalNode getNode() {
        // There is no node of its own. The result is null when there are no parts or the first
        // part is null.
        return parameter.isEmpty() || parameter.get(0) == null ? null : parameter.get(0).getNode();
    }
}
