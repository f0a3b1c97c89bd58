package kd.swc.hsas.common.formula.enums;

/**
 * What a formula node or compiled statement is: an assignment, the RESULT statement, a variable
 * definition without value, EXIT, an output-message call or a condition keyword.
 */
public enum ExpressionNodeTypeEnum {

    /**
     * ASS is the type an AssExpression gets unless another is given.
     */
    ASS,
    RESULT,
    DEFINE,
    EXIT,
    OUTPUT,
    CONDITION
}
