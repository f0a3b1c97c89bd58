/*
 * Undoes a refund for map input: sets pay state "1" with an empty reason. It accepts only entries
 * now in state "-1", and each linked pay detail must pass further checks before anything is saved.
 */
package kd.swc.hsas.business.agencypay.payresult.handler;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.agencypay.payresult.AgentPayResultWriteBackErrorEnum;
import kd.swc.hsas.business.agencypay.payresult.vo.AgentPayResult;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * @Description 实现撤销出纳退票代发单代发状态回写处理类
 */
public class CancelRenoteResultHandler extends AgentPayResultForMapParamHandler {

    @Override
    protected void fillAgentPayResult(AgentPayResult agentPayResult) {
        agentPayResult.setPayState("1");
        agentPayResult.setFailReason("");
    }

    /**
     * 仅处理失败状态的进行撤销退票
     */
    @Override
    protected boolean validateAgentPayBill(AgentPayResult payResult, DynamicObject entryDyn) {
        String payState = entryDyn.getString("paystate");
        // Any state other than "-1" fails this result and stops the batch before the pay details
        // are loaded.
        if (!StringUtils.equals(payState, "-1")) {
            payResult.writeBackFail(AgentPayResultWriteBackErrorEnum.CANCELRENOTE_PAYSTATUS.getErrorMsg());
            return false;
        }
        return true;
    }

    @Override
    protected boolean validatePayDetail(List<AgentPayResult> agentPayResults, Map<Long, DynamicObject> payDetailDynMap) {
        // An empty list has nothing to check and passes.
        if (CollectionUtils.isEmpty(agentPayResults)) {
            return true;
        }
        boolean isValid = true;
        for (AgentPayResult payResult : agentPayResults) {
            long detailId = payResult.getDetailId();
            // Uses the detail id that the base stored on the result during the entry loop.
            DynamicObject detailDyn = payDetailDynMap.get(detailId);
            if (detailDyn == null) {
                payResult.writeBackFail(AgentPayResultWriteBackErrorEnum.CANCELRENOTE_DETAIL.getErrorMsg());
                isValid = false;
                continue;
            }

            boolean abandonedStatus = detailDyn.getBoolean("abandonedstatus");
            boolean isPayFail = StringUtils.equals(detailDyn.getString("paystate"), PayStateEnum.PAYFAIL.getCode());
            String acctModifyBillStatus = detailDyn.getString("acctmodifybill.billstatus");

            // A blank acct-modify status, or status "E", counts as no blocking acct-modify bill.
            boolean isNoAcctModify = StringUtils.isEmpty(acctModifyBillStatus) || StringUtils.equals(acctModifyBillStatus, "E");
            // 校验代发明细上的代发单id与本次撤销的代发单id是否一致
            boolean isNewAgencyBill = payResult.getPayBillId() == detailDyn.getLong("agencypaybill.id");
            // A detail fails if it is abandoned, if it is not in PAYFAIL state, if it has an
            // acct-modify bill with a status other than "E", or if it is linked to a different pay
            // bill than this result's.
            if (abandonedStatus || !isPayFail || !isNoAcctModify || !isNewAgencyBill) {
                payResult.writeBackFail(AgentPayResultWriteBackErrorEnum.CANCELRENOTE_DETAILSTATUS.getErrorMsg());
                isValid = false;
            }
        }
        return isValid;
    }
}
