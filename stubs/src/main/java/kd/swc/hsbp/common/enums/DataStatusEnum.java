// Stand-in for the sibling module's DataStatusEnum: data states of history-model rows.
package kd.swc.hsbp.common.enums;

public enum DataStatusEnum {
    DELETE("-1");

    private final String code;

    DataStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
