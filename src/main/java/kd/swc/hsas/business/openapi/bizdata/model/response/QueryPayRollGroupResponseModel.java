/*
 * Carries one payroll management organization entry for an open API list response. It holds a
 * business id, the organization's id, number and name, the country and the currency each as id,
 * number and name, and an error code and message. All fields are package-private, with plain
 * getters and setters and no validation or defaults, so a field left unset is null.
 */
package kd.swc.hsas.business.openapi.bizdata.model.response;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 获取算发薪管理组织列表响应实体
 */
@ApiModel
public class QueryPayRollGroupResponseModel implements Serializable {
   
	/**
	 * Fixes the serialized form's version. Changing it breaks deserialization of instances
	 * serialized under the old value.
	 */
	private static final long serialVersionUID = -1259445582909280751L;

	/**
	 * boid and orgid are separate Long fields. Setting one never fills the other.
	 */
	@ApiParam(value = "业务ID", example = "123456789")
    Long boid;

    @ApiParam(value = "算发薪管理组织ID", example = "100000")
    Long orgid;

    @ApiParam(value = "算发薪管理组织编码", example = "\"测试算发薪管理组织编码\"")
    String orgnumber;

    @ApiParam(value = "算发薪管理组织名称", example = "\"测试算发薪管理组织名称\"")
    String orgname;
    
    @ApiParam(value = "国家/地区ID", example = "1")
	Long countryid;

	@ApiParam(value = "国家/地区编码", example = "\"测试国家/地区编码\"")
	String countrynumber;

	@ApiParam(value = "国家/地区名称", example = "\"测试国家/地区名称\"")
	String countryname;
	
	/**
	 * Currency id, number and name are independent fields. Nothing here derives one from another.
	 */
	@ApiParam(value = "币种ID", example = "1")
	Long currencyid;

	@ApiParam(value = "币种编码", example = "\"测试币种编码\"")
	String currencynumber;

	@ApiParam(value = "币种名称", example = "\"测试币种名称\"")
	String currencyname;
	
	/**
	 * Unlike the data fields, these two annotations give no example. The fields stay null unless a
	 * setter is called.
	 */
	@ApiParam(value = "错误信息编码")
	String errorcode;
	
	@ApiParam(value = "错误信息")
	String errormsg;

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


	public Long getBoid() {
		return boid;
	}

	public void setBoid(Long boid) {
		this.boid = boid;
	}

	public Long getOrgid() {
		return orgid;
	}

	public void setOrgid(Long orgid) {
		this.orgid = orgid;
	}

	public String getOrgnumber() {
		return orgnumber;
	}

	public void setOrgnumber(String orgnumber) {
		this.orgnumber = orgnumber;
	}

	public String getOrgname() {
		return orgname;
	}

	public void setOrgname(String orgname) {
		this.orgname = orgname;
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

	/**
	 * Like every accessor here, this one returns the stored value unchanged, and that value is
	 * null if it was never set.
	 */
	public Long getCurrencyid() {
		return currencyid;
	}

	public void setCurrencyid(Long currencyid) {
		this.currencyid = currencyid;
	}

	public String getCurrencynumber() {
		return currencynumber;
	}

	public void setCurrencynumber(String currencynumber) {
		this.currencynumber = currencynumber;
	}

	public String getCurrencyname() {
		return currencyname;
	}

	public void setCurrencyname(String currencyname) {
		this.currencyname = currencyname;
	}

}
