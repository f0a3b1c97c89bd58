/*
 * Carries the optional filters and paging values for a salary file query made through the open
 * API. Each list holds codes to match by organization, administrative organization, payroll group
 * or employee number. Every parameter is declared not required, so any list or paging value may
 * arrive as null and is left to the receiving service to handle.
 */
package kd.swc.hsas.business.openapi.salaryfile.model.request;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 *  @Description:  薪资档案查询参数model
 */
@ApiModel
public class SalaryFileQueryParamModel implements Serializable {

	/**
	 * A fixed serial version keeps serialized request objects compatible as long as the fields
	 * keep their shape.
	 */
	private static final long serialVersionUID = -8020436217903832916L;

	@ApiParam(value = "算发薪管理组织编码", required = false, example = "[\"00\",\"001111213213\"]")
	List<String> orgnumbers;

	@ApiParam(value = "行政组织编码", required = false, example = "[\"00\",\"YSM00001\"]")
	List<String> adminorgnumbers;

	@ApiParam(value = "薪资核算组编码", required = false, example = "[\"0001zqb\",\"000191\"]")
	List<String> payrollgroupnumbers;

	@ApiParam(value = "工号", required = false, example = "[\"9008-230626-2\",\"JT12041012\"]")
	List<String> empnumbers;

	/**
	 * Start index of the page, zero-based as the example value 0 shows; it is read together with
	 * pageSize.
	 */
	@ApiParam(value = "页码开始下标", required = false, example = "0")
	Integer pageIndex;

	@ApiParam(value = "每页大小",required = false, example = "20")
	Integer pageSize;

	public List<String> getOrgnumbers() {
		return orgnumbers;
	}

	public void setOrgnumbers(List<String> orgnumbers) {
		this.orgnumbers = orgnumbers;
	}

	public List<String> getAdminorgnumbers() {
		return adminorgnumbers;
	}

	public void setAdminorgnumbers(List<String> adminorgnumbers) {
		this.adminorgnumbers = adminorgnumbers;
	}

	public List<String> getPayrollgroupnumbers() {
		return payrollgroupnumbers;
	}

	public void setPayrollgroupnumbers(List<String> payrollgroupnumbers) {
		this.payrollgroupnumbers = payrollgroupnumbers;
	}

	public List<String> getEmpnumbers() {
		return empnumbers;
	}

	public void setEmpnumbers(List<String> empnumbers) {
		this.empnumbers = empnumbers;
	}

	public Integer getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(Integer pageIndex) {
		this.pageIndex = pageIndex;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}
}
