// Stand-in for the sibling module's CalPersonLockEnum: error codes returned when calculation persons cannot be added, with messages.
package kd.swc.hsbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum CalPersonLockEnum {
    TASK_LOCKED("1001", "核算任务正在被其他操作占用，请稍后再试。"),
    TASK_NOT_EXIST("1002", "核算任务不存在。"),
    NO_SALARY_FILE("1003", "没有符合条件的薪资档案。");

    private final String code;
    private final String desc;

    CalPersonLockEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    /** The message of an error code, or null when the code is not one of these. */
    public static String getDesc(String code) {
        for (CalPersonLockEnum value : values()) {
            if (value.code.equals(code)) {
                return ResManager.loadKDString(value.desc, "CalPersonLockEnum_" + value.name(), "swc-hsbp-common");
            }
        }
        return null;
    }
}
