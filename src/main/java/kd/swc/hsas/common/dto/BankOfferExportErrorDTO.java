/*
 * Carries one pay detail that failed to export, as a serializable bean with a getter and setter
 * per field and no logic of its own. Because the failure sheet reads the fields in declaration
 * order, moving, adding or removing a field changes the sheet layout. BankOfferFetchResultDTO keys
 * these objects by getId() and joins their error messages when the same pay detail fails more than
 * once, so one pay detail yields at most one row.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * A pay detail that could not be exported, with the columns of the failure sheet. The sheet is
 * built from the declared fields in this order (id and serialVersionUID are skipped), so every
 * field here is a column and has a getter.
 */
public class BankOfferExportErrorDTO implements Serializable {

    /**
     * Explicit serialization version id; like id, it is left out when the sheet columns are built.
     */
    private static final long serialVersionUID = 3364457721318652283L;

    /**
     * Pay detail id and the key of the error map in BankOfferFetchResultDTO. A second error with
     * the same id is merged into the first instead of forming a new row. It is not written as a
     * column.
     */
    private Long id;
    /**
     * From here down, the field order is the column order, so a new column goes where it should
     * appear in the sheet and needs a matching getter.
     */
    private String personName;
    private String empNumber;
    private String salaryFileNumber;
    private String orgName;
    private String adminorgName;
    private String empgroupName;
    private String companyName;
    private String departmentName;
    private String positionName;
    private String jobName;
    private String laborreltypeName;
    private String laborrelstatusName;
    private String calTaskNumber;
    private String payrollGroupName;
    /**
     * Kept as a Date rather than text, unlike most columns, so how it is rendered is left to the
     * sheet writer.
     */
    private Date payrollDate;
    /**
     * An Integer, so it stays null when never set instead of showing 0.
     */
    private Integer calCount;
    private String salaryItemName;
    private String payCurrencyName;
    /**
     * Amount and rate are held as text, so any rounding or thousand separators must already be
     * applied by whoever sets them.
     */
    private String payAmount;
    private String payRate;
    private String payType;
    private String paySubjectHisName;
    private String receiverName;
    private String payrollacrelName;
    private String bankAccount;
    private String bebankName;
    /**
     * Failure reason. BankOfferFetchResultDTO appends a later message with no separator, and only
     * when this text does not already contain it. For example, "A" then "B" gives "AB", while "AB"
     * then "B" stays "AB".
     */
    private String errorMsg;

    /**
     * Accessors store and return values unchanged; nulls are kept, with no defaults such as those
     * in BankOfferExportFiledDTO.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getEmpNumber() {
        return empNumber;
    }

    public void setEmpNumber(String empNumber) {
        this.empNumber = empNumber;
    }

    public String getSalaryFileNumber() {
        return salaryFileNumber;
    }

    public void setSalaryFileNumber(String salaryFileNumber) {
        this.salaryFileNumber = salaryFileNumber;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getAdminorgName() {
        return adminorgName;
    }

    public void setAdminorgName(String adminorgName) {
        this.adminorgName = adminorgName;
    }

    public String getEmpgroupName() {
        return empgroupName;
    }

    public void setEmpgroupName(String empgroupName) {
        this.empgroupName = empgroupName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getPositionName() {
        return positionName;
    }

    public void setPositionName(String positionName) {
        this.positionName = positionName;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getLaborreltypeName() {
        return laborreltypeName;
    }

    public void setLaborreltypeName(String laborreltypeName) {
        this.laborreltypeName = laborreltypeName;
    }

    public String getLaborrelstatusName() {
        return laborrelstatusName;
    }

    public void setLaborrelstatusName(String laborrelstatusName) {
        this.laborrelstatusName = laborrelstatusName;
    }

    public String getCalTaskNumber() {
        return calTaskNumber;
    }

    public void setCalTaskNumber(String calTaskNumber) {
        this.calTaskNumber = calTaskNumber;
    }

    public String getPayrollGroupName() {
        return payrollGroupName;
    }

    public void setPayrollGroupName(String payrollGroupName) {
        this.payrollGroupName = payrollGroupName;
    }

    public Date getPayrollDate() {
        return payrollDate;
    }

    public void setPayrollDate(Date payrollDate) {
        this.payrollDate = payrollDate;
    }

    public Integer getCalCount() {
        return calCount;
    }

    public void setCalCount(Integer calCount) {
        this.calCount = calCount;
    }

    public String getSalaryItemName() {
        return salaryItemName;
    }

    public void setSalaryItemName(String salaryItemName) {
        this.salaryItemName = salaryItemName;
    }

    public String getPayCurrencyName() {
        return payCurrencyName;
    }

    public void setPayCurrencyName(String payCurrencyName) {
        this.payCurrencyName = payCurrencyName;
    }

    public String getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(String payAmount) {
        this.payAmount = payAmount;
    }

    public String getPayRate() {
        return payRate;
    }

    public void setPayRate(String payRate) {
        this.payRate = payRate;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public String getPaySubjectHisName() {
        return paySubjectHisName;
    }

    public void setPaySubjectHisName(String paySubjectHisName) {
        this.paySubjectHisName = paySubjectHisName;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getPayrollacrelName() {
        return payrollacrelName;
    }

    public void setPayrollacrelName(String payrollacrelName) {
        this.payrollacrelName = payrollacrelName;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    public String getBebankName() {
        return bebankName;
    }

    public void setBebankName(String bebankName) {
        this.bebankName = bebankName;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Replaces the message outright. Merging repeated failures happens in BankOfferFetchResultDTO,
     * not here.
     */
    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
