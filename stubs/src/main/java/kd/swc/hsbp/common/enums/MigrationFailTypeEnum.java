// Stand-in for the sibling module's MigrationFailTypeEnum: failure types of imported payroll-task data.
package kd.swc.hsbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum MigrationFailTypeEnum {
    ISEXIST("0", "数据不存在"),
    RELATION("1", "数据关系不匹配");

    private final String code;
    private final String desc;

    MigrationFailTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, "MigrationFailTypeEnum_" + name(), "swc-hsbp-common");
    }
}
