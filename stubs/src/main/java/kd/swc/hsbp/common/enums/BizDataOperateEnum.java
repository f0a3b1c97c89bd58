// Stand-in for the sibling module's BizDataOperateEnum: operation types recorded on business data and its end-date records.
package kd.swc.hsbp.common.enums;

public enum BizDataOperateEnum {
    OPERATE_ADD("1"),
    OPERATE_UPDATE("2"),
    OPERATE_ROLLBACK_ADD("3"),
    OPERATE_ROLLBACK_UPDATE("4"),
    OPERATE_ITF_ADD("5"),
    OPERATE_ITF_UPDATE("6"),
    OPERATE_ITF_ROLLBACK("7"),
    OPERATE_MANUAL_ADD("8"),
    OPERATE_MANUAL_UPDATE("9"),
    OPERATE_REJECT("10"),
    OPERATE_TRANS_SALARYFILE("11"),
    OPERATE_UPGRADE("12");

    private final String code;

    BizDataOperateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
