/*
 * Request wrapper for adding business data keyed by salary file number: the submitting system plus
 * a list of BizDataSalaryFileMapModel entries.
 */
package kd.swc.hsas.business.openapi.bizdata.model.request;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class BizDataSalaryFileMainModel implements Serializable {

    private static final long serialVersionUID = -8409352693987453101L;
    @ApiParam(value = "操作提报系统数据", required = true, example = "\"hsas\"")
    String opsystem;

    @ApiParam(value = "业务数据包数据by薪资档案", required = true)
    @Valid
    @NotNull
    List<BizDataSalaryFileMapModel> data;

    public String getOpsystem() {
        return opsystem;
    }

    public void setOpsystem(String opsystem) {
        this.opsystem = opsystem;
    }

    public List<BizDataSalaryFileMapModel> getData() {
        return data;
    }

    public void setData(List<BizDataSalaryFileMapModel> data) {
        this.data = data;
    }
}
