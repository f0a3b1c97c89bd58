// Stand-in for the sibling module's CalStateEnum: calculation states of a calculation person.
package kd.swc.hsbp.common.enums;

public enum CalStateEnum {
    UNCAL("0"),
    CALING("1"),
    PARTIAL_CALED("2"),
    ALL_CALED("3"),
    PRECAL_CALED("4"),
    TAX_CALED("5"),
    PRECAL_ERROR("6"),
    PUSHTAX_ERROR("7"),
    TAXCAL_ERROR("8"),
    PULLTAX_ERROR("9"),
    AFTERCAL_ERROR("10"),
    CANCELCALING("11"),
    CANCELCAL_ERROR("12");

    private final String code;

    CalStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
