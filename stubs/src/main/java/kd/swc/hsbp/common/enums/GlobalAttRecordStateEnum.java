// Stand-in for the sibling module's GlobalAttRecordStateEnum: overall outcomes of an attendance push, each with its result code.
package kd.swc.hsbp.common.enums;

public enum GlobalAttRecordStateEnum {
    SUCCESS(true, BizDataFailStatusEnum.FAILSTATUS_0),
    DISENABLE_ATT_INTEGRATE_MAP_SCHEME(false, BizDataFailStatusEnum.FAILSTATUS_6020),
    ATT_INTEGRATE_MAP_SCHEME_NOT_MATCH(false, BizDataFailStatusEnum.FAILSTATUS_6021),
    ATT_DATA_NOT_SUPPORT(false, BizDataFailStatusEnum.FAILSTATUS_6022);

    private final boolean success;
    private final BizDataFailStatusEnum statusEnum;

    GlobalAttRecordStateEnum(boolean success, BizDataFailStatusEnum statusEnum) {
        this.success = success;
        this.statusEnum = statusEnum;
    }

    public boolean isSuccess() {
        return success;
    }

    public BizDataFailStatusEnum getStatusEnum() {
        return statusEnum;
    }
}
