// Stand-in for the sibling module's BizConsumeMethodEnum: how several business-data values of one item are consumed in a calculation.
package kd.swc.hsbp.common.enums;

public enum BizConsumeMethodEnum {
    SUM("1"),
    AVE("2"),
    MAX("3"),
    MIN("4"),
    NEWEST("5"),
    EARLIEST("6");

    private final String code;

    BizConsumeMethodEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
