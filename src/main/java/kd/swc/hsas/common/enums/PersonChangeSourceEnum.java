package kd.swc.hsas.common.enums;

/**
 * What a person change was created from: a salary file or business data.
 */
public enum PersonChangeSourceEnum {

    SALARYFILE("1"),
    BIZDATA("2");

    /**
     * Codes are text, and are stored and compared as such rather than as the enum name or ordinal.
     */
    private final String code;

    PersonChangeSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
