/*
 * Pay-result write-back for bill-object input. Successful entries get state "1" with an empty
 * reason; failed ones get "-1".
 */
package kd.swc.hsas.business.agencypay.payresult.handler;

import kd.swc.hsas.business.agencypay.payresult.vo.AgentPayResult;

/**
 * @Description 实现代发发放结果回写处理类
 */
public class PayResultHandler extends AgentPayResultForDynParamHandler {

    @Override
    protected void fillAgentPayResult(AgentPayResult agentPayResult) {
        if (agentPayResult.isPaySuccess()){
            agentPayResult.setPayState("1");
            agentPayResult.setFailReason("");
        }else {
            // The reason parsed from the bill is kept for failed entries.
            agentPayResult.setPayState("-1");
        }

    }
}
