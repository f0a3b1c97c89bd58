/*
 * Limits the list behind an F7 selection field to records of the form's chosen country, or with
 * area type 1. If country or HR organization is still empty, it cancels the selection and shows an
 * error notice.
 */
package kd.swc.hsas.business.payrollgrp;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class PayrollGrpHelper {

	/**
	 * 设置 F7 过滤条件：
	 * 国家/地区等于当前选择的国家/地区，或 areatype 为 1
	 */
	public static void setFilter(BeforeF7SelectEvent event, IFormView view){
		ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
		// A reference that is not filled in reads as 0, so 0 means nothing is selected yet.
		long country = view.getModel().getDataEntity().getLong("country.id");
		if(country == 0L){
			// '请先选择国家/地区'
			String errorMsg = ResManager.loadKDString("请先选择国家/地区",
					"PayrollGrpHelper_0", "swc-hsas-business", new Object[0]);
			view.showErrorNotification(errorMsg);
			event.setCancel(true);
			return;
		}
		// The organization is only checked and never enters the filter, but an empty one still
		// blocks the selector.
		long hrOrgId = view.getModel().getDataEntity().getLong("hrorg.id");
		if(hrOrgId == 0L){
			// '请先选择人力成本管理组织。'
			String errorMsg=ResManager.loadKDString("请先选择人力成本管理组织。",
					"PayrollGrpHelper_5","swc-hsas-business", new Object[0]);
			view.showErrorNotification(errorMsg);
			event.setCancel(true);
			return;
		}
		QFilter qFilter = new QFilter("country", "=",country);
		// The or lets records with areatype 1 through whatever their country.
		qFilter.or(new QFilter("areatype","=","1"));
		param.getListFilterParameter().setFilter(qFilter);
	}
}
