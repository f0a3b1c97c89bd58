/*
 * Calls the remote cas agentPayInfoService, either to check whether bills can have their payment
 * cancelled or to cancel it. Each reply is a JSON string parsed into CancelPayResult through
 * AgencyPayHelper.jsonToObject, or null when the reply is empty.
 */
package kd.swc.hsas.business.agencypay;

import java.util.List;

import kd.swc.hsas.business.agencypay.bean.CancelPayResult;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class AgencyPayMService {

    /**
     * 校验单据能否在出纳撤销付款
     * @param billIds
     * @return
     */
    public static CancelPayResult checkUnSubmitCas(List<String> billIds) {
        // The whole id list is passed as the single argument in the Object array. The two methods
        // differ only in the remote method name, cancelPayValidate or cancelPay.
        String result = (String)SWCMServiceUtils.invokeFIService("cas", "agentPayInfoService", "cancelPayValidate",new Object[] { billIds });
        if (SWCStringUtils.isEmpty(result)){
            return null;
        }
        return AgencyPayHelper.jsonToObject(result, CancelPayResult.class);
    }

    /**
     * 在出纳撤销单据的付款
     * @param billIds
     */
    public static CancelPayResult unSubmitCas(List<String> billIds) {
       String result = (String)SWCMServiceUtils.invokeFIService("cas", "agentPayInfoService", "cancelPay",new Object[] { billIds });
       if (SWCStringUtils.isEmpty(result)){
           return null;
       }
       return AgencyPayHelper.jsonToObject(result, CancelPayResult.class);
    }
}
