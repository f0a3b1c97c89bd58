// Stand-in for the sibling module's DataTypeEnum: salary data types with their base-data id and display-type code.
package kd.swc.hsbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum DataTypeEnum {
    NUMBERIC(1010L, "num", "数值"),
    AMOUNT(1020L, "amount", "金额"),
    STRING(1030L, "text", "文本"),
    BOOLEAN(1040L, "boolean", "逻辑"),
    DATE(1050L, "date", "日期");

    private final long dbId;
    private final String code;
    private final String name;

    DataTypeEnum(long dbId, String code, String name) {
        this.dbId = dbId;
        this.code = code;
        this.name = name;
    }

    public long getDbId() {
        return dbId;
    }

    public String getName() {
        return ResManager.loadKDString(name, "DataTypeEnum_" + name(), "swc-hsbp-common");
    }

    /**
     * The type of a display-type code, as a formula sees it: amounts are numbers there.
     * Any case (a formula's NUM/TEXT/DATE keyword); an unknown or empty code gives null.
     */
    public static DataTypeEnum getDataType(String code) {
        if (AMOUNT.code.equalsIgnoreCase(code)) {
            return NUMBERIC;
        }
        for (DataTypeEnum value : values()) {
            if (value.code.equalsIgnoreCase(code)) {
                return value;
            }
        }
        return null;
    }

    /** The type of a base-data id; null when no type has that id. */
    public static DataTypeEnum getDataTypeById(long dbId) {
        for (DataTypeEnum value : values()) {
            if (value.dbId == dbId) {
                return value;
            }
        }
        return null;
    }

    /** The name of the type with that base-data id; empty when none has it. */
    public static String getNameByDbId(long dbId) {
        DataTypeEnum value = getDataTypeById(dbId);
        return value == null ? "" : value.getName();
    }
}
