/*
 * Request wrapper for adding business data keyed by depempid: the submitting system plus a list of
 * BizDataDepempMapModel entries.
 */
package kd.swc.hsas.business.openapi.bizdata.model.request;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class BizDataDepempMainModel implements Serializable {

    private static final long serialVersionUID = 654925460222731047L;

    @Valid
    @NotNull
    @ApiParam(value = "操作提报系统数据", required = true, example = "\"hsas\"")
    String opsystem;

    @ApiParam(value = "业务数据包数据by组织人", required = true)
    @Valid
    @NotNull
    List<BizDataDepempMapModel> data;

    public String getOpsystem() {
        return opsystem;
    }

    public void setOpsystem(String opsystem) {
        this.opsystem = opsystem;
    }

    public List<BizDataDepempMapModel> getData() {
        return data;
    }

    public void setData(List<BizDataDepempMapModel> data) {
        this.data = data;
    }
}
