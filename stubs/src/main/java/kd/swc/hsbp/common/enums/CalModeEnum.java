// Stand-in for the sibling module's CalModeEnum: modes of a payroll calculation run.
package kd.swc.hsbp.common.enums;

public enum CalModeEnum {
    CAL("1"),
    ONLYPRECAL("2"),
    PUSHTAX("3"),
    PULLTAX("4"),
    AFTERCAL("5");

    private final String code;

    CalModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
