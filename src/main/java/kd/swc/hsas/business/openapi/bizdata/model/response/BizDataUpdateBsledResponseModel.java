/*
 * Result model for one business-data entry, reduced to four strings: the entry code, a status, an
 * error code and an error message. It has no ids and no property errors, and each accessor simply
 * reads or writes its field.
 */
package kd.swc.hsas.business.openapi.bizdata.model.response;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class BizDataUpdateBsledResponseModel implements Serializable {
    /**
     * Fixed serialization id; a new value breaks deserialization of instances serialized earlier.
     */
    private static final long serialVersionUID = -6172996294442877834L;

    /**
     * 前端业务数据标识
     */
    @ApiParam(value = "前端业务数据识别码",example = "\"HSAS_2023101701004\"")
    String bizdatacode;

    /**
     * 操作状态
     */
    @ApiParam(value = "操作状态",example = "\"1\"")
    String status;

    /**
     * 错误码
     */
    @ApiParam(value = "错误码",example = "\"1021\"")
    String errorcode;

    /**
     * 错误信息
     */
    @ApiParam(value = "错误信息",example = "\"业务项目不存在\"")
    String errormsg;

    public String getBizdatacode() {
        return bizdatacode;
    }

    public void setBizdatacode(String bizdatacode) {
        this.bizdatacode = bizdatacode;
    }

    public String getStatus() {
        return status;
    }

    /**
     * No validation is done, so any string, including null, is stored as the status.
     */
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
}
