package kd.swc.hsas.common.formula.enums;

/**
 * Reserved words of the formula language.
 */
public enum FormulaKeyEnum {

    IF("IF"),
    ELSEIF("ELSEIF"),
    ELSE("ELSE"),
    THEN("THEN"),
    AND("AND"),
    OR("OR"),
    LIKE("LIKE"),
    RESULT("RESULT"),
    ENDIF("ENDIF"),
    DATE("DATE"),
    TEXT("TEXT"),
    NUM("NUM"),
    EXIT("EXIT"),
    NULL("NULL");

    /**
     * Each code equals its constant name, so valueOf on an upper-cased word finds the keyword.
     */
    private final String code;

    FormulaKeyEnum(String code) {
        this.code = code;
    }

    /**
     * The keyword in upper case.
     */
    public String getCode() {
        return code;
    }
}
