// Stand-in for the sibling module's IntegrationProcessStateEnum: processing states of an integration log.
package kd.swc.hsbp.common.enums;

public enum IntegrationProcessStateEnum {
    PENDING("0"),
    COMPLETE("1");

    private final String code;

    IntegrationProcessStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
