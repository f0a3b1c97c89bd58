// Stand-in for the sibling module's BizDataUpdateFieldEnum: business-data fields whose changes are logged.
package kd.swc.hsbp.common.enums;

public enum BizDataUpdateFieldEnum {
    BSLED("bsled");

    private final String code;

    BizDataUpdateFieldEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
