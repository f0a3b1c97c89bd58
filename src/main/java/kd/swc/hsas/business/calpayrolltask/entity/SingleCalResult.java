/*
 * Serializable outcome of calculating one person. It holds the person's row ID in the calculation
 * table, the salary file ID, a success flag with its message, and per-item amount results as
 * SingleItemCalResult objects. It holds data only, so every field starts as null.
 */
package kd.swc.hsas.business.calpayrolltask.entity;

import java.io.Serializable;
import java.util.List;

/**
 * @Description: 单人核算结果
 */
public class SingleCalResult implements Serializable {

    private static final long serialVersionUID = 8502223817802688987L;

    /**
     * 核算表人员信息ID
     */
    private Long calPersonId;

    /**
     * 薪资档案ID
     */
    private Long salaryFileId;

    /**
     * 是否执行成功
     */
    private Boolean success;

    /**
     * 提示信息
     */
    private String message;

    /**
     * 具体项目金额核算结果
     */
    private List<SingleItemCalResult> itemList;

    public Long getCalPersonId() {
        return calPersonId;
    }

    public void setCalPersonId(Long calPersonId) {
        this.calPersonId = calPersonId;
    }

    public Long getSalaryFileId() {
        return salaryFileId;
    }

    public void setSalaryFileId(Long salaryFileId) {
        this.salaryFileId = salaryFileId;
    }

    /**
     * Boxed flag that may be null. Unboxing it without a null check throws a NullPointerException.
     */
    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns the stored list reference, which is null until setItemList is called. Callers should
     * not assume an empty list.
     */
    public List<SingleItemCalResult> getItemList() {
        return itemList;
    }

    public void setItemList(List<SingleItemCalResult> itemList) {
        this.itemList = itemList;
    }
}
