// Stand-in for the sibling module's CalPersonOperationEnum: operations on a payroll task that lock it (key, permission item, name).
package kd.swc.hsbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum CalPersonOperationEnum {
    OP_CAL("cal", "hsas_cal", "核算"),
    CANCEL_CAL("cancelcal", "hsas_cancelcal", "取消核算"),
    OP_ADDCALPERSON("addcalperson", "hsas_addcalperson", "添加核算人员"),
    OP_DELCALPERSON("delcalperson", "hsas_delcalperson", "删除核算人员"),
    OP_CREATESALARY("createsalary", "hsas_createsalary", "发布工资条"),
    OP_GENBIZDATA("genbizdata", "hsas_genbizdata", "生成业务数据");

    private final String operationKey;
    private final String permission;
    private final String operationName;

    CalPersonOperationEnum(String operationKey, String permission, String operationName) {
        this.operationKey = operationKey;
        this.permission = permission;
        this.operationName = operationName;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public String getPermission() {
        return permission;
    }

    public String getOperationName() {
        return ResManager.loadKDString(operationName, "CalPersonOperationEnum_" + name(), "swc-hsbp-common");
    }

    /** Finds the operation of a stored lock by its key; null when none matches. */
    public static CalPersonOperationEnum getByOperationKey(String operationKey) {
        for (CalPersonOperationEnum value : values()) {
            if (value.operationKey.equals(operationKey)) {
                return value;
            }
        }
        return null;
    }
}
