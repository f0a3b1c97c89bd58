/*
 * Holds, for one salary item in one approve bill, its data type id, item id and field code
 * together with a total and counts of zero and non-zero results. Fields are plain values with no
 * checks between them; callers fill the counts through the setters.
 */
package kd.swc.hsas.common.dto;

/**
 * Counts of one salary item over the calculation results of an approve bill.
 */
public class ApproveBillSalaryItemDTO {

    private long dataTypeId;
    private long itemId;
    private String itemFieldCode;
    /**
     * Set only through the four-argument constructor.
     */
    private int totalSize;
    /**
     * Both counts start at 0 and change only through their setters.
     */
    private int zeroItemAccount;
    private int otherItemAccount;

    /**
     * Leaves ids and counts at 0 and the field code null.
     */
    public ApproveBillSalaryItemDTO() {
    }

    /**
     * Sets identity and total; the zero and non-zero counts stay 0.
     */
    public ApproveBillSalaryItemDTO(long dataTypeId, long itemId, String itemFieldCode, int totalSize) {
        this.dataTypeId = dataTypeId;
        this.itemId = itemId;
        this.itemFieldCode = itemFieldCode;
        this.totalSize = totalSize;
    }

    public long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public String getItemFieldCode() {
        return itemFieldCode;
    }

    public void setItemFieldCode(String itemFieldCode) {
        this.itemFieldCode = itemFieldCode;
    }

    public int getZeroItemAccount() {
        return zeroItemAccount;
    }

    public void setZeroItemAccount(int zeroItemAccount) {
        this.zeroItemAccount = zeroItemAccount;
    }

    public int getOtherItemAccount() {
        return otherItemAccount;
    }

    public void setOtherItemAccount(int otherItemAccount) {
        this.otherItemAccount = otherItemAccount;
    }
}
