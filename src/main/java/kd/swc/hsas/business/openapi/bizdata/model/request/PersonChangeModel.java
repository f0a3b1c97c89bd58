/*
 * Personnel-change details nested in BizDataAddModel.personchangeinfo, holding only an action
 * number.
 */
package kd.swc.hsas.business.openapi.bizdata.model.request;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class PersonChangeModel implements Serializable {

    private static final long serialVersionUID = -4674799359090017951L;

    @ApiParam(value = "业务操作编码")
    String actionnumber;
    
    public String getActionnumber() {
        return actionnumber;
    }
    public void setActionnumber(String actionnumber) {
        this.actionnumber = actionnumber;
    }
}
