/*
 * One property code and value pair attached to a business data record through
 * BizDataAddModel.propdatalist.
 */
package kd.swc.hsas.business.openapi.bizdata.model.request;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class BizItemPropDataModel implements Serializable {

    private static final long serialVersionUID = 8468306453052479296L;

    /**
     * Neither field is required or constrained, so entries with a null code or value pass
     * validation.
     */
    @ApiParam(value = "业务项目属性编码")
    String bizitempropnumber;
    /**
     * Value kept as raw text; no conversion happens here.
     */
    @ApiParam(value = "业务项目属性值")
    String propvalue;
    public String getBizitempropnumber() {
        return bizitempropnumber;
    }
    public void setBizitempropnumber(String bizitempropnumber) {
        this.bizitempropnumber = bizitempropnumber;
    }
    public String getPropvalue() {
        return propvalue;
    }
    public void setPropvalue(String propvalue) {
        this.propvalue = propvalue;
    }
}
