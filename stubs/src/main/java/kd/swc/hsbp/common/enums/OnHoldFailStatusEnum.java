// Stand-in for the sibling module's OnHoldFailStatusEnum: result codes and messages of the on-hold (stop-pay) services.
package kd.swc.hsbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum OnHoldFailStatusEnum {
    FAILSTATUS_0("0", "成功。"),
    FAILSTATUS_1001("1001", "薪资档案ID、暂缓开始日期、是否允许算薪、操作类型不能为空。"),
    FAILSTATUS_1002("1002", "薪资档案不存在或状态不符。"),
    FAILSTATUS_1003("1003", "批算任务不存在。"),
    FAILSTATUS_1004("1004", "单次处理的数据不能超过{0}条。"),
    FAILSTATUS_1005("1005", "是否允许算薪只能是0或1。"),
    FAILSTATUS_1006("1006", "操作类型只能是1、2或3。"),
    FAILSTATUS_1007("1007", "是否提交只能是0或1。"),
    FAILSTATUS_1008("1008", "薪资档案（{0}）的暂缓开始日期早于释放日期。"),
    FAILSTATUS_1009("1009", "核算人员已存在暂缓数据，无法保存。"),
    FAILSTATUS_1010("1010", "核算人员已存在暂缓数据，无法提交。"),
    FAILSTATUS_1011("1011", "核算人员已发放，无法保存。"),
    FAILSTATUS_1012("1012", "核算人员已发放，无法提交。"),
    FAILSTATUS_1013("1013", "核算人员的发放明细已生成银行报盘，无法保存。"),
    FAILSTATUS_1014("1014", "核算人员的发放明细已生成银行报盘，无法提交。"),
    FAILSTATUS_1015("1015", "薪资档案已存在暂缓数据，无法保存。"),
    FAILSTATUS_1016("1016", "薪资档案已存在暂缓数据，无法提交。"),
    FAILSTATUS_1017("1017", "薪资档案（{0}）的暂缓开始日期不在档案有效期（{1}~{2}）内。"),
    FAILSTATUS_1019("1019", "薪资档案暂缓原因不存在或未启用。"),
    FAILSTATUS_1020("1020", "批算任务暂缓原因不存在或未启用。"),
    FAILSTATUS_1021("1021", "该操作类型必须传入批算任务ID。"),
    FAILSTATUS_1022("1022", "是否提交不能为空。"),
    FAILSTATUS_1023("1023", "暂缓原因不能超过255个字符。"),
    FAILSTATUS_1024("1024", "批算任务（{0}）不包含薪资档案（{1}）。"),
    FAILSTATUS_1025("1025", "字段“{0}”不是日期类型。"),
    FAILSTATUS_1026("1026", "失败策略只能是0或1。"),
    FAILSTATUS_1027("1027", "薪资档案不在批算任务中。"),
    FAILSTATUS_1028("1028", "薪资档案ID不能为空。"),
    FAILSTATUS_1029("1029", "薪资档案（{0}）没有暂缓数据。"),
    FAILSTATUS_1030("1030", "薪资档案（{0}）在批算任务（{1}）中没有暂缓数据。"),
    FAILSTATUS_1031("1031", "暂缓数据都不在可释放的状态。"),
    FAILSTATUS_1032("1032", "失败策略只能是0或1。");

    private final String code;
    private final String desc;

    OnHoldFailStatusEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, "OnHoldFailStatusEnum_" + name(), "swc-hsbp-common");
    }

    public static String getDesc(String code) {
        for (OnHoldFailStatusEnum value : values()) {
            if (value.code.equals(code)) {
                return value.getDesc();
            }
        }
        return "";
    }
}
