/*
 * Turns a pay-state code from PayStateEnum into its localized display name via ResManager. Six
 * codes are recognised, and any other value, including null, gives an empty string.
 */
package kd.swc.hsas.business.cal.service;

import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * 发放状态
 */
public class PayStateService {

    /**
     * The resource project that every name lookup below is loaded from.
     */
    private static final String SWC_HSAS_BUSINESS = "swc-hsas-business";

    /**
     * 发放状态编码对应的名称，未知编码返回空串
     */
    public String getDescByCode(String code) {
        // The comparison is made on the enum's code, so a null code matches no branch and falls
        // through to the empty string.
        if (PayStateEnum.UNCREATE.getCode().equals(code)) {
            return ResManager.loadKDString("未生成", "PayStateService_0", SWC_HSAS_BUSINESS, new Object[0]);
        } else if (PayStateEnum.UNPAY.getCode().equals(code)) {
            return ResManager.loadKDString("未发放", "PayStateService_1", SWC_HSAS_BUSINESS, new Object[0]);
        } else if (PayStateEnum.PREPAREPAY.getCode().equals(code)) {
            return ResManager.loadKDString("待发放", "PayStateService_2", SWC_HSAS_BUSINESS, new Object[0]);
        } else if (PayStateEnum.PAYING.getCode().equals(code)) {
            return ResManager.loadKDString("发放中", "PayStateService_3", SWC_HSAS_BUSINESS, new Object[0]);
        } else if (PayStateEnum.PAID.getCode().equals(code)) {
            return ResManager.loadKDString("已发放", "PayStateService_4", SWC_HSAS_BUSINESS, new Object[0]);
        } else if (PayStateEnum.PAYFAIL.getCode().equals(code)) {
            return ResManager.loadKDString("发放失败", "PayStateService_5", SWC_HSAS_BUSINESS, new Object[0]);
        }
        return "";
    }
}
