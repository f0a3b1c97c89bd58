// Stand-in for the sibling module's WriteBackStateEnum: write-back states of an integration log.
package kd.swc.hsbp.common.enums;

public enum WriteBackStateEnum {
    INCOMPLETE("0"),
    COMPLETE("1");

    private final String code;

    WriteBackStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
