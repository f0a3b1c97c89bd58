// Stand-in for the sibling module's IntegrationStatusEnum: states of an integration run.
package kd.swc.hsbp.common.enums;

public enum IntegrationStatusEnum {
    RUNNING("1"),
    COMPLETE("2");

    private final String code;

    IntegrationStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
