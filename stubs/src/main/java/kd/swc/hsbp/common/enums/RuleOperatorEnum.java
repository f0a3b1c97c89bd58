// Stand-in for the sibling module's RuleOperatorEnum: comparison operators of a rule condition, with display names.
package kd.swc.hsbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum RuleOperatorEnum {
    EQUAL("=", "等于"),
    NOT_EQUAL("!=", "不等于"),
    GREATER(">", "大于"),
    GREATER_EQUAL(">=", "大于等于"),
    LESS("<", "小于"),
    LESS_EQUAL("<=", "小于等于"),
    IN("in", "包含于"),
    NOT_IN("not in", "不包含于"),
    LIKE("like", "包含"),
    NOT_LIKE("not like", "不包含"),
    IS_NULL("is null", "为空"),
    IS_NOT_NULL("is not null", "不为空");

    private final String operator;
    private final String name;

    RuleOperatorEnum(String operator, String name) {
        this.operator = operator;
        this.name = name;
    }

    public String getName() {
        return ResManager.loadKDString(name, "RuleOperatorEnum_" + name(), "swc-hsbp-common");
    }

    /** The operator of a stored code (case and outer blanks ignored); null when unknown. */
    public static RuleOperatorEnum getEnum(String operator) {
        if (operator == null) {
            return null;
        }
        String key = operator.trim();
        for (RuleOperatorEnum value : values()) {
            if (value.operator.equalsIgnoreCase(key)) {
                return value;
            }
        }
        return null;
    }
}
