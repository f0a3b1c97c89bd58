/*
 * Serializable request that carries a unique code, a calculation task ID and a list of file IDs
 * for adding people to that task. It holds data only, so each field stays null until its setter is
 * called.
 */
package kd.swc.hsas.business.calpayrolltask.entity;

import java.io.Serializable;
import java.util.List;

public class AddPersonRequest implements Serializable {

    private static final long serialVersionUID = 1131680501495216260L;

    /**
     * 唯一编码
     */
    private String unionId;

    /**
     * 核算任务ID
     */
    private Long taskId;

    /**
     * 奖金档案ID列表
     */
    private List<Long> salaryFiles;

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public List<Long> getSalaryFiles() {
        return salaryFiles;
    }

    public void setSalaryFiles(List<Long> salaryFiles) {
        this.salaryFiles = salaryFiles;
    }
}
