/*
 * Carries one business-data record returned by a query: the employee number, the owning salary
 * file's id, number and name, an org-person id, the business item's id, name and number, effective
 * and expiry dates, the entry code, an audit status, the value as text, and an error code and
 * message. Each accessor is a direct field read or write, and nothing is derived, validated or
 * defaulted, so any field not set reads as null.
 */
package kd.swc.hsas.business.openapi.bizdata.model.response;

import java.io.Serializable;
import java.util.Date;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class QueryBizDataResponseModel implements Serializable {
    /**
     * Fixed serialization id; a change makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = -4980961944886054544L;

    /**
     * 工号
     */
    @ApiParam(value = "工号",example = "\"123456789\"")
    String empnumber;

    /**
     * 归属薪资档案ID
     */
    @ApiParam(value = "薪资档案ID",example = "147258369")
    Long salaryfileid;

    /**
     * 归属薪资档案编码
     */
    @ApiParam(value = "薪资档案编码",example = "\"11111444447777\"")
    String salaryfilenumber;

    /**
     * 归属薪资档案名称
     */
    @ApiParam(value = "薪资档案名称",example = "\"测试档案\"")
    String Salaryfilename;

    /**
     * 归属组织人员ID
     */
    @ApiParam(value = "组织人ID",example = "147258369666")
    Long depempid;

    /**
     * 业务项目ID
     */
    @ApiParam(value = "业务项目ID",example = "147258369777")
    Long bizitemid;

    /**
     * 业务项目名称
     */
    @ApiParam(value = "业务项目名称",example = "\"测试业务项目\"")
    String bizitemname;

    /**
     * 业务项目编码
     */
    @ApiParam(value = "业务项目编码",example = "\"11111444448888\"")
    String bizitemnumber;

    /**
     * 生效日期
     */
    @ApiParam(value = "生效日期",example = "2023-10-15")
    Date bsed;
    /**
     * 失效日期
     */
    @ApiParam(value = "失效日期",example = "2023-10-31")
    Date bsled;

    /**
     * 前端业务数据标识
     */
    @ApiParam(value = "业务数据识别码",example = "\"HSAS_123456789\"")
    String bizdatacode;

    /**
     * 业务数据状态
     */
    @ApiParam(value = "业务数据状态",example = "\"C\"")
    String auditstatus;

    /**
     * 业务数据值
     */
    @ApiParam(value = "业务数据值",example = "\"12.12\"")
    String value;

    /**
     * 错误码
     */
    @ApiParam(value = "错误信息编码",example = "\"1081\"")
    String errorcode;

    /**
     * 错误信息
     */
    @ApiParam(value = "错误信息",example = "\"业务项目不存在\"")
    String errormsg;

    public String getEmpnumber() {
        return empnumber;
    }

    public void setEmpnumber(String empnumber) {
        this.empnumber = empnumber;
    }

    public Long getSalaryfileid() {
        return salaryfileid;
    }

    public void setSalaryfileid(Long salaryfileid) {
        this.salaryfileid = salaryfileid;
    }

    public String getSalaryfilenumber() {
        return salaryfilenumber;
    }

    public void setSalaryfilenumber(String salaryfilenumber) {
        this.salaryfilenumber = salaryfilenumber;
    }

    /**
     * The field is spelled Salaryfilename with a capital S, while the accessors are
     * getSalaryfilename and setSalaryfilename, so anything that maps by field name sees the
     * capitalised form and anything that maps by accessor sees salaryfilename.
     */
    public String getSalaryfilename() {
        return Salaryfilename;
    }

    /**
     * No this. is needed because the parameter salaryfilename differs in case from the field
     * Salaryfilename and so does not shadow it.
     */
    public void setSalaryfilename(String salaryfilename) {
        Salaryfilename = salaryfilename;
    }

    public Long getDepempid() {
        return depempid;
    }

    public void setDepempid(Long depempid) {
        this.depempid = depempid;
    }

    public Long getBizitemid() {
        return bizitemid;
    }

    public void setBizitemid(Long bizitemid) {
        this.bizitemid = bizitemid;
    }

    public String getBizitemname() {
        return bizitemname;
    }

    public void setBizitemname(String bizitemname) {
        this.bizitemname = bizitemname;
    }

    public String getBizitemnumber() {
        return bizitemnumber;
    }

    public void setBizitemnumber(String bizitemnumber) {
        this.bizitemnumber = bizitemnumber;
    }

    /**
     * Returns the stored Date object itself, so a caller that mutates it also changes this
     * record's effective date.
     */
    public Date getBsed() {
        return bsed;
    }

    /**
     * Keeps the caller's Date reference without copying, so later edits to that Date change the
     * stored effective date.
     */
    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    /**
     * Shares its Date in the same way as bsed, because the object returned is the stored one and
     * not a copy.
     */
    public Date getBsled() {
        return bsled;
    }

    public void setBsled(Date bsled) {
        this.bsled = bsled;
    }

    public String getBizdatacode() {
        return bizdatacode;
    }

    public void setBizdatacode(String bizdatacode) {
        this.bizdatacode = bizdatacode;
    }

    public String getAuditstatus() {
        return auditstatus;
    }

    public void setAuditstatus(String auditstatus) {
        this.auditstatus = auditstatus;
    }

    /**
     * The value is kept as a string, so a number such as 12.12 keeps its text form and any parsing
     * is left to the reader.
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The error code and message sit alongside the data fields, so one record may carry both data
     * and an error, and nothing here keeps the two apart.
     */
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
