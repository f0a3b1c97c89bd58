/*
 * Carries the outcome for one business-data entry: the caller's entry code, a status string, an
 * error code and message, a payroll group id, a salary file id and a list of per-property errors
 * built from BizItemPropErrorResponseModel. It has no logic of its own, since each setter
 * overwrites its field and each getter returns it, so every field stays null until it is set.
 */
package kd.swc.hsas.business.openapi.bizdata.model.response;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class BizDataCommonResponseModel implements Serializable {
    /**
     * Fixed serialization id; keep it when changing fields compatibly, because a new value makes
     * instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 8035835648467902939L;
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

    /**
     * 薪资核算组id
     */
    @ApiParam(value = "薪资核算组ID",example = "12548754877458")
    Long calpayrollid;

    /**
     * Boxed Long, so it reads null until set rather than defaulting to 0 as a primitive long
     * would.
     */
    @ApiParam(value = "薪资档案ID",example = "12548754877458")
    Long salaryfileid;

    @ApiParam(value = "业务项目属性值错误信息")
    List<BizItemPropErrorResponseModel> properrorinfo;

    public List<BizItemPropErrorResponseModel> getProperrorinfo() {
        return properrorinfo;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later edits to that list show up in this
     * response.
     */
    public void setProperrorinfo(List<BizItemPropErrorResponseModel> properrorinfo) {
        this.properrorinfo = properrorinfo;
    }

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

    public Long getCalpayrollid() {
        return calpayrollid;
    }

    public void setCalpayrollid(Long calpayrollid) {
        this.calpayrollid = calpayrollid;
    }

    public Long getSalaryfileid() {
        return salaryfileid;
    }

    public void setSalaryfileid(Long salaryfileid) {
        this.salaryfileid = salaryfileid;
    }
}
