/*
 * Cash-return write-back for bill-object input: sets pay state "-1" and keeps any reason the bill
 * supplied.
 */
package kd.swc.hsas.business.agencypay.payresult.handler;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.swc.hsas.business.agencypay.payresult.vo.AgentPayResult;

/**
 * @Description 实现出纳退单代发状态回写处理类
 */
public class RebackResultHandler extends AgentPayResultForDynParamHandler {

    @Override
    protected void fillAgentPayResult(AgentPayResult agentPayResult) {
        agentPayResult.setPayState("-1");
        // Only a blank reason is replaced with the localized default text.
        if (StringUtils.isEmpty(agentPayResult.getFailReason())){
            agentPayResult.setFailReason(ResManager.loadKDString("出纳退单。","RebackResultHandler_0","swc-hsas-business",new Object[0]));
        }
    }
}
