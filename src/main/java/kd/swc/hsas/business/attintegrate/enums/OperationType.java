/*
 * Each constant carries a fixed code string, "1" for PUSH and "2" for WITHDRAW, read through
 * getCode.
 */
package kd.swc.hsas.business.attintegrate.enums;

/**
 * 考勤数据集成日志的操作类型
 */
public enum OperationType {

    /**
     * 推送
     */
    PUSH("1"),
    /**
     * 撤回
     */
    WITHDRAW("2");

    private final String code;

    OperationType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
