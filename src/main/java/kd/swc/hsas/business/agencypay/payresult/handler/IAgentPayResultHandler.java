/*
 * One entry point: takes a parameter map and returns a handler-specific result object.
 */
package kd.swc.hsas.business.agencypay.payresult.handler;

import java.util.Map;

public interface IAgentPayResultHandler {

    /**
     * 接收薪酬发放结果，并根据代发单id、代发单分录id回写代发单结果信息
     * @param param 参数，包含单据信息
     */
    Object handPayResult(Map<String, Object> param);
}
