/*
 * Holds one record's check result; a new instance counts as passed, with no reason code, until
 * setCheckPass(false) and a reason are set.
 */
package kd.swc.hsas.business.attintegrate;

/**
 * 考勤集成单条数据的校验状态：是否通过与失败原因编码
 */
public class IntegrateState {

    private boolean checkPass = true;

    private String reasonCode;

    public boolean isCheckPass() {
        return checkPass;
    }

    public void setCheckPass(boolean checkPass) {
        this.checkPass = checkPass;
    }

    public String getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(String reasonCode) {
        this.reasonCode = reasonCode;
    }
}
