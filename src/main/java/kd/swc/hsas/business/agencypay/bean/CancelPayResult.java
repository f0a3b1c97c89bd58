/*
 * Holds the outcome of a cancel-payment request as two lists of bill ID strings, one for cancelled
 * bills and one for bills that failed, each starting empty rather than null.
 */
package kd.swc.hsas.business.agencypay.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CancelPayResult implements Serializable {

    private static final long serialVersionUID = -8389008918198855444L;
    /**
     * 取消成功的ID列表
     */
    private List<String> successBills = new ArrayList<>(10);
    /**
     * 取消失败的ID列表
     */
    private List<String> failBills = new ArrayList<>(10);

    public List<String> getSuccessBills() {
        return successBills;
    }

    /**
     * Replaces the list itself, so passing null makes the getter return null instead of an empty
     * list.
     */
    public void setSuccessBills(List<String> successBills) {
        this.successBills = successBills;
    }

    public List<String> getFailBills() {
        return failBills;
    }

    public void setFailBills(List<String> failBills) {
        this.failBills = failBills;
    }

}
