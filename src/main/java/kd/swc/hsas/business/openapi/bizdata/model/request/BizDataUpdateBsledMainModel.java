/*
 * Top-level expiry-date update request: the submitting system and the BizDataUpdateBsledDataModel
 * entries to change.
 */
package kd.swc.hsas.business.openapi.bizdata.model.request;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class BizDataUpdateBsledMainModel implements Serializable {

    private static final long serialVersionUID = -8284581144490300439L;

    @ApiParam(value = "操作提报系统", required = true, example = "\"hsas\"")
    String opsystem;
    @Valid
    @NotNull
    @ApiParam(value = "业务数据包", required = true)
    List<BizDataUpdateBsledDataModel> data;

    public String getOpsystem() {
        return opsystem;
    }
    public void setOpsystem(String opsystem) {
        this.opsystem = opsystem;
    }

    public List<BizDataUpdateBsledDataModel> getData() {
        return data;
    }
    public void setData(List<BizDataUpdateBsledDataModel> data) {
        this.data = data;
    }
}
