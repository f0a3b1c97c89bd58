// Stand-in for the sibling module's ReleaseStateEnum: release states of a salary slip.
package kd.swc.hsbp.common.enums;

public enum ReleaseStateEnum {
    UNRELEASE("0"),
    RELEASED("1"),
    RELEASEFAILED("2"),
    RECOVERED("3"),
    INVALID("4");

    private final String code;

    ReleaseStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
