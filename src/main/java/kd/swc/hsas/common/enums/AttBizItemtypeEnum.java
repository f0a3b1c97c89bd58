package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Type of an attendance business item (attitemtype of hsbs_attbizitem).
 */
public enum AttBizItemtypeEnum {

    ATTENDANCE("1"),
    LEAVE("2"),
    OVERTIME("3"),
    BUSINESS_TRIP("4");

    private final String code;

    AttBizItemtypeEnum(String code) {
        this.code = code;
    }

    private String desc() {
        switch (this) {
            case ATTENDANCE:
                return ResManager.loadKDString("出勤", "AttBizItemtypeEnum_0", "swc-hsas-common");
            case LEAVE:
                return ResManager.loadKDString("休假", "AttBizItemtypeEnum_1", "swc-hsas-common");
            case OVERTIME:
                return ResManager.loadKDString("加班", "AttBizItemtypeEnum_2", "swc-hsas-common");
            // Also reached by any constant added without its own case, which would then show the
            // business-trip text.
            default:
                return ResManager.loadKDString("出差", "AttBizItemtypeEnum_3", "swc-hsas-common");
        }
    }

    /**
     * The description of a type code; an unknown or empty code gives an empty string.
     */
    public static String getDesc(String code) {
        for (AttBizItemtypeEnum value : values()) {
            // The constant's code is the receiver, so a null code finds no match and gives ""
            // instead of throwing.
            if (value.code.equals(code)) {
                return value.desc();
            }
        }
        return "";
    }
}
