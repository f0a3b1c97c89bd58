/*
 * Pairs each written form of a formula symbol (alias) with a symbol name; the full-width variants
 * share the name of their ASCII counterpart.
 */
package kd.swc.hsas.common.formula.enums;

/**
 * Symbols of the formula language. The alias is the text as written; the name identifies the
 * symbol.
 */
public enum OperatorEnum {

    QUOT("\"", "QUOT"),
    LBRACKET("[", "LBRACKET"),
    RBRACKET("]", "RBRACKET"),
    FULLSTOP(".", "FULLSTOP"),
    LPARENTHESES("(", "LPARENTHESES"),
    RPARENTHESES(")", "RPARENTHESES"),
    COMMA(",", "COMMA"),
    /**
     * The full-width parenthesis and comma carry the same name as the ASCII symbols, so a
     * comparison by name treats both spellings alike, while the alias still tells them apart.
     */
    LPARENTHESES_CN("（", "LPARENTHESES"),
    RPARENTHESES_CN("）", "RPARENTHESES"),
    COMMA_CN("，", "COMMA"),
    PLUS("+", "PLUS"),
    SUBTRACT("-", "SUBTRACT"),
    MULTIPLY("*", "MULTIPLY"),
    DIVIDE("/", "DIVIDE"),
    EQUAL("=", "EQUAL"),
    GT(">", "GT"),
    LT("<", "LT"),
    GTOREQUAL(">=", "GTOREQUAL"),
    LTOREQUAL("<=", "LTOREQUAL"),
    UNEQUAL("!=", "UNEQUAL"),
    EMPTY(" ", "EMPTY"),
    EXIT("EXIT", "EXIT");

    private final String alias;
    private final String name;

    OperatorEnum(String alias, String name) {
        this.alias = alias;
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public String getName() {
        return name;
    }
}
