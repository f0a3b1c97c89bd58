/*
 * Collects the outcome of updating pay settings for many salary files: success, failure and finish
 * counts, the ids that succeeded, and the errors raised. Batch results are merged into one running
 * total through addResult, which adds each counter and appends every list of the given batch to
 * this object's lists. Single ids enter through addSuccessId and addSuccessSalaryFileId, which
 * drop null and zero values.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UpdatePaySettingResult implements Serializable {

    private static final long serialVersionUID = 4560201174946260839L;
    private Integer successNum;

    private List<Long> successIdList;

    private List<Long> successSalaryFileIdList;

    private Integer failNum;

    private Integer finishNum;

    private List<UpdateErrorResult> errorList;

    /**
     * Leaves every counter and list null, so the fields must be set before addResult or any add
     * method is used; getInstance gives a zeroed object that is ready to use.
     */
    public UpdatePaySettingResult() {

    }
    
    /**
     * The two success id lists are created empty here, whatever else the caller passes.
     */
    public UpdatePaySettingResult(Integer successNum, Integer failNum, Integer finishNum, List<UpdateErrorResult> errorList) {
        this.successNum = successNum;
        this.failNum = failNum;
        this.finishNum = finishNum;
        this.errorList = errorList;
        this.successIdList = new ArrayList<>(10);
        this.successSalaryFileIdList = new ArrayList<>(10);
    }

    public Integer getSuccessNum() {
        return successNum;
    }

    public void setSuccessNum(Integer successNum) {
        this.successNum = successNum;
    }

    public Integer getFinishNum() {
        return finishNum;
    }

    public void setFinishNum(Integer finishNum) {
        this.finishNum = finishNum;
    }

    public Integer getFailNum() {
        return failNum;
    }

    public void setFailNum(Integer failNum) {
        this.failNum = failNum;
    }

    public List<UpdateErrorResult> getErrorList() {
        return errorList;
    }

    public void setErrorList(List<UpdateErrorResult> errorList) {
        this.errorList = errorList;
    }

    public List<Long> getSuccessIdList() {
        return successIdList;
    }

    public void setSuccessIdList(List<Long> successIdList) {
        this.successIdList = successIdList;
    }

    public List<Long> getSuccessSalaryFileIdList() {
        return successSalaryFileIdList;
    }

    public void setSuccessSalaryFileIdList(List<Long> successSalaryFileIdList) {
        this.successSalaryFileIdList = successSalaryFileIdList;
    }

    public static UpdatePaySettingResult getInstance() {
        return new UpdatePaySettingResult(0, 0,0, new ArrayList<>(10));
    }

    /**
     * Sums field by field, e.g. 3 successes plus a batch with 2 gives 5; the batch's counters and
     * lists must be non-null for the unboxing and addAll calls.
     */
    public void addResult(UpdatePaySettingResult batchResult) {
        this.successNum = this.successNum + batchResult.getSuccessNum();
        this.finishNum = this.finishNum + batchResult.getFinishNum();
        this.failNum = this.failNum + batchResult.getFailNum();
        this.addSuccessIds(batchResult.getSuccessIdList());
        this.addSuccessSalaryFileIds(batchResult.getSuccessSalaryFileIdList());
        this.errorList.addAll(batchResult.getErrorList());
    }

    public void addSuccessIds(List<Long> ids) {
        successIdList.addAll(ids);
    }

    public void addSuccessSalaryFileIds(List<Long> ids) {
        successSalaryFileIdList.addAll(ids);
    }

    /**
     * Null and 0 are skipped so placeholder ids never reach the list, while the bulk addSuccessIds
     * appends whatever it is given.
     */
    public void addSuccessId(Long id) {
        if (id == null || id == 0) {
            return;
        }
        successIdList.add(id);
    }

    public void addSuccessSalaryFileId(Long id) {
        if (id == null || id == 0) {
            return;
        }
        successSalaryFileIdList.add(id);
    }
}
