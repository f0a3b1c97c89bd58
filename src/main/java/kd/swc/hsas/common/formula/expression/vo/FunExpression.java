/*
 * Holds a function call: the function node from the base class, its catalogue entry set later, and
 * the argument expressions appended in call order.
 */
package kd.swc.hsas.common.formula.expression.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.swc.hsas.common.formula.vo.OriginalNode;

/**
 * A function call FC[name](arg, ...): the function's catalogue entry and one expression per
 * argument.
 */
public class FunExpression extends Expression {

    private Map<String, Object> funcInfoMap;
    /**
     * This list is final and created empty. getParameter hands out the same list, and
     * OutputFunExpression inherits this argument handling unchanged.
     */
    private final List<Expression> parameter = new ArrayList<>(10);

    public FunExpression(OriginalNode function) {
        super(function);
    }

    public OriginalNode getFunction() {
        return getNode();
    }

    public Map<String, Object> getFuncInfoMap() {
        return funcInfoMap;
    }

    public void setFuncInfoMap(Map<String, Object> funcInfoMap) {
        this.funcInfoMap = funcInfoMap;
    }

    public List<Expression> getParameter() {
        return parameter;
    }

    public void addParameter(Expression expression) {
        parameter.add(expression);
    }
}
