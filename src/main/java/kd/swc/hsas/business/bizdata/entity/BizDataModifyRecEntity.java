/*
 * Holds one change record of business data as serializable properties: the salary file, business
 * key and original key, item and item group ids, the changed field with its before and after
 * values, data source, operation, data id, description and model type. All properties are mutable,
 * start out null and are set and read without checks; BizDataModifyRecHelper copies each one into
 * a stored record.
 */
package kd.swc.hsas.business.bizdata.entity;

import java.io.Serializable;

/**
 * 业务数据轨迹记录data
 */
public class BizDataModifyRecEntity implements Serializable {
	/**
	 * A fixed version id keeps serialized instances readable across builds as long as the field
	 * layout stays compatible.
	 */
	private static final long serialVersionUID = 6154304580456382828L;
	// 人员薪资档案ID
	private Long salaryFileId;

	// 业务主键
	private String bizDataNum;

	// 原始业务主键
	private String opBizDataNum;

	// 业务项目ID
	private Long bizItemId;

	// 业务项目分组ID
	private Long bizItemGroupId;

	// 修改字段
	private String updateField;

	// 修改前数据
	private String beforeUpdate;

	// 修改后数据
	private String afterUpdate;

	// 数据来源
	private String dataSources;

	// 操作行为
	private String operate;

	// 数据Id
	private Long dataId;

	// 描述
	private String description;

	// 模型类型
	private String modelType;

	public String getBizDataNum() {
		return bizDataNum;
	}

	public void setBizDataNum(String bizDataNum) {
		this.bizDataNum = bizDataNum;
	}

	public Long getBizItemId() {
		return bizItemId;
	}

	public void setBizItemId(Long bizItemId) {
		this.bizItemId = bizItemId;
	}

	public String getUpdateField() {
		return updateField;
	}

	public void setUpdateField(String updateField) {
		this.updateField = updateField;
	}

	public String getBeforeUpdate() {
		return beforeUpdate;
	}

	/**
	 * Before and after values are kept as strings, so any numeric or date value must be turned
	 * into text by the caller.
	 */
	public void setBeforeUpdate(String beforeUpdate) {
		this.beforeUpdate = beforeUpdate;
	}

	public String getAfterUpdate() {
		return afterUpdate;
	}

	public void setAfterUpdate(String afterUpdate) {
		this.afterUpdate = afterUpdate;
	}

	public String getDataSources() {
		return dataSources;
	}

	public void setDataSources(String dataSources) {
		this.dataSources = dataSources;
	}

	public String getOperate() {
		return operate;
	}

	public void setOperate(String operate) {
		this.operate = operate;
	}

	/**
	 * Boxed Long, so an unset id stays null rather than zero.
	 */
	public Long getDataId() {
		return dataId;
	}

	public void setDataId(Long dataId) {
		this.dataId = dataId;
	}

	public String getModelType() {
		return modelType;
	}

	public void setModelType(String modelType) {
		this.modelType = modelType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Long getSalaryFileId() {
		return salaryFileId;
	}

	public void setSalaryFileId(Long salaryFileId) {
		this.salaryFileId = salaryFileId;
	}

	public String getOpBizDataNum() {
		return opBizDataNum;
	}

	public void setOpBizDataNum(String opBizDataNum) {
		this.opBizDataNum = opBizDataNum;
	}

	public Long getBizItemGroupId() {
		return bizItemGroupId;
	}

	public void setBizItemGroupId(Long bizItemGroupId) {
		this.bizItemGroupId = bizItemGroupId;
	}
}
