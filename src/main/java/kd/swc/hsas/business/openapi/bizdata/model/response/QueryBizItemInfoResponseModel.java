/*
 * Holds the result of looking up one business item as a serializable bean that the platform's open
 * API annotations describe field by field. It carries identity, creating organization, country,
 * category and data type, each as separate id, number and name fields. It also carries input
 * limits, nested lists of property and currency models, status codes, and an error code and
 * message. Every field is package-private, and its getter and setter read or assign it directly,
 * with no validation, conversion or defaults, so a field left unset stays null. No call order is
 * needed.
 */
package kd.swc.hsas.business.openapi.bizdata.model.response;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 查看业务项目响应实体
 */
@ApiModel
public class QueryBizItemInfoResponseModel implements Serializable {
	/**
	 * Fixes the serialized form's version. Changing it makes instances serialized under the old
	 * value fail to deserialize with an InvalidClassException.
	 */
	private static final long serialVersionUID = 8677997219148077604L;

	/**
	 * Fields have package access, so code in this package can read and write them without the
	 * accessors. The getters and setters below add nothing beyond direct access.
	 */
	@ApiParam(value = "业务项目ID", example = "123456789")
	Long bizitemid;

	@ApiParam(value = "业务项目名称", example = "\"测试业务项目名称\"")
	String bizitemname;

	@ApiParam(value = "业务项目编码", example = "\"测试业务项目编码\"")
	String bizitemnumber;

	@ApiParam(value = "创建组织ID", example = "100000")
	Long createorgid;

	@ApiParam(value = "创建组织编码", example = "\"创建组织编码\"")
	String createorgnumber;

	@ApiParam(value = "创建组织名称", example = "\"创建组织名称\"")
	String createorgname;

	/**
	 * The annotation's example string is not used by any code here. The field holds whatever
	 * string is set, with no check against a fixed set of codes.
	 */
	@ApiParam(value = "控制策略", example = "\"5\"")
	String ctrlstrategy;

	@ApiParam(value = "国家/地区类型", example = "\"1\"")
	String areatype;

	/**
	 * Country is held as three independent fields (id, number, name). Setting one never updates
	 * the others, so whoever fills the model keeps them consistent.
	 */
	@ApiParam(value = "国家/地区ID", example = "1")
	Long countryid;

	@ApiParam(value = "国家/地区编码", example = "\"1\"")
	String countrynumber;

	@ApiParam(value = "国家/地区名称", example = "\"名称1\"")
	String countryname;

	@ApiParam(value = "业务项目类别ID", example = "1")
	Long bizitemcategoryid;

	@ApiParam(value = "业务项目类别编码", example = "\"业务项目类别编码\"")
	String bizitemcategorynumber;

	@ApiParam(value = "业务项目类别名称", example = "\"业务项目类别名称\"")
	String bizitemcategoryname;

	@ApiParam(value = "数据类型ID", example = "1")
	Long datatypeid;

	@ApiParam(value = "数据类型编码", example = "\"数据类型编码\"")
	String datatypenumber;

	@ApiParam(value = "数据类型名称", example = "\"数据类型名称\"")
	String datatypename;

	/**
	 * This is a Boolean wrapper, not a boolean, so null means not set. Unboxing a null value in a
	 * condition throws NullPointerException.
	 */
	@ApiParam(value = "是否循环", example = "true")
	Boolean cycle;

	/**
	 * Holds nested property models. It may be null or empty, so code that iterates the getter's
	 * result has to handle null.
	 */
	@ApiParam("业务项目属性list")
	List<BizItemPropInfoResponseModel> bizitemproplist;

	@ApiParam(value = "薪酬标准", example = "\"1\"")
	String issalarystd;

	@ApiParam(value = "多次输入", example = "\"1\"")
	String multipleinput;

	/**
	 * Like the other boxed fields, an unset count is null rather than zero.
	 */
	@ApiParam(value = "最大输入次数", example = "2")
	Integer maxinputtime;

	@ApiParam(value = "数据长度", example = "200")
	Integer datalength;

	/**
	 * The two bounds are set independently with no ordering check. A minimum above the maximum, or
	 * one bound null while the other is set, is stored as given.
	 */
	@ApiParam(value = "最小输入值", example = "0.0")
	BigDecimal inputminval;

	@ApiParam(value = "最大输入值", example = "1.0")
	BigDecimal inputmaxval;

	/**
	 * Dates are kept as text. The pattern named in the annotation is neither parsed nor enforced
	 * here, so any string is stored as is.
	 */
	@ApiParam(value = "最早日期（yyyy-MM-dd）", example = "\"2023-11-01\"")
	String earliestdate;

	@ApiParam(value = "最晚日期（yyyy-MM-dd）", example = "\"2023-11-30\"")
	String lastdate;

	@ApiParam("可输入币种")
	List<CurrencyInfoResponseModel> currencylist;

	@ApiParam(value = "计算取值方式", example = "\"1\"")
	String consumemethod;

	@ApiParam(value = "一次性使用", example = "\"0\"")
	String oneoffconsume;

	@ApiParam(value = "用于名单生成", example = "\"0\"")
	String islistgenerate;

	@ApiParam(value = "数据状态", example = "\"A\"")
	String status;

	@ApiParam(value = "使用状态", example = "\"1\"")
	String enable;
	
	/**
	 * The error fields share the object with the data fields, and setting one group never clears
	 * the other. One instance can therefore carry data, an error, or both.
	 */
	@ApiParam(value = "错误信息编码", example = "\"1081\"")
	String errorcode;
	
	@ApiParam(value = "错误信息", example = "\"业务项目不存在\"")
	String errormsg;

	/**
	 * Accessors follow the JavaBeans naming pattern, get or set plus the field name with its first
	 * letter capitalized. Bean-based mappers derive each property name, such as errorcode, from
	 * this pattern.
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

	public Long getCreateorgid() {
		return createorgid;
	}

	public void setCreateorgid(Long createorgid) {
		this.createorgid = createorgid;
	}

	public String getCreateorgnumber() {
		return createorgnumber;
	}

	public void setCreateorgnumber(String createorgnumber) {
		this.createorgnumber = createorgnumber;
	}

	public String getCreateorgname() {
		return createorgname;
	}

	public void setCreateorgname(String createorgname) {
		this.createorgname = createorgname;
	}

	public String getCtrlstrategy() {
		return ctrlstrategy;
	}

	public void setCtrlstrategy(String ctrlstrategy) {
		this.ctrlstrategy = ctrlstrategy;
	}

	public String getAreatype() {
		return areatype;
	}

	public void setAreatype(String areatype) {
		this.areatype = areatype;
	}

	public Long getCountryid() {
		return countryid;
	}

	public void setCountryid(Long countryid) {
		this.countryid = countryid;
	}

	public String getCountrynumber() {
		return countrynumber;
	}

	public void setCountrynumber(String countrynumber) {
		this.countrynumber = countrynumber;
	}

	public String getCountryname() {
		return countryname;
	}

	public void setCountryname(String countryname) {
		this.countryname = countryname;
	}

	public Long getBizitemcategoryid() {
		return bizitemcategoryid;
	}

	public void setBizitemcategoryid(Long bizitemcategoryid) {
		this.bizitemcategoryid = bizitemcategoryid;
	}

	public String getBizitemcategorynumber() {
		return bizitemcategorynumber;
	}

	public void setBizitemcategorynumber(String bizitemcategorynumber) {
		this.bizitemcategorynumber = bizitemcategorynumber;
	}

	public String getBizitemcategoryname() {
		return bizitemcategoryname;
	}

	public void setBizitemcategoryname(String bizitemcategoryname) {
		this.bizitemcategoryname = bizitemcategoryname;
	}

	public Long getDatatypeid() {
		return datatypeid;
	}

	public void setDatatypeid(Long datatypeid) {
		this.datatypeid = datatypeid;
	}

	public String getDatatypenumber() {
		return datatypenumber;
	}

	public void setDatatypenumber(String datatypenumber) {
		this.datatypenumber = datatypenumber;
	}

	public String getDatatypename() {
		return datatypename;
	}

	public void setDatatypename(String datatypename) {
		this.datatypename = datatypename;
	}

	public Boolean getCycle() {
		return cycle;
	}

	public void setCycle(Boolean cycle) {
		this.cycle = cycle;
	}

	public List<BizItemPropInfoResponseModel> getBizitemproplist() {
		return bizitemproplist;
	}

	/**
	 * Assigns the caller's list reference itself, not a copy. Later changes to that list are
	 * visible through getBizitemproplist.
	 */
	public void setBizitemproplist(List<BizItemPropInfoResponseModel> bizitemproplist) {
		this.bizitemproplist = bizitemproplist;
	}

	public String getIssalarystd() {
		return issalarystd;
	}

	public void setIssalarystd(String issalarystd) {
		this.issalarystd = issalarystd;
	}

	public String getMultipleinput() {
		return multipleinput;
	}

	public void setMultipleinput(String multipleinput) {
		this.multipleinput = multipleinput;
	}

	public Integer getMaxinputtime() {
		return maxinputtime;
	}

	public void setMaxinputtime(Integer maxinputtime) {
		this.maxinputtime = maxinputtime;
	}

	public Integer getDatalength() {
		return datalength;
	}

	public void setDatalength(Integer datalength) {
		this.datalength = datalength;
	}

	public BigDecimal getInputminval() {
		return inputminval;
	}

	public void setInputminval(BigDecimal inputminval) {
		this.inputminval = inputminval;
	}

	public BigDecimal getInputmaxval() {
		return inputmaxval;
	}

	public void setInputmaxval(BigDecimal inputmaxval) {
		this.inputmaxval = inputmaxval;
	}

	public String getEarliestdate() {
		return earliestdate;
	}

	public void setEarliestdate(String earliestdate) {
		this.earliestdate = earliestdate;
	}

	public String getLastdate() {
		return lastdate;
	}

	public void setLastdate(String lastdate) {
		this.lastdate = lastdate;
	}

	public List<CurrencyInfoResponseModel> getCurrencylist() {
		return currencylist;
	}

	/**
	 * Stores the given currency list by reference, the same as the property list. Changes made to
	 * it after the call show through getCurrencylist.
	 */
	public void setCurrencylist(List<CurrencyInfoResponseModel> currencylist) {
		this.currencylist = currencylist;
	}

	public String getConsumemethod() {
		return consumemethod;
	}

	public void setConsumemethod(String consumemethod) {
		this.consumemethod = consumemethod;
	}

	public String getOneoffconsume() {
		return oneoffconsume;
	}

	public void setOneoffconsume(String oneoffconsume) {
		this.oneoffconsume = oneoffconsume;
	}

	public String getIslistgenerate() {
		return islistgenerate;
	}

	public void setIslistgenerate(String islistgenerate) {
		this.islistgenerate = islistgenerate;
	}

	/**
	 * Status and enable are separate string codes, and this class neither relates nor checks them.
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getEnable() {
		return enable;
	}

	public void setEnable(String enable) {
		this.enable = enable;
	}

}
