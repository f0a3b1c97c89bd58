// Stand-in for the sibling module's RuleParamTypeEnum: parameter types of a rule condition.
package kd.swc.hsbp.common.enums;

public enum RuleParamTypeEnum {
    STRING("string"),
    NUMBER("number"),
    DATE("date"),
    BOOLEAN("boolean"),
    ENUM("enum"),
    DYNAMICOBJECT("dynamicobject");

    private final String value;

    RuleParamTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
