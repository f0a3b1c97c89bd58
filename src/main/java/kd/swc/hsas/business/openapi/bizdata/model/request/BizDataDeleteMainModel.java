/*
 * Top-level delete request: an operate code, the submitting system and the list of
 * BizDataDeleteDataModel entries to delete.
 */
package kd.swc.hsas.business.openapi.bizdata.model.request;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class BizDataDeleteMainModel implements Serializable {

    private static final long serialVersionUID = 8036536774837253981L;

    /**
     * operate is a free string; this class does not check it against any set of codes.
     */
    @ApiParam(value = "操作", required = true, example = "\"LDE\"")
    String operate;
    @ApiParam(value = "操作提报系统", required = true, example = "\"hsas\"")
    String opsystem;
    @ApiParam(value = "业务数据包", required = true)
    List<BizDataDeleteDataModel> data;

    public String getOperate() {
        return operate;
    }
    public void setOperate(String operate) {
        this.operate = operate;
    }
    public String getOpsystem() {
        return opsystem;
    }
    public void setOpsystem(String opsystem) {
        this.opsystem = opsystem;
    }
    public List<BizDataDeleteDataModel> getData() {
        return data;
    }
    public void setData(List<BizDataDeleteDataModel> data) {
        this.data = data;
    }

}
