// Stand-in for the sibling module's MessageStateEnum: publishing states of an integration batch message.
package kd.swc.hsbp.common.enums;

public enum MessageStateEnum {
    PENDING("0"),
    COMPLETE("1");

    private final String code;

    MessageStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
