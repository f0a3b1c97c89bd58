// Stand-in for the sibling module's SWCShowType: display types of salary data.
package kd.swc.hsbp.common.enums;

public enum SWCShowType {
    NUM("num"),
    AMOUNT("amount"),
    TEXT("text"),
    DATE("date");

    private final String code;

    SWCShowType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
