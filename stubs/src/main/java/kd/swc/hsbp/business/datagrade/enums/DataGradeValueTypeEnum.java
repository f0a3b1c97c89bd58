// Stand-in for the sibling module's DataGradeValueTypeEnum: value types of a data-grade condition or result.
package kd.swc.hsbp.business.datagrade.enums;

import kd.bos.dataentity.resource.ResManager;

public enum DataGradeValueTypeEnum {
    DECIMAL("1010", "数值"),
    AMOUNT("1020", "金额"),
    TEXT("1030", "文本"),
    DATE("1050", "日期"),
    INTEGER("1060", "整数");

    private final String code;
    private final String desc;

    DataGradeValueTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, "DataGradeValueTypeEnum_" + name(), "swc-hsbp-business");
    }
}
