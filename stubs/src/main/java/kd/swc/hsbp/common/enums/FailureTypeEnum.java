// Stand-in for the sibling module's FailureTypeEnum: failure types of a calculation detail row.
package kd.swc.hsbp.common.enums;

public enum FailureTypeEnum {
    CHECK_FAIL("1"),
    CAL_FAIL("2");

    private final String code;

    FailureTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
