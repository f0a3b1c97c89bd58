/*
 * Collects the parts of a data grade lookup: the grade node held by the base class, its catalogue
 * entry, the condition argument expressions in the order they were added, and the result
 * expression.
 */
package kd.swc.hsas.common.formula.expression.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.swc.hsas.common.formula.vo.OriginalNode;

/**
 * A data grade lookup BR[grade](condition, ..., result): the grade entry, one expression per
 * condition argument, and the result column asked for.
 */
public class DataGradeExpression extends Expression {

    private Map<String, Object> dmInfoMap;
    /**
     * This list is final and created empty, so arguments are only appended through addParameter or
     * through the list that getParameter returns, which is this live list and not a copy.
     */
    private final List<Expression> parameter = new ArrayList<>(10);
    private Expression result;

    public DataGradeExpression(OriginalNode dataGrade) {
        super(dataGrade);
    }

    public OriginalNode getDataGrade() {
        return getNode();
    }

    public Map<String, Object> getDMInfoMap() {
        return dmInfoMap;
    }

    public void setDMInfoMap(Map<String, Object> dmInfoMap) {
        this.dmInfoMap = dmInfoMap;
    }

    public List<Expression> getParameter() {
        return parameter;
    }

    public void addParameter(Expression expression) {
        parameter.add(expression);
    }

    public Expression getResult() {
        return result;
    }

    public void setResult(Expression result) {
        this.result = result;
    }
}
