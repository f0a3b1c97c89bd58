// Stand-in for the sibling module's WriteTaskTypeEnum: kinds of import tasks.
package kd.swc.hsbp.common.enums;

public enum WriteTaskTypeEnum {
    NORMALIMPORT("1"),
    HISDATAIMPORT("2");

    private final String code;

    WriteTaskTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
