/*
 * Carries the per-entry result used for deletes: the entry code, a status string, an error code
 * and message, and an operate string holding the operation result. Every accessor is a plain field
 * read or write with no checks or defaults, so any field left unset stays null.
 */
package kd.swc.hsas.business.openapi.bizdata.model.response;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class BizDataDeleteResponseModel implements Serializable {
    /**
     * Fixed serialization id; changing it stops instances serialized earlier from deserializing.
     */
    private static final long serialVersionUID = -2001745911056749481L;
    /**
     * 前端业务数据标识
     */
    @ApiParam(value = "前端业务数据识别码", example = "\"HSAS_2023101701004\"")
    String bizdatacode;

    /**
     * 操作状态
     */
    @ApiParam(value = "操作状态", example = "\"1\"")
    String status;

    /**
     * 错误码
     */
    @ApiParam(value = "错误码", example = "\"1021\"")
    String errorcode;

    /**
     * 错误信息
     */
    @ApiParam(value = "错误信息", example = "\"业务项目不存在\"")
    String errormsg;

    /**
     * 操作结果
     */
    @ApiParam(value = "操作结果", example = "\"LD\"")
    String operate;

    public String getBizdatacode() {
        return bizdatacode;
    }

    public void setBizdatacode(String bizdatacode) {
        this.bizdatacode = bizdatacode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getErrorcode() {
        return errorcode;
    }

    public void setErrorcode(String errorcode) {
        this.errorcode = errorcode;
    }

    public String getErrormsg() {
        return errormsg;
    }

    public void setErrormsg(String errormsg) {
        this.errormsg = errormsg;
    }

    public String getOperate() {
        return operate;
    }

    /**
     * Stores the value exactly as given; no check here limits it to any set of codes.
     */
    public void setOperate(String operate) {
        this.operate = operate;
    }
}
