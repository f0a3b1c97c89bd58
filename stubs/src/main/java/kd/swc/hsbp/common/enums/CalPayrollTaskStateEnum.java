// Stand-in for the sibling module's CalPayrollTaskStateEnum: states of a payroll calculation task.
package kd.swc.hsbp.common.enums;

public enum CalPayrollTaskStateEnum {
    CREATE("1"),
    AUDIT("3"),
    APPROVALED("5"),
    DISUSED("6");

    private final String code;

    CalPayrollTaskStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
