/*
 * Request body for adding one business data record through the open API: item number, value,
 * effective and expiry dates, optional currency and frequency, and nested property and
 * personnel-change details. BizDataDepempMapModel and BizDataSalaryFileMapModel extend it with the
 * key that ties a record to a depempid or a salary file, so its fields and constraints apply to
 * every entry of those requests.
 */
package kd.swc.hsas.business.openapi.bizdata.model.request;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class BizDataAddModel implements Serializable {

    /**
     * Fixed serial version; changing it breaks deserializing instances serialized under the old
     * value.
     */
    private static final long serialVersionUID = -8626200852193581482L;

    /**
     * The delete and expiry-update models carry the same bizdatacode and bizitemnumber pair.
     */
    @ApiParam(value = "前端业务数据识别码", required = true, example = "\"HSAS_2023101701004\"")
    String bizdatacode;
    @ApiParam(value = "批次号", required = true, example = "\"BD-2023101701004\"")
    String batchcode;
    @ApiParam(value = "数据来源系统", required = true, example = "\"hsas\"")
    String srcsystem;
    @ApiParam(value = "业务项目编码", required = true, example = "\"test158\"")
    String bizitemnumber;
    @ApiParam(value = "频度编码")
    String calfrequencynumber;
    @ApiParam(value = "币种编码", example = "\"testcurrency\"")
    String currencynumber;
    /**
     * The value is kept as a string; no numeric parsing happens in this class.
     */
    @ApiParam(value = "业务数据值", required = true, example = "\"600\"")
    String value;
    @Valid
    @NotNull
    @ApiParam(value = "业务数据生效日期", required = true)
    Date bsed;
    /**
     * Optional expiry date; unlike bsed it has no null check.
     */
    @ApiParam(value = "业务数据失效日期")
    Date bsled;
    @ApiParam(value = "备注信息")
    String description;

    @ApiParam(value = "业务项目属性值list")
    @Valid
    List<BizItemPropDataModel> propdatalist;
    @ApiParam(value = "人员变动信息list")
    @Valid
    PersonChangeModel personchangeinfo;

    public String getBizdatacode() {
        return bizdatacode;
    }

    public String getBizitemnumber() {
        return bizitemnumber;
    }

    public void setBizitemnumber(String bizitemnumber) {
        this.bizitemnumber = bizitemnumber;
    }

    public String getCalfrequencynumber() {
        return calfrequencynumber;
    }

    public void setCalfrequencynumber(String calfrequencynumber) {
        this.calfrequencynumber = calfrequencynumber;
    }

    public String getCurrencynumber() {
        return currencynumber;
    }

    public void setCurrencynumber(String currencynumber) {
        this.currencynumber = currencynumber;
    }

    public void setBizdatacode(String bizdatacode) {
        this.bizdatacode = bizdatacode;
    }
    public String getBatchcode() {
        return batchcode;
    }
    public void setBatchcode(String batchcode) {
        this.batchcode = batchcode;
    }
    public String getSrcsystem() {
        return srcsystem;
    }
    public void setSrcsystem(String srcsystem) {
        this.srcsystem = srcsystem;
    }
    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }
    public Date getBsed() {
        return bsed;
    }
    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }
    public Date getBsled() {
        return bsled;
    }
    public void setBsled(Date bsled) {
        this.bsled = bsled;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }

    public List<BizItemPropDataModel> getPropdatalist() {
        return propdatalist;
    }

    public void setPropdatalist(List<BizItemPropDataModel> propdatalist) {
        this.propdatalist = propdatalist;
    }

    public PersonChangeModel getPersonchangeinfo() {
        return personchangeinfo;
    }

    public void setPersonchangeinfo(PersonChangeModel personchangeinfo) {
        this.personchangeinfo = personchangeinfo;
    }
}
