package kd.swc.hsas.common.formula.expression.vo;

import kd.swc.hsas.common.formula.enums.ExpressionNodeTypeEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;

/**
 * A compiled statement: what kind it is (RESULT, ASS, OUTPUT, or a condition), the data type of
 * its value, the generated code and, for an assignment, the assignment target.
 */
public class ResultExpression {

    private final ExpressionNodeTypeEnum type;
    private final DataTypeEnum dataType;
    private final Expression originalExp;
    /**
     * This is the only mutable field, so the generated code can be replaced after construction.
     * The type, data type and target stay fixed.
     */
    private String code;

    public ResultExpression(ExpressionNodeTypeEnum type, DataTypeEnum dataType, String code,
                            Expression originalExp) {
        this.type = type;
        this.dataType = dataType;
        this.code = code;
        this.originalExp = originalExp;
    }

    public ExpressionNodeTypeEnum getType() {
        return type;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    /**
     * The assignment target (an AssExpression) of an ASS statement, otherwise null.
     */
    public Expression getOriginalExp() {
        return originalExp;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
