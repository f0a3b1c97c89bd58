/*
 * Describes one error found on a business-item property: the property's name, number and id, plus
 * an error code and message. Instances are the elements of the properrorinfo list in
 * BizDataCommonResponseModel, so one entry response can carry several property errors. Accessors
 * read and write their fields directly with no checks.
 */
package kd.swc.hsas.business.openapi.bizdata.model.response;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class BizItemPropErrorResponseModel implements Serializable {
    /**
     * Fixed serialization id, kept stable so serialized instances stay readable after compatible
     * edits.
     */
    private static final long serialVersionUID = 1666087020604324667L;

    /**
     * 业务项目属性名称
     */
    @ApiParam(value = "业务项目属性名称",example = "\"业务项目属性名称\"")
    String bizitempropname;

    /**
     * 业务项目属性编码
     */
    @ApiParam(value = "业务项目属性编码",example = "\"业务项目属性编码\"")
    String bizitempropnumber;

    /**
     * 业务项目属性ID
     */
    @ApiParam(value = "业务项目属性ID",example = "12548754877458")
    Long bizitempropid;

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

    public String getBizitempropname() {
        return bizitempropname;
    }

    public void setBizitempropname(String bizitempropname) {
        this.bizitempropname = bizitempropname;
    }

    public String getBizitempropnumber() {
        return bizitempropnumber;
    }

    public void setBizitempropnumber(String bizitempropnumber) {
        this.bizitempropnumber = bizitempropnumber;
    }

    public Long getBizitempropid() {
        return bizitempropid;
    }

    /**
     * Boxed Long, so an unset id reads as null, and unboxing that null into a long throws
     * NullPointerException.
     */
    public void setBizitempropid(Long bizitempropid) {
        this.bizitempropid = bizitempropid;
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
