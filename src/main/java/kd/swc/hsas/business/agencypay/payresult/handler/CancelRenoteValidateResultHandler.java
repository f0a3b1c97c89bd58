/*
 * Runs the cancel-refund checks on both entries and pay details, without saving.
 */
package kd.swc.hsas.business.agencypay.payresult.handler;

/**
 * @Description 仅处理实现撤销出纳退票代发单代发状态回写处理类
 */
public class CancelRenoteValidateResultHandler extends CancelRenoteResultHandler {

    @Override
    protected boolean isOnlyValidate() {
        return true;
    }

}
