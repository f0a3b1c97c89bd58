/*
 * Plain bean with no checks, passed from a collaboration handler to the code that saves its
 * decision. Nothing ties the fields that are set to the chosen saveType. A reader should look at
 * saveType first and expect fields that type does not use to be null, which is their default.
 */
package kd.swc.hsas.common.dto;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.enums.CloudSalaryFileTypeEnum;

/**
 * What a cloud-collaboration handler decided for one salary file: how it is saved, the file to
 * save, the file it replaces and, for a pay-date update, the position and its new pay dates.
 */
public class CollaSalaryFileDataEntity {

    /**
     * Null until set, so a reader has to handle a missing decision as well as the four enum
     * values.
     */
    private CloudSalaryFileTypeEnum saveType;
    private DynamicObject salaryFile;
    private DynamicObject existSalaryFile;
    private DynamicObject depEmp;
    /**
     * Kept alongside depEmp so the id is at hand without the loaded object; the bean does not keep
     * the two in step.
     */
    private Long depEmpId;
    /**
     * Both dates start as null, and nothing checks that the start does not fall after the end.
     */
    private Date payStartDate;
    private Date payEndDate;

    public CloudSalaryFileTypeEnum getSaveType() {
        return saveType;
    }

    public void setSaveType(CloudSalaryFileTypeEnum saveType) {
        this.saveType = saveType;
    }

    public DynamicObject getSalaryFile() {
        return salaryFile;
    }

    public void setSalaryFile(DynamicObject salaryFile) {
        this.salaryFile = salaryFile;
    }

    public DynamicObject getExistSalaryFile() {
        return existSalaryFile;
    }

    public void setExistSalaryFile(DynamicObject existSalaryFile) {
        this.existSalaryFile = existSalaryFile;
    }

    public DynamicObject getDepEmp() {
        return depEmp;
    }

    public void setDepEmp(DynamicObject depEmp) {
        this.depEmp = depEmp;
    }

    public Long getDepEmpId() {
        return depEmpId;
    }

    public void setDepEmpId(Long depEmpId) {
        this.depEmpId = depEmpId;
    }

    public Date getPayStartDate() {
        return payStartDate;
    }

    public void setPayStartDate(Date payStartDate) {
        this.payStartDate = payStartDate;
    }

    public Date getPayEndDate() {
        return payEndDate;
    }

    public void setPayEndDate(Date payEndDate) {
        this.payEndDate = payEndDate;
    }
}
