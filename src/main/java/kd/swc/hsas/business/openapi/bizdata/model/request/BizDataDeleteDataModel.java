/*
 * One entry of a delete request, naming a business data record by its data code and item number
 * plus an optional reason; lists of these form BizDataDeleteMainModel.data.
 */
package kd.swc.hsas.business.openapi.bizdata.model.request;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class BizDataDeleteDataModel implements Serializable {

    private static final long serialVersionUID = -9201645998851924050L;

    /**
     * No Bean Validation annotations are declared here, so a validator checks none of these
     * fields.
     */
    @ApiParam(value = "业务数据识别码", required = true, example = "\"hsas_123456789\"")
    String bizdatacode;
    @ApiParam(value = "业务项目编码", required = true, example = "\"test123\"")
    String bizitemnumber;
    /**
     * The reason is the only field not marked required.
     */
    @ApiParam(value = "操作原因", example = "\"test原因\"")
    String opreason;
    
    public String getBizdatacode() {
        return bizdatacode;
    }
    public void setBizdatacode(String bizdatacode) {
        this.bizdatacode = bizdatacode;
    }
    public String getBizitemnumber() {
        return bizitemnumber;
    }
    public void setBizitemnumber(String bizitemnumber) {
        this.bizitemnumber = bizitemnumber;
    }
    public String getOpreason() {
        return opreason;
    }
    public void setOpreason(String opreason) {
        this.opreason = opreason;
    }
}
