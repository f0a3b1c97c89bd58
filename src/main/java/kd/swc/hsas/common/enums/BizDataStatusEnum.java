package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Status of business data held by the payroll entity (bizdatastatus). "8" marks data that the
 * upgrade moved from authorized to disabled for payroll.
 */
public enum BizDataStatusEnum {

    EFFECTIVE("1"),
    DISABLED("2"),
    HSAS_AUTHORIZED("7"),
    HSAS_DISABLED("8");

    private final String code;

    BizDataStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Shares its name with the static getDesc(String), which looks a constant up by code.
     */
    public String getDesc() {
        switch (this) {
            case EFFECTIVE:
                return ResManager.loadKDString("已生效", "BizDataStatusEnum_0", "swc-hsas-common");
            case DISABLED:
                return ResManager.loadKDString("已禁用", "BizDataStatusEnum_1", "swc-hsas-common");
            case HSAS_AUTHORIZED:
                return ResManager.loadKDString("薪资核算已授权", "BizDataStatusEnum_2", "swc-hsas-common");
            // Covers HSAS_DISABLED and any constant added without its own case.
            default:
                return ResManager.loadKDString("薪资核算已禁用", "BizDataStatusEnum_3", "swc-hsas-common");
        }
    }

    /**
     * The description of a status code, or null for a code that is not listed.
     */
    public static String getDesc(String code) {
        for (BizDataStatusEnum value : values()) {
            // A null code finds no match.
            if (value.code.equals(code)) {
                return value.getDesc();
            }
        }
        // Null, not the empty string that AttBizItemtypeEnum.getDesc gives for an unknown code.
        return null;
    }
}
