// Stand-in for the sibling module's CalSalarySlipViewDTO: the salary-slip view, texts, expiry, notifications and encryption of a release.
package kd.swc.hsbp.common.dto.salary;

import java.util.Date;
import java.util.List;
import kd.swc.hsbp.common.enums.EncryptLevelEnum;
import kd.swc.hsbp.common.enums.EncryptTypeEnum;

public class CalSalarySlipViewDTO {

    private Long salaryViewId;
    private Long salaryViewVid;
    private String caption;
    private String remark;
    private Date invalidDate;
    private List<CalSalarySlipMSGDTO> msgDtos;
    private EncryptLevelEnum encryptLevel;
    private EncryptTypeEnum encryptType;

    public CalSalarySlipViewDTO(Long salaryViewId, Long salaryViewVid, String caption, String remark, Date invalidDate, List<CalSalarySlipMSGDTO> msgDtos) {
        this.salaryViewId = salaryViewId;
        this.salaryViewVid = salaryViewVid;
        this.caption = caption;
        this.remark = remark;
        this.invalidDate = invalidDate;
        this.msgDtos = msgDtos;
    }

    public Long getSalaryViewId() {
        return salaryViewId;
    }

    public Long getSalaryViewVid() {
        return salaryViewVid;
    }

    public String getCaption() {
        return caption;
    }

    public String getRemark() {
        return remark;
    }

    public Date getInvalidDate() {
        return invalidDate;
    }

    public List<CalSalarySlipMSGDTO> getMsgDtos() {
        return msgDtos;
    }

    public EncryptLevelEnum getEncryptLevel() {
        return encryptLevel;
    }

    public void setEncryptLevel(EncryptLevelEnum encryptLevel) {
        this.encryptLevel = encryptLevel;
    }

    public EncryptTypeEnum getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(EncryptTypeEnum encryptType) {
        this.encryptType = encryptType;
    }
}
