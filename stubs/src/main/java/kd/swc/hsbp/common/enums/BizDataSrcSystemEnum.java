// Stand-in for the sibling module's BizDataSrcSystemEnum: source systems of business data.
package kd.swc.hsbp.common.enums;

public enum BizDataSrcSystemEnum {
    WTC("wtc");

    private final String code;

    BizDataSrcSystemEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
