/*
 * Maps an operation key string to one result handler per constant. Each handler is created once,
 * when the enum is initialised, and the same instance is shared by every caller that looks it up.
 * The static getHandler(String) finds the handler by key, and the instance getters expose a
 * constant's key and handler directly.
 */
package kd.swc.hsas.business.agencypay.payresult;

import kd.bos.dataentity.utils.StringUtils;
import kd.swc.hsas.business.agencypay.payresult.handler.CancelPayResultHandler;
import kd.swc.hsas.business.agencypay.payresult.handler.CancelPayValidateResultHandler;
import kd.swc.hsas.business.agencypay.payresult.handler.CancelRenoteResultHandler;
import kd.swc.hsas.business.agencypay.payresult.handler.CancelRenoteValidateResultHandler;
import kd.swc.hsas.business.agencypay.payresult.handler.IAgentPayResultHandler;
import kd.swc.hsas.business.agencypay.payresult.handler.PayResultHandler;
import kd.swc.hsas.business.agencypay.payresult.handler.RebackResultHandler;
import kd.swc.hsas.business.agencypay.payresult.handler.RenoteResultHandler;

public enum AgentPayResultHandEnum {
    /**
     * 发放
     */
    pay("pay", new PayResultHandler()),
    /**
     * 取消发放
     */
    cancelPay("cancelPay", new CancelPayResultHandler()),
    /**
     * 取消发放校验
     */
    cancelPayValidate("cancelPayValidate", new CancelPayValidateResultHandler()),
    /**
     * The key string equals the constant name here, as it does for every constant, so
     * getHandler("reback") returns this RebackResultHandler.
     */
    reback("reback", new RebackResultHandler()),
    /**
     * 退票
     */
    renote("renote", new RenoteResultHandler()),
    /**
     * 取消退票
     */
    cancelRenote("cancelRenote", new CancelRenoteResultHandler()),
    /**
     * 取消退票校验
     */
    cancelRenoteValidate("cancelRenoteValidate", new CancelRenoteValidateResultHandler());

    private String operate;
    private IAgentPayResultHandler handler;

    /**
     * Key and handler are fixed for the life of the constant; nothing in the enum reassigns them.
     */
    private AgentPayResultHandEnum(String operate, IAgentPayResultHandler handler) {
        this.operate = operate;
        this.handler = handler;
    }

    /**
     * 根据标识，获取对应的handler
     *
     * @param operate 操作标识
     * @return 对应的handler，不存在时为null
     */
    public static IAgentPayResultHandler getHandler(final String operate) {
        // values() builds a new array on each call, and the loop checks the seven constants in
        // declaration order.
        AgentPayResultHandEnum[] values = AgentPayResultHandEnum.values();
        for (AgentPayResultHandEnum value : values) {
            // Keys are matched exactly with no case folding, so "Pay" finds nothing while "pay"
            // finds PayResultHandler.
            if (StringUtils.equals(value.operate, operate)) {
                return value.handler;
            }
        }
        // Reached when no key matches, so callers must handle a null handler.
        return null;
    }

    public String getOperate() {
        return operate;
    }

    public IAgentPayResultHandler getHandler() {
        return handler;
    }
}
