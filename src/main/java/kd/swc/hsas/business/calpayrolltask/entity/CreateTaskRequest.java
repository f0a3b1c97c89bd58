/*
 * Serializable request for creating a calculation task. It names the payroll group, scene, period,
 * task type and task name, and lists the salary file IDs to place in the task and the tracking
 * IDs. It also carries flags for updating people already in the task and for hiding progress.
 * According to its field note, calType matters only when hide is true. Nothing here enforces that
 * pairing, so whoever builds or reads the request must keep the two consistent.
 */
package kd.swc.hsas.business.calpayrolltask.entity;

import java.io.Serializable;
import java.util.List;

/**
 * @Description: 中心接口类
 */
public class CreateTaskRequest implements Serializable {

    private static final long serialVersionUID = 1820601701078375928L;

    /**
     * 更新已存在人员
     */
    private Boolean updateExistPerson;

    /**
     * Declared before the other fields but otherwise an ordinary nullable Boolean. When it is
     * never set it reads as null, so callers must not treat it as a primitive false without
     * checking.
     */
    public Boolean getUpdateExistPerson() {
        return updateExistPerson;
    }

    public void setUpdateExistPerson(Boolean updateExistPerson) {
        this.updateExistPerson = updateExistPerson;
    }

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
     * 是否默认隐藏不跟踪详情进度
     */
    private Boolean hide;

    /**
     * 任务名称
     */
    private String taskName;

    /**
     * 下游系统追踪编码
     */
    private List<java.lang.Long> tracker;

    /**
     * 需要加入核算任务的档案ID列表
     */
    private List<Long> salaryFileIdList;

    /**
     * hide=true时, 核算类型
     */
    private String calType;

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
     * May return null. Code that branches on it should also decide how to treat null, because
     * calType depends on this flag being true.
     */
    public Boolean getHide() {
        return hide;
    }

    public void setHide(Boolean hide) {
        this.hide = hide;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public List<Long> getTracker() {
        return tracker;
    }

    public void setTracker(List<Long> tracker) {
        this.tracker = tracker;
    }

    /**
     * Returns the stored reference, so a null list and an empty list stay distinct. A reader has
     * to handle both before iterating.
     */
    public List<Long> getSalaryFileIdList() {
        return salaryFileIdList;
    }

    public void setSalaryFileIdList(List<Long> salaryFileIdList) {
        this.salaryFileIdList = salaryFileIdList;
    }

    public String getCalType() {
        return calType;
    }

    public void setCalType(String calType) {
        this.calType = calType;
    }
}
