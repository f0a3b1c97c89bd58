/*
 * Result of creating a payroll task and adding persons to it. The union id is fixed at
 * construction, while the task id and person ids stay null until their setters are called.
 */
package kd.swc.hsas.business.calpayrolltask.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 创建核算任务并添加人员的结果
 */
public class CreateTaskResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String unionId;

    private Long taskId;

    private List<Long> personIdList;

    public CreateTaskResult(String unionId) {
        this.unionId = unionId;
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

    public List<Long> getPersonIdList() {
        return personIdList;
    }

    public void setPersonIdList(List<Long> personIdList) {
        this.personIdList = personIdList;
    }
}
