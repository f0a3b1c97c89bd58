/*
 * Validation-only cancel pay: checks that every entry is currently in pay state "1", stops before
 * loading pay details, and never saves anything. The caller gets null or the joined failure text.
 */
package kd.swc.hsas.business.agencypay.payresult.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.swc.hsas.business.agencypay.payresult.AgentPayResultWriteBackErrorEnum;
import kd.swc.hsas.business.agencypay.payresult.vo.AgentPayResult;

/**
 * @Description 仅处理实现取消发放代发单代发状态回写处理类，校验相关数据
 */
public class CancelPayValidateResultHandler extends CancelPayResultHandler {

    @Override
    protected boolean isOnlyValidate() {
        return true;
    }

    @Override
    protected boolean isFinishValidate() {
        // Makes the base return right after the entry checks.
        return true;
    }

    /**
     * 仅处理发放成功状态的进行取消发放
     */
    @Override
    protected boolean validateAgentPayBill(AgentPayResult payResult, DynamicObject entryDyn) {
        String payState = entryDyn.getString("paystate");
        // Any other state marks the result failed, and with it the batch.
        if (!StringUtils.equals(payState, "1")){
            payResult.writeBackFail(AgentPayResultWriteBackErrorEnum.CANCELPAY_PAYSTATUS.getErrorMsg());
            return false;
        }
        return true;
    }
}
