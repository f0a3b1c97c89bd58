// Stand-in for the sibling module's OnHoldStatusEnum: status codes of an on-hold (stop-pay) bill, ordered by progress.
package kd.swc.hsbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum OnHoldStatusEnum {
    STATUS_SAVE(0, "暂存", "OnHoldStatusEnum_0"),
    STATUS_RELEASE(1, "已解停", "OnHoldStatusEnum_1"),
    STATUS_ONHOLD(2, "停发中", "OnHoldStatusEnum_2"),
    STATUS_STOPPAY(3, "已停发", "OnHoldStatusEnum_3"),
    STATUS_TOPAY(4, "待发放", "OnHoldStatusEnum_4"),
    ABANDON(5, "已废弃", "OnHoldStatusEnum_5");

    private final int code;
    private final String desc;
    private final String resKey;

    OnHoldStatusEnum(int code, String desc, String resKey) {
        this.code = code;
        this.desc = desc;
        this.resKey = resKey;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, resKey, "swc-hsbp-common");
    }

    public static String getDesc(int code) {
        for (OnHoldStatusEnum value : values()) {
            if (value.code == code) {
                return value.getDesc();
            }
        }
        return "";
    }
}
