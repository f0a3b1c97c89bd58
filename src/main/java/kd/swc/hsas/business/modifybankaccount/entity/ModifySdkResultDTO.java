/*
 * An immutable-looking but setter-based result of one account change call, carrying a success
 * flag, the pay detail id, the account change bill id, and an error code and message. getInstance
 * builds the success case, while a failure result has to be assembled with the setters.
 */
package kd.swc.hsas.business.modifybankaccount.entity;

/**
 * @desc: 账号修改sdk接口返回参数dto
 */
public class ModifySdkResultDTO {

    /**
     * Boolean rather than boolean, so it stays null on an instance built with new rather than with
     * getInstance.
     */
    private Boolean modifySuccess;
    private Long payDetailId;
    // 账号修改单id
    private Long acctModifyBillId;
    private String errorCode;
    private String errorMsg;

    /**
     * Sets modifySuccess to TRUE and leaves errorCode and errorMsg null.
     */
    public static ModifySdkResultDTO getInstance(Long payDetailId,Long acctModifyBillId) {
        ModifySdkResultDTO resultDTO = new ModifySdkResultDTO();
        resultDTO.setModifySuccess(Boolean.TRUE);
        resultDTO.setPayDetailId(payDetailId);
        resultDTO.setAcctModifyBillId(acctModifyBillId);
        return resultDTO;
    }

    public Boolean getModifySuccess() {
        return modifySuccess;
    }

    public void setModifySuccess(Boolean modifySuccess) {
        this.modifySuccess = modifySuccess;
    }

    public Long getPayDetailId() {
        return payDetailId;
    }

    public void setPayDetailId(Long payDetailId) {
        this.payDetailId = payDetailId;
    }

    public Long getAcctModifyBillId() {
        return acctModifyBillId;
    }

    public void setAcctModifyBillId(Long acctModifyBillId) {
        this.acctModifyBillId = acctModifyBillId;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
