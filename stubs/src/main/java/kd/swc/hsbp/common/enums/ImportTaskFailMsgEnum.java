// Stand-in for the sibling module's ImportTaskFailMsgEnum: check failures of imported payroll-task data, with the column at fault.
package kd.swc.hsbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum ImportTaskFailMsgEnum {
    CALPERIODTYPE_NOT_EXIST("1", "期间类型不存在。", "calperiodtype"),
    PAYROLLGROUP_NOT_EXIST("2", "薪资核算组不存在。", "payrollgroup"),
    PAYROLLSCENCE_AND_PAYROLLGROUP_NOT_MATCH("3", "算薪场景与薪资核算组不匹配。", "payrollscene"),
    PAYROLLSCENCE_AND_CALPERIODTYPE_NOT_MATCH("4", "算薪场景与期间类型不匹配。", "calperiodtype"),
    CALPERIOD_NOT_EXIST("5", "期间不存在。", "calperiod"),
    CALPERIODTYPE_AND_CALPERIOD_NOT_MATCH("6", "期间类型与期间不匹配。", "calperiod"),
    CALTASK_HAS_MULTIPLE_OPTIONS("7", "匹配到多个核算任务。", "caltask");

    private final String code;
    private final String desc;
    private final String errorElement;

    ImportTaskFailMsgEnum(String code, String desc, String errorElement) {
        this.code = code;
        this.desc = desc;
        this.errorElement = errorElement;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, "ImportTaskFailMsgEnum_" + name(), "swc-hsbp-common");
    }

    public String getErrorElement() {
        return errorElement;
    }
}
