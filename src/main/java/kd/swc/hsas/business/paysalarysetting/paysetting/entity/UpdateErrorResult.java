/*
 * Serializable record of one salary file's update failure. It holds the file's ID and number, the
 * person's name and number, plus the error level, the reason text and the error enum.
 * ErrorResultObserver fills it through the four-argument constructor and the setters, and
 * synUpdatePersonPaySetting reads its file ID, reason and enum to build the per-person response.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import java.io.Serializable;

import kd.bos.entity.validate.ErrorLevel;

public class UpdateErrorResult implements Serializable {

    /**
     * A fixed value keeps the serialized form compatible across builds, which matters for objects
     * passed between threads or stored.
     */
    private static final long serialVersionUID = 6970734748222910278L;

    /**
     * 薪资档案ID
     */
    private Long salaryFileId;

    /**
     * 薪资档案编号
     */
    private String salaryFileNumber;

    /**
     * 姓名
     */
    private String personName;

    /**
     * 人员编号
     */
    private String personNumber;

    /**
     * 错误等级
     */
    private ErrorLevel errorLevel;

    /**
     * 错误原因
     */
    private String errorReason;

    /**
     * 异常枚举
     */
    private UpdatePaySettingErrorEnum errorEnum;

    /**
     * Leaves every field null so that the fields can be filled through the setters.
     */
    public UpdateErrorResult() {
    }

    /**
     * Takes the person name before the person number. Swapping these arguments would still
     * compile, so callers must keep this order.
     */
    public UpdateErrorResult(Long salaryFileId, String salaryFileNumber, String personName, String personNumber) {
        this.salaryFileId = salaryFileId;
        this.salaryFileNumber = salaryFileNumber;
        this.personName = personName;
        this.personNumber = personNumber;
    }

    public Long getSalaryFileId() {
        return salaryFileId;
    }

    public void setSalaryFileId(Long salaryFileId) {
        this.salaryFileId = salaryFileId;
    }

    public String getSalaryFileNumber() {
        return salaryFileNumber;
    }

    public void setSalaryFileNumber(String salaryFileNumber) {
        this.salaryFileNumber = salaryFileNumber;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getPersonNumber() {
        return personNumber;
    }

    public void setPersonNumber(String personNumber) {
        this.personNumber = personNumber;
    }

    public String getErrorReason() {
        return errorReason;
    }

    public void setErrorReason(String errorReason) {
        this.errorReason = errorReason;
    }

    public ErrorLevel getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(ErrorLevel errorLevel) {
        this.errorLevel = errorLevel;
    }

    public UpdatePaySettingErrorEnum getErrorEnum() {
        return errorEnum;
    }

    public void setErrorEnum(UpdatePaySettingErrorEnum errorEnum) {
        this.errorEnum = errorEnum;
    }
}
