package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Why a pay detail was abandoned (abandonedres of hsas_paydetail).
 */
public enum PayDetailAbandonReasonEnum {

    ACCOUNT_MODIFY;

    /**
     * The text is loaded from resources on each call, so it follows the current language.
     */
    public String getDesc() {
        return ResManager.loadKDString("更改账号", "PayDetailAbandonReasonEnum_0", "swc-hsas-common");
    }
}
