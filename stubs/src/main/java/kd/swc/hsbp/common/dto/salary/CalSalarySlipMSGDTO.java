// Stand-in for the sibling module's CalSalarySlipMSGDTO: one notification channel and message scene of a salary-slip release.
package kd.swc.hsbp.common.dto.salary;

public class CalSalarySlipMSGDTO {

    private String notifyType;
    private String tplScenel;

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public String getTplScenel() {
        return tplScenel;
    }

    public void setTplScenel(String tplScenel) {
        this.tplScenel = tplScenel;
    }
}
