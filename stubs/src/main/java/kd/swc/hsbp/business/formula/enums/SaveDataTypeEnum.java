// Stand-in for the sibling module's SaveDataTypeEnum: how a calculated item value is stored, by display type.
package kd.swc.hsbp.business.formula.enums;

public enum SaveDataTypeEnum {
    NUM("num"),
    AMOUNT("amount"),
    TEXT("text"),
    DATE("date");

    private final String code;

    SaveDataTypeEnum(String code) {
        this.code = code;
    }

    public String getCodeByEnum() {
        return code;
    }

    /** The storage type of a display-type code; an unknown or missing code is stored as text. */
    public static SaveDataTypeEnum getDataType(String showType) {
        for (SaveDataTypeEnum value : values()) {
            if (value.code.equals(showType)) {
                return value;
            }
        }
        return TEXT;
    }
}
