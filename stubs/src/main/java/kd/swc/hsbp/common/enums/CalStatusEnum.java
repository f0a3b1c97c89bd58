// Stand-in for the sibling module's CalStatusEnum: result states of one calculation detail row.
package kd.swc.hsbp.common.enums;

public enum CalStatusEnum {
    SUCCESS("1"),
    FAIL("2");

    private final String code;

    CalStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
