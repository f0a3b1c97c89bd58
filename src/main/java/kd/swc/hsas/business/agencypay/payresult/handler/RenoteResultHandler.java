/*
 * Refund write-back for map input: sets pay state "-1", with a default reason when none was given.
 * Only entries currently in state "1" are accepted; pay details are checked by the base default,
 * which accepts them all.
 */
package kd.swc.hsas.business.agencypay.payresult.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.swc.hsas.business.agencypay.payresult.AgentPayResultWriteBackErrorEnum;
import kd.swc.hsas.business.agencypay.payresult.vo.AgentPayResult;

/**
 * @Description 实现出纳退票代发单代发状态回写处理类
 */
public class RenoteResultHandler extends AgentPayResultForMapParamHandler {

    @Override
    protected void fillAgentPayResult(AgentPayResult agentPayResult) {
        agentPayResult.setPayState("-1");
        // Only a blank reason is replaced with the localized default text.
        if (StringUtils.isEmpty(agentPayResult.getFailReason())){
            agentPayResult.setFailReason(ResManager.loadKDString("出纳退票。","RenoteResultHandler_0","swc-hsas-business",new Object[0]));
        }
    }

    /**
     * 仅处理发放成功状态的进行退票
     */
    @Override
    protected boolean validateAgentPayBill(AgentPayResult payResult, DynamicObject entryDyn) {
        String payState = entryDyn.getString("paystate");
        // Any other state fails this result and stops the batch before the pay details are
        // queried.
        if (!StringUtils.equals(payState, "1")){
            payResult.writeBackFail(AgentPayResultWriteBackErrorEnum.RENOTE_PAYSTATUS.getErrorMsg());
            return false;
        }
        return true;
    }
}
