package kd.swc.hsas.common.formula.enums;

/**
 * Condition keywords of a formula.
 */
public enum ConditionEnum {

    IF("IF"),
    ELSEIF("ELSEIF"),
    ELSE("ELSE"),
    THEN("THEN"),
    ENDIF("ENDIF");

    /**
     * Each name equals its constant name and the matching FormulaKeyEnum code.
     */
    private final String name;

    ConditionEnum(String name) {
        this.name = name;
    }

    /**
     * The keyword as written in a formula.
     */
    public String getName() {
        return name;
    }
}
