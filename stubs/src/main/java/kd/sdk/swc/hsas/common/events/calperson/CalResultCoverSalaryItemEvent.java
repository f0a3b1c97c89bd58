// Stand-in for the sibling module's CalResultCoverSalaryItemEvent: the payroll task of a result cover and the salary items an extension excludes from covering.
package kd.sdk.swc.hsas.common.events.calperson;

import java.util.List;

public class CalResultCoverSalaryItemEvent {

    private Long taskId;
    private List<Long> excludeSalaryItemIdList;

    public CalResultCoverSalaryItemEvent(Long taskId) {
        this.taskId = taskId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public List<Long> getExcludeSalaryItemIdList() {
        return excludeSalaryItemIdList;
    }

    public void setExcludeSalaryItemIdList(List<Long> excludeSalaryItemIdList) {
        this.excludeSalaryItemIdList = excludeSalaryItemIdList;
    }
}
