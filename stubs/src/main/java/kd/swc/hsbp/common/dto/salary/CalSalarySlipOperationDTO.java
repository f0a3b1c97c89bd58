// Stand-in for the sibling module's CalSalarySlipOperationDTO: a salary-slip release request: the view, tasks, calculation persons and release options.
package kd.swc.hsbp.common.dto.salary;

import java.util.List;

public class CalSalarySlipOperationDTO {

    private CalSalarySlipViewDTO viewDTO;
    private List<Long> taskIdList;
    private List<Long> calList;
    private Boolean useOldView;
    private Boolean payUnCreate;
    private Boolean payCreate;

    public CalSalarySlipOperationDTO(CalSalarySlipViewDTO viewDTO, List<Long> taskIdList, List<Long> calList, Boolean useOldView, Boolean payUnCreate, Boolean payCreate) {
        this.viewDTO = viewDTO;
        this.taskIdList = taskIdList;
        this.calList = calList;
        this.useOldView = useOldView;
        this.payUnCreate = payUnCreate;
        this.payCreate = payCreate;
    }

    public CalSalarySlipViewDTO getViewDTO() {
        return viewDTO;
    }

    public List<Long> getTaskIdList() {
        return taskIdList;
    }

    public List<Long> getCalList() {
        return calList;
    }

    public Boolean getUseOldView() {
        return useOldView;
    }

    public Boolean getPayUnCreate() {
        return payUnCreate;
    }

    public Boolean getPayCreate() {
        return payCreate;
    }
}
