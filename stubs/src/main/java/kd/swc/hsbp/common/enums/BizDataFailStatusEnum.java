// Stand-in for the sibling module's BizDataFailStatusEnum: result codes and messages of the business-data services.
package kd.swc.hsbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum BizDataFailStatusEnum {
    FAILSTATUS_0("0", "成功。"),
    FAILSTATUS_1005("1005", "周期性业务数据不支持该操作类型。"),
    FAILSTATUS_1010("1010", "业务数据识别号重复。"),
    FAILSTATUS_1020("1020", "业务数据不存在。"),
    FAILSTATUS_1021("1021", "业务项目不存在或不可用。"),
    FAILSTATUS_1022("1022", "业务数据不存在或与业务项目不匹配。"),
    FAILSTATUS_1023("1023", "获取数量须在1到{0}之间。"),
    FAILSTATUS_1024("1024", "单次处理的数据不能超过{0}条。"),
    FAILSTATUS_1025("1025", "业务项目属性不存在。"),
    FAILSTATUS_1026("1026", "变动操作不存在。"),
    FAILSTATUS_1031("1031", "薪资档案没有首次生效日期。"),
    FAILSTATUS_1032("1032", "匹配不到薪资档案。"),
    FAILSTATUS_1033("1033", "匹配到多个薪资档案。"),
    FAILSTATUS_1034("1034", "业务项目不能被薪资档案所属组织使用。"),
    FAILSTATUS_1035("1035", "同一业务项目的业务数据有效期重叠。"),
    FAILSTATUS_1041("1041", "只有已审核的业务数据才能修改结束日期。"),
    FAILSTATUS_1042("1042", "发放频度不存在。"),
    FAILSTATUS_1050("1050", "业务数据已被核算使用。"),
    FAILSTATUS_1051("1051", "操作类型只能是E、LD或LDE。"),
    FAILSTATUS_1060("1060", "开始日期不能晚于结束日期。"),
    FAILSTATUS_1075("1075", "业务数据的有效期与其他业务数据重叠。"),
    FAILSTATUS_1080("1080", "业务项目、开始日期和结束日期不能为空。"),
    FAILSTATUS_1081("1081", "工号、薪资档案和任职经历至少填一项。"),
    FAILSTATUS_1082("1082", "开始日期应早于或等于结束日期。"),
    FAILSTATUS_1083("1083", "开始日期与结束日期相差不能超过{0}天。"),
    FAILSTATUS_1084("1084", "组织编码和国家编码至少填一个。"),
    FAILSTATUS_1085("1085", "业务项目属性重复。"),
    FAILSTATUS_1086("1086", "组织不存在。"),
    FAILSTATUS_1087("1087", "国家不存在。"),
    FAILSTATUS_1088("1088", "文本型业务项目不能填写币别。"),
    FAILSTATUS_1089("1089", "币别不存在。"),
    FAILSTATUS_1090("1090", "数据值长度超过限制。"),
    FAILSTATUS_1091("1091", "数据值格式不正确。"),
    FAILSTATUS_1092("1092", "数据值超出最大值或最小值范围。"),
    FAILSTATUS_1093("1093", "日期超出最早或最晚日期范围。"),
    FAILSTATUS_1094("1094", "金额型业务项目必须填写币别。"),
    FAILSTATUS_1095("1095", "币别不在业务项目的币别范围内。"),
    FAILSTATUS_1096("1096", "数据值精度超过限制。"),
    FAILSTATUS_1097("1097", "数据值精度超过币别精度。"),
    FAILSTATUS_1098("1098", "业务项目属性值校验不通过。"),
    FAILSTATUS_1099("1099", "非周期性业务数据不能修改结束日期。"),
    FAILSTATUS_1101("1101", "处理异常，整批失败。"),
    FAILSTATUS_1102("1102", "业务项目属性不存在或不属于该业务项目。"),
    FAILSTATUS_1103("1103", "非周期性业务数据不能撤销。"),
    FAILSTATUS_1110("1110", "业务数据的开始日期已被修改过，不能操作。"),
    FAILSTATUS_1150("1150", "业务数据受薪资转档影响，不能撤销。"),
    FAILSTATUS_1160("1160", "人员不能为空。"),
    FAILSTATUS_1161("1161", "薪资核算组不能为空。"),
    FAILSTATUS_2020("2020", "保存业务数据失败。"),
    FAILSTATUS_3010("3010", "薪资档案不存在或不可用。"),
    FAILSTATUS_3060("3060", "同一考勤档案的其他数据校验不通过。"),
    FAILSTATUS_6001("6001", "任职经历不存在。"),
    FAILSTATUS_6002("6002", "考勤业务项目不存在。"),
    FAILSTATUS_6003("6003", "数据值超出考勤业务项目的取值范围。"),
    FAILSTATUS_6007("6007", "数据值精度超过考勤业务项目的精度。"),
    FAILSTATUS_6013("6013", "考勤业务数据已被核算使用。"),
    FAILSTATUS_6015("6015", "同组的考勤业务数据已被使用，不能处理。"),
    FAILSTATUS_6020("6020", "未启用考勤集成方案。"),
    FAILSTATUS_6021("6021", "匹配不到考勤集成方案。"),
    FAILSTATUS_6022("6022", "当前集成方案不支持该考勤数据类型。");

    private final String code;
    private final String desc;

    BizDataFailStatusEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, "BizDataFailStatusEnum_" + name(), "swc-hsbp-common");
    }

    public static String getDesc(String code) {
        for (BizDataFailStatusEnum value : values()) {
            if (value.code.equals(code)) {
                return value.getDesc();
            }
        }
        return "";
    }
}
