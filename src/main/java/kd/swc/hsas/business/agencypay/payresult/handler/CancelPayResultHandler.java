/*
 * Handles cancel-pay write-back for bill-object input: every parsed entry gets pay state "0" and
 * an empty fail reason.
 */
package kd.swc.hsas.business.agencypay.payresult.handler;

import kd.swc.hsas.business.agencypay.payresult.vo.AgentPayResult;

/**
 * @Description 实现取消发放代发单代发状态回写处理类
 */
public class CancelPayResultHandler extends AgentPayResultForDynParamHandler {

    @Override
    protected void fillAgentPayResult(AgentPayResult agentPayResult) {
        agentPayResult.setPayState("0");
        agentPayResult.setFailReason("");
    }
}
