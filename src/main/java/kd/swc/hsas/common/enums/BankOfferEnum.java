package kd.swc.hsas.common.enums;

/**
 * Bank-offer export status of a pay detail (bankofferstatus) and of an export record
 * (reportstatus). Only "1" and "4" may still be exported or have their account changed.
 */
public enum BankOfferEnum {

    /**
     * The codes are the stored status values. Export and account changes test for "1" and "4".
     */
    UNDEXPORT("1"),
    EXPORTING("2"),
    EXPORTED("3"),
    INVALIDED("4");

    private final String code;

    BankOfferEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
