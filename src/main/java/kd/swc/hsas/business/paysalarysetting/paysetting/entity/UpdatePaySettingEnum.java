package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

/**
 * 发放设置的更新方式
 */
public enum UpdatePaySettingEnum {

    /**
     * 手动维护的发放设置：只更新银行卡
     */
    UPDATE_ONLY_BANK,
    /**
     * 按发放规则整体覆盖
     */
    UPDATE_COVER
}
