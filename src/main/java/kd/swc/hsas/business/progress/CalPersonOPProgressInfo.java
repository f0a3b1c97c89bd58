/*
 * Holds the progress counters and failure messages of one batch operation on calculation persons,
 * as plain mutable fields behind getters and setters. The setters check nothing and never keep
 * total, finish, success, fail and remain consistent with each other, so whoever fills the object
 * must set each value itself.
 */
package kd.swc.hsas.business.progress;

import java.io.Serializable;
import java.util.List;

/**
 * 核算名单批量操作的进度：总数、完成、成功、失败、剩余与失败信息
 */
public class CalPersonOPProgressInfo implements Serializable {

    /**
     * A fixed serialVersionUID makes serialization match this class by this value instead of one
     * computed from its members.
     */
    private static final long serialVersionUID = 1L;

    private int total;

    private int finish;

    private int success;

    private int fail;

    private int remain;

    /**
     * Null until setFailList is called; the setter stores the given list itself and the getter
     * hands back that same list.
     */
    private List<String> failList;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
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

    public int getRemain() {
        return remain;
    }

    public void setRemain(int remain) {
        this.remain = remain;
    }

    public List<String> getFailList() {
        return failList;
    }

    public void setFailList(List<String> failList) {
        this.failList = failList;
    }
}
