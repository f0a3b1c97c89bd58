package kd.swc.hsas.common.enums;

/**
 * Whether a pay detail has been put on an agency-pay bill (field agencypaystate of hsas_paydetail).
 */
public enum AgencyPayStateEnum {

    /**
     * The codes are the stored agencypaystate values, so changing one breaks reading existing pay
     * details.
     */
    NOT_GENERATE("0"),
    GENERATED("1");

    private final String code;

    AgencyPayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
