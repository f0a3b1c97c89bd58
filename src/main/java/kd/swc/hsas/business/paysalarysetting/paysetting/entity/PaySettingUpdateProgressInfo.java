/*
 * Mutable counter bean for one update run, kept in the app cache; the helper reads it back,
 * increments it and writes it again for each batch.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import java.io.Serializable;

/**
 * 更新发放设置的进度：总数、完成数、成功数、失败数与状态（0 进行中，1 完成）
 */
public class PaySettingUpdateProgressInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The planned count; the helper divides by it to get the percentage and skips feedback while
     * it is 0.
     */
    private int total;

    private int status;

    /**
     * Increased by finishNum for each batch; once it reaches total, status becomes 1.
     */
    private int finish;

    private int success;

    private int fail;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getFinish() {
        return finish;
    }

    public void setFinish(int finish) {
        this.finish = finish;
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
}
