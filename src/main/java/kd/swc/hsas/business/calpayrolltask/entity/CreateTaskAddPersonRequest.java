/*
 * Serializable request that describes a calculation task to create. It names the payroll group,
 * scene, period, task type and task name, and holds flags for applying to existing people and for
 * repeat calculation, plus a list of tracking IDs. It carries data only and performs no checks.
 * Any field that was never set reads back as null, including the two Boolean flags, so unset is
 * not the same as false.
 */
package kd.swc.hsas.business.calpayrolltask.entity;

import java.io.Serializable;
import java.util.List;

/**
 * @Description: 中心接口类
 */
public class CreateTaskAddPersonRequest implements Serializable {

    private static final long serialVersionUID = -5321614548970635552L;

    /**
     * 唯一编码
     */
    private String unionId;

    /**
     * 薪资核算组ID
     */
    private Long payrollGroupId;

    /**
     * 薪酬场景ID
     */
    private Long payrollSceneId;

    /**
     * 期间ID
     */
    private Long periodId;

    /**
     * 核算任务类型
     */
    private String taskType;

    /**
     * 应用到已有人员
     */
    private Boolean autoAddPerson;

    /**
     * 是否重复核算
     */
    private Boolean repeat;

    /**
     * 任务名称
     */
    private String taskName;

    /**
     * 下游系统追踪编码
     */
    private List<java.lang.Long> tracker;

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public Long getPayrollGroupId() {
        return payrollGroupId;
    }

    public void setPayrollGroupId(Long payrollGroupId) {
        this.payrollGroupId = payrollGroupId;
    }

    public Long getPayrollSceneId() {
        return payrollSceneId;
    }

    public void setPayrollSceneId(Long payrollSceneId) {
        this.payrollSceneId = payrollSceneId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    /**
     * Boxed Boolean that may be null. Test it with a null-aware comparison, since unboxing null to
     * a primitive throws a NullPointerException.
     */
    public Boolean getAutoAddPerson() {
        return autoAddPerson;
    }

    public void setAutoAddPerson(Boolean autoAddPerson) {
        this.autoAddPerson = autoAddPerson;
    }

    /**
     * Same nullable Boolean rule as getAutoAddPerson: a request built without setRepeat returns
     * null here.
     */
    public Boolean getRepeat() {
        return repeat;
    }

    public void setRepeat(Boolean repeat) {
        this.repeat = repeat;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    /**
     * Returns the list reference held by this request, not a copy. Changes made through it change
     * the request itself.
     */
    public List<Long> getTracker() {
        return tracker;
    }

    public void setTracker(List<Long> tracker) {
        this.tracker = tracker;
    }
}
