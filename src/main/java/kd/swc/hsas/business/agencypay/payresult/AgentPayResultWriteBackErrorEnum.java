/*
 * Lists the error cases for agency-pay result write-back, each pairing a numeric code string with
 * a localisable message. The codes are grouped by operation: 1xx for common parameter and data
 * problems, 3xx for cancelling payment, 4xx for ticket return and 5xx for cancelling a ticket
 * return. The message text is loaded through SWCI18NParam each time getErrorMsg is called.
 */
package kd.swc.hsas.business.agencypay.payresult;

import kd.swc.hsbp.common.entity.SWCI18NParam;

/**
 * 代发结果回写错误枚举类
 *
 */
public enum AgentPayResultWriteBackErrorEnum {

    /**
     * getErrorMsg passes no arguments, so the {0} placeholder for the missing parameter's name has
     * to be filled by the caller.
     */
    COMMON_PARAMISNULL("100", new SWCI18NParam("参数解析异常，参数“{0}”不存在。", "AgentPayResultWriteBackErrorEnum_6", "swc-hsas-business")),
    /**
     * 根据传递过来的ID，查询不到对应的数据项
     * 输出消息：“对应的薪资代发单数据不存在或已删除。”
     */
    COMMON_DATANOTEXIST("101", new SWCI18NParam("对应的薪资代发单数据不存在或已删除。", "AgentPayResultWriteBackErrorEnum_0", "swc-hsas-business")),
    /**
     * 取消付款时，薪资代发单的付款状态不为付款成功，不允许取消付款
     * 输出消息：“薪资代发单数据付款状态不为付款成功，不允许取消付款。”
     */
    CANCELPAY_PAYSTATUS("300", new SWCI18NParam("薪资代发单数据付款状态不为付款成功，不允许取消付款。", "AgentPayResultWriteBackErrorEnum_1", "swc-hsas-business")),
    /**
     * 退票时，薪资代发单的付款状态不为付款成功，不允许退票
     * 输出消息：“薪资代发单数据付款状态不为付款成功，不允许退票。”
     */
    RENOTE_PAYSTATUS("400", new SWCI18NParam("薪资代发单数据付款状态不为付款成功，不允许退票。", "AgentPayResultWriteBackErrorEnum_2", "swc-hsas-business")),
    /**
     * 取消退票时，薪资代发单的付款状态不为付款失败，不允许取消退票
     * 输出消息：“薪资代发单数据付款状态不为付款失败，不允许取消退票。”
     */
    CANCELRENOTE_PAYSTATUS("500", new SWCI18NParam("薪资代发单数据付款状态不为付款失败，不允许取消退票。", "AgentPayResultWriteBackErrorEnum_3", "swc-hsas-business")),
    /**
     * 取消退票时，薪资发放明细不存在，不允许取消退票
     * 输出消息：“薪资发放明细不存在，不允许取消退票。”
     */
    CANCELRENOTE_DETAIL("501", new SWCI18NParam("薪资发放明细不存在，不允许取消退票。", "AgentPayResultWriteBackErrorEnum_4", "swc-hsas-business")),
    /**
     * 取消退票时，代发数据正在进行薪资重付处理，不允许取消退票
     * 输出消息：“代发数据正在进行薪资重付处理，不允许取消退票。”
     */
    CANCELRENOTE_DETAILSTATUS("502", new SWCI18NParam("代发数据正在进行薪资重付处理，不允许取消退票。", "AgentPayResultWriteBackErrorEnum_5", "swc-hsas-business"));

    private String code;
    private SWCI18NParam param;

    private AgentPayResultWriteBackErrorEnum(String code, SWCI18NParam param) {
        this.code = code;
        this.param = param;
    }

    public String getCode() {
        return code;
    }

    /**
     * This changes the code on the shared enum constant, so every later getCode call in the
     * process sees the new value.
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Loads the message again on each call rather than caching it, so the result follows the
     * current language setting.
     */
    public String getErrorMsg() {
        return this.param.loadKDString();
    }

}
