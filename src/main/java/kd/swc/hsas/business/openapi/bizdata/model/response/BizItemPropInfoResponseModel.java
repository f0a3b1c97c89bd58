/*
 * Describes one business-item property by its id, name and number; unlike
 * BizItemPropErrorResponseModel it has no error code or message. Each accessor is a plain read or
 * write of its field, so any value not set reads as null.
 */
package kd.swc.hsas.business.openapi.bizdata.model.response;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class BizItemPropInfoResponseModel implements Serializable {
    /**
     * Fixed serialization id; changing it breaks reading instances that were serialized earlier.
     */
    private static final long serialVersionUID = -1099246519540638907L;

    /**
     * 业务项目属性ID
     */
    @ApiParam(value = "业务项目属性ID", example = "123456789")
    Long bizitempropid;

    /**
     * 业务项目属性名称
     */
    @ApiParam(value = "业务项目属性名称", example = "\"测试业务项目属性名称\"")
    String bizitempropname;

    /**
     * 业务项目属性编码
     */
    @ApiParam(value = "业务项目属性编码", example = "\"测试业务项目属性编码\"")
    String bizitempropnumber;

    /**
     * Returns the boxed id, which is null until setBizitempropid is called, and unboxing a null
     * throws NullPointerException.
     */
    public Long getBizitempropid() {
        return bizitempropid;
    }

    public void setBizitempropid(Long bizitempropid) {
        this.bizitempropid = bizitempropid;
    }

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
}
