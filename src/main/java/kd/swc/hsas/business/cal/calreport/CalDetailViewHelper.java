/*
 * Reads calculation detail and calculation person rows through SWCDataServiceHelper. Each method
 * builds or receives QFilters, runs one query on its entity and returns the raw DynamicObject
 * results without further processing.
 */
package kd.swc.hsas.business.cal.calreport;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class CalDetailViewHelper {
	public DynamicObject getCalReportInfoById(Long calDetailId, Long recordId) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caldetail");
		String selectProperties = "calpersonid";
		QFilter queryFilter = new QFilter("id", QCP.equals, calDetailId);
		// A null recordId skips the record condition, so the lookup is by detail id alone.
		if (recordId != null) {
			queryFilter.and("record.id", QCP.equals, recordId);
		}
		return helper.queryOne(selectProperties, new QFilter[] { queryFilter });
	}

	public DynamicObject[] getCalPersonIds(List<QFilter> filterList) {
		// Copies the caller's filters into an array in list order and passes them together to the
		// query, with no sort order applied.
		QFilter[] qfilters = new QFilter[filterList.size()];
		for (int i = 0; i < filterList.size(); i++) {
			qfilters[i] = filterList.get(i);
		}
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caldetail");
		String selectProperties = "calpersonid";
		DynamicObject[] calPersonIds = helper.query(selectProperties, qfilters, null);
		return calPersonIds;
	}

	/**
	 * The caller supplies the whole filter, and each result carries a person's id and calculation
	 * status.
	 */
	public DynamicObject[] getCalPersonAndStatusRelations(QFilter filter) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
		String selectProperties = "id, calstatus";
		DynamicObject[] relations = helper.query(selectProperties, new QFilter[] { filter }, null);
		return relations;
	}
}
