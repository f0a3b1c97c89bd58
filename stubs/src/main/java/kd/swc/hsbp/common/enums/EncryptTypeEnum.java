// Stand-in for the sibling module's EncryptTypeEnum: encryption types of a released salary slip.
package kd.swc.hsbp.common.enums;

public enum EncryptTypeEnum {
    PASSWORD("1");

    private final String code;

    EncryptTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The type of a stored code; null when the code is unknown. */
    public static EncryptTypeEnum getEncryptTypeEnumByCode(String code) {
        for (EncryptTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
