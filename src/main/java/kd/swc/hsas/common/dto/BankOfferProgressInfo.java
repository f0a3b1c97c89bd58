/*
 * Plain serializable counters for one export's progress, so they can be stored in and read back
 * from the app cache. It holds no logic, so keeping total, success, fail, finish and remain
 * consistent with each other is the job of the code that sets them.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;

/**
 * Progress of a bank-offer export, kept in the app cache under cache_bankreport_key.
 * status: 0 running, 2 finished.
 */
public class BankOfferProgressInfo implements Serializable {

    private static final long serialVersionUID = 6528376214733520391L;

    /**
     * Only 0 and 2 are given meanings; the bean accepts any int.
     */
    private int status;
    private int total;
    private int success;
    private int fail;
    private int finish;
    private int remain;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public int getFinish() {
        return finish;
    }

    public void setFinish(int finish) {
        this.finish = finish;
    }

    public int getRemain() {
        return remain;
    }

    public void setRemain(int remain) {
        this.remain = remain;
    }
}
