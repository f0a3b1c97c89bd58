/*
 * Holds the outcome of one agency pay call for a pay bill entry, together with the result of
 * writing that outcome back. The four-argument constructor records the pay outcome, and the detail
 * id and pay state are filled in later through setters. The write-back flag starts true and turns
 * false only through writeBackFail or setWriteBackSuccess. writeBackFail also gathers every
 * failure message into backFailReason.
 */
package kd.swc.hsas.business.agencypay.payresult.vo;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 代发结果及回写结果
 */
public class AgentPayResult {
    //发薪单实体Id
    private long payBillId;
    //发薪单执行任务实体Id
    private long payBillEntryId;
    //发薪是否成功
    private boolean isPaySuccess;
    //调用返回的失败原因
    private String failReason;
    //关联的发薪关联表数据Id
    private long detailId;
    //更新后Paydetail的Paystate
    private String payState;
    //标识是否执行了回写操作或是否回写成功
    private boolean isWriteBackSuccess = true;
    //回写失败原因
    private String backFailReason;

    /**
     * Leaves isWriteBackSuccess at its initial true and every other field at its Java default:
     * zero ids, false pay success and null strings.
     */
    public AgentPayResult() {
    }

    /**
     * isSuccess is stored as isPaySuccess. detailId and payState stay unset until their setters
     * run, and backFailReason stays unset until writeBackFail runs.
     */
    public AgentPayResult(long payBillId, long payBillEntryId, boolean isSuccess, String failReason) {
        this.payBillId = payBillId;
        this.payBillEntryId = payBillEntryId;
        this.isPaySuccess = isSuccess;
        this.failReason = failReason;
    }

    public long getPayBillId() {
        return payBillId;
    }

    public void setPayBillId(long payBillId) {
        this.payBillId = payBillId;
    }

    public long getPayBillEntryId() {
        return payBillEntryId;
    }

    public void setPayBillEntryId(long payBillEntryId) {
        this.payBillEntryId = payBillEntryId;
    }

    public boolean isPaySuccess() {
        return isPaySuccess;
    }

    public void setPaySuccess(boolean paySuccess) {
        isPaySuccess = paySuccess;
    }

    public String getFailReason() {
        return failReason;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }

    public long getDetailId() {
        return detailId;
    }

    public void setDetailId(long detailId) {
        this.detailId = detailId;
    }

    public String getPayState() {
        return payState;
    }

    public void setPayState(String payState) {
        this.payState = payState;
    }

    public boolean isWriteBackSuccess() {
        return isWriteBackSuccess;
    }

    public void setWriteBackSuccess(boolean writeBackSuccess) {
        isWriteBackSuccess = writeBackSuccess;
    }

    public String getBackFailReason() {
        return backFailReason;
    }

    /**
     * Each call clears the write-back flag and appends msg after a semicolon. For example, calls
     * with "a" and then "b" leave "a;b". While the stored reason is null or empty, msg replaces it
     * instead of being appended, so the text never starts with a separator.
     */
    public void writeBackFail(String msg){
        isWriteBackSuccess = false;
        if (StringUtils.isEmpty(backFailReason)){
            backFailReason = msg;
        }else {
            backFailReason = backFailReason + ";" + msg;
        }
    }

    @Override
    public String toString() {
        // Null strings are printed as the text null inside the quotes.
        return "AgentPayResult{" +
                "payBillId=" + payBillId +
                ", payBillEntryId=" + payBillEntryId +
                ", isPaySuccess=" + isPaySuccess +
                ", failReason='" + failReason + '\'' +
                ", detailId=" + detailId +
                ", payState='" + payState + '\'' +
                ", isWriteBackSuccess=" + isWriteBackSuccess +
                ", backFailReason='" + backFailReason + '\'' +
                '}';
    }
}
