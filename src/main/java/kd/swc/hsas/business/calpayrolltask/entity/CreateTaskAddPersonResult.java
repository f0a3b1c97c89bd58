/*
 * Result of creating a payroll task and adding persons to it. Built either with the union id
 * alone, leaving task id and message null until set, or with all three values at once. The union
 * id cannot change after construction.
 */
package kd.swc.hsas.business.calpayrolltask.entity;

import java.io.Serializable;

/**
 * 创建核算任务并自动添加人员的结果；参数错误时任务id为空，message为错误信息
 */
public class CreateTaskAddPersonResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String unionId;

    private Long taskId;

    private String message;

    /**
     * Leaves taskId and message null until the setters fill them.
     */
    public CreateTaskAddPersonResult(String unionId) {
        this.unionId = unionId;
    }

    public CreateTaskAddPersonResult(String unionId, Long taskId, String message) {
        this.unionId = unionId;
        this.taskId = taskId;
        this.message = message;
    }

    public String getUnionId() {
        return unionId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
