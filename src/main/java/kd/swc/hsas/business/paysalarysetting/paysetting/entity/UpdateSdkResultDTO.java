/*
 * Holds the outcome of updating one person's salary file: a success flag, the person and salary
 * file ids, and an error code and message for a failure.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

public class UpdateSdkResultDTO {

    private Boolean updateSuccess;

    private Long personId;

    private Long salaryFileId;

    private String errorCode;

    private String errorMsg;

    /**
     * Starts with updateSuccess false, so the result reads as failed until it is set to true; the
     * error code and message stay null.
     */
    public static UpdateSdkResultDTO getInstance(Long personId, Long salaryFileId) {
        UpdateSdkResultDTO resultDTO = new UpdateSdkResultDTO();
        resultDTO.setUpdateSuccess(false);
        resultDTO.setPersonId(personId);
        resultDTO.setSalaryFileId(salaryFileId);
        return resultDTO;
    }

    public Boolean getUpdateSuccess() {
        return updateSuccess;
    }

    public void setUpdateSuccess(Boolean updateSuccess) {
        this.updateSuccess = updateSuccess;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Long getSalaryFileId() {
        return salaryFileId;
    }

    public void setSalaryFileId(Long salaryFileId) {
        this.salaryFileId = salaryFileId;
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
