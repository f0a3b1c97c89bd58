/*
 * Serializable outcome of creating a calculation task and calculating it. It carries the unique
 * code, the payroll group, scene and period IDs, a success flag with its message, and a list of
 * result rows. The constructors let a caller set only the code and outcome, or the code with the
 * three IDs and an outcome. A third form sets the code with the IDs and leaves the outcome to be
 * set later.
 */
package kd.swc.hsas.business.calpayrolltask.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * @Description: 核算任务创建并核算结果
 */
public class CreateAndCalResult implements Serializable {

    private static final long serialVersionUID = -1372988871757117768L;

    /**
     * Unique code, and the only field that all three argument-taking constructors set. Every other
     * field can stay null depending on which constructor was used.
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
     * 核算结果
     */
    private List<Map<String, Object>> result;

    /**
     * 是否执行成功
     */
    private Boolean success;

    /**
     * 提示信息
     */
    private String message;

    /**
     * Returns the boxed flag, which may be null. Callers unboxing it to a primitive must check for
     * null first, or a NullPointerException is thrown.
     */
    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Leaves every field null so the object can be filled entirely through setters.
     */
    public CreateAndCalResult() {
    }

    public CreateAndCalResult(String unionId, Boolean success, String message) {
        this.unionId = unionId;
        this.success = success;
        this.message = message;
    }

    public CreateAndCalResult(String unionId, Long payrollGroupId, Long payrollSceneId, Long periodId, Boolean success, String message) {
        this.unionId = unionId;
        this.payrollGroupId = payrollGroupId;
        this.payrollSceneId = payrollSceneId;
        this.periodId = periodId;
        this.success = success;
        this.message = message;
    }

    /**
     * Leaves success and message null. Whoever uses this form must call setSuccess and setMessage
     * before the outcome is read.
     */
    public CreateAndCalResult(String unionId, Long payrollGroupId, Long payrollSceneId, Long periodId) {
        this.unionId = unionId;
        this.payrollGroupId = payrollGroupId;
        this.payrollSceneId = payrollSceneId;
        this.periodId = periodId;
    }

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

    /**
     * Returns the stored list reference itself. It stays null until setResult is called, because
     * no constructor sets it.
     */
    public List<Map<String, Object>> getResult() {
        return result;
    }

    public void setResult(List<Map<String, Object>> result) {
        this.result = result;
    }
}
