/*
 * Bean filled once per item result and read by the item-result list. OtherItemResultDTO extends it
 * without adding fields, so any field added here reaches both kinds of result. itemValue is text
 * whatever the dataType, so turning numbers and dates into strings is done by the code that fills
 * it.
 */
package kd.swc.hsas.common.dto.calitem;

import java.util.Date;

import kd.swc.hsbp.common.enums.CalResultItemEnum;

/**
 * The result of one item on a calculation table as shown in the item-result list: what item it
 * is, its data type and value as text, and the period the value covers.
 */
public class BaseItemResultDTO {

    private CalResultItemEnum itemEnum;
    private String itemName;
    private String itemNumber;
    private String dataType;
    /**
     * Text for every data type; a numeric or date value has to be parsed back using dataType.
     */
    private String itemValue;
    private Date startDate;
    private Date endDate;
    private String calBlock;
    /**
     * An int, so it reads 0 when never set and cannot tell unset apart from index 0.
     */
    private int prorationIndex;
    /**
     * Starts as FALSE rather than null, so getError is null only after an explicit setError(null).
     */
    private Boolean error = Boolean.FALSE;

    public CalResultItemEnum getItemEnum() {
        return itemEnum;
    }

    public void setItemEnum(CalResultItemEnum itemEnum) {
        this.itemEnum = itemEnum;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(String itemNumber) {
        this.itemNumber = itemNumber;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getItemValue() {
        return itemValue;
    }

    public void setItemValue(String itemValue) {
        this.itemValue = itemValue;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getCalBlock() {
        return calBlock;
    }

    public void setCalBlock(String calBlock) {
        this.calBlock = calBlock;
    }

    public int getProrationIndex() {
        return prorationIndex;
    }

    public void setProrationIndex(int prorationIndex) {
        this.prorationIndex = prorationIndex;
    }

    public Boolean getError() {
        return error;
    }

    public void setError(Boolean error) {
        this.error = error;
    }
}
