/*
 * Bean holding one salary item's id, number and computed value. The value is typed Object so it
 * can carry whatever type the item produces, and callers must cast it.
 */
package kd.swc.hsas.business.calpayrolltask.entity;

import java.io.Serializable;

/**
 * 单个核算人员一个薪酬项目的计算结果
 */
public class SingleItemCalResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long itemId;

    private String itemNumber;

    /**
     * Any type the item computes, or null when unset.
     */
    private Object value;

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public String getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(String itemNumber) {
        this.itemNumber = itemNumber;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
