// Stand-in for the sibling module's EncryptLevelEnum: encryption levels of a released salary slip.
package kd.swc.hsbp.common.enums;

public enum EncryptLevelEnum {
    NONE("0"),
    SECRETKEY("1");

    private final String code;

    EncryptLevelEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The level of a stored code; null when the code is unknown. */
    public static EncryptLevelEnum getEncryptLevelEnumByCode(String code) {
        for (EncryptLevelEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
