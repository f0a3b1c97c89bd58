/*
 * One entry of an expiry-date update, naming a business data record by data code and item number
 * and giving its new bsled.
 */
package kd.swc.hsas.business.openapi.bizdata.model.request;

import java.io.Serializable;
import java.util.Date;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class BizDataUpdateBsledDataModel implements Serializable {

    private static final long serialVersionUID = 1806303124687175238L;

    /**
     * These two fields have no null check, so a validator passes an entry missing either of them.
     */
    @ApiParam(value = "业务数据识别码", required = true, example = "\"hsas_123456789\"")
    String bizdatacode;
    @ApiParam(value = "业务项目编码", required = true, example = "\"test123\"")
    String bizitemnumber;
    @Valid
    @NotNull
    @ApiParam(value = "失效日期", required = true, example = "\"2023-11-30\"")
    Date bsled;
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
    public Date getBsled() {
        return bsled;
    }
    public void setBsled(Date bsled) {
        this.bsled = bsled;
    }
}
